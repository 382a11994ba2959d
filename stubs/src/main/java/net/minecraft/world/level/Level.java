// Stand-in for Minecraft's net.minecraft.world.level.Level: chunks, block states and entities of one dimension.
// One Level serves the client and its integrated server alike.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.fromNamespaceAndPath("minecraft", "the_nether"));

    /** Host: the sounds played and game events emitted here, in order. */
    public final List<SoundEvent> playedSounds = new ArrayList<>();
    public final List<GameEvent> emittedGameEvents = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, int minY, int height) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    /**
     * Always false, even for the level that serves the client; Minecraft's client level answers
     * true.
     */
    public boolean isClientSide() {
        return false;
    }

    public int getMinY() {
        return this.minY;
    }

    public int getHeight() {
        return this.height;
    }

    public abstract MapItemSavedData getMapData(MapId mapId);

    /** Host: the chunk at chunk coordinates, or null while it is not loaded. */
    protected LevelChunk loadedChunk(int chunkX, int chunkZ) {
        return this.chunks.get(chunkKey(chunkX, chunkZ));
    }

    /**
     * Outside the height range or in an unloaded chunk this gives plain air; Minecraft gives void
     * air outside the height range and, on a server, loads a missing chunk.
     */
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        int yIndex = pos.getY() - this.minY;
        if (chunk == null || yIndex < 0 || yIndex >= this.height) {
            return Blocks.AIR;
        }
        return chunk.getSections()[yIndex >> 4].getBlockState(pos.getX() & 15, yIndex & 15, pos.getZ() & 15);
    }

    /** Host: sets a block, loading its chunk first if needed. */
    public void setBlock(BlockPos pos, BlockState state) {
        int yIndex = pos.getY() - this.minY;
        LevelChunk chunk = this.chunks.computeIfAbsent(chunkKey(pos.getX() >> 4, pos.getZ() >> 4), ignored -> new LevelChunk(this.height >> 4));
        chunk.getSections()[yIndex >> 4].setBlockState(pos.getX() & 15, yIndex & 15, pos.getZ() & 15, state);
    }

    /**
     * Always true, and an entity whose id is already present replaces the old one; Minecraft
     * refuses an entity already in the level.
     */
    public boolean addFreshEntity(Entity entity) {
        this.entities.put(entity.getId(), entity);
        return true;
    }

    /** Host: takes an entity out of the level. */
    public void removeEntity(Entity entity) {
        this.entities.remove(entity.getId());
        entity.setRemoved();
    }

    public Entity getEntity(int id) {
        return this.entities.get(id);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : this.entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL);
    }
}
