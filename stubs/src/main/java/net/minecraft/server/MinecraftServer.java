// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the integrated server with its levels, players, maps and
// main-thread work queue, saving to a save folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoader;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /** Host: starts a server on a save folder, with an overworld from Y -64 to 319 and a nether from 0 to 255. */
    public MinecraftServer(Path saveFolder) {
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, -64, 384, saveFolder.resolve("data")));
        this.levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, 0, 256, saveFolder.resolve("DIM-1/data")));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return this.levels.get(dimension);
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public int getTickCount() {
        return this.tickCount;
    }

    public MapItemSavedData getMapData(MapId mapId) {
        return this.maps.get(mapId);
    }

    /** Host: registers a new map and hands out its id. */
    public MapId createMap(MapItemSavedData data) {
        MapId mapId = new MapId(this.maps.size());
        this.maps.put(mapId, data);
        return mapId;
    }

    /** Host: a player joins over the server end of a connection. */
    public ServerPlayer addPlayer(Connection connection, Vec3 position) {
        ServerPlayer player = new ServerPlayer(overworld(), position, connection);
        connection.attach(player, this::execute);
        overworld().addFreshEntity(player);
        this.players.add(player);
        return player;
    }

    public void execute(Runnable task) {
        // Always queues until the next tick; Minecraft runs the task at once when called on the
        // server thread.
        this.tasks.add(task);
    }

    /** Host: one server tick: held items tick, then the tick event, then queued work. */
    public void tick() {
        this.tickCount++;
        for (ServerPlayer player : this.players) {
            player.getInventory().tick(player.level(), player);
        }
        ModLoader.post(new TickEvent.ServerTickEvent.Post(this));
        for (Runnable task; (task = this.tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Host: writes the dirty saved data of every level. */
    public void saveAll() {
        this.levels.values().forEach(level -> level.getDataStorage().save());
    }

    /** Host: saves and stops the server. */
    public void stop() {
        saveAll();
        this.players.clear();
        ModLoader.post(new ServerStoppedEvent(this));
    }
}
