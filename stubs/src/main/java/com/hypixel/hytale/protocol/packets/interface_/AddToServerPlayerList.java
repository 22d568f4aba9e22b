/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.protocol.packets.interface_;

/** Adds entries to the client's tab list. */
public class AddToServerPlayerList {
    public ServerPlayerListPlayer[] players;
}
