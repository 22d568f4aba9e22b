/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.universe.world;

import java.util.UUID;

public class WorldConfig {
    private final UUID uuid;

    public WorldConfig(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
