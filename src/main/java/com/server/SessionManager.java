/*
 * Tracks logged-in players' Netty channels, groups of channels and per-player values stored as
 * channel attributes, and sends encoded messages to them. Direct sends write on the caller's
 * thread. Broadcasts to lists, groups or everyone go to a three-thread pool, which encodes once
 * and writes a shared duplicate to each channel. Client frames get their length and command
 * written into the first four bytes of the buffer from LogicHandler.encode. Relay frames use the
 * separate header built by getSendMixData.
 */
package com.server;

import com.game.params.BufferBuilder;
import com.game.params.IProtocol;
import com.game.params.RelayProtocol;
import com.server.codec.LogicHandler;
import com.server.socket.Client;
import com.server.util.MyTheadFactory;
import com.server.util.ServerLogger;
import com.server.util.Util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionManager {

    // playerIds stored in session's attr
    private static final AttributeKey<Integer> PLAYER_ID = AttributeKey.valueOf("id");
    private static final AttributeKey<Integer> LEV = AttributeKey.valueOf("lv");
    public static final AttributeKey<Integer> MIX = AttributeKey.valueOf("mix");

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static SessionManager instance = new SessionManager();

    //<playerId,session>
    private Map<Integer, Channel> allSessions;
    //<groupKey,group>
    private ConcurrentHashMap<String, SessionGroup> sessionGroups;

    //msg broadcast thead Pool
    private final ExecutorService msgTheads;

    //online count
    private AtomicInteger count;

    private static Client client = null;

    private SessionManager() {
        allSessions = new ConcurrentHashMap<>();
        sessionGroups = new ConcurrentHashMap<>();
        // With three threads, two broadcasts submitted back to back may run at the same time, so
        // their order on a channel is not guaranteed.
        msgTheads = Executors.newFixedThreadPool(3, new MyTheadFactory("MsgPool"));
        count = new AtomicInteger(0);
    }

    public Map<Integer, Channel> getAllSessions() {
        return allSessions;
    }

    public boolean isActive(int playerId) {
        Channel channel = SessionManager.getInstance().getChannel(playerId);
        if (channel == null || !channel.isActive()) return false;
        return true;
    }

    public Channel getChannel(int playerId) {
        return allSessions.get(playerId);
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public void addSession(int playerId, Channel channel) {
        // A second login for the same id replaces the old channel in the map without closing it.
        // The count stays the same because old is non-null.
        Channel old = allSessions.put(playerId, channel);
        channel.attr(PLAYER_ID).set(playerId);
        if (old == null) count.incrementAndGet();
    }

    public void removePlayerAttr(Channel channel) {
        channel.attr(PLAYER_ID).remove();
        channel.attr(LEV).remove();
    }

    public void removeSession(int playerId) {
        if (allSessions.remove(playerId) != null) count.decrementAndGet();
    }

    public int getOnlineCount() {
        return count.get();
    }

    /**
     * 发送消息至客户端
     */
    public void sendMsg(int cmd, IProtocol msg, int playerId) {
        Channel channel = allSessions.get(playerId);
        sendMsg(channel, cmd, msg);
    }

    private void sendMsg(Channel channel, int cmd, Object msg) {
        if (channel != null && channel.isActive()) {
            sendDataInner(channel, cmd, msg);
        }
    }

    public void sendMsg(final int cmd, final Object param, Collection<Integer> playerIds) {
        msgTheads.execute(new Runnable() {
            @Override
            public void run() {
                // playerIds is read on the pool thread after this method returns, so the players
                // reached are those in the collection when the task runs.
                ByteBuf data = genSendData(cmd, param);
                for (Integer playerId : playerIds) {
                    Channel channel = allSessions.get(playerId);
                    if (channel == null || !channel.isActive()) continue;
                    // Each write gets its own retained duplicate, and the final release drops the
                    // original. With three recipients the reference count goes from 1 up to 4 and
                    // back to 0 once all writes complete.
                    channel.writeAndFlush(safeDuplicate(data));
                }
                ReferenceCountUtil.release(data);
            }
        });
    }

    private SessionGroup getSessionGroup(String key) {
        SessionGroup group = sessionGroups.get(key);
        if (group == null) {
            group = new SessionGroup(key);
            // If another thread put a group under the same key first, putIfAbsent returns that
            // group and it is used instead, so each key maps to one group.
            SessionGroup oldGroup = sessionGroups.putIfAbsent(key, group);
            return (oldGroup != null) ? oldGroup : group;
        }

        return group;
    }

    public void addToGroup(String key, Channel channel) {
        SessionGroup group = getSessionGroup(key);
        // The key comes from the PLAYER_ID attribute, so a channel added before addSession has set
        // it is stored under 0.
        group.addChannel(getPlayerId(channel), channel);
    }

    public Collection<Channel> getGroupChannels(String key) {
        return getSessionGroup(key).channels();
    }

    public void removeFromGroup(String key, int playerId) {
        getSessionGroup(key).removeChannel(playerId);
    }

    public void sendMsgToGroup(String key, int cmd, Object data) {
        sendMsgToGroup(key, cmd, data, null);
    }

    /**
     * 发送消息至组内所有人
     * param except 除去此连接不发
     */
    public void sendMsgToGroup(String key, final int cmd, final Object param, final Channel except) {

        final SessionGroup group = getSessionGroup(key);
        if (group == null) return;

        msgTheads.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuf data = genSendData(cmd, param);
                for (Channel channel : group.channels()) {
                    // except is compared by reference.
                    if (except != null && channel == except) continue;
                    if (channel == null || !channel.isActive()) continue;
                    if (channel.isWritable()) {
                        channel.writeAndFlush(safeDuplicate(data));
                    } else {
                        // A channel over its write-buffer limit gets a write without a flush, so
                        // the data queues until a later flush.
                        channel.write(safeDuplicate(data));
                    }
                }
                ReferenceCountUtil.release(data);
            }
        });
    }

    /**
     * 消息至所有连接上的玩家
     */
    public void sendMsgToAll(final int cmd, final Object msg) {
        msgTheads.execute(new Runnable() {
            @Override
            public void run() {
                ByteBuf data = genSendData(cmd, msg);
                for (Channel channel : allSessions.values()) {
                    if (channel == null || !channel.isActive()) {
                        continue;
                    }
                    if (channel.isWritable()) {
                        channel.writeAndFlush(safeDuplicate(data));
                    } else {
                        ServerLogger.warn("channel cann't write--:" + getPlayerId(channel));
                        channel.write(safeDuplicate(data));
                    }
                }
                ReferenceCountUtil.release(data);
            }
        });
    }

    public void dispose() {
        for (Channel channel : allSessions.values()) {
            // Only closes the channels; allSessions and the online count are not changed here.
            channel.close();
        }
    }

    public void kick(int playerId) {
        Channel channel = allSessions.get(playerId);
        if (channel != null) {
            channel.close();
        }
    }

    public int getPlayerId(Channel channel) {
        Integer playerId = channel.attr(PLAYER_ID).get();
        // 0 stands for a channel with no logged-in player, which ExtensionManager uses to reject
        // commands that need a login.
        if (playerId == null) playerId = 0;
        return playerId;
    }

    public int getPlayerLev(Channel channel) {
        Integer lev = channel.attr(LEV).get();
        if (lev == null) lev = 0;
        return lev;
    }

    public void setPlayerLev(int playerId, int lev) {
        Channel channel = getChannel(playerId);
        // The player must have a session, otherwise getChannel returns null and this line throws.
        channel.attr(LEV).set(lev);
    }

    public static void sendDataInner(Channel channel, int cmd, Object msg) {
        if (msg instanceof Integer) {
            System.out.println();
        }
        ByteBuf sendData = genSendData(cmd, msg);
        channel.writeAndFlush(sendData);
    }

    public int getMixActivity(Channel channel) {
        Integer actv = channel.attr(MIX).get();
        if (actv == null) return 0;
        return actv;
    }

    // relay
    public static void sendData2Mix(int playerId, int cmd, Object msg) {
        // connected with Mix Server
        if (client.isActive()) {
            RelayProtocol relay = new RelayProtocol();
            relay.playerId = playerId;
            relay.cmd = cmd;
            if (msg != null)
                relay.msg = (IProtocol) msg;
            ByteBuf sendData = getSendMixData(RelayProtocol.RELAY_CMD, relay);
            client.writeAndFlush(sendData);
        }
    }

    public static void setClient(Client client) {
        SessionManager.client = client;
    }

    public static void sendData2Sub(Channel channel, int playerId, int cmd, Object msg) {
        if (channel == null || !channel.isActive()) return;
        RelayProtocol relay = new RelayProtocol();
        relay.playerId = playerId;
        relay.cmd = cmd;
        if (msg != null) {
            relay.msg = (IProtocol) msg;
        }
        ByteBuf sendData = getSendMixData(RelayProtocol.RELAY_CMD, relay);
        channel.writeAndFlush(sendData);
    }

    public static ByteBuf getSendMixData(int cmd, Object param) {
        // 长度，时间，包类型
        ByteBuf data = LogicHandler.encode(param);
        // The first four bytes of the encoded buffer are header space, so only the bytes after
        // them are copied, and the pooled buffer is released right away.
        byte[] params = new byte[data.readableBytes() - 4];
        data.getBytes(4, params);
        data.release();
        // Layout in Netty's default big-endian order: 2-byte length, 4-byte time, 2-byte command,
        // payload, 4-byte checksum. The length counts everything after itself, so a 6-byte payload
        // gives 10 + 6 = 16 and an 18-byte frame. Time and checksum are always 0.
        data = Unpooled.buffer(8 + params.length + 4);
        data.writeShort(10 + params.length).
                writeInt(0).//时间
                writeShort(cmd).//包类型
                writeBytes(params).
                writeInt(0);//校验
        return data;
    }

    public void sendMsgWithBytes(int cmd, byte[] bytes, int playerId) {
        Channel channel = getChannel(playerId);
        if (channel == null || !channel.isActive()) return;
        BufferBuilder bb = new BufferBuilder();
        // Two placeholder shorts reserve the four header bytes filled in below, the same layout
        // genSendData expects from LogicHandler.encode.
        bb.putShort((short) 0);
        bb.putShort((short) 0);
        if (bytes != null) {
            bb.getBuf().writeBytes(bytes);
        }
        ByteBuf data = bb.getBuf();
        //数据处理
        byte[] lengthByte = Util.shortToBytes((short) (data.readableBytes() - 2));
        byte[] cmdByte = Util.shortToBytes((short) cmd);
        data.setBytes(0, lengthByte);
        data.setBytes(2, cmdByte);
        // The pooled buffer is handed to the channel here and not used again.
        channel.writeAndFlush(data);
    }

    private static ByteBuf genSendData(int cmd, Object param) {
        ByteBuf data = LogicHandler.encode(param);
        // The length leaves out its own two bytes. A buffer with 4 header bytes plus 10 payload
        // bytes has 14 readable, so 12 is written.
        byte[] lengthByte = Util.shortToBytes((short) (data.readableBytes() - 2));
        byte[] cmdByte = Util.shortToBytes((short) cmd);
        data.setBytes(0, lengthByte);
        data.setBytes(2, cmdByte);
        // Large messages only produce a warning and are still returned.
        if (data.readableBytes() >= (15 * 1000)) {
            ServerLogger.warn("Max Msg Size:" + cmd + " Size:" + data.readableBytes());
        }
        return data;
    }

    private static ByteBuf safeDuplicate(ByteBuf message) {
        // duplicate shares the bytes but keeps its own indices, so one channel's write does not
        // move another's position. retain adds the reference that the write later releases.
        return message.duplicate().retain();
    }

}
