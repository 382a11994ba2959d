// Stand-in for Minecraft's net.minecraft.client.renderer.state.MapRenderState: what is needed to draw one map this frame.
package net.minecraft.client.renderer.state;

public class MapRenderState {
}
