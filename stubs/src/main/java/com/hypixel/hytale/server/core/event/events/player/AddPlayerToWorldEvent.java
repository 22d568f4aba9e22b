/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's entity is about to be added to a world. */
public class AddPlayerToWorldEvent {
    private final Holder<EntityStore> holder;

    public AddPlayerToWorldEvent(Holder<EntityStore> holder) {
        this.holder = holder;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }
}
