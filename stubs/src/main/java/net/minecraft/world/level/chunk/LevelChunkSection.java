// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: 16x16x16 block states.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAirCount;

    public LevelChunkSection() {
        Arrays.fill(this.states, Blocks.AIR);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return this.states[y << 8 | z << 4 | x];
    }

    /**
     * Returns nothing here; Minecraft's setBlockState returns the state it replaced.
     */
    public void setBlockState(int x, int y, int z, BlockState state) {
        int index = y << 8 | z << 4 | x;
        this.nonAirCount += (state.isAir() ? 0 : 1) - (this.states[index].isAir() ? 0 : 1);
        this.states[index] = state;
    }

    public boolean hasOnlyAir() {
        return this.nonAirCount == 0;
    }
}
