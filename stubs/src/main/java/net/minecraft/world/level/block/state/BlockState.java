// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with its map colour, fluid,
// solid-render and air/invisible traits.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final String name;
    private final MapColor mapColor;
    private final boolean solidRender;
    private final FluidState fluidState;
    private final RenderShape renderShape;
    private final boolean air;

    public BlockState(String name, MapColor mapColor, boolean solidRender, FluidState fluidState, RenderShape renderShape, boolean air) {
        this.name = name;
        this.mapColor = mapColor;
        this.solidRender = solidRender;
        this.fluidState = fluidState;
        this.renderShape = renderShape;
        this.air = air;
    }

    public MapColor getMapColor(Level level, BlockPos pos) {
        return this.mapColor;
    }

    public FluidState getFluidState() {
        return this.fluidState;
    }

    public boolean isSolidRender() {
        return this.solidRender;
    }

    public boolean isAir() {
        return this.air;
    }

    public RenderShape getRenderShape() {
        return this.renderShape;
    }

    /**
     * Gives the bare name, such as stone; Minecraft's block states print their block as
     * Block{minecraft:stone} with their properties.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
