/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.protocol.packets.interface_.ChatType;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

/** One run of a command: who typed it and its arguments by name. */
public class CommandContext {
    private final PlayerRef sender;
    private final Map<String, String> input;

    public CommandContext(PlayerRef sender, Map<String, String> input) {
        this.sender = sender;
        this.input = input;
    }

    public String getInput(String argument) {
        return input.get(argument);
    }

    public void sendMessage(Message message) {
        sender.getPacketHandler().writeNoCache(new ServerMessage(ChatType.Chat, message.getFormattedMessage()));
    }
}
