/*
 * Tests the server-side capture of map columns into a Map3DVolume. Holding an explored map fills
 * the volume, while locked maps and maps of another dimension get none. A column whose chunk isn't
 * loaded is captured on a later pass. Volumes persist across a restart of the same save, and a
 * corrupt file loads as no volume. Each test joins its own world and leaves it at the end.
 */
package com.mivolia.framesmap3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivolia.framesmap3d.map.Map3DSavedData;
import com.mivolia.framesmap3d.map.Map3DVolume;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.junit.jupiter.api.Test;

class CaptureTest {
    /**
     * Volume y indices are world y plus 64, so world y 62 is index 126. The test below confirms
     * it, where a block at world y 0 is read back at index 64.
     */
    private static final int Y62 = 62 + 64;

    /**
     * Stored colours are the packed id at normal brightness plus one, which keeps 0 free to mean
     * empty. The test relies on this when it reads 0 above the ground.
     */
    static int mapColor(MapColor color) {
        return color.getPackedId(MapColor.Brightness.NORMAL) + 1;
    }

    @Test
    void holdingAMapCapturesTheBlocksUnderEveryExploredColumn() throws Exception {
        TestWorld world = TestWorld.join();
        ItemStack map = world.newMap();
        Map3DVolume volume = world.holdUntilCaptured(map);
        assertEquals(1, volume.revision());
        assertEquals(mapColor(MapColor.GRASS), volume.color(8, 10, Y62));
        assertTrue(volume.isOccluder(8, 10, Y62));
        assertEquals(mapColor(MapColor.STONE), volume.color(8, 10, Y62 - 1));
        assertEquals(0, volume.color(8, 10, Y62 + 1));
        assertEquals(mapColor(MapColor.SAND), volume.color(20, 10, Y62));
        assertEquals(mapColor(MapColor.WATER), volume.color(1, 5, Y62));
        assertTrue(volume.isFluid(1, 5, Y62));
        assertFalse(volume.isFluid(1, 5, Y62 - 1));
        assertEquals(0, volume.color(20, 20, Y62));
        assertEquals(32 * 32 - 1, volume.capturedColumnCount());
        world.leave();
    }

    @Test
    void lockedAndOtherDimensionMapsAreNotCaptured() throws Exception {
        TestWorld world = TestWorld.join();
        ItemStack locked = world.newMap();
        // The map is locked in its saved data before it is held. The nether map comes from a
        // different level, and five held ticks each still leave no volume.
        MapItem.getSavedData(locked.get(DataComponents.MAP_ID), world.level).locked = true;
        ItemStack nether = MapItem.create(world.server.getLevel(Level.NETHER), 64, 64, (byte) 0);
        world.hold(locked);
        world.ticks(5);
        world.hold(nether);
        world.ticks(5);
        assertNull(world.volume(locked));
        assertNull(world.volume(nether));
        world.leave();
    }

    @Test
    void aColumnWhoseChunkIsMissingIsCapturedOnALaterPass() throws Exception {
        TestWorld world = TestWorld.join();
        ItemStack map = world.newMap();
        MapItemSavedData data = MapItem.getSavedData(map.get(DataComponents.MAP_ID), world.level);
        // Writes a colour into pixel (40, 40) of the 128-wide colour array. This marks a column
        // that lies in chunk (2, 2), which isn't loaded yet.
        data.colors[40 * 128 + 40] = (byte) MapColor.STONE.getPackedId(MapColor.Brightness.NORMAL);
        world.hold(map);
        world.ticks(10);
        // Ten ticks are not enough to make the volume ready while that chunk is missing.
        assertFalse(world.volume(map).isReady());
        assertNull(world.level.getChunkSource().getChunkNow(2, 2));

        // Setting a block creates the chunk. A later pass then captures the column within 100
        // ticks, reading stone at world y 0.
        world.level.setBlock(new BlockPos(40, 0, 40), Blocks.STONE);
        world.tickUntil(() -> world.volume(map).isReady(), 100);
        assertEquals(mapColor(MapColor.STONE), world.volume(map).color(40, 40, 64));
        world.leave();
    }

    @Test
    void savedVolumesLoadOnTheNextServerAndCorruptDataLoadsEmpty() throws Exception {
        Path save = Files.createTempDirectory("frames-map-3d-save");
        TestWorld world = TestWorld.join(save, true);
        ItemStack map = world.newMap();
        // Keeps the compressed bytes of the first capture so the next server on the same save can
        // be compared to them byte for byte.
        byte[] captured = world.holdUntilCaptured(map).compressedSnapshot();
        world.leave();

        TestWorld next = TestWorld.join(save, true);
        Map3DVolume loaded = next.volume(map);
        assertEquals(1, loaded.revision());
        assertArrayEquals(captured, loaded.compressedSnapshot());
        next.leave();

        // Replaces the saved file with a tag holding a twelve-byte payload. Joining still works,
        // and the map then has no volume.
        Path file = next.level.getDataStorage().fileOf(Map3DSavedData.TYPE);
        CompoundTag corrupt = new CompoundTag();
        corrupt.putByteArray("payload", new byte[] {0x33, 0x44, 0x53, 0x44, 0, 0, 0, 1, 0, 0, 0, 5});
        try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(file))) {
            corrupt.write(output);
        }
        TestWorld corrupted = TestWorld.join(save, true);
        assertNull(corrupted.volume(map));
        corrupted.leave();
    }
}
