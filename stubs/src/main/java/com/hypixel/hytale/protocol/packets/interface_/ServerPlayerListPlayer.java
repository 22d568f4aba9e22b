/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.protocol.packets.interface_;

import java.util.UUID;

/** One entry of the tab list. */
public class ServerPlayerListPlayer {
    public UUID uuid;
    public String username;
    public UUID worldUuid;
    public int ping;
}
