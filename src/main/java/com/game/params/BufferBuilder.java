/*
 * Serializes and deserializes protocol values over one little-endian Netty buffer. Readers consume
 * from the read index and writers append at the write index. Lists, strings and nested protocol
 * objects start with a one-byte null flag, where 1 means null. Lists and strings then carry a
 * four-byte count, so every get call must come in exactly the order of the matching put calls.
 * Nested IProtocol objects use this same builder through their encode and decode methods, so a
 * whole message tree is written or read in one pass.
 */
package com.game.params;

import com.server.util.ServerLogger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class BufferBuilder {

    /**
     * Pooled buffer allocated by the constructors. getBuf hands out this same instance, so reads
     * or writes made directly on it move the indices that the get and put methods rely on.
     */
    private ByteBuf bb;
    static final Charset utf8charset = Charset.forName("UTF-8");

    /**
     * Copies length bytes starting at offset into a fresh pooled buffer, which grows past its
     * default capacity as needed, ready to be read from the start.
     */
    public BufferBuilder(byte[] buffer, int offset, int length) {
        this.bb = PooledByteBufAllocator.DEFAULT.buffer().order(ByteOrder.LITTLE_ENDIAN);
        bb.writeBytes(buffer, offset, length);
    }

    public BufferBuilder() {
        // Starts with 1024 bytes of capacity for writing; the buffer expands when more is put.
        this.bb = PooledByteBufAllocator.DEFAULT.buffer(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    public ByteBuf getBuf() {
        return bb;
    }

    public int readableBytes() {
        return bb.readableBytes();
    }

    public boolean getBoolean() {
        // Any byte other than 1 reads as false, so a stray 2 decodes as false rather than failing.
        return getByte() == 1;
    }

    public byte getByte() {
        return bb.readByte();
    }

    public List<Byte> getByteList() {
        if (getNullFlag()) return null;
        // The count is not checked. A negative count gives an empty list because the loop never
        // runs, and a count larger than the data makes the buffer throw when a read runs past the
        // end.
        int size = getInt();
        List<Byte> x = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            x.add(getByte());
        }
        return x;
    }

    public short getShort() {
        return bb.readShort();
    }

    public List<Short> getShortList() {
        if (getNullFlag()) return null;
        int size = getInt();
        List<Short> x = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            x.add(getShort());
        }
        return x;
    }

    public int getInt() {
        return bb.readInt();
    }

    public List<Integer> getIntList() {
        if (getNullFlag()) return null;
        int size = getInt();
        List<Integer> x = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            x.add(getInt());
        }
        return x;
    }

    public long getLong() {
        return bb.readLong();
    }

    public List<Long> getLongList() {
        if (getNullFlag()) return null;
        int size = getInt();
        List<Long> x = new ArrayList<Long>();
        for (int i = 0; i < size; i++) {
            x.add(getLong());
        }
        return x;
    }

    public float getFloat() {
        return bb.readFloat();
    }

    public List<Float> getFloatList() {
        if (getNullFlag()) return null;
        int size = getInt();
        List<Float> x = new ArrayList<Float>();
        for (int i = 0; i < size; i++) {
            x.add(getFloat());
        }
        return x;
    }

    public double getDouble() {
        return bb.readDouble();
    }

    public List<Double> getDoubleList() {
        if (getNullFlag()) return null;
        int size = getInt();
        List<Double> x = new ArrayList<Double>();
        for (int i = 0; i < size; i++) {
            x.add(getDouble());
        }
        return x;
    }

    public String getString() {
        if (getNullFlag())
            return null;
        int size = this.getInt();
        // An empty string is encoded as just the flag and a zero length, so it returns here
        // without allocating.
        if (size == 0) {
            return "";
        }
        // Checking the length against the remaining bytes before allocating stops a corrupt prefix
        // from creating a huge array. The length counts UTF-8 bytes, not characters.
        if (size < 0 || size > bb.readableBytes()) {
            throw new IndexOutOfBoundsException("string length " + size + ", readable bytes " + bb.readableBytes());
        }
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = this.getByte();
        }
        return new String(data, utf8charset);
    }

    public List<String> getStringList() {
        if (getNullFlag()) return null;
        int size = getInt();
        List<String> x = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            x.add(getString());
        }
        return x;
    }

    /**
     * Builds the object through its public no-arg constructor, then lets it read its own fields
     * from this builder. Any failure, including one inside decode, is rethrown as
     * IllegalStateException naming the class.
     */
    public <T extends IProtocol> T getProtocolVo(Class<T> clazz) {
        if (getNullFlag())
            return null;
        try {
            T instance = clazz.newInstance();
            instance.decode(this);
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("decode err:" + clazz.getName(), e);
        }
    }

    /**
     * Reads the marker written by putNullFlag; true means nothing else follows for this value.
     */
    public boolean getNullFlag() {
        return getBoolean();
    }

    public void putBoolean(boolean x) {
        bb.writeByte(x ? 1 : 0);
    }

    public void putByte(byte x) {
        bb.writeByte(x);
    }

    public void putByteList(List<Byte> x) {
        if (putNullFlag(x)) return;
        int size = x.size();
        putInt(size);
        for (int i = 0; i < size; i++) {
            putByte(x.get(i));
        }
    }

    public void putShort(short x) {
        bb.writeShort(x);
    }

    public void putShortList(List<Short> x) {
        if (putNullFlag(x)) return;
        int size = x.size();
        putInt(size);
        for (int i = 0; i < size; i++) {
            putShort(x.get(i));
        }
    }

    public void putInt(int x) {
        bb.writeInt(x);
    }

    public void putIntList(List<Integer> x) {
        if (putNullFlag(x)) return;
        int size = x.size();
        putInt(size);
        for (int i = 0; i < size; i++) {
            putInt(x.get(i));
        }
    }

    public void putLong(long x) {
        bb.writeLong(x);
    }

    public void putLongList(List<Long> x) {
        if (putNullFlag(x)) return;
        int size = x.size();
        putInt(size);
        for (int i = 0; i < size; i++) {
            putLong(x.get(i));
        }
    }

    public void putFloat(float x) {
        bb.writeFloat(x);
    }

    public void putFloatList(List<Float> x) {
        if (putNullFlag(x)) return;
        int size = x.size();
        putInt(size);
        for (int i = 0; i < size; i++) {
            putFloat(x.get(i));
        }
    }

    public void putDouble(double x) {
        bb.writeDouble(x);
    }

    public void putDoubleList(List<Double> x) {
        if (putNullFlag(x)) return;
        int size = x.size();
        putInt(size);
        for (int i = 0; i < size; i++) {
            putDouble(x.get(i));
        }
    }

    public void putString(String x) {
        if (putNullFlag(x)) return;
        if (x.length() == 0) {
            this.putInt(0);
            return;
        }
        try {
            // Writes the UTF-8 byte count, not the character count. A two-character string whose
            // second character needs two bytes becomes flag 0, length 3, then 3 bytes, 8 bytes in
            // all. Any exception here is logged instead of thrown.
            byte[] data = x.getBytes(utf8charset);
            this.putInt(data.length);
            for (int i = 0; i < data.length; i++) {
                putByte(data[i]);
            }
        } catch (Exception ex) {
            ServerLogger.err(ex, "put String...");
        }
    }

    public void putStringList(List<String> x) {
        if (putNullFlag(x)) return;
        int size = x.size();
        putInt(size);
        for (int i = 0; i < size; i++) {
            putString(x.get(i));
        }
    }

    /**
     * Only the flag is written before the object's own fields and no length is stored, so the
     * reader must know which class to pass to getProtocolVo.
     */
    public <T extends IProtocol> void putProtocolVo(T x) {
        if (putNullFlag(x))
            return;
        x.encode(this);
    }

    /**
     * After the list's flag and count, each element carries its own null flag through
     * putProtocolVo, so null elements survive the round trip.
     */
    public <T extends IProtocol> void putProtocolVoList(List<T> x) {
        if (putNullFlag(x)) return;
        int size = x.size();
        this.putInt(size);
        for (int i = 0; i < size; i++) {
            putProtocolVo(x.get(i));
        }
    }


    // writes a null marker byte and reports whether the value was null
    private boolean putNullFlag(Object value) {

        // Callers stop writing when this returns true, which lets getNullFlag on the reading side
        // move straight on to the next value.
        if (value == null)
            putBoolean(true);
        else
            putBoolean(false);
        if (value == null)
            return true;
        return false;
    }
}
