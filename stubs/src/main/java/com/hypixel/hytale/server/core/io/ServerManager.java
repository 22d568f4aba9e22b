/* Stand-in for the Hytale server API (stubs/, not the real server): only what the plug-in calls. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.io.ServerListener;
import com.hypixel.hytale.server.core.io.netty.NettyUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The server's listeners: one UDP channel, where the game's own protocol would run. */
public class ServerManager {
    private static ServerManager instance;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final List<ServerListener> listeners = new CopyOnWriteArrayList<>();

    public static ServerManager get() {
        return instance;
    }

    public static void init(int port) throws InterruptedException {
        instance = new ServerManager();
        instance.listeners.add(new NettyUtil.NettyChannelServerListener(new Bootstrap()
            .group(instance.group)
            .channel(NioDatagramChannel.class)
            .handler(new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    // UDP datagrams are only printed and handed down the pipeline, never answered;
                    // the real server runs the game's own network protocol on this listener.
                    if (msg instanceof DatagramPacket dp) {
                        System.out.println("[udp] " + dp.content().readableBytes() + " bytes from " + dp.sender()
                            + " for the game protocol, which the stand-in does not serve");
                    }
                    ctx.fireChannelRead(msg);
                }
            })
            .bind(port).sync().channel()));
    }

    public List<ServerListener> getListeners() {
        return listeners;
    }

    public void close() {
        for (ServerListener listener : listeners) {
            ((NettyUtil.NettyChannelServerListener) listener).channel().close().syncUninterruptibly();
        }
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }
}
