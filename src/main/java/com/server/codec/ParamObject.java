/*
 * Immutable holder for one decoded request; all three fields are final and set only by the
 * constructor.
 */
package com.server.codec;

/**
 * 解码后的请求: 命令号, 玩家id, 参数对象
 */
public class ParamObject {

    public final int cmd;
    public final int playerId;
    public final Object param;

    public ParamObject(int cmd, int playerId, Object param) {
        this.cmd = cmd;
        this.playerId = playerId;
        this.param = param;
    }
}
