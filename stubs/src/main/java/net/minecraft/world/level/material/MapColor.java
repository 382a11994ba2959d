// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: the 64 map colours (ids 0..63), each drawn
// in four brightnesses; a packed id is id * 4 + brightness. The RGB values here are the stand-in's own.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] COLORS = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);

    static {
        for (int id = 1; id < COLORS.length; id++) {
            if (COLORS[id] == null) {
                new MapColor(id, java.awt.Color.HSBtoRGB(id * 0.618034F % 1.0F, 0.55F, 0.8F) & 0xFFFFFF);
            }
        }
    }

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        COLORS[id] = this;
    }

    public static MapColor byId(int id) {
        return COLORS[id];
    }

    public int getPackedId(Brightness brightness) {
        return this.id << 2 | brightness.id;
    }

    /** The colour of a packed id as ABGR, as map textures store it; id 0 is transparent. */
    public static int getColorFromPackedId(int packedId) {
        MapColor color = byId(packedId >> 2 & 63);
        if (color.id == 0) {
            return 0;
        }
        float shade = Brightness.values()[packedId & 3].modifier;
        int r = Math.round((color.col >> 16 & 0xFF) * shade);
        int g = Math.round((color.col >> 8 & 0xFF) * shade);
        int b = Math.round((color.col & 0xFF) * shade);
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(0, 0.7F), NORMAL(1, 0.85F), HIGH(2, 1.0F), LOWEST(3, 0.55F);

        public final int id;
        public final float modifier;

        Brightness(int id, float modifier) {
            this.id = id;
            this.modifier = modifier;
        }
    }
}
