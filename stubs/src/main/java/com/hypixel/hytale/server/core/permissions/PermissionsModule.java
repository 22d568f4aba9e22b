/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Permissions given to players; * stands for all. */
public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    public static PermissionsModule get() {
        return instance;
    }

    public static void init() {
        instance = new PermissionsModule();
    }

    public boolean hasPermission(UUID player, String permission) {
        Set<String> given = permissions.getOrDefault(player, Set.of());
        return given.contains("*") || given.contains(permission);
    }

    public void addPermission(UUID player, String permission) {
        permissions.computeIfAbsent(player, p -> ConcurrentHashMap.newKeySet()).add(permission);
    }
}
