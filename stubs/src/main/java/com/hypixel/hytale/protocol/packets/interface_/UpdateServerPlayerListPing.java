/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.protocol.packets.interface_;

import java.util.Map;
import java.util.UUID;

/** New pings for entries of the client's tab list. */
public class UpdateServerPlayerListPing {
    public Map<UUID, Integer> players;
}
