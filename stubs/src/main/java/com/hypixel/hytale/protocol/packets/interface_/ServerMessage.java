/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.FormattedMessage;

/** A chat line shown to the client. */
public class ServerMessage {
    public ChatType type;
    public FormattedMessage message;

    public ServerMessage(ChatType type, FormattedMessage message) {
        this.type = type;
        this.message = message;
    }
}
