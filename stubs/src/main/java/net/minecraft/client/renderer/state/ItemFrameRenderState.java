// Stand-in for Minecraft's net.minecraft.client.renderer.state.ItemFrameRenderState: one item frame as it is drawn this frame.
package net.minecraft.client.renderer.state;

import net.minecraft.core.Direction;
import net.minecraft.world.level.saveddata.maps.MapId;

public class ItemFrameRenderState {
    public final MapRenderState mapRenderState = new MapRenderState();
    public MapId mapId;
    public Direction direction = Direction.NORTH;
    public int rotation;
    public double x;
    public double y;
    public double z;
}
