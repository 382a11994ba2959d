// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level of a running server, with its saved data.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this::loadedChunk);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height, Path dataFolder) {
        super(dimension, minY, height);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public ServerChunkCache getChunkSource() {
        return this.chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    @Override
    public MapItemSavedData getMapData(MapId mapId) {
        // Reads an in-memory table kept by the server, which saveAll never writes; Minecraft keeps
        // maps in the overworld's saved data.
        return this.server.getMapData(mapId);
    }
}
