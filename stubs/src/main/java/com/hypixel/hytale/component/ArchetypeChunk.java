/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.component;

import java.util.List;

/** The entities of a store that hold one component type, as they were when the chunk was taken. */
public class ArchetypeChunk<ECS> {
    private final Store<ECS> store;
    private final List<Ref<ECS>> refs;

    ArchetypeChunk(Store<ECS> store, List<Ref<ECS>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public <T> T getComponent(int index, ComponentType<T> type) {
        return store.getComponent(refs.get(index), type);
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }
}
