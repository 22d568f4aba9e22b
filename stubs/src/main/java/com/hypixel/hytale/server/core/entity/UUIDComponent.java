/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;

import java.util.UUID;

public class UUIDComponent {
    private static final ComponentType<UUIDComponent> TYPE = new ComponentType<>();
    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<UUIDComponent> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }
}
