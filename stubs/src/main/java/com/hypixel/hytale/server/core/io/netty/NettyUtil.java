/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.io.netty;

import com.hypixel.hytale.protocol.io.ServerListener;

import io.netty.channel.Channel;

import java.net.SocketAddress;

public final class NettyUtil {
    private NettyUtil() {}

    /** A listener that is a Netty channel, with its own pipeline. */
    public record NettyChannelServerListener(Channel channel) implements ServerListener {
        @Override
        public SocketAddress localAddress() {
            return channel.localAddress();
        }
    }
}
