// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: no fluid, or water.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState WATER = new FluidState(true);

    private final boolean water;

    private FluidState(boolean water) {
        this.water = water;
    }

    public boolean isEmpty() {
        return !this.water;
    }

    /** The block a full source of this fluid stands as. */
    public BlockState createLegacyBlock() {
        return this.water ? Blocks.WATER : Blocks.AIR;
    }
}
