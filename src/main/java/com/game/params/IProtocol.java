/*
 * Messages that encode themselves to and decode themselves from a BufferBuilder, in matching
 * order.
 */
package com.game.params;

/**
 * 协议对象: 以BufferBuilder编解码
 */
public interface IProtocol {

    void decode(BufferBuilder bb);

    void encode(BufferBuilder bb);
}
