/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.protocol.io;

import java.net.SocketAddress;

/** A socket on which the server takes its players' connections. */
public interface ServerListener {
    SocketAddress localAddress();
}
