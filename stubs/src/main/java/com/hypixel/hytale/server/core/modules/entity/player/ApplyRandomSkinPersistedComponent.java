/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ComponentType;

/** Marks an entity whose skin is kept when it is saved. */
public class ApplyRandomSkinPersistedComponent {
    public static final ApplyRandomSkinPersistedComponent INSTANCE = new ApplyRandomSkinPersistedComponent();
    private static final ComponentType<ApplyRandomSkinPersistedComponent> TYPE = new ComponentType<>();

    public static ComponentType<ApplyRandomSkinPersistedComponent> getComponentType() {
        return TYPE;
    }
}
