/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;

import java.time.Instant;

/** Makes an entity an NPC of a role. */
public class NPCEntity {
    private static final ComponentType<NPCEntity> TYPE = new ComponentType<>();
    private final int roleIndex;
    private final Instant spawnInstant;

    public NPCEntity(int roleIndex, Instant spawnInstant) {
        this.roleIndex = roleIndex;
        this.spawnInstant = spawnInstant;
    }

    public static ComponentType<NPCEntity> getComponentType() {
        return TYPE;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public Instant getSpawnInstant() {
        return spawnInstant;
    }
}
