/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;

import org.joml.Vector3d;

public class TransformComponent {
    private static final ComponentType<TransformComponent> TYPE = new ComponentType<>();
    private final Vector3d position;

    public TransformComponent(Vector3d position) {
        this.position = position;
    }

    public static ComponentType<TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }
}
