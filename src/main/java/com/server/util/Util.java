/*
 * Static helpers for inclusive random ranges and for big-endian conversion between bytes and short
 * or int values.
 */
package com.server.util;

import java.util.concurrent.ThreadLocalRandom;

public class Util {

    /**
     * min到max之间的随机数, 包含两端
     */
    public static int randInt(int min, int max) {
        // nextInt's bound is exclusive, hence max + 1. It throws when min > max, and a max of
        // Integer.MAX_VALUE overflows the bound, so it throws too.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    // 以下为大端字节序, 与包头一致
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static int bytesToInt(byte[] bytes, int offset) {
        // Masking with 0xff stops sign extension; e.g. {0, 0, 1, -1} gives 511 rather than -1.
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
    }

    public static short bytesToShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xff) << 8 | (bytes[offset + 1] & 0xff));
    }
}
