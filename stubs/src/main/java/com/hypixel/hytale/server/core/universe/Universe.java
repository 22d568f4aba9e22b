/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The worlds and the players online. */
public class Universe {
    private static Universe instance;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() {
        return instance;
    }

    /** A new universe with one world, default. */
    public static void init() {
        instance = new Universe();
        // Only one world, named default, exists here, while the real universe loads every world
        // saved on the server.
        instance.worlds.put("default", new World("default"));
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public World getWorld(UUID uuid) {
        for (World world : worlds.values()) {
            if (world.getWorldConfig().getUuid().equals(uuid)) return world;
        }
        return null;
    }

    public List<PlayerRef> getPlayers() {
        return new ArrayList<>(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public void addPlayer(PlayerRef player) {
        players.add(player);
    }

    public void removePlayer(PlayerRef player) {
        players.remove(player);
    }

    public PlayerRef getPlayer(String username) {
        for (PlayerRef player : players) {
            if (player.getUsername().equals(username)) return player;
        }
        throw new IllegalArgumentException("No player " + username + " is online");
    }
}
