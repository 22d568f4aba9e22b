/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.protocol.PlayerSkin;

/** The model an entity is drawn with. */
public class Model {
    private final PlayerSkin skin;
    private final float scale;

    public Model(PlayerSkin skin, float scale) {
        this.skin = skin;
        this.scale = scale;
    }

    public static class ModelReference {
        public static final ModelReference DEFAULT_PLAYER_MODEL = new ModelReference();

        private float scale = 1.0f;
    }
}
