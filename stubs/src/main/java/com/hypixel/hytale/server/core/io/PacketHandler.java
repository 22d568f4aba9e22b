/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.packets.interface_.AddToServerPlayerList;
import com.hypixel.hytale.protocol.packets.interface_.RemoveFromServerPlayerList;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.protocol.packets.interface_.ServerPlayerListPlayer;
import com.hypixel.hytale.protocol.packets.interface_.UpdateServerPlayerListPing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player's connection: prints each packet sent to the player, keeps them, and keeps the
 * player's tab list as the client would, to name the entries that removes and pings refer to.
 */
public class PacketHandler {
    private final String username;
    private final List<Object> received = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> tabList = new ConcurrentHashMap<>();

    public PacketHandler(String username) {
        this.username = username;
    }

    public void writeNoCache(Object packet) {
        received.add(packet);
        System.out.println("[" + username + "] " + describe(packet));
    }

    public List<Object> getReceived() {
        return received;
    }

    public Map<UUID, String> getTabList() {
        return tabList;
    }

    private String describe(Object packet) {
        List<String> parts = new ArrayList<>();
        if (packet instanceof AddToServerPlayerList add) {
            for (ServerPlayerListPlayer entry : add.players) {
                tabList.put(entry.uuid, entry.username);
                parts.add(entry.username + " " + entry.ping + " ms");
            }
            return "tab list add: " + String.join(", ", parts);
        }
        if (packet instanceof RemoveFromServerPlayerList remove) {
            for (UUID uuid : remove.players) parts.add(Objects.requireNonNullElse(tabList.remove(uuid), uuid.toString()));
            return "tab list remove: " + String.join(", ", parts);
        }
        if (packet instanceof UpdateServerPlayerListPing ping) {
            ping.players.forEach((uuid, ms) -> parts.add(tabList.get(uuid) + " " + ms + " ms"));
            return "tab list pings: " + String.join(", ", parts);
        }
        if (packet instanceof ServerMessage message) {
            return message.type + ": " + message.message;
        }
        return packet.getClass().getSimpleName();
    }
}
