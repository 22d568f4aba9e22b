/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Entities and their components. */
public class Store<ECS> {
    private final Map<Ref<ECS>, Map<ComponentType<?>, Object>> entities = new ConcurrentHashMap<>();
    private final Consumer<Ref<ECS>> beforeRemove;

    public Store(Consumer<Ref<ECS>> beforeRemove) {
        this.beforeRemove = beforeRemove;
    }

    public Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>(holder.components));
        return ref;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS> ref, ComponentType<T> type) {
        Map<ComponentType<?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<T> type, T value) {
        components(ref).put(type, value);
    }

    public <T> void addComponent(Ref<ECS> ref, ComponentType<T> type, T value) {
        if (components(ref).putIfAbsent(type, value) != null) {
            throw new IllegalArgumentException("The entity already has a " + value.getClass().getSimpleName());
        }
    }

    public void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        components(ref);
        beforeRemove.accept(ref);
        entities.remove(ref);
    }

    /** Runs the task over the entities that hold the type; the task may remove entities. */
    public void forEachChunk(ComponentType<?> type, BiConsumer<ArchetypeChunk<ECS>, Store<ECS>> task) {
        // The stub hands the task a single chunk holding every entity of the store that has the
        // type, so the task runs once; the real archetype store calls it once for each matching
        // archetype chunk.
        task.accept(new ArchetypeChunk<>(this, getRefs(type)), this);
    }

    public List<Ref<ECS>> getRefs(ComponentType<?> type) {
        List<Ref<ECS>> refs = new ArrayList<>();
        entities.forEach((ref, components) -> {
            if (components.containsKey(type)) refs.add(ref);
        });
        return refs;
    }

    boolean contains(Ref<ECS> ref) {
        return entities.containsKey(ref);
    }

    private Map<ComponentType<?>, Object> components(Ref<ECS> ref) {
        Map<ComponentType<?>, Object> components = entities.get(ref);
        if (components == null) throw new IllegalStateException("The entity is not in this store");
        return components;
    }
}
