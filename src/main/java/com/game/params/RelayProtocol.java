/*
 * Carries a player id and command number ahead of another message so it can be relayed between
 * servers. With the mixService system property set, every inner message is decoded. Otherwise only
 * commands 4100 to 4199 are decoded, and other payloads stay as raw bytes.
 */
package com.game.params;

import com.server.ExtensionManager;

public class RelayProtocol implements IProtocol {
    public static final int RELAY_CMD = 0x1004;
    public int playerId;
    public int cmd;
    public IProtocol msg;
    public byte[] bytes;
    private static boolean isMixServer = false;

    static {
        if (System.getProperty("mixService") != null) {
            isMixServer = true;
        }
    }

    @Override
    public void decode(BufferBuilder bb) {
        playerId = bb.getInt();
        cmd = bb.getInt();

        if (isMixServer) {
            msg = (IProtocol) ExtensionManager.getInstance().getParamObj(cmd);
            if (msg != null) {
                msg.decode(bb);
            }
        } else {
            // Integer division: 4105 / 100 is 41 and gets decoded, while 4205 gives 42 and keeps
            // raw bytes.
            if (cmd / 100 == 41) {
                msg = (IProtocol) ExtensionManager.getInstance().getParamObj(cmd);
                if (msg != null) {
                    msg.decode(bb);
                }
            } else {
                // Takes everything left in the buffer, so a relay must be the last thing read from
                // it.
                if (bb.readableBytes() > 0) {
                    bytes = new byte[bb.readableBytes()];
                    bb.getBuf().readBytes(bytes);
                }
            }
        }
    }

    @Override
    public void encode(BufferBuilder bb) {
        bb.putInt(playerId);
        bb.putInt(cmd);
        // The bytes field filled by decode is never written here.
        if (msg != null) {
            msg.encode(bb);
        }
    }
}
