/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.FormattedMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/** A text for a player: raw, or a translation key whose parameters the client fills in. */
public class Message {
    private final String rawText;
    private final String messageId;
    private final Map<String, String> params = new LinkedHashMap<>();

    private Message(String rawText, String messageId) {
        this.rawText = rawText;
        this.messageId = messageId;
    }

    public static Message raw(String text) {
        return new Message(text, null);
    }

    public static Message translation(String key) {
        return new Message(null, key);
    }

    public Message param(String name, String value) {
        params.put(name, value);
        return this;
    }

    public FormattedMessage getFormattedMessage() {
        return new FormattedMessage(rawText, messageId, Map.copyOf(params));
    }
}
