/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.modules.entity.hitboxcollision;

import java.util.Map;

/** How an entity's hitbox meets others: the server's assets HardCollision and SoftCollision. */
public class HitboxCollisionConfig {
    private static final AssetMap ASSETS = new AssetMap(Map.of(
        "HardCollision", new HitboxCollisionConfig("HardCollision"),
        "SoftCollision", new HitboxCollisionConfig("SoftCollision")));
    private final String id;

    private HitboxCollisionConfig(String id) {
        this.id = id;
    }

    public static AssetMap getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public static class AssetMap {
        private final Map<String, HitboxCollisionConfig> assets;

        AssetMap(Map<String, HitboxCollisionConfig> assets) {
            this.assets = assets;
        }

        public HitboxCollisionConfig getAsset(String id) {
            return assets.get(id);
        }
    }
}
