/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.protocol.packets.interface_;

import java.util.UUID;

/** Removes entries from the client's tab list. */
public class RemoveFromServerPlayerList {
    public UUID[] players;
}
