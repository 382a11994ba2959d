// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named boolean, int, long and byte-array values, with a binary form for saving.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public DataResult<Object> encodeStart(CompoundTag value) {
            return DataResult.success(value.copy());
        }

        @Override
        public DataResult<CompoundTag> parse(Object data) {
            return data instanceof CompoundTag tag ? DataResult.success(tag.copy()) : DataResult.error(() -> "Not a compound tag: " + data);
        }
    };

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) {
        this.values.put(key, value);
    }

    public void putInt(String key, int value) {
        this.values.put(key, value);
    }

    public void putLong(String key, long value) {
        this.values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        this.values.put(key, value.clone());
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return this.values.get(key) instanceof Boolean value ? value : fallback;
    }

    public int getIntOr(String key, int fallback) {
        // Only an exact Integer counts here, while Minecraft converts any numeric tag, booleans
        // included, to the type asked for.
        return this.values.get(key) instanceof Integer value ? value : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return this.values.get(key) instanceof Long value ? value : fallback;
    }

    public Optional<byte[]> getByteArray(String key) {
        return this.values.get(key) instanceof byte[] value ? Optional.of(value.clone()) : Optional.empty();
    }

    public boolean contains(String key) {
        return this.values.containsKey(key);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        this.values.forEach((key, value) -> copy.values.put(key, value instanceof byte[] bytes ? bytes.clone() : value));
        return copy;
    }

    @Override
    public String toString() {
        // Prints plain values, not Minecraft's SNBT with suffixes such as 1b and 5L.
        StringBuilder text = new StringBuilder("{");
        this.values.forEach((key, value) -> text.append(text.length() > 1 ? "," : "").append(key).append(':')
                .append(value instanceof byte[] bytes ? java.util.Arrays.toString(bytes) : value));
        return text.append('}').toString();
    }

    /** Host: writes the tag in the stand-in's binary save format. */
    public void write(DataOutput output) throws IOException {
        // A leading entry count and a key-before-type order make this unlike Minecraft's NBT,
        // which writes the type first and ends with a zero byte.
        output.writeInt(this.values.size());
        for (Map.Entry<String, Object> entry : this.values.entrySet()) {
            output.writeUTF(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Boolean bool) {
                output.writeByte(1);
                output.writeBoolean(bool);
            } else if (value instanceof Integer number) {
                output.writeByte(3);
                output.writeInt(number);
            } else if (value instanceof Long number) {
                output.writeByte(4);
                output.writeLong(number);
            } else {
                byte[] bytes = (byte[]) value;
                output.writeByte(7);
                output.writeInt(bytes.length);
                output.write(bytes);
            }
        }
    }

    /** Host: reads a tag written by {@link #write}. */
    public static CompoundTag read(DataInput input) throws IOException {
        CompoundTag tag = new CompoundTag();
        int count = input.readInt();
        for (int index = 0; index < count; index++) {
            String key = input.readUTF();
            switch (input.readByte()) {
                case 1 -> tag.putBoolean(key, input.readBoolean());
                case 3 -> tag.putInt(key, input.readInt());
                case 4 -> tag.putLong(key, input.readLong());
                case 7 -> {
                    byte[] bytes = new byte[input.readInt()];
                    input.readFully(bytes);
                    tag.values.put(key, bytes);
                }
                default -> throw new IOException("Unknown tag type for " + key);
            }
        }
        return tag;
    }
}
