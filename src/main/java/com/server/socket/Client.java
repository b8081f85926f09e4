/*
 * Opens one outbound connection from a game server to the mix server, using the same non-mix
 * pipeline that a game server gives its accepted channels. The constructor blocks until the
 * connect attempt ends. A failure is logged rather than thrown, so the object still exists, and
 * isActive tells callers whether the link is live.
 */
package com.server.socket;

import com.server.util.ServerLogger;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * 普通服到Mix服的连接, Mix服的回复经DataDecoder和LogicHandler处理
 */
public class Client {

    private final Channel channel;

    public Client(EventLoopGroup group, String host, int port) {
        ChannelFuture future = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(Server.pipeline(false)).connect(host, port).awaitUninterruptibly();
        if (!future.isSuccess()) {
            ServerLogger.warn("mix server not connected", host, port, future.cause());
        }
        channel = future.channel();
    }

    public boolean isActive() {
        return channel.isActive();
    }

    public void writeAndFlush(ByteBuf data) {
        channel.writeAndFlush(data);
    }
}
