/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.UUID;

/** A connected player: a component of the player's entity. */
public class PlayerRef {
    private static final ComponentType<PlayerRef> TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;
    private final UUID worldUuid;
    private final PacketHandler packetHandler;

    public PlayerRef(UUID uuid, String username, UUID worldUuid) {
        this.uuid = uuid;
        this.username = username;
        this.worldUuid = worldUuid;
        this.packetHandler = new PacketHandler(username);
    }

    public static ComponentType<PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }
}
