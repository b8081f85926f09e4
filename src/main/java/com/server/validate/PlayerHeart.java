/*
 * Mutable per-player heartbeat record: the time of the last beat and a failure count.
 */
package com.server.validate;

/**
 * 玩家心跳记录
 */
public class PlayerHeart {
    public long lastTime;
    public int failTime;
}
