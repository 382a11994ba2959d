// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a 16-wide column of sections from the level's minimum Y up.
package net.minecraft.world.level.chunk;

public final class LevelChunk {
    private final LevelChunkSection[] sections;

    public LevelChunk(int sectionCount) {
        this.sections = new LevelChunkSection[sectionCount];
        for (int index = 0; index < sectionCount; index++) {
            this.sections[index] = new LevelChunkSection();
        }
    }

    public LevelChunkSection[] getSections() {
        return this.sections;
    }
}
