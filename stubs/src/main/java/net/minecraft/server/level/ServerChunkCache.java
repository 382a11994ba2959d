// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: looks up the chunks a server level has loaded.
package net.minecraft.server.level;

import java.util.function.BiFunction;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final BiFunction<Integer, Integer, LevelChunk> loadedChunks;

    ServerChunkCache(BiFunction<Integer, Integer, LevelChunk> loadedChunks) {
        this.loadedChunks = loadedChunks;
    }

    /** The chunk at chunk coordinates if it is loaded, else null; never loads or generates it. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return this.loadedChunks.apply(chunkX, chunkZ);
    }
}
