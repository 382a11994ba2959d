// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: codecs of the plain value types.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(FriendlyByteBuf buffer) {
            return buffer.readVarInt();
        }

        @Override
        public void encode(FriendlyByteBuf buffer, Integer value) {
            buffer.writeVarInt(value);
        }
    };
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override
        public Long decode(FriendlyByteBuf buffer) {
            return buffer.readVarLong();
        }

        @Override
        public void encode(FriendlyByteBuf buffer, Long value) {
            buffer.writeVarLong(value);
        }
    };
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(FriendlyByteBuf buffer) {
            return buffer.readByte() != 0;
        }

        @Override
        public void encode(FriendlyByteBuf buffer, Boolean value) {
            buffer.writeByte(value ? 1 : 0);
        }
    };

    private ByteBufCodecs() {
    }

    /** A length-prefixed byte array of at most maxSize bytes. */
    public static StreamCodec<FriendlyByteBuf, byte[]> byteArray(int maxSize) {
        return new StreamCodec<>() {
            @Override
            public byte[] decode(FriendlyByteBuf buffer) {
                int length = buffer.readVarInt();
                if (length > maxSize || length > buffer.readableBytes()) {
                    // Throws IllegalStateException here and in encode, where Minecraft throws
                    // Netty's DecoderException and EncoderException.
                    throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
                }
                byte[] bytes = new byte[length];
                for (int index = 0; index < length; index++) {
                    bytes[index] = buffer.readByte();
                }
                return bytes;
            }

            @Override
            public void encode(FriendlyByteBuf buffer, byte[] value) {
                if (value.length > maxSize) {
                    throw new IllegalStateException("ByteArray with size " + value.length + " is bigger than allowed " + maxSize);
                }
                buffer.writeVarInt(value.length);
                for (byte part : value) {
                    buffer.writeByte(part);
                }
            }
        };
    }
}
