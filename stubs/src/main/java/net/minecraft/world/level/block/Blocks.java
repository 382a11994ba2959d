// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the few block states the host's worlds are built of.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * These fields are block states themselves; Minecraft's Blocks holds Block objects, whose states
 * come from defaultBlockState().
 */
public final class Blocks {
    public static final BlockState AIR = new BlockState("air", MapColor.NONE, false, FluidState.EMPTY, RenderShape.INVISIBLE, true);
    public static final BlockState STONE = new BlockState("stone", MapColor.STONE, true, FluidState.EMPTY, RenderShape.MODEL, false);
    public static final BlockState GRASS_BLOCK = new BlockState("grass_block", MapColor.GRASS, true, FluidState.EMPTY, RenderShape.MODEL, false);
    public static final BlockState SAND = new BlockState("sand", MapColor.SAND, true, FluidState.EMPTY, RenderShape.MODEL, false);
    public static final BlockState OAK_LEAVES = new BlockState("oak_leaves", MapColor.PLANT, false, FluidState.EMPTY, RenderShape.MODEL, false);
    public static final BlockState WATER = new BlockState("water", MapColor.WATER, false, FluidState.WATER, RenderShape.INVISIBLE, false);

    private Blocks() {
    }
}
