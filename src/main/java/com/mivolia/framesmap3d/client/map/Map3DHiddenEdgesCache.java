/*
 * For an item frame showing a 3D map, works out which of the four water edges of the mesh sit
 * against a solid block or against a neighbouring frame with a matching 3D map. It returns them as
 * a bit mask used to hide those edges. Results are cached per frame for 250 ms and recomputed
 * sooner when the facing, rotation or startY changes. Weak keys let an entry go once its frame is
 * no longer referenced elsewhere.
 */
package com.mivolia.framesmap3d.client.map;

import com.mojang.math.Axis;
import com.mivolia.framesmap3d.map.FramedMapSettings;

import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.joml.Matrix4f;

public final class Map3DHiddenEdgesCache {
    /**
     * Block changes around a frame show up in its mask within a quarter second.
     */
    private static final long CACHE_INTERVAL_MILLIS = 250L;
    private static final WeakHashMap<ItemFrame, Entry> ENTRIES = new WeakHashMap<>();

    private Map3DHiddenEdgesCache() {
    }

    public static int hiddenWaterEdges(final ItemFrame frame, final int startY) {
        final long now = System.currentTimeMillis();
        final Direction facing = frame.getDirection();
        final int rotation = frame.getRotation();
        final Entry entry = ENTRIES.get(frame);
        // Reused only if every input matches and the entry is fresh.
        if (entry != null && entry.facing == facing && entry.rotation == rotation && entry.startY == startY
                && now - entry.timestamp < CACHE_INTERVAL_MILLIS) {
            return entry.edges;
        }

        final int edges = computeHiddenWaterEdges(frame, startY, facing);
        if (entry == null) {
            // An existing entry is updated in place instead of being replaced.
            ENTRIES.put(frame, new Entry(facing, rotation, startY, now, edges));
        } else {
            entry.facing = facing;
            entry.rotation = rotation;
            entry.startY = startY;
            entry.timestamp = now;
            entry.edges = edges;
        }
        return edges;
    }

    // Bit flags: 1 = x min, 2 = x max, 4 = z min, 8 = z max edge is covered.
    private static int computeHiddenWaterEdges(final ItemFrame frame, final int startY, final Direction facing) {
        final float xRotation;
        final float yRotation;
        // On a wall only the yaw turns: facing north, toYRot is 180, which gives yRotation 0;
        // facing south, 0 gives 180. On the floor or ceiling, the pitch is -90 for up and +90 for
        // down, with a fixed 180 yaw.
        if (facing.getAxis().isHorizontal()) {
            xRotation = 0.0F;
            yRotation = 180.0F - facing.toYRot();
        } else {
            xRotation = -90.0F * facing.getAxisDirection().getStep();
            yRotation = 180.0F;
        }
        final Matrix4f transform = new Matrix4f()
                .rotate(Axis.XP.rotationDegrees(xRotation))
                .rotate(Axis.YP.rotationDegrees(yRotation))
                .rotate(Axis.ZP.rotationDegrees(frame.getRotation() % 4 * 90.0F))
                .rotate(Axis.ZP.rotationDegrees(180.0F));
        // Turning EAST and UP through the transform gives the world directions of the map's local
        // +x and +y axes. Local +y serves as the mesh's z axis for the edge bits.
        final Direction positiveX = Direction.rotate(transform, Direction.EAST);
        final Direction positiveY = Direction.rotate(transform, Direction.UP);

        final BlockPos framePosition = frame.getPos();
        final BlockPos xMinPosition = framePosition.relative(positiveX.getOpposite());
        final BlockPos xMaxPosition = framePosition.relative(positiveX);
        final BlockPos zMinPosition = framePosition.relative(positiveY.getOpposite());
        final BlockPos zMaxPosition = framePosition.relative(positiveY);

        int edges = 0;
        // An edge counts as covered when the adjacent block renders as solid.
        if (frame.level().getBlockState(xMinPosition).isSolidRender()) {
            edges |= Map3DMesh.EDGE_X_MIN;
        }
        if (frame.level().getBlockState(xMaxPosition).isSolidRender()) {
            edges |= Map3DMesh.EDGE_X_MAX;
        }
        if (frame.level().getBlockState(zMinPosition).isSolidRender()) {
            edges |= Map3DMesh.EDGE_Z_MIN;
        }
        if (frame.level().getBlockState(zMaxPosition).isSolidRender()) {
            edges |= Map3DMesh.EDGE_Z_MAX;
        }

        // A box grown by 1.1 blocks reaches frames one block away. Only frames with the same
        // facing count, and only if they carry a framed map that renders in 3D with the same
        // startY.
        final List<ItemFrame> neighbours = frame.level().getEntitiesOfClass(ItemFrame.class,
                frame.getBoundingBox().inflate(1.1D),
                other -> other != frame && other.getDirection() == frame.getDirection() && other.hasFramedMap()
                        && other instanceof final FramedMapSettings settings
                        && settings.maps3d$isRendering3D()
                        && settings.maps3d$getStartY() == startY);
        // Only frames sitting at exactly one of the four edge positions set a bit. Diagonal frames
        // match none and are ignored.
        for (final ItemFrame neighbour : neighbours) {
            final BlockPos position = neighbour.getPos();
            if (position.equals(xMinPosition)) {
                edges |= Map3DMesh.EDGE_X_MIN;
            } else if (position.equals(xMaxPosition)) {
                edges |= Map3DMesh.EDGE_X_MAX;
            } else if (position.equals(zMinPosition)) {
                edges |= Map3DMesh.EDGE_Z_MIN;
            } else if (position.equals(zMaxPosition)) {
                edges |= Map3DMesh.EDGE_Z_MAX;
            }
        }
        return edges;
    }

    /**
     * Snapshot of the inputs and time that a cached mask was computed from.
     */
    private static final class Entry {
        private Direction facing;
        private int rotation;
        private int startY;
        private long timestamp;
        private int edges;

        private Entry(final Direction facing, final int rotation, final int startY, final long timestamp,
                final int edges) {
            this.facing = facing;
            this.rotation = rotation;
            this.startY = startY;
            this.timestamp = timestamp;
            this.edges = edges;
        }
    }
}
