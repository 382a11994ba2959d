/*
 * Persists per-map 3D volumes as one binary blob stored under "payload" in a compound tag, through
 * the codec and SavedDataType. Saving writes a header, a count, and then each map's id with its
 * compressed bytes. Loading reverses this: it skips volumes that fail to decompress and falls back
 * to an empty map if the framing is malformed. After loading, only getOrCreate adds or replaces
 * volumes.
 */
package com.mivolia.framesmap3d.map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mivolia.framesmap3d.FramesMap3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class Map3DSavedData extends SavedData {
    private static final int MAGIC = 0x33445344;
    private static final int FORMAT_VERSION = 1;
    /**
     * The stored count is checked against this bound before any entry is read, so a damaged count
     * cannot drive a huge loop.
     */
    private static final int MAX_MAPS = 65_536;
    public static final Codec<Map3DSavedData> CODEC = CompoundTag.CODEC.comapFlatMap(
        tag -> DataResult.success(load(tag)),
        Map3DSavedData::encodeTag
    );
    public static final SavedDataType<Map3DSavedData> TYPE = new SavedDataType<>(
        FramesMap3D.id("volumes"),
        Map3DSavedData::new,
        CODEC,
        DataFixTypes.SAVED_DATA_MAP_DATA
    );

    private final Map<Integer, Map3DVolume> volumes = new HashMap<>();

    public Map3DSavedData() {
    }

    private Map3DSavedData(ByteBuffer encoded) {
        // The duplicate is read so that the caller's buffer position stays unchanged.
        ByteBuffer duplicate = encoded.duplicate();
        byte[] bytes = new byte[duplicate.remaining()];
        duplicate.get(bytes);

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (input.readInt() != MAGIC || input.readInt() != FORMAT_VERSION) {
                throw new IOException("Unsupported 3D map saved-data format");
            }
            int count = input.readInt();
            if (count < 0 || count > MAX_MAPS) {
                throw new IOException("Invalid 3D map count: " + count);
            }
            for (int index = 0; index < count; index++) {
                int mapId = input.readInt();
                int length = input.readInt();
                // Each entry is capped at 32 * 1024 * 1024 = 33,554,432 bytes, checked before its
                // bytes are read.
                if (length < 0 || length > 32 * 1024 * 1024) {
                    throw new IOException("Invalid compressed 3D map length: " + length);
                }
                byte[] compressed = input.readNBytes(length);
                // readNBytes returns fewer bytes at end of stream instead of throwing, so a short
                // array means the blob was cut off.
                if (compressed.length != length) {
                    throw new IOException("Truncated 3D map saved data");
                }
                try {
                    volumes.put(mapId, Map3DVolume.fromCompressed(compressed));
                } catch (IOException corruptVolume) {
                    // A volume that fails to decode is skipped on its own, and the remaining
                    // entries keep loading.
                    FramesMap3D.LOGGER.warn("Ignoring corrupt 3D data for map {}", mapId, corruptVolume);
                }
            }
        } catch (IOException exception) {
            FramesMap3D.LOGGER.error("Could not load 3D map saved data; starting with an empty cache", exception);
            // Any header or framing error discards the entries already loaded, so a partly read
            // blob never yields a partial map.
            volumes.clear();
        }
    }

    /**
     * Layout, big-endian through DataOutputStream: the magic int, the version int and the entry
     * count, then for each map its id, compressed length and bytes, in the same order the
     * constructor reads them.
     */
    private ByteBuffer encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(MAGIC);
                output.writeInt(FORMAT_VERSION);
                output.writeInt(volumes.size());
                for (Map.Entry<Integer, Map3DVolume> entry : volumes.entrySet()) {
                    byte[] compressed = entry.getValue().compressedSnapshot();
                    output.writeInt(entry.getKey());
                    output.writeInt(compressed.length);
                    output.write(compressed);
                }
            }
            return ByteBuffer.wrap(bytes.toByteArray());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not encode 3D map saved data", exception);
        }
    }

    private CompoundTag encodeTag() {
        ByteBuffer encoded = encode();
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        CompoundTag tag = new CompoundTag();
        tag.putByteArray("payload", bytes);
        return tag;
    }

    public static Map3DSavedData load(CompoundTag tag) {
        // A missing or empty payload yields a fresh, empty instance and never reaches the decoder.
        byte[] bytes = tag.getByteArray("payload").orElse(new byte[0]);
        if (bytes.length == 0) {
            return new Map3DSavedData();
        }

        return new Map3DSavedData(ByteBuffer.wrap(bytes));
    }

    public Map3DVolume get(int mapId) {
        return volumes.get(mapId);
    }

    public Map3DVolume getOrCreate(
        int mapId,
        int centerX,
        int centerZ,
        byte scale,
        int minY,
        int height
    ) {
        Map3DVolume current = volumes.get(mapId);
        // A stored volume is reused only if its centre, scale, min Y and height all match.
        // Otherwise a new volume replaces it and the data is marked dirty, so a change in level
        // height invalidates that map's volume on its next access.
        if (current != null && current.matches(centerX, centerZ, scale, minY, height)) {
            return current;
        }

        Map3DVolume replacement = Map3DVolume.create(centerX, centerZ, scale, minY, height);
        volumes.put(mapId, replacement);
        setDirty();
        return replacement;
    }
}
