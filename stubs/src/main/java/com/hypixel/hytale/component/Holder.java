/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The components of an entity that is not in a store yet. */
public class Holder<ECS> {
    final Map<ComponentType<?>, Object> components = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> Holder<ECS> addComponent(ComponentType<T> type, T value) {
        components.put(type, value);
        return this;
    }
}
