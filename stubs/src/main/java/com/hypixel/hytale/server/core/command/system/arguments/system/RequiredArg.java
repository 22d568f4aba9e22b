/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public class RequiredArg<T> {
    private final String name;
    private final Function<String, T> type;

    public RequiredArg(String name, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public T get(CommandContext ctx) {
        return type.apply(ctx.getInput(name));
    }
}
