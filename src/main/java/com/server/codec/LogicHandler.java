/*
 * Runs decoded requests on the game server. Each ParamObject is either forwarded to the mix
 * server, unwrapped from a relay envelope, or executed through ExtensionManager, with any result
 * sent back on the player's channel. A channel going inactive triggers logout for a bound player,
 * and encode builds the outgoing buffer for a protocol object.
 */
package com.server.codec;

import com.game.params.BufferBuilder;
import com.game.params.IProtocol;
import com.game.params.RelayProtocol;
import com.server.ExtensionManager;
import com.server.SessionManager;
import com.server.util.Profile;
import com.server.util.ServerLogger;
import com.server.validate.MixSupportor;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.HashMap;
import java.util.Map;

/**
        *
         处理消息的handler
         */
public class LogicHandler extends SimpleChannelInboundHandler<ParamObject>
{

    /**
     * When true, every incoming message is dropped unread.
     */
    public static boolean CLOSED = false;

    public static Map<Integer, Object> relayProtocols = new HashMap<Integer, Object>();


    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ParamObject msg) throws Exception {
        if (CLOSED)
            return;
        long begin = 0L;
        if (Profile.isOpen()) {
            begin = System.currentTimeMillis();
        }
        Channel  channel =  ctx.channel();
        int playerId = msg.playerId;
        int cmd = msg.cmd;
        Object param = msg.param;

        ServerLogger.debug("receive cmd : "+cmd);
        //如果走relay协议，重新赋值cmd、playerId
        if (cmd == RelayProtocol.RELAY_CMD) {
            // A relay envelope carries another player's request. Its inner playerId, cmd and msg
            // replace the outer ones, and the reply goes to that player's own channel; the null
            // check below covers a player with no channel.
            RelayProtocol relay = (RelayProtocol) param;
            playerId = relay.playerId;
            cmd = relay.cmd;
            param = relay.msg;
            channel = SessionManager.getInstance().getChannel(playerId);
            // Inner commands that checkCmd accepts are not executed here; their raw bytes are
            // pushed straight to the player.
            if(MixSupportor.checkCmd(cmd)){
                SessionManager.getInstance().sendMsgWithBytes(relay.cmd, relay.bytes, relay.playerId);
                return;
            }

        }else if(MixSupportor.checkCmd(cmd) && SessionManager.getInstance().getMixActivity(channel) > 0){   //某些命令请求交给Mixserver处理
            // Direct requests go to the mix server only when checkCmd accepts cmd and the channel
            // has a positive mix activity; otherwise they run locally.
            SessionManager.sendData2Mix(playerId,cmd,param);
            return;
        }
        Object returnObject = ExtensionManager.getInstance().execCommand(channel, playerId, cmd, param);
        if (returnObject != null && channel != null) {
            SessionManager.sendDataInner(channel,cmd, returnObject);

        }

        if (Profile.isOpen()) {
            long now = System.currentTimeMillis();
            Profile.profile(cmd, now - begin);
        }
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        int playerId = SessionManager.getInstance().getPlayerId(ctx.channel());
        //登出
        if (playerId > 0 && !ctx.channel().isActive()) {
            // Logout runs only for a channel bound to a positive playerId that is no longer
            // active.
            ExtensionManager.getInstance().handleLogout(playerId);
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ServerLogger.err(cause, "channel err:" + ctx.channel().remoteAddress());
        ctx.close();
    }


    public  static ByteBuf encode (Object o)
	{
		BufferBuilder bb = new BufferBuilder();
		// Two zero shorts put 4 bytes in front of the encoded body.
		bb.putShort((short) 0);
		bb.putShort((short) 0);
        if(o != null){
            try {
                ((IProtocol)o).encode(bb);
            }catch ( Exception e){
                // On failure the half-written buffer is released here and null is returned, so
                // callers get no buffer to release.
                bb.getBuf().release();
                ServerLogger.err(e, "encode err:"+o.toString());
                return null;
            }
        }
		return bb.getBuf();
	}

}
