/*
 * Writes one value of every BufferBuilder type, including null and empty cases, then reads them
 * back in the same order. A second test feeds getString a length larger than the data.
 */
package com.game.params;

import com.server.validate.IntParam;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BufferBuilderTest {

    @Test
    public void readsBackEveryValueAsWritten() {
        IntParam nested = new IntParam();
        nested.param = -7;
        BufferBuilder out = new BufferBuilder();
        out.putInt(1);
        out.putBoolean(true);
        out.putByte((byte) -3);
        out.putShort((short) -300);
        out.putLong(Long.MIN_VALUE);
        out.putFloat(1.5f);
        out.putDouble(-2.25);
        out.putByteList(Arrays.asList((byte) 1, (byte) -1));
        out.putShortList(Collections.singletonList((short) 9));
        // A null list must read back as null, distinct from the empty float list below.
        out.putIntList(null);
        out.putLongList(Collections.singletonList(5L));
        out.putFloatList(Collections.emptyList());
        out.putDoubleList(Collections.singletonList(3.0));
        out.putString("héllo 世界");
        out.putString("");
        // Both the empty and the null string are written, so the reader has to tell them apart.
        out.putString(null);
        out.putStringList(Arrays.asList("a", null));
        out.putProtocolVo(nested);
        out.putProtocolVo(null);
        out.putProtocolVoList(Collections.singletonList(nested));
        // Copies the encoded bytes out and releases the writer's buffer, so the reader works from
        // a plain array.
        byte[] bytes = new byte[out.readableBytes()];
        out.getBuf().readBytes(bytes);
        out.getBuf().release();

        // The first value, int 1, shows the body is little-endian, unlike the big-endian helpers
        // in Util.
        assertArrayEquals("little-endian body", new byte[]{1, 0, 0, 0}, Arrays.copyOf(bytes, 4));
        BufferBuilder in = new BufferBuilder(bytes, 0, bytes.length);
        assertEquals(1, in.getInt());
        assertTrue(in.getBoolean());
        assertEquals(-3, in.getByte());
        assertEquals(-300, in.getShort());
        assertEquals(Long.MIN_VALUE, in.getLong());
        assertEquals(1.5f, in.getFloat(), 0);
        assertEquals(-2.25, in.getDouble(), 0);
        assertEquals(Arrays.asList((byte) 1, (byte) -1), in.getByteList());
        assertEquals(Collections.singletonList((short) 9), in.getShortList());
        assertNull(in.getIntList());
        assertEquals(Collections.singletonList(5L), in.getLongList());
        assertEquals(Collections.emptyList(), in.getFloatList());
        assertEquals(Collections.singletonList(3.0), in.getDoubleList());
        assertEquals("héllo 世界", in.getString());
        assertEquals("", in.getString());
        assertNull(in.getString());
        assertEquals(Arrays.asList("a", null), in.getStringList());
        assertEquals(-7, in.getProtocolVo(IntParam.class).param);
        assertNull(in.getProtocolVo(IntParam.class));
        // Reads the list by hand to pin its layout: a null flag that is false for a present list,
        // a count of 1, then the element as a protocol object.
        assertFalse(in.getNullFlag());
        assertEquals(1, in.getInt());
        assertEquals(-7, in.getProtocolVo(IntParam.class).param);
        // Nothing may be left over, so no writer emitted bytes that the reader skipped.
        assertEquals(0, in.readableBytes());
        in.getBuf().release();
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void refusesAStringLongerThanTheData() {
        // After the leading 0, the bytes 100, 0, 0, 0 declare a length of 100 while only a few
        // bytes remain. Reading must therefore throw instead of returning a short string.
        BufferBuilder in = new BufferBuilder(new byte[]{0, 100, 0, 0, 0, 'a'}, 0, 6);
        in.getString();
    }
}
