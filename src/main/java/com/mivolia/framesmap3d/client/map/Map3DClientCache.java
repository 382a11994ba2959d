/*
 * Keeps one mesh per map id, built from 3D map data the server sends, and submits it for drawing.
 * render creates an entry the first time a map id is seen, asks the server for newer data at a
 * limited rate, and submits opaque and water geometry at a detail level chosen from camera
 * distance. accept only takes payloads with a newer revision, and it either starts a build on one
 * background thread or parks the data as pending while a build runs. A finished mesh is stored on
 * the client thread, which then starts any pending build. clear bumps a generation counter so that
 * builds begun before it are dropped.
 */
package com.mivolia.framesmap3d.client.map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mivolia.framesmap3d.FramesMap3D;
import com.mivolia.framesmap3d.client.config.Map3DClientConfig;
import com.mivolia.framesmap3d.map.Map3DVolume;
import com.mivolia.framesmap3d.network.Map3DDataPayload;
import com.mivolia.framesmap3d.network.Map3DPayloads;
import com.mivolia.framesmap3d.network.RequestMap3DPayload;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class Map3DClientCache {
    /**
     * While an entry has no mesh it may ask for data every 500 ms, and once a mesh is shown only
     * every 5 s.
     */
    private static final long LOADING_REQUEST_INTERVAL_MILLIS = 500L;
    private static final long READY_REQUEST_INTERVAL_MILLIS = 5_000L;
    /**
     * A single daemon thread runs builds one at a time in the order they were queued, and it does
     * not keep the JVM alive on exit.
     */
    private static final ExecutorService MESH_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "3d-maps-mesh-builder");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();

    // Bumped on clear so that results of builds started before the clear are dropped.
    private static long generation;

    private Map3DClientCache() {
    }

    public static void render(final MapId mapId, final PoseStack poseStack, final SubmitNodeCollector collector,
            final int packedLight, final int hiddenWaterEdges, final double distanceToCameraSq, final int startY) {
        // Nothing is drawn or requested during the Iris shadow pass.
        if (mapId == null || Map3DShaderCompat.isRenderingShadowPass()) {
            return;
        }
        // The request happens before the config check, so data is still fetched while rendering is
        // turned off.
        final Entry entry = ENTRIES.computeIfAbsent(mapId.id(), ignored -> new Entry());
        requestIfNeeded(mapId.id(), entry);
        if (!Map3DClientConfig.isRenderingEnabled() || entry.mesh == null) {
            return;
        }

        final Map3DMesh mesh = entry.mesh;
        // The detail level comes from the squared camera distance shifted by the configured LOD
        // offset, and the mesh then adjusts it for startY.
        final int detail = mesh.detailLevelForStartY(Map3DMesh.detailLevel(distanceToCameraSq,
                Map3DClientConfig.lodAggressiveness().distanceOffset()), startY);
        // A render type is submitted only when the mesh has quads of that kind at the chosen
        // detail.
        if (mesh.opaqueQuadCount(detail) > 0) {
            collector.submitCustomGeometry(poseStack, Map3DRenderTypes.map(),
                    (pose, consumer) -> mesh.emitOpaque(pose, consumer, packedLight, detail, startY));
        }
        if (mesh.waterQuadCount(detail) > 0) {
            collector.submitCustomGeometry(poseStack, Map3DRenderTypes.water(),
                    (pose, consumer) -> mesh.emitWater(pose, consumer, packedLight, hiddenWaterEdges,
                        detail, startY));
        }
    }

    public static boolean hasMesh(final MapId mapId) {
        if (mapId == null) {
            return false;
        }
        final Entry entry = ENTRIES.get(mapId.id());
        return entry != null && entry.mesh != null;
    }

    /**
     * A new entry has lastRequest 0, so its first call sends at once. After that, calls return
     * early until the interval has passed: 500 ms with no mesh, or 5000 ms with one.
     */
    private static void requestIfNeeded(final int mapId, final Entry entry) {
        final long now = System.currentTimeMillis();
        final long interval = entry.mesh == null ? LOADING_REQUEST_INTERVAL_MILLIS : READY_REQUEST_INTERVAL_MILLIS;
        if (now - entry.lastRequest < interval) {
            return;
        }
        final Minecraft client = Minecraft.getInstance();
        // lastRequest is left unchanged when there is no connection or the server lacks the
        // channel, so the check runs again on the next call.
        if (client.getConnection() == null
                || !Map3DPayloads.CHANNEL.isRemotePresent(client.getConnection().getConnection())) {
            return;
        }
        entry.lastRequest = now;
        Map3DPayloads.CHANNEL.send(
            new RequestMap3DPayload(mapId, entry.latestKnownRevision()),
                client.getConnection().getConnection());
    }

    public static void accept(final Map3DDataPayload payload, final Minecraft client) {
        final Entry entry = ENTRIES.computeIfAbsent(payload.mapId(), ignored -> new Entry());
        // An empty payload still creates the entry but changes nothing.
        if (payload.compressedData().length == 0) {
            return;
        }
        // A revision equal to one already being built or pending is rejected too, because
        // latestKnownRevision covers all three.
        if (payload.revision() <= entry.latestKnownRevision()) {
            return;
        }
        // The builder thread reads this array later, so it gets its own copy of the payload's
        // bytes.
        final byte[] compressed = payload.compressedData().clone();
        // Only the newest pending data is kept. With revision 3 building, revision 4 and then 5
        // arriving leave 5 pending; if 4 came after 5, the revision check above would reject it.
        if (entry.building) {
            entry.pendingRevision = payload.revision();
            entry.pendingCompressed = compressed;
            return;
        }
        startBuild(payload.mapId(), payload.revision(), compressed, client, entry, generation);
    }

    private static void startBuild(final int mapId, final long revision, final byte[] compressed,
            final Minecraft client, final Entry entry, final long acceptedGeneration) {
        // These are set before queueing so that latestKnownRevision counts the revision in flight.
        entry.building = true;
        entry.buildingRevision = revision;
        final long startedNanos = System.nanoTime();
        MESH_EXECUTOR.execute(() -> {
            try {
                final Map3DVolume volume = Map3DVolume.fromCompressed(compressed);
                // An incomplete volume goes down the same failure path as a decode error.
                if (!volume.isReady()) {
                    throw new IOException("Server sent an incomplete 3D map capture");
                }
                final Map3DMesh mesh = Map3DMesh.build(volume);
                // The entry is only touched again on the client thread. The background work reads
                // just the copied bytes.
                client.execute(() -> {
                    // A generation mismatch means clear ran after this build was accepted, so the
                    // result is thrown away.
                    if (generation != acceptedGeneration) {
                        return;
                    }
                    // The entry is looked up again by id instead of using the one captured
                    // earlier.
                    final Entry current = ENTRIES.computeIfAbsent(mapId, ignored -> new Entry());
                    // The mesh is replaced only when its revision is newer than the one already
                    // shown.
                    if (revision > current.revision) {
                        current.mesh = mesh;
                        current.revision = revision;
                    }
                    current.building = false;
                    current.buildingRevision = -1L;
                    FramesMap3D.LOGGER.debug(
                        "Built 3D mesh for map {} with {} full, {} half-volume, {} third-volume, and {} surface quads in {} ms",
                        mapId, mesh.fullQuadCount(), mesh.halfVolumeQuadCount(), mesh.thirdVolumeQuadCount(), mesh.surfaceQuadCount(),
                            (System.nanoTime() - startedNanos) / 1_000_000L);
                    buildPending(mapId, client, current, acceptedGeneration);
                });
            } catch (final RuntimeException | IOException exception) {
                client.execute(() -> {
                    if (generation != acceptedGeneration) {
                        return;
                    }
                    // If the entry is gone there is nothing to reset, but the failure is still
                    // logged.
                    final Entry current = ENTRIES.get(mapId);
                    if (current != null) {
                        current.building = false;
                        current.buildingRevision = -1L;
                        buildPending(mapId, client, current, acceptedGeneration);
                    }
                    FramesMap3D.LOGGER.warn("Could not build 3D mesh for map {}", mapId, exception);
                });
            }
        });
    }

    /**
     * Starts the parked build if it is newer than the shown mesh; otherwise it discards it.
     */
    private static void buildPending(final int mapId, final Minecraft client, final Entry entry,
            final long acceptedGeneration) {
        if (entry.pendingCompressed == null || entry.pendingRevision <= entry.revision) {
            entry.pendingCompressed = null;
            entry.pendingRevision = -1L;
            return;
        }
        final byte[] compressed = entry.pendingCompressed;
        final long revision = entry.pendingRevision;
        // The pending slot is emptied before the build starts, so the same data cannot be built
        // twice.
        entry.pendingCompressed = null;
        entry.pendingRevision = -1L;
        startBuild(mapId, revision, compressed, client, entry, acceptedGeneration);
    }

    public static void clear() {
        // The bump comes first, so in-flight callbacks see the mismatch and leave the new empty
        // map alone.
        generation++;
        ENTRIES.clear();
    }

    /**
     * -1 in any revision field means none. latestKnownRevision with revision 2, buildingRevision 4
     * and pendingRevision -1 gives 4.
     */
    private static final class Entry {
        private long revision = -1L;
        private long buildingRevision = -1L;
        private long pendingRevision = -1L;
        private long lastRequest;
        private boolean building;
        private byte[] pendingCompressed;
        private Map3DMesh mesh;

        private long latestKnownRevision() {
            return Math.max(this.revision, Math.max(this.buildingRevision, this.pendingRevision));
        }
    }
}
