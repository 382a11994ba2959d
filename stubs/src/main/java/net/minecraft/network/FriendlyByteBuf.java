// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable byte buffer with var-int encoding.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public void writeByte(int value) {
        if (this.writerIndex == this.bytes.length) {
            this.bytes = Arrays.copyOf(this.bytes, this.bytes.length * 2);
        }
        this.bytes[this.writerIndex++] = (byte) value;
    }

    public byte readByte() {
        if (this.readerIndex >= this.writerIndex) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer");
        }
        return this.bytes[this.readerIndex++];
    }

    public void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte part = readByte();
            value |= (long) (part & 0x7F) << shift;
            if ((part & 0x80) == 0) {
                return value;
            }
        }
    }

    public void writeVarInt(int value) {
        writeVarLong(value & 0xFFFFFFFFL);
    }

    /**
     * Unlike Minecraft, which gives up after five bytes, this reads up to ten and throws only when
     * the value needs more than 32 bits.
     */
    public int readVarInt() {
        long value = readVarLong();
        if (value >>> 32 != 0) {
            throw new IllegalStateException("VarInt too big");
        }
        return (int) value;
    }

    public int readableBytes() {
        return this.writerIndex - this.readerIndex;
    }
}
