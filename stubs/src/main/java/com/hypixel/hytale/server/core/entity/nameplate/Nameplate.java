/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.entity.nameplate;

import com.hypixel.hytale.component.ComponentType;

/** The name shown above an entity. */
public class Nameplate {
    private static final ComponentType<Nameplate> TYPE = new ComponentType<>();
    private final String text;

    public Nameplate(String text) {
        this.text = text;
    }

    public static ComponentType<Nameplate> getComponentType() {
        return TYPE;
    }

    public String getText() {
        return text;
    }
}
