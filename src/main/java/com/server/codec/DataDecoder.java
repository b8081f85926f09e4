/*
 * Splits the inbound byte stream into frames and turns each into a ParamObject for the next
 * handler. A frame is a 2-byte length, then length-4 bytes holding a 4-byte num, a 2-byte cmd and
 * the body, then a 4-byte key. The anti-cheat check sees these values and the raw bytes before the
 * body is decoded into the protocol object registered for cmd.
 */
package com.server.codec;

import com.game.params.BufferBuilder;
import com.game.params.IProtocol;
import com.server.ExtensionManager;
import com.server.SessionManager;
import com.server.util.ServerLogger;
import com.server.util.Util;
import com.server.validate.AntiCheatService;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * 编解码器
 */
public class DataDecoder extends ByteToMessageDecoder {

	/**
	 * Global switch: while true, decode returns without reading, so incoming bytes stay buffered.
	 */
	public static volatile boolean CLOSED = false;

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in,
			List<Object> out) throws Exception {
		if (CLOSED) return;
		if (in.readableBytes() < 2)
			return;
		// Marked so an incomplete frame can be rewound and retried when more bytes arrive.
		in.markReaderIndex();
		int length = in.readShort();
		// readShort is signed, so a negative length also lands here; 10 is the smallest frame: 6
		// header bytes plus the 4-byte key.
		if (length > 100000 || length < 10) {// 超出最大长度或错误数据
			int playerId = SessionManager.getInstance().getPlayerId(
					ctx.channel());
			ServerLogger.warn("msg length err ", in.readableBytes() < 4 ? null : in.readInt(), ctx.channel()
					.remoteAddress(), length, playerId);
			ctx.close();
			if (in.readableBytes() < 6) return;
			byte[] head = new byte[6];
			in.readBytes(head);
			ServerLogger.warn("msg length err2 ", Util.bytesToInt(head, 0),
					Util.bytesToShort(head, 4));
			return;
		}
		if (in.readableBytes() < length) {// byte数据长度不够,继续读取
			in.resetReaderIndex();
			return;
		}
		// Example: length 20 gives a 16-byte dst (6 header, 10 body), and the 4-byte key is read
		// next.
		byte dst[] = new byte[length - 4];
		in.readBytes(dst);

		int num = Util.bytesToInt(dst, 0);
		int cmd = Util.bytesToShort(dst, 4);
		int key = in.readInt();

        Channel channel =  ctx.channel();
		int playerId = SessionManager.getInstance().getPlayerId(channel);
		// A rejected frame is already consumed, so it is dropped and decoding goes on with the
		// next one.
		if (!AntiCheatService.getInstance()
				.checkPackage(playerId, dst, cmd, num, key, channel)) {// 检查数据包的合法性
			return;
		}

        Object param = null;
		try {
            param = ExtensionManager.getInstance().getParamObj(cmd);
            if (param != null) {
                BufferBuilder bb = new BufferBuilder(dst,6,dst.length-6);
                try {
                    ((IProtocol)param).decode(bb);
                } finally {
                    bb.getBuf().release();
                }
            }
		} catch (Exception e) {
			ServerLogger.err(e, "protobuff decode err:" + cmd);
			channel.close();// 关闭该连接
			return;
		}
        out.add(new ParamObject(cmd, playerId, param));

	}
}
