/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server's commands, by name. */
public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) {
        commands.put(command.getName(), command);
    }

    public AbstractPlayerCommand get(String name) {
        return commands.get(name);
    }
}
