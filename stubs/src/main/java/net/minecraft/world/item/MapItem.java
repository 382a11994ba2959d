// Stand-in for Minecraft's net.minecraft.world.item.MapItem: a filled map; held by a player it explores the columns of
// its area that are loaded, each taking the map colour of its highest coloured block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public static MapItemSavedData getSavedData(MapId mapId, Level level) {
        return mapId == null ? null : level.getMapData(mapId);
    }

    /** Host: a new filled map of the area around the given block column. */
    public static ItemStack create(ServerLevel level, int x, int z, byte scale) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        stack.set(DataComponents.MAP_ID, level.getServer().createMap(new MapItemSavedData(x, z, scale, level.dimension())));
        return stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        MapItemSavedData data = getSavedData(stack.get(DataComponents.MAP_ID), level);
        // The slot is ignored, so the map explores from any inventory slot; Minecraft explores
        // only while the map is held in a hand.
        if (data != null && !data.locked && entity instanceof Player && level.dimension().equals(data.dimension)) {
            explore(level, data);
        }
    }

    /**
     * Each call colours every loaded column of the whole map at NORMAL brightness; Minecraft
     * updates a few columns near the holder at a time and shades them by height.
     */
    private static void explore(ServerLevel level, MapItemSavedData data) {
        int scaleFactor = 1 << data.scale;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int mapZ = 0; mapZ < 128; mapZ++) {
            for (int mapX = 0; mapX < 128; mapX++) {
                int x = (Math.floorDiv(data.centerX, scaleFactor) + mapX - 64) * scaleFactor;
                int z = (Math.floorDiv(data.centerZ, scaleFactor) + mapZ - 64) * scaleFactor;
                if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                    continue;
                }
                for (int y = level.getMinY() + level.getHeight() - 1; y >= level.getMinY(); y--) {
                    MapColor color = level.getBlockState(pos.set(x, y, z)).getMapColor(level, pos);
                    if (color != MapColor.NONE) {
                        data.colors[mapZ * 128 + mapX] = (byte) color.getPackedId(MapColor.Brightness.NORMAL);
                        break;
                    }
                }
            }
        }
    }
}
