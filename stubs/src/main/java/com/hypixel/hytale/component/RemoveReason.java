/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
