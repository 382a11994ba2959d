/*
 * Drives Map3DVolume capture passes against the shared test world. The tests cover the compressed
 * round trip, revisions on refresh passes, sampling at map scale 1, loading an older stream, and
 * saved data with damaged payloads. Volumes use the same centre and scale as newMap's map and span
 * from Y -64 with height 384, so world Y maps to index Y + 64, as the 63 + 64 lookups show.
 * Because every test shares the world, a test that places a block clears it right after its pass.
 */
package com.mivolia.framesmap3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivolia.framesmap3d.map.Map3DSavedData;
import com.mivolia.framesmap3d.map.Map3DVolume;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Map3DVolumeTest {
    private static TestWorld world;

    @BeforeAll
    static void join() throws Exception {
        world = TestWorld.join();
    }

    @AfterAll
    static void leave() {
        world.leave();
    }

    private static Map3DVolume captured(byte[] explored) {
        Map3DVolume volume = Map3DVolume.create(64, 64, (byte) 0, -64, 384);
        pass(volume, explored);
        return volume;
    }

    private static Map3DVolume.CaptureBatchResult pass(Map3DVolume volume, byte[] explored) {
        // Asserts that the pass could start, then captures with Long.MAX_VALUE as the limit, which
        // the tests expect to finish the pass in one batch.
        assertTrue(volume.beginCapturePass(explored, false));
        return volume.captureBatch(world.level, Long.MAX_VALUE);
    }

    private static byte[] exploredGround() {
        // Filling 5 into pixels 0 to 31 of rows 0 to 31 marks the 32 by 32 built ground, since at
        // scale 0 pixel (x, z) is block (x, z).
        byte[] explored = new byte[128 * 128];
        for (int z = 0; z < 32; z++) {
            Arrays.fill(explored, z * 128, z * 128 + 32, (byte) 5);
        }
        return explored;
    }

    @Test
    void compressedVolumeDecompressesToTheSameData() throws Exception {
        Map3DVolume volume = captured(exploredGround());
        Map3DVolume copy = Map3DVolume.fromCompressed(volume.compressedSnapshot());
        assertEquals(volume.revision(), copy.revision());
        assertTrue(copy.isReady());
        assertArrayEquals(volume.copyColors(), copy.copyColors());
        assertArrayEquals(volume.copyOccluderWords(), copy.copyOccluderWords());
        assertArrayEquals(volume.copyFluidWords(), copy.copyFluidWords());
    }

    @Test
    void refreshPassPublishesANewRevisionOnlyWhenSomethingChanged() {
        byte[] explored = exploredGround();
        Map3DVolume volume = captured(explored);
        assertEquals(1, volume.revision());

        Map3DVolume.CaptureBatchResult unchanged = pass(volume, explored);
        assertTrue(unchanged.complete());
        assertFalse(unchanged.changed());
        assertEquals(1, volume.revision());

        world.level.setBlock(new BlockPos(3, 63, 3), Blocks.OAK_LEAVES);
        Map3DVolume.CaptureBatchResult changed = pass(volume, explored);
        world.level.setBlock(new BlockPos(3, 63, 3), Blocks.AIR);
        assertTrue(changed.changed());
        assertEquals(2, volume.revision());
        assertFalse(volume.isOccluder(3, 3, 63 + 64));
        assertTrue(volume.color(3, 3, 63 + 64) != 0);
    }

    @Test
    void largerScalesSampleTheDominantBlockOfFourPointsPerPixel() {
        byte[] explored = new byte[128 * 128];
        // At scale 1 each pixel covers two blocks, and pixel p starts at block -64 + 2p, so pixels
        // 32 to 47 cover blocks 0 to 31. Column 36 spans blocks 8 and 9, which holds the leaves at
        // (9, 63, 9). Column 40 starts at block 16, on sand, and column (33, 34) is block (2, 4),
        // in the pond.
        for (int z = 32; z < 48; z++) {
            Arrays.fill(explored, z * 128 + 32, z * 128 + 48, (byte) 5);
        }
        world.level.setBlock(new BlockPos(9, 63, 9), Blocks.OAK_LEAVES);
        Map3DVolume volume = Map3DVolume.create(64, 64, (byte) 1, -64, 384);
        pass(volume, explored);
        world.level.setBlock(new BlockPos(9, 63, 9), Blocks.AIR);
        assertTrue(volume.isReady());
        assertEquals(CaptureTest.mapColor(MapColor.GRASS), volume.color(36, 36, 62 + 64));
        assertEquals(CaptureTest.mapColor(MapColor.SAND), volume.color(40, 36, 62 + 64));
        assertEquals(CaptureTest.mapColor(MapColor.WATER), volume.color(33, 34, 62 + 64));
        assertEquals(CaptureTest.mapColor(MapColor.PLANT), volume.color(36, 36, 63 + 64));
    }

    @Test
    void olderFormatsAreRescanned() throws Exception {
        // Builds a deflated stream in an older layout. Loading it keeps revision 7 but leaves no
        // captured columns and an unready volume, so the volume is captured again.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            output.writeInt(0x33444D50);
            output.writeInt(3);
            output.writeInt(64);
            output.writeInt(64);
            output.writeByte(0);
            output.writeInt(0);
            output.writeInt(16);
            output.writeLong(7);
            output.writeInt(128 * 128 * 16);
            output.write(new byte[128 * 128 * 16]);
            output.writeInt(0);
            output.writeInt(1);
            output.writeByte(0xFF);
            output.writeBoolean(true);
        }
        Map3DVolume volume = Map3DVolume.fromCompressed(bytes.toByteArray());
        assertEquals(7, volume.revision());
        assertEquals(0, volume.capturedColumnCount());
        assertFalse(volume.isReady());
    }

    @Test
    void savedDataWithAWrongMagicOrTruncatedBytesLoadsEmpty() {
        Map3DSavedData data = new Map3DSavedData();
        // Map id 3 with height 16; the encoded tag holds the volume as the payload byte array that
        // the damaged copies below replace.
        data.getOrCreate(3, 64, 64, (byte) 0, 0, 16);
        CompoundTag tag = (CompoundTag) Map3DSavedData.CODEC.encodeStart(data).getOrThrow();
        byte[] payload = tag.getByteArray("payload").orElseThrow();
        assertEquals(16, Map3DSavedData.load(tag).get(3).height());

        byte[] wrongMagic = payload.clone();
        // Changing the first byte breaks the magic, and cutting the last byte truncates the data;
        // both load as no volume for id 3 instead of failing.
        wrongMagic[0]++;
        tag.putByteArray("payload", wrongMagic);
        assertNull(Map3DSavedData.load(tag).get(3));
        tag.putByteArray("payload", Arrays.copyOf(payload, payload.length - 1));
        assertNull(Map3DSavedData.load(tag).get(3));
    }
}
