/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.protocol;

import java.util.Map;

/** A message as sent to the client: raw text, or a translation key with its parameters. */
public class FormattedMessage {
    public final String rawText;
    public final String messageId;
    public final Map<String, String> params;

    public FormattedMessage(String rawText, String messageId, Map<String, String> params) {
        this.rawText = rawText;
        this.messageId = messageId;
        this.params = params;
    }

    @Override
    public String toString() {
        return rawText != null ? rawText : messageId + " " + params;
    }
}
