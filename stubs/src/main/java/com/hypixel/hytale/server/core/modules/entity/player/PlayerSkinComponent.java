/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.PlayerSkin;

public class PlayerSkinComponent {
    private static final ComponentType<PlayerSkinComponent> TYPE = new ComponentType<>();
    private final PlayerSkin skin;

    public PlayerSkinComponent(PlayerSkin skin) {
        this.skin = skin;
    }

    public static ComponentType<PlayerSkinComponent> getComponentType() {
        return TYPE;
    }
}
