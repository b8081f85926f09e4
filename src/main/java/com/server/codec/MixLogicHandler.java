/*
 * Handler for the mix-server side that accepts only relay envelopes and drops every other message.
 * It executes the wrapped command as the wrapped player and sends any result back over the same
 * channel with sendData2Sub, tagged with that player's id.
 */
package com.server.codec;

import com.game.params.RelayProtocol;
import com.server.ExtensionManager;
import com.server.SessionManager;
import com.server.util.Profile;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

public class MixLogicHandler extends LogicHandler {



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


        //如果走relay协议，重新赋值cmd、playerId
        if (cmd != RelayProtocol.RELAY_CMD) {
            return;
        }

        RelayProtocol relay = (RelayProtocol) param;
        playerId = relay.playerId;
        cmd = relay.cmd;
        param = relay.msg;


        // channel here is the connection the envelope arrived on, not the player's, so playerId
        // travels with the reply.
        Object returnObject = ExtensionManager.getInstance().execCommand(channel, playerId, cmd, param);
        if (returnObject != null) {
            SessionManager.sendData2Sub(channel, playerId ,cmd, returnObject);
        }

        if (Profile.isOpen()) {
            long now = System.currentTimeMillis();
            Profile.profile(cmd, now - begin);
        }
    }
}
