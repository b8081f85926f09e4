/*
 * Handlers are found only by command number. Plain handlers take (playerId, param); @UnLogin ones
 * also take the channel. Login sets up the session, the mix flag and room membership that later
 * commands rely on. 2701 and 2702 fall in the mix section, and 4101 comes back to the game server.
 */
package com.game.test;

import com.server.SessionManager;
import com.server.anotation.Command;
import com.server.anotation.Extension;
import com.server.anotation.UnLogin;
import com.server.validate.AntiCheatService;
import com.server.validate.IntParam;

import io.netty.channel.Channel;

/** A game's extension as the server tests use it; 27xx is the mix section. */
@Extension
public class TestExtension {

    private static IntParam of(int value) {
        IntParam result = new IntParam();
        result.param = value;
        return result;
    }

    /** logs in, joins the mix relay and the room; replies serial number * 1000 + private key */
    @UnLogin
    @Command(1001)
    public IntParam login(int playerId, IntParam id, Channel channel) {
        SessionManager.getInstance().addSession(id.param, channel);
        channel.attr(SessionManager.MIX).set(1);
        SessionManager.getInstance().addToGroup("room", channel);
        AntiCheatService antiCheat = AntiCheatService.getInstance();
        // The client splits this value with / 1000 and % 1000, which relies on the private key
        // staying below 1000; e.g. serial 5 and key 123 give 5123.
        return of(antiCheat.getSerialNum(id.param).get() * 1000 + antiCheat.getPrivateKey(id.param));
    }

    @Command(1002)
    public IntParam twice(int playerId, IntParam value) {
        return of(value.param * 2);
    }

    @Command(1003)
    public void shout(int playerId, IntParam value) {
        SessionManager sessions = SessionManager.getInstance();
        // Passing the sender's channel leaves the sender out of the broadcast, which the group
        // test checks.
        sessions.sendMsgToGroup("room", 1003, value, sessions.getChannel(playerId));
    }

    @Command(1004)
    public IntParam echo(int playerId, IntParam value) {
        return value;
    }

    @Command(2701)
    public IntParam triple(int playerId, IntParam value) {
        return of(value.param * 3);
    }

    @UnLogin
    @Command(2702)
    public void relayBack(int playerId, IntParam value, Channel channel) {
        // Sends command 4101 back over the connection this request arrived on, tagged with the
        // player id, so addPlayerId runs for that player.
        SessionManager.sendData2Sub(channel, playerId, 4101, value);
    }

    @Command(4101)
    public IntParam addPlayerId(int playerId, IntParam value) {
        return of(value.param + playerId);
    }
}
