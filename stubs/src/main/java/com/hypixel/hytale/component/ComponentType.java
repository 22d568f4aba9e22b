/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.component;

/** The key under which a store keeps one kind of component. */
public final class ComponentType<T> {
}
