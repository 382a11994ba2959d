// Stand-in for Minecraft's net.minecraft.client.renderer.state.MapRenderState: what is needed to draw one map this frame.
package net.minecraft.client.renderer.state;

import net.minecraft.world.level.saveddata.maps.MapId;

public class MapRenderState {
    public MapId mapId;
}
