// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a map's centre, scale, dimension,
// lock and the 128x128 colours explored so far (0 = unexplored, else a packed MapColor id).
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MapItemSavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    public final ResourceKey<Level> dimension;
    public boolean locked;
    public final byte[] colors = new byte[128 * 128];

    public MapItemSavedData(int centerX, int centerZ, byte scale, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.dimension = dimension;
    }
}
