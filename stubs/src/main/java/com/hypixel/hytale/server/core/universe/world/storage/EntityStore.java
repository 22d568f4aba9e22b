/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

/** A world's entities; removals of NPCs are printed. */
public class EntityStore {
    private final Store<EntityStore> store = new Store<>(ref -> {
        if (getStore().getComponent(ref, NPCEntity.getComponentType()) != null) {
            System.out.println("[npc] removed " + NPCPlugin.get().describe(getStore(), ref));
        }
    });

    public Store<EntityStore> getStore() {
        return store;
    }
}
