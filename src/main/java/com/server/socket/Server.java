/*
 * Boots one server process. It loads settings, configures anti-cheat and mix relaying from them,
 * and starts Spring so command handlers exist. It then binds the port with a Netty pipeline chosen
 * by the mixService flag. A game server with a mix host also dials out to the mix server on its
 * worker loop. A shutdown hook stops intake, disposes sessions, stops the loops and finally drains
 * database writes, in that order.
 */
package com.server.socket;

import com.server.SessionManager;
import com.server.codec.DataDecoder;
import com.server.codec.LogicHandler;
import com.server.codec.MixLogicHandler;
import com.server.syncdb.SyncDbService;
import com.server.util.ServerLogger;
import com.server.validate.AntiCheatService;
import com.server.validate.MixSupportor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.Consumer;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 启动服务器: 读取设置(参数给出的文件或server.properties, -D可覆盖), 扫描com.server与com.game的Spring bean,
 * 监听端口; -DmixService启动的为Mix服
 */
public class Server {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // A path in the first argument replaces the bundled server.properties; the try closes
        // whichever stream was opened.
        try (InputStream in = args.length > 0 ? new FileInputStream(args[0])
                : Server.class.getResourceAsStream("/server.properties")) {
            settings.load(in);
        }
        // Copied last so any -D property overrides the file; this is how the tests set the port
        // and the command lists.
        settings.putAll(System.getProperties());

        AntiCheatService antiCheat = AntiCheatService.getInstance();
        antiCheat.setValidate(Boolean.parseBoolean(settings.getProperty("validate", "true")));
        // Absent or blank values are skipped by apply, so the corresponding setter is never
        // called.
        apply(settings.getProperty("safeCmd"), antiCheat::setSafeCmd);
        apply(settings.getProperty("noSerialNumCmd"), antiCheat::setNoSerialNumCmd);
        MixSupportor.setIncludeSection(settings.getProperty("mixIncludeSection"));
        MixSupportor.setExcludeCmd(settings.getProperty("mixExcludeCmd"));

        // Both packages are scanned before binding, so every command handler bean exists before
        // the first request can arrive.
        new AnnotationConfigApplicationContext("com.server", "com.game");

        boolean mix = System.getProperty("mixService") != null;
        // port has no default; if it is missing, trim throws a NullPointerException before
        // anything is bound.
        int port = Integer.parseInt(settings.getProperty("port").trim());
        EventLoopGroup boss = new NioEventLoopGroup(1);
        EventLoopGroup workers = new NioEventLoopGroup();
        new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(pipeline(mix)).bind(port).sync();
        ServerLogger.info(mix ? "mix server" : "game server", "listening on port " + port);

        String mixHost = settings.getProperty("mixHost", "").trim();
        // Only a game server connects out, and only when mixHost is non-empty; mixPort is then
        // required, just as port is.
        if (!mix && !mixHost.isEmpty()) {
            SessionManager.setClient(new Client(workers, mixHost,
                    Integer.parseInt(settings.getProperty("mixPort").trim())));
        }

        // The CLOSED flags are set first so that decoders and handlers stop taking work before
        // sessions are disposed. The database service is stopped only after the worker group has
        // fully shut down, so no handler can still be committing while it drains.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            DataDecoder.CLOSED = true;
            LogicHandler.CLOSED = true;
            SessionManager.getInstance().dispose();
            boss.shutdownGracefully();
            workers.shutdownGracefully().syncUninterruptibly();
            SyncDbService.getInstance().stop(30);
        }));
    }

    /**
     * Trims the value and ignores null or blank input, leaving the target untouched.
     */
    private static void apply(String value, Consumer<String> setter) {
        if (value != null && !value.trim().isEmpty()) {
            setter.accept(value.trim());
        }
    }

    /**
     * Used by both the listening server and Client; each new channel gets its own decoder and
     * handler instances rather than shared ones.
     */
    static ChannelInitializer<Channel> pipeline(boolean mix) {
        return new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                ch.pipeline().addLast(new DataDecoder(), mix ? new MixLogicHandler() : new LogicHandler());
            }
        };
    }
}
