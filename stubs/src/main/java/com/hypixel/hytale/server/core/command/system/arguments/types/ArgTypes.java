/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** How a typed word becomes an argument's value. */
public final class ArgTypes {
    public static final Function<String, String> STRING = Function.identity();

    private ArgTypes() {}
}
