/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.modules.entity.hitboxcollision;

import com.hypixel.hytale.component.ComponentType;

public class HitboxCollision {
    private static final ComponentType<HitboxCollision> TYPE = new ComponentType<>();
    private final HitboxCollisionConfig config;

    public HitboxCollision(HitboxCollisionConfig config) {
        this.config = config;
    }

    public static ComponentType<HitboxCollision> getComponentType() {
        return TYPE;
    }

    public HitboxCollisionConfig getConfig() {
        return config;
    }
}
