/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** What the server hands a plug-in it creates. */
public record JavaPluginInit(Path dataDirectory) {
}
