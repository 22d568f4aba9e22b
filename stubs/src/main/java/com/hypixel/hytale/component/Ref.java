/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.component;

/** An entity in a store; valid until it is removed. */
public final class Ref<ECS> {
    private final Store<ECS> store;

    Ref(Store<ECS> store) {
        this.store = store;
    }

    public boolean isValid() {
        return store.contains(this);
    }
}
