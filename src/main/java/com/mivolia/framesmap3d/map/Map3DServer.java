/*
 * Captures 3D column data for maps on the server and serves it to clients on request. Capture
 * tasks are queued per server in insertion order, with at most eight maps. Each server tick runs
 * one task against a 4 ms budget and requeues it at the end if it is unfinished. Two per-map tick
 * tables gate new passes: a retry time after a pass that left columns missing, and a refresh time
 * after a full one. When a volume is replaced, its queued task and both tick entries are dropped.
 */
package com.mivolia.framesmap3d.map;

import com.mivolia.framesmap3d.FramesMap3D;
import com.mivolia.framesmap3d.network.Map3DDataPayload;
import com.mivolia.framesmap3d.network.Map3DPayloads;
import com.mivolia.framesmap3d.network.RequestMap3DPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = FramesMap3D.MODID)
public final class Map3DServer {
    /**
     * This many blocks are added on every side of the player's bounding box when searching for
     * item frames that show the map.
     */
    private static final double REQUEST_RANGE = 128.0;
    /**
     * 4,000,000 ns is 4 ms of capture work per tick, passed to captureBatch as an absolute
     * deadline.
     */
    private static final long CAPTURE_BUDGET_NANOS = 4_000_000L;
    /**
     * 1200 ticks, one minute at 20 ticks per second, between refreshes of a fully captured map.
     */
    private static final int REFRESH_INTERVAL_TICKS = 20 * 60;
    private static final int INCOMPLETE_RETRY_INTERVAL_TICKS = 20;
    /**
     * 100 ticks is the wait after a pass that left columns missing on an already ready volume,
     * compared with 20 ticks for a volume that is not yet ready.
     */
    private static final int READY_MISSING_RETRY_INTERVAL_TICKS = 5 * 20;
    private static final int MAX_QUEUED_MAPS = 8;
    private static final Map<MinecraftServer, LinkedHashMap<Integer, CaptureTask>> CAPTURE_TASKS =
        new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<Integer, Integer>> NEXT_REFRESH_TICKS =
        new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<Integer, Integer>> NEXT_RETRY_TICKS =
        new WeakHashMap<>();

    private Map3DServer() {
    }

    public static void capture(ServerLevel level, MapId mapId, MapItemSavedData vanillaData) {
        // Locked maps and maps drawn for another dimension are never captured. allowRefresh is
        // true here, so a ready, complete volume still gets a pass once its refresh time has
        // passed.
        if (vanillaData.locked || !level.dimension().equals(vanillaData.dimension)) {
            return;
        }
        Map3DVolume volume = getOrCreateVolume(level.getServer(), mapId.id(), vanillaData);
        if (volume != null) {
            scheduleCapture(level.getServer(), mapId.id(), level, volume, vanillaData.colors, true);
        }
    }

    public static void handleRequest(RequestMap3DPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !Map3DPayloads.CHANNEL.isRemotePresent(player.connection.getConnection())) {
                return;
            }

            MapId mapId = new MapId(payload.mapId());
            // The player must hold the map or be near a frame showing it; otherwise nothing is
            // sent back.
            if (!mayView(player, mapId)) {
                return;
            }

            MinecraftServer server = player.level().getServer();
            MapItemSavedData vanillaData = MapItem.getSavedData(mapId, player.level());
            if (vanillaData == null) {
                sendNotReady(player, payload.mapId());
                return;
            }
            ServerLevel mapLevel = server.getLevel(vanillaData.dimension);
            Map3DVolume volume = getOrCreateVolume(server, payload.mapId(), vanillaData);
            if (mapLevel == null || volume == null) {
                sendNotReady(player, payload.mapId());
                return;
            }

            // A volume that is not ready gets a pass queued, with refresh allowed unless the map
            // is locked, and the client is told the data is not ready.
            if (!volume.isReady()) {
                scheduleCapture(server, payload.mapId(), mapLevel, volume, vanillaData.colors, !vanillaData.locked);
                sendNotReady(player, payload.mapId());
                return;
            }
            // With allowRefresh false, a ready volume gets a pass here only if some of its columns
            // are missing.
            scheduleCapture(server, payload.mapId(), mapLevel, volume, vanillaData.colors, false);
            // A client already at this revision gets an empty payload carrying the revision
            // instead of the full data.
            if (payload.knownRevision() == volume.revision()) {
                Map3DPayloads.CHANNEL.send(
                    new Map3DDataPayload(payload.mapId(), volume.revision(), new byte[0]),
                    player.connection.getConnection()
                );
                return;
            }

            byte[] compressed = volume.compressedSnapshot();
            // Oversized data is logged and nothing is sent, so the client gets no reply to this
            // request.
            if (compressed.length > Map3DDataPayload.MAX_COMPRESSED_BYTES) {
                FramesMap3D.LOGGER.warn(
                    "3D data for map {} is too large to send ({} bytes)",
                    payload.mapId(),
                    compressed.length
                );
                return;
            }

            Map3DPayloads.CHANNEL.send(
                new Map3DDataPayload(payload.mapId(), volume.revision(), compressed),
                player.connection.getConnection()
            );
        });
    }

    public static void tickCaptureTasks(MinecraftServer server) {
        LinkedHashMap<Integer, CaptureTask> tasks = CAPTURE_TASKS.get(server);
        if (tasks == null || tasks.isEmpty()) {
            return;
        }

        // One map per tick; an unfinished task goes back to the end of the queue.
        Iterator<Map.Entry<Integer, CaptureTask>> iterator = tasks.entrySet().iterator();
        Map.Entry<Integer, CaptureTask> entry = iterator.next();
        int mapId = entry.getKey();
        CaptureTask task = entry.getValue();
        // The entry is removed before the batch runs, so putting it back on the unfinished path
        // places it after every other queued map.
        iterator.remove();

        long started = System.nanoTime();
        Map3DVolume.CaptureBatchResult result = task.volume.captureBatch(
            task.level,
            started + CAPTURE_BUDGET_NANOS
        );
        if (result.changed()) {
            getSavedData(server).setDirty();
        }
        if (result.complete()) {
            // A complete pass that captured its targets clears the retry time and sets the next
            // refresh one minute out. If targets are still missing, a retry is set 100 ticks out
            // for a ready volume, or 20 ticks out otherwise.
            if (result.targetsCaptured()) {
                NEXT_RETRY_TICKS.computeIfAbsent(server, ignored -> new HashMap<>()).remove(mapId);
                NEXT_REFRESH_TICKS.computeIfAbsent(server, ignored -> new HashMap<>())
                    .put(mapId, server.getTickCount() + REFRESH_INTERVAL_TICKS);
            } else {
                NEXT_RETRY_TICKS.computeIfAbsent(server, ignored -> new HashMap<>())
                    .put(mapId, server.getTickCount()
                        + (task.volume.isReady() ? READY_MISSING_RETRY_INTERVAL_TICKS : INCOMPLETE_RETRY_INTERVAL_TICKS));
            }
            FramesMap3D.LOGGER.debug(
                "Completed 3D capture pass for map {}: {}/{} columns available",
                mapId,
                result.totalCapturedColumns(),
                16384
            );
        } else {
            tasks.put(mapId, task);
        }
    }

    public static void onServerStopped(MinecraftServer server) {
        CAPTURE_TASKS.remove(server);
        NEXT_REFRESH_TICKS.remove(server);
        NEXT_RETRY_TICKS.remove(server);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        tickCaptureTasks(event.server());
    }

    @SubscribeEvent
    public static void onServerStoppedEvent(ServerStoppedEvent event) {
        onServerStopped(event.getServer());
    }

    /**
     * Revision -1 with no bytes is the not-ready reply.
     */
    private static void sendNotReady(ServerPlayer player, int mapId) {
        Map3DPayloads.CHANNEL.send(
            new Map3DDataPayload(mapId, -1L, new byte[0]),
            player.connection.getConnection()
        );
    }

    private static Map3DVolume getOrCreateVolume(
        MinecraftServer server,
        int mapId,
        MapItemSavedData vanillaData
    ) {
        ServerLevel level = server.getLevel(vanillaData.dimension);
        // Levels with non-positive height, or height above MAX_SUPPORTED_HEIGHT, get no volume,
        // and callers treat the null as not ready.
        if (level == null
            || level.getHeight() <= 0
            || level.getHeight() > Map3DVolume.MAX_SUPPORTED_HEIGHT) {
            return null;
        }

        Map3DSavedData savedData = getSavedData(server);
        Map3DVolume previous = savedData.get(mapId);
        Map3DVolume volume = savedData.getOrCreate(
            mapId,
            vanillaData.centerX,
            vanillaData.centerZ,
            vanillaData.scale,
            level.getMinY(),
            level.getHeight()
        );
        // The identity differs only when getOrCreate replaced a mismatched volume, so the old
        // volume's queued task and tick times are discarded.
        if (previous != null && previous != volume) {
            Map<Integer, CaptureTask> tasks = CAPTURE_TASKS.get(server);
            if (tasks != null) {
                tasks.remove(mapId);
            }
            Map<Integer, Integer> refreshTicks = NEXT_REFRESH_TICKS.get(server);
            if (refreshTicks != null) {
                refreshTicks.remove(mapId);
            }
            Map<Integer, Integer> retryTicks = NEXT_RETRY_TICKS.get(server);
            if (retryTicks != null) {
                retryTicks.remove(mapId);
            }
        }
        return volume;
    }

    private static void scheduleCapture(
        MinecraftServer server,
        int mapId,
        ServerLevel level,
        Map3DVolume volume,
        byte[] vanillaColors,
        boolean allowRefresh
    ) {
        LinkedHashMap<Integer, CaptureTask> tasks = CAPTURE_TASKS.computeIfAbsent(
            server,
            ignored -> new LinkedHashMap<>()
        );
        // A map already in the queue is not queued twice, and once eight maps are waiting, further
        // schedules are dropped rather than held.
        if (tasks.containsKey(mapId) || tasks.size() >= MAX_QUEUED_MAPS) {
            return;
        }

        int nextRetry = NEXT_RETRY_TICKS.computeIfAbsent(server, ignored -> new HashMap<>())
            .getOrDefault(mapId, Integer.MIN_VALUE);
        if (server.getTickCount() < nextRetry) {
            return;
        }

        boolean missingColumns = volume.hasUncapturedColumns(vanillaColors);
        // A ready volume with every column present is skipped unless refresh is allowed and its
        // refresh time has arrived. A missing column or an unready volume bypasses the refresh
        // timer.
        if (volume.isReady() && !missingColumns && !allowRefresh) {
            return;
        }

        int nextRefresh = NEXT_REFRESH_TICKS.computeIfAbsent(server, ignored -> new HashMap<>())
            .getOrDefault(mapId, Integer.MIN_VALUE);
        if (volume.isReady() && !missingColumns && server.getTickCount() < nextRefresh) {
            return;
        }

        // The second argument is true for an unready volume or one with missing columns. If
        // beginCapturePass returns false, no task is queued and the map waits 20 ticks before the
        // next attempt.
        if (volume.beginCapturePass(vanillaColors, !volume.isReady() || missingColumns)) {
            tasks.put(mapId, new CaptureTask(level, volume));
        } else {
            NEXT_RETRY_TICKS.computeIfAbsent(server, ignored -> new HashMap<>())
                .put(mapId, server.getTickCount() + INCOMPLETE_RETRY_INTERVAL_TICKS);
        }
    }

    private static boolean mayView(ServerPlayer player, MapId mapId) {
        // Checks the main inventory and the offhand by map id, then any item frame within
        // REQUEST_RANGE that holds the map.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (mapId.equals(stack.get(DataComponents.MAP_ID))) {
                return true;
            }
        }
        if (mapId.equals(player.getOffhandItem().get(DataComponents.MAP_ID))) {
            return true;
        }

        return !player.level().getEntitiesOfClass(
            ItemFrame.class,
            player.getBoundingBox().inflate(REQUEST_RANGE),
            frame -> mapId.equals(frame.getItem().get(DataComponents.MAP_ID))
        ).isEmpty();
    }

    private static Map3DSavedData getSavedData(MinecraftServer server) {
        // Volumes for every dimension are kept in the overworld's data storage and created on
        // first access.
        return server.overworld().getDataStorage().computeIfAbsent(Map3DSavedData.TYPE);
    }

    public record CaptureTask(ServerLevel level, Map3DVolume volume) {
    }
}
