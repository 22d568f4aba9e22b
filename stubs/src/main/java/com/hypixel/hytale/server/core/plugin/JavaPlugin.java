/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.plugin;

import com.google.common.flogger.FluentLogger;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

/** A plug-in's main class, created by the server from the Main of its manifest.json. */
public abstract class JavaPlugin {
    private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    public void setup() {
    }

    public void shutdown() {
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public EventRegistry getEventRegistry() {
        return HytaleServer.get().getEventRegistry();
    }

    public CommandRegistry getCommandRegistry() {
        return HytaleServer.get().getCommandRegistry();
    }

    public FluentLogger getLogger() {
        return LOGGER;
    }
}
