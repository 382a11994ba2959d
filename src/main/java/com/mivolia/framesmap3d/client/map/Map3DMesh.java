/*
 * Turns a Map3DVolume's voxel colors into quad meshes at four detail levels: per-voxel faces,
 * voxels merged into 2- and 3-block cells, and a stride-3 heightfield of terrain and water tops
 * with walls. build reads the volume once into VoxelData, then runs each level's meshing on
 * CompletableFuture tasks. Each task fills its own LayeredBuilder, which files every quad into an
 * opaque or a water part by its alpha; combine then packs the builders into arrays and tags quads
 * that lie on a map edge. At draw time callers pick a level with detailLevel and
 * detailLevelForStartY, and emitOpaque and emitWater stream the stored (x, z, depth) vertices into
 * a VertexConsumer, optionally cutting away everything below a given world Y.
 */
package com.mivolia.framesmap3d.client.map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mivolia.framesmap3d.map.Map3DVolume;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.material.MapColor;

/**
 * Instances come only from build and hold finished arrays, which the emit and count methods read
 * without changing, so one mesh can be emitted any number of times.
 */
public final class Map3DMesh {
    /**
     * Bit flags for the hiddenEdges mask of emitWater; combineParts tags a quad with one of them
     * when all four of its vertices lie on the x = 0, x = WIDTH, z = 0 or z = WIDTH plane.
     */
    public static final int EDGE_X_MIN = 1;
    public static final int EDGE_X_MAX = 1 << 1;
    public static final int EDGE_Z_MIN = 1 << 2;
    public static final int EDGE_Z_MAX = 1 << 3;

    /**
     * These values are also the indexes into levels, ordered from finest to coarsest; detailLevel
     * returns them and the emit and count methods take them back.
     */
    private static final int FULL_DETAIL = 0;
    private static final int HALF_VOLUME_DETAIL = 1;
    private static final int THIRD_VOLUME_DETAIL = 2;
    private static final int SURFACE_DETAIL = 3;

    /**
     * Cells in one horizontal layer of the full-resolution volume; in the layer-major arrays, one
     * step in Y moves the index by this amount.
     */
    private static final int PLANE_SIZE = Map3DVolume.WIDTH * Map3DVolume.WIDTH;
    /**
     * faceColor gives this alpha to every fluid face; because it is below 255, LayeredBuilder
     * routes such faces into the water part.
     */
    private static final int WATER_ALPHA = 168;
    /**
     * Depth of the volume floor at local Y 0; each block higher subtracts 1 / mapScale, so
     * vertices move toward negative depth as Y rises.
     */
    private static final float BASE_DEPTH = -0.05f;

    /**
     * Shading lookups indexed by a voxel's encoded color byte: tops keep full brightness, bottoms
     * are scaled by 0.55, faces toward X by 0.78 and faces toward Z by 0.68.
     */
    private static final int[] TOP_COLORS = createColorLut(1.0f);
    private static final int[] BOTTOM_COLORS = createColorLut(0.55f);
    private static final int[] X_SIDE_COLORS = createColorLut(0.78f);
    private static final int[] Z_SIDE_COLORS = createColorLut(0.68f);

    /**
     * Indexed by the detail level constants; each entry holds its own opaque and water quads.
     */
    private final MeshLevel[] levels;
    /**
     * World Y of the volume floor and the volume height in blocks, used to turn a draw start Y
     * into a local layer for clipping.
     */
    private final int volumeMinY;
    private final int volumeHeight;
    /**
     * 1 << the volume's scale; one block of height becomes 1 / mapScale depth units, both in
     * Builder and in the clipping math.
     */
    private final int mapScale;

    private Map3DMesh(
            int volumeMinY,
            int volumeHeight,
            int mapScale,
            MeshLevel fullLevel,
            MeshLevel halfVolumeLevel,
            MeshLevel thirdVolumeLevel,
            MeshLevel surfaceLevel) {
        this.volumeMinY = volumeMinY;
        this.volumeHeight = volumeHeight;
        this.mapScale = mapScale;
        this.levels = new MeshLevel[]{fullLevel, halfVolumeLevel, thirdVolumeLevel, surfaceLevel};
    }

    /**
     * Every level reads the same VoxelData at once; it is fully filled before any task starts, and
     * none of the tasks writes to it. The full level is split by face axis into three tasks, each
     * with its own builder, so no output is shared, while each coarse level runs as one task. join
     * blocks until each task ends and rethrows a task's failure wrapped in a CompletionException,
     * so build either returns a complete mesh or throws.
     */
    public static Map3DMesh build(Map3DVolume volume) {
        VoxelData voxels = VoxelData.from(volume);
        // Example: scale 2 gives mapScale 4, so each block of height spans 0.25 depth units.
        int mapScale = 1 << volume.scale();

        CompletableFuture<LayeredBuilder> topAndBottom = CompletableFuture.supplyAsync(() -> {
            LayeredBuilder output = new LayeredBuilder(mapScale);
            meshTopAndBottom(voxels, output);
            return output;
        });
        CompletableFuture<LayeredBuilder> xSides = CompletableFuture.supplyAsync(() -> {
            LayeredBuilder output = new LayeredBuilder(mapScale);
            meshWestAndEast(voxels, output);
            return output;
        });
        CompletableFuture<LayeredBuilder> zSides = CompletableFuture.supplyAsync(() -> {
            LayeredBuilder output = new LayeredBuilder(mapScale);
            meshNorthAndSouth(voxels, output);
            return output;
        });

        CompletableFuture<MeshLevel> halfVolume = CompletableFuture.supplyAsync(() ->
                buildVoxelLevel(voxels, mapScale, 2));
        CompletableFuture<MeshLevel> thirdVolume = CompletableFuture.supplyAsync(() ->
                buildVoxelLevel(voxels, mapScale, 3));
        CompletableFuture<MeshLevel> surface = CompletableFuture.supplyAsync(() ->
                buildSurfaceLevel(SurfaceColumns.from(voxels), mapScale, 3));

        // combine appends the builders in argument order, so the full level lists its top and
        // bottom quads first, then west and east, then north and south.
        MeshLevel fullLevel = combine(topAndBottom.join(), xSides.join(), zSides.join());

        return new Map3DMesh(
                volume.minY(),
                volume.height(),
                mapScale,
                fullLevel,
                halfVolume.join(),
                thirdVolume.join(),
                surface.join());
    }

    /**
     * Compares the squared distance with squared thresholds, so no square root is taken. The
     * offset moves all three thresholds together, and Math.max keeps each of them from going below
     * zero. Example with offset 0: a squared distance of 300 is below 400 (20²) but at least 256
     * (16²), giving THIRD_VOLUME_DETAIL; with offset -12 the thresholds become 0, 4 and 8, and the
     * same 300 gives SURFACE_DETAIL.
     */
    public static int detailLevel(double distanceToCameraSq, int distanceOffset) {
        double halfVolumeDistance = Math.max(0.0D, 10.0D + distanceOffset);
        double thirdVolumeDistance = Math.max(0.0D, 16.0D + distanceOffset);
        double surfaceDistance = Math.max(0.0D, 20.0D + distanceOffset);
        if (distanceToCameraSq >= surfaceDistance * surfaceDistance) return SURFACE_DETAIL;
        if (distanceToCameraSq >= thirdVolumeDistance * thirdVolumeDistance) return THIRD_VOLUME_DETAIL;
        return distanceToCameraSq >= halfVolumeDistance * halfVolumeDistance
                ? HALF_VOLUME_DETAIL
                : FULL_DETAIL;
    }

    /**
     * When the start Y lies outside the open range 0 < localY < volumeHeight, nothing is cut and
     * the requested level stands. Inside that range, a coarse voxel level can drop down to a finer
     * one, as the switch below decides.
     */
    public int detailLevelForStartY(int requestedDetailLevel, int startY) {
        // The subtraction is done in long so the difference stays exact even for extreme int
        // inputs.
        long localY = (long) startY - volumeMinY;
        if (localY <= 0 || localY >= volumeHeight) return requestedDetailLevel;

        // A clipped volume only keeps a coarse level whose cells line up with the cut height.
        return switch (requestedDetailLevel) {
            // Example: localY 4 passes 4 % 2 and keeps HALF_VOLUME_DETAIL, while localY 5 falls
            // back to FULL_DETAIL; under THIRD_VOLUME_DETAIL, localY 4 fails 4 % 3 but passes 4 %
            // 2 and becomes HALF_VOLUME_DETAIL.
            case HALF_VOLUME_DETAIL -> localY % 2 == 0 ? HALF_VOLUME_DETAIL : FULL_DETAIL;
            case THIRD_VOLUME_DETAIL -> localY % 3 == 0
                    ? THIRD_VOLUME_DETAIL
                    : localY % 2 == 0 ? HALF_VOLUME_DETAIL : FULL_DETAIL;
            // The surface level is returned unchanged; its quads are cut in emit like any other.
            case SURFACE_DETAIL -> SURFACE_DETAIL;
            default -> FULL_DETAIL;
        };
    }

    /**
     * Downsamples the volume into stride-sized cells and meshes that grid with the same face rules
     * as the full level. All three face passes write into one builder, which is combined once at
     * the end.
     */
    private static MeshLevel buildVoxelLevel(VoxelData source, int mapScale, int stride) {
        VoxelGrid voxels = VoxelGrid.from(source, stride);
        LayeredBuilder output = new LayeredBuilder(mapScale);
        meshVoxelTopAndBottom(voxels, output);
        meshVoxelWestAndEast(voxels, output);
        meshVoxelNorthAndSouth(voxels, output);
        return combine(output);
    }

    /**
     * VoxelGrid indexes are (y * width + z) * width + x, so the voxel above or below is one
     * planeSize away. Each layer gets two passes over one reused mask, one for top faces and one
     * for bottom faces, because the two sit at different depths and cannot be merged together.
     */
    private static void meshVoxelTopAndBottom(VoxelGrid voxels, LayeredBuilder output) {
        int planeSize = voxels.width() * voxels.width();
        int[] mask = new int[planeSize];
        for (int y = 0; y < voxels.height(); y++) {
            int layer = y * planeSize;
            // The mask is cleared before each pass so values from an earlier pass cannot join this
            // one's rectangles.
            Arrays.fill(mask, 0);
            for (int cell = 0; cell < planeSize; cell++) {
                int index = layer + cell;
                // & 0xFF reads the signed byte as 0 to 255; 0 marks an empty cell and other values
                // index the color tables.
                int colorId = voxels.colors()[index] & 0xFF;
                boolean fluid = isSet(voxels.fluids(), index);
                // A top face on the highest layer is always drawn; below that, it is drawn unless
                // the voxel above hides it under the neighborOccludes rules.
                if (colorId != 0
                        && (y + 1 >= voxels.height()
                        || !neighborOccludes(voxels.colors(), voxels.occluders(), voxels.fluids(), index + planeSize, fluid))) {
                    // The mask holds the final ARGB face color, so greedy only merges faces that
                    // look identical.
                    mask[cell] = faceColor(TOP_COLORS[colorId], fluid);
                }
            }
            // Cell edges are mapped back to block units, so coarse quads line up with the
            // full-resolution geometry; a top face sits on the upper boundary of its cell.
            int outputY = voxels.verticalBoundary(y + 1);
            greedy(mask, voxels.width(), voxels.width(), (x, z, width, height, color) ->
                    output.addHorizontal(
                            voxels.horizontalBoundary(x),
                            voxels.horizontalBoundary(z),
                            voxels.horizontalBoundary(x + width),
                            voxels.horizontalBoundary(z + height),
                            outputY,
                            color));

            Arrays.fill(mask, 0);
            for (int cell = 0; cell < planeSize; cell++) {
                int index = layer + cell;
                int colorId = voxels.colors()[index] & 0xFF;
                boolean fluid = isSet(voxels.fluids(), index);
                if (colorId != 0
                        && (y == 0
                        || !neighborOccludes(voxels.colors(), voxels.occluders(), voxels.fluids(), index - planeSize, fluid))) {
                    mask[cell] = faceColor(BOTTOM_COLORS[colorId], fluid);
                }
            }
            // Bottom faces sit on the lower boundary of the same cell.
            int lowerOutputY = voxels.verticalBoundary(y);
            greedy(mask, voxels.width(), voxels.width(), (x, z, width, height, color) ->
                    output.addHorizontal(
                            voxels.horizontalBoundary(x),
                            voxels.horizontalBoundary(z),
                            voxels.horizontalBoundary(x + width),
                            voxels.horizontalBoundary(z + height),
                            lowerOutputY,
                            color));
        }
    }

    /**
     * For each X slice the mask row is Y and the column is Z, so greedy rectangles span Z and Y
     * and the callback names its coordinates (z, y). West faces go on the slice's lower X boundary
     * and east faces on its upper one, both shaded with X_SIDE_COLORS.
     */
    private static void meshVoxelWestAndEast(VoxelGrid voxels, LayeredBuilder output) {
        int planeSize = voxels.width() * voxels.width();
        int[] mask = new int[voxels.width() * voxels.height()];
        for (int x = 0; x < voxels.width(); x++) {
            Arrays.fill(mask, 0);
            for (int y = 0; y < voxels.height(); y++) {
                int layer = y * planeSize;
                int row = y * voxels.width();
                for (int z = 0; z < voxels.width(); z++) {
                    int index = layer + z * voxels.width() + x;
                    int colorId = voxels.colors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.fluids(), index);
                    if (colorId != 0
                            && (x == 0 || !neighborOccludes(voxels.colors(), voxels.occluders(), voxels.fluids(), index - 1, fluid))) {
                        mask[row + z] = faceColor(X_SIDE_COLORS[colorId], fluid);
                    }
                }
            }
            int outputX = voxels.horizontalBoundary(x);
            greedy(mask, voxels.width(), voxels.height(), (z, y, width, height, color) ->
                    output.addXSide(
                            outputX,
                            voxels.horizontalBoundary(z),
                            voxels.horizontalBoundary(z + width),
                            voxels.verticalBoundary(y),
                            voxels.verticalBoundary(y + height),
                            color));

            Arrays.fill(mask, 0);
            for (int y = 0; y < voxels.height(); y++) {
                int layer = y * planeSize;
                int row = y * voxels.width();
                for (int z = 0; z < voxels.width(); z++) {
                    int index = layer + z * voxels.width() + x;
                    int colorId = voxels.colors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.fluids(), index);
                    if (colorId != 0
                            && (x + 1 >= voxels.width()
                            || !neighborOccludes(voxels.colors(), voxels.occluders(), voxels.fluids(), index + 1, fluid))) {
                        mask[row + z] = faceColor(X_SIDE_COLORS[colorId], fluid);
                    }
                }
            }
            int eastOutputX = voxels.horizontalBoundary(x + 1);
            greedy(mask, voxels.width(), voxels.height(), (z, y, width, height, color) ->
                    output.addXSide(
                            eastOutputX,
                            voxels.horizontalBoundary(z),
                            voxels.horizontalBoundary(z + width),
                            voxels.verticalBoundary(y),
                            voxels.verticalBoundary(y + height),
                            color));
        }
    }

    /**
     * Works like the west and east pass but on Z slices: mask rows are Y, columns are X, and the Z
     * neighbor is one row of width cells away in the same layer.
     */
    private static void meshVoxelNorthAndSouth(VoxelGrid voxels, LayeredBuilder output) {
        int planeSize = voxels.width() * voxels.width();
        int[] mask = new int[voxels.width() * voxels.height()];
        for (int z = 0; z < voxels.width(); z++) {
            Arrays.fill(mask, 0);
            for (int y = 0; y < voxels.height(); y++) {
                // Start of row z within layer y; adding x gives the voxel index.
                int layoutRow = y * planeSize + z * voxels.width();
                int row = y * voxels.width();
                for (int x = 0; x < voxels.width(); x++) {
                    int index = layoutRow + x;
                    int colorId = voxels.colors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.fluids(), index);
                    if (colorId != 0
                            && (z == 0
                            || !neighborOccludes(voxels.colors(), voxels.occluders(), voxels.fluids(), index - voxels.width(), fluid))) {
                        mask[row + x] = faceColor(Z_SIDE_COLORS[colorId], fluid);
                    }
                }
            }
            int outputZ = voxels.horizontalBoundary(z);
            greedy(mask, voxels.width(), voxels.height(), (x, y, width, height, color) ->
                    output.addZSide(
                            voxels.horizontalBoundary(x),
                            voxels.horizontalBoundary(x + width),
                            outputZ,
                            voxels.verticalBoundary(y),
                            voxels.verticalBoundary(y + height),
                            color));

            Arrays.fill(mask, 0);
            for (int y = 0; y < voxels.height(); y++) {
                int layoutRow = y * planeSize + z * voxels.width();
                int row = y * voxels.width();
                for (int x = 0; x < voxels.width(); x++) {
                    int index = layoutRow + x;
                    int colorId = voxels.colors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.fluids(), index);
                    if (colorId != 0
                            && (z + 1 >= voxels.width()
                            || !neighborOccludes(voxels.colors(), voxels.occluders(), voxels.fluids(), index + voxels.width(), fluid))) {
                        mask[row + x] = faceColor(Z_SIDE_COLORS[colorId], fluid);
                    }
                }
            }
            int southOutputZ = voxels.horizontalBoundary(z + 1);
            greedy(mask, voxels.width(), voxels.height(), (x, y, width, height, color) ->
                    output.addZSide(
                            voxels.horizontalBoundary(x),
                            voxels.horizontalBoundary(x + width),
                            southOutputZ,
                            voxels.verticalBoundary(y),
                            voxels.verticalBoundary(y + height),
                            color));
        }
    }

    /**
     * Full-resolution top and bottom faces over the layer-major copy, where the index is y *
     * PLANE_SIZE + z * WIDTH + x. Coordinates are already in blocks, so greedy rectangles go
     * straight to the builder without boundary mapping.
     */
    private static void meshTopAndBottom(VoxelData voxels, LayeredBuilder output) {
        int[] mask = new int[PLANE_SIZE];
        for (int y = 0; y < voxels.height(); y++) {
            int layer = y * PLANE_SIZE;
            Arrays.fill(mask, 0);
            for (int cell = 0; cell < PLANE_SIZE; cell++) {
                int index = layer + cell;
                int colorId = voxels.layerColors()[index] & 0xFF;
                boolean fluid = isSet(voxels.layerFluids(), index);
                if (colorId != 0
                        && (y + 1 >= voxels.height()
                        || !neighborOccludes(
                                voxels.layerColors(), voxels.layerOccluders(), voxels.layerFluids(), index + PLANE_SIZE, fluid))) {
                    mask[cell] = faceColor(TOP_COLORS[colorId], fluid);
                }
            }
            // A block at layer y spans y to y + 1, so its top face lies at y + 1 and its bottom
            // face at y.
            int outputY = y + 1;
            greedy(mask, Map3DVolume.WIDTH, Map3DVolume.WIDTH, (x, z, width, height, color) ->
                    output.addHorizontal(x, z, x + width, z + height, outputY, color));

            Arrays.fill(mask, 0);
            for (int cell = 0; cell < PLANE_SIZE; cell++) {
                int index = layer + cell;
                int colorId = voxels.layerColors()[index] & 0xFF;
                boolean fluid = isSet(voxels.layerFluids(), index);
                if (colorId != 0
                        && (y == 0
                        || !neighborOccludes(
                                voxels.layerColors(), voxels.layerOccluders(), voxels.layerFluids(), index - PLANE_SIZE, fluid))) {
                    mask[cell] = faceColor(BOTTOM_COLORS[colorId], fluid);
                }
            }
            int lowerOutputY = y;
            greedy(mask, Map3DVolume.WIDTH, Map3DVolume.WIDTH, (x, z, width, height, color) ->
                    output.addHorizontal(x, z, x + width, z + height, lowerOutputY, color));
        }
    }

    /**
     * Reads the column-major arrays, where the index is (z * WIDTH + x) * height + y, so the inner
     * loop over y walks consecutive entries and the western or eastern column is one height away.
     * The mask is written as y * WIDTH + z so that greedy sees Z as width and Y as height.
     */
    private static void meshWestAndEast(VoxelData voxels, LayeredBuilder output) {
        int[] mask = new int[Map3DVolume.WIDTH * voxels.height()];
        for (int x = 0; x < Map3DVolume.WIDTH; x++) {
            Arrays.fill(mask, 0);
            for (int z = 0; z < Map3DVolume.WIDTH; z++) {
                int column = (z * Map3DVolume.WIDTH + x) * voxels.height();
                for (int y = 0; y < voxels.height(); y++) {
                    int index = column + y;
                    int colorId = voxels.columnColors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.columnFluids(), index);
                    if (colorId != 0
                            && (x == 0
                            || !neighborOccludes(
                                    voxels.columnColors(), voxels.columnOccluders(), voxels.columnFluids(), index - voxels.height(), fluid))) {
                        mask[y * Map3DVolume.WIDTH + z] = faceColor(X_SIDE_COLORS[colorId], fluid);
                    }
                }
            }
            // Copied into a local that stays fixed, because a lambda can only capture effectively
            // final variables and x changes as the loop runs.
            int outputX = x;
            greedy(mask, Map3DVolume.WIDTH, voxels.height(), (z, y, width, height, color) ->
                    output.addXSide(outputX, z, z + width, y, y + height, color));

            Arrays.fill(mask, 0);
            for (int z = 0; z < Map3DVolume.WIDTH; z++) {
                int column = (z * Map3DVolume.WIDTH + x) * voxels.height();
                for (int y = 0; y < voxels.height(); y++) {
                    int index = column + y;
                    int colorId = voxels.columnColors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.columnFluids(), index);
                    if (colorId != 0
                            && (x + 1 >= Map3DVolume.WIDTH
                            || !neighborOccludes(
                                    voxels.columnColors(), voxels.columnOccluders(), voxels.columnFluids(), index + voxels.height(), fluid))) {
                        mask[y * Map3DVolume.WIDTH + z] = faceColor(X_SIDE_COLORS[colorId], fluid);
                    }
                }
            }
            int eastOutputX = x + 1;
            greedy(mask, Map3DVolume.WIDTH, voxels.height(), (z, y, width, height, color) ->
                    output.addXSide(eastOutputX, z, z + width, y, y + height, color));
        }
    }

    /**
     * North and south faces over the layer-major copy; the Z neighbor is WIDTH entries away in the
     * same layer, and z == 0 or z + 1 == WIDTH marks the volume edge, where the face is always
     * drawn.
     */
    private static void meshNorthAndSouth(VoxelData voxels, LayeredBuilder output) {
        int[] mask = new int[Map3DVolume.WIDTH * voxels.height()];
        for (int z = 0; z < Map3DVolume.WIDTH; z++) {
            Arrays.fill(mask, 0);
            for (int y = 0; y < voxels.height(); y++) {
                int layer = y * PLANE_SIZE;
                int row = y * Map3DVolume.WIDTH;
                for (int x = 0; x < Map3DVolume.WIDTH; x++) {
                    int index = layer + z * Map3DVolume.WIDTH + x;
                    int colorId = voxels.layerColors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.layerFluids(), index);
                    if (colorId != 0
                            && (z == 0
                            || !neighborOccludes(
                                    voxels.layerColors(), voxels.layerOccluders(), voxels.layerFluids(), index - Map3DVolume.WIDTH, fluid))) {
                        mask[row + x] = faceColor(Z_SIDE_COLORS[colorId], fluid);
                    }
                }
            }
            int outputZ = z;
            greedy(mask, Map3DVolume.WIDTH, voxels.height(), (x, y, width, height, color) ->
                    output.addZSide(x, x + width, outputZ, y, y + height, color));

            Arrays.fill(mask, 0);
            for (int y = 0; y < voxels.height(); y++) {
                int layer = y * PLANE_SIZE;
                int row = y * Map3DVolume.WIDTH;
                for (int x = 0; x < Map3DVolume.WIDTH; x++) {
                    int index = layer + z * Map3DVolume.WIDTH + x;
                    int colorId = voxels.layerColors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.layerFluids(), index);
                    if (colorId != 0
                            && (z + 1 >= Map3DVolume.WIDTH
                            || !neighborOccludes(
                                    voxels.layerColors(), voxels.layerOccluders(), voxels.layerFluids(), index + Map3DVolume.WIDTH, fluid))) {
                        mask[row + x] = faceColor(Z_SIDE_COLORS[colorId], fluid);
                    }
                }
            }
            int southOutputZ = z + 1;
            greedy(mask, Map3DVolume.WIDTH, voxels.height(), (x, y, width, height, color) ->
                    output.addZSide(x, x + width, southOutputZ, y, y + height, color));
        }
    }

    /**
     * Builds the coarsest level from per-column surface heights instead of voxels: terrain and
     * water tops as horizontal quads, plus walls wherever a cell stands above its neighbor.
     * Nothing below the highest terrain voxel or the top water run of a column is meshed at this
     * level.
     */
    private static MeshLevel buildSurfaceLevel(SurfaceColumns source, int mapScale, int stride) {
        SurfaceGrid surface = SurfaceGrid.from(source, stride);
        LayeredBuilder output = new LayeredBuilder(mapScale);
        meshSurfaceTops(surface, output);
        meshSurfaceXSides(surface, output);
        meshSurfaceZSides(surface, output);
        return combine(output);
    }

    /**
     * Two greedy passes over one mask, terrain tops first and then water tops. Cells with y below
     * 0 have no terrain, or no water, and stay 0, so greedy skips them.
     */
    private static void meshSurfaceTops(SurfaceGrid surface, LayeredBuilder output) {
        int[] mask = new int[surface.width() * surface.width()];
        for (int index = 0; index < mask.length; index++) {
            int y = surface.terrainY()[index];
            // For any y >= 0 the key is at least 256, so a present cell never equals the empty
            // value 0, even with a color id of 0.
            if (y >= 0) mask[index] = surfaceKey(y + 1, surface.terrainColors()[index] & 0xFF);
        }
        // key >>> 8 recovers the top boundary and key & 0xFF the color id; for example y 9 with
        // color 12 packs to (10 << 8) | 12 = 2572, which unpacks to height 10 and color 12.
        greedy(mask, surface.width(), surface.width(), (x, z, width, height, key) -> {
            int colorId = key & 0xFF;
            output.addHorizontal(
                    surface.horizontalBoundary(x),
                    surface.horizontalBoundary(z),
                    surface.horizontalBoundary(x + width),
                    surface.horizontalBoundary(z + height),
                    key >>> 8,
                    TOP_COLORS[colorId]);
        });

        Arrays.fill(mask, 0);
        for (int index = 0; index < mask.length; index++) {
            int y = surface.waterTop()[index];
            if (y >= 0) mask[index] = surfaceKey(y + 1, surface.waterColors()[index] & 0xFF);
        }
        // Water tops pass through faceColor with true, which forces WATER_ALPHA, so they land in
        // the water part.
        greedy(mask, surface.width(), surface.width(), (x, z, width, height, key) -> {
            int colorId = key & 0xFF;
            output.addHorizontal(
                    surface.horizontalBoundary(x),
                    surface.horizontalBoundary(z),
                    surface.horizontalBoundary(x + width),
                    surface.horizontalBoundary(z + height),
                    key >>> 8,
                    faceColor(TOP_COLORS[colorId], true));
        });
    }

    /**
     * Walls between surface cells along X. A terrain wall runs from one above the neighbor's
     * terrain to the top of this cell's terrain; past the grid edge the neighbor counts as -1, so
     * the wall reaches down to 0. Example: terrainY 5 beside a neighbor at 2 gives a wall from 3
     * to 6. An equal or higher neighbor gets no wall from this side, so each step is drawn once,
     * by its higher cell.
     */
    private static void meshSurfaceXSides(SurfaceGrid surface, LayeredBuilder output) {
        for (int z = 0; z < surface.width(); z++) {
            for (int x = 0; x < surface.width(); x++) {
                int index = z * surface.width() + x;
                // z0 and z1 are computed once per cell and shared by both terrain walls and both
                // water walls.
                int z0 = surface.horizontalBoundary(z);
                int z1 = surface.horizontalBoundary(z + 1);
                int terrainY = surface.terrainY()[index];
                if (terrainY >= 0) {
                    int neighborY = x == 0 ? -1 : surface.terrainY()[index - 1];
                    if (terrainY > neighborY) {
                        output.addXSide(surface.horizontalBoundary(x), z0, z1,
                                neighborY + 1, terrainY + 1,
                                X_SIDE_COLORS[surface.terrainColors()[index] & 0xFF]);
                    }
                    neighborY = x + 1 == surface.width() ? -1 : surface.terrainY()[index + 1];
                    if (terrainY > neighborY) {
                        output.addXSide(surface.horizontalBoundary(x + 1), z0, z1,
                                neighborY + 1, terrainY + 1,
                                X_SIDE_COLORS[surface.terrainColors()[index] & 0xFF]);
                    }
                }
                int waterTop = surface.waterTop()[index];
                if (waterTop >= 0) {
                    // Water walls check both X neighbors; the last argument is the boundary the
                    // wall stands on, x for west and x + 1 for east.
                    addSurfaceWaterXSide(surface, output, index, x - 1, z0, z1, x);
                    addSurfaceWaterXSide(surface, output, index, x + 1, z0, z1, x + 1);
                }
            }
        }
    }

    /**
     * A neighbor's height is the higher of its terrain and its water. The wall runs from one above
     * that height, but never below this cell's water bottom, up to the water top plus one; when
     * the neighbor is outside the grid or has neither terrain nor water, it starts at the water
     * bottom. Example: water from 3 to 6 beside terrain at 4 gives bottom max(3, 5) = 5 and a wall
     * from 5 to 7.
     */
    private static void addSurfaceWaterXSide(SurfaceGrid surface, LayeredBuilder output,
                                             int index, int neighborX, int z0, int z1, int outputX) {
        int neighborTop = -1;
        if (neighborX >= 0 && neighborX < surface.width()) {
            // Same row as index, found by integer division, with the column replaced by neighborX.
            int neighbor = (index / surface.width()) * surface.width() + neighborX;
            neighborTop = Math.max(surface.terrainY()[neighbor], surface.waterTop()[neighbor]);
        }
        int top = surface.waterTop()[index];
        if (top > neighborTop) {
            int bottom = neighborTop < 0
                    ? surface.waterBottom()[index]
                    : Math.max(surface.waterBottom()[index], neighborTop + 1);
            output.addXSide(surface.horizontalBoundary(outputX), z0, z1,
                    bottom, top + 1,
                    faceColor(X_SIDE_COLORS[surface.waterColors()[index] & 0xFF], true));
        }
    }

    /**
     * Same wall rules as meshSurfaceXSides, mirrored onto the Z axis; the neighbors are one full
     * row of width cells away.
     */
    private static void meshSurfaceZSides(SurfaceGrid surface, LayeredBuilder output) {
        for (int z = 0; z < surface.width(); z++) {
            for (int x = 0; x < surface.width(); x++) {
                int index = z * surface.width() + x;
                int x0 = surface.horizontalBoundary(x);
                int x1 = surface.horizontalBoundary(x + 1);
                int terrainY = surface.terrainY()[index];
                if (terrainY >= 0) {
                    int neighborY = z == 0 ? -1 : surface.terrainY()[index - surface.width()];
                    if (terrainY > neighborY) {
                        output.addZSide(x0, x1, surface.horizontalBoundary(z),
                                neighborY + 1, terrainY + 1,
                                Z_SIDE_COLORS[surface.terrainColors()[index] & 0xFF]);
                    }
                    neighborY = z + 1 == surface.width() ? -1 : surface.terrainY()[index + surface.width()];
                    if (terrainY > neighborY) {
                        output.addZSide(x0, x1, surface.horizontalBoundary(z + 1),
                                neighborY + 1, terrainY + 1,
                                Z_SIDE_COLORS[surface.terrainColors()[index] & 0xFF]);
                    }
                }
                int waterTop = surface.waterTop()[index];
                if (waterTop >= 0) {
                    addSurfaceWaterZSide(surface, output, index, z - 1, x0, x1, z);
                    addSurfaceWaterZSide(surface, output, index, z + 1, x0, x1, z + 1);
                }
            }
        }
    }

    private static void addSurfaceWaterZSide(SurfaceGrid surface, LayeredBuilder output,
                                             int index, int neighborZ, int x0, int x1, int outputZ) {
        int neighborTop = -1;
        if (neighborZ >= 0 && neighborZ < surface.width()) {
            // Keeps the column of index (index % width) and moves to row neighborZ.
            int neighbor = neighborZ * surface.width() + index % surface.width();
            neighborTop = Math.max(surface.terrainY()[neighbor], surface.waterTop()[neighbor]);
        }
        int top = surface.waterTop()[index];
        if (top > neighborTop) {
            int bottom = neighborTop < 0
                    ? surface.waterBottom()[index]
                    : Math.max(surface.waterBottom()[index], neighborTop + 1);
            output.addZSide(x0, x1, surface.horizontalBoundary(outputZ),
                    bottom, top + 1,
                    faceColor(Z_SIDE_COLORS[surface.waterColors()[index] & 0xFF], true));
        }
    }

    // Packs the top boundary above the color id so greedy merging only joins cells of equal height and color.
    private static int surfaceKey(int minY, int colorId) {
        return (minY << 8) | colorId;
    }

    /**
     * Opaque quads pass a hiddenEdges of 0, which matches no edge flag, so none of them is
     * skipped. detailLevel must be 0 to 3, or the levels lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public void emitOpaque(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int detailLevel, int startY) {
        emit(levels[detailLevel].opaque(), pose, consumer, packedLight, 0, startY);
    }

    /**
     * hiddenEdges is a mask of EDGE_* bits; water quads tagged with any of those map edges are
     * skipped.
     */
    public void emitWater(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int hiddenEdges, int detailLevel, int startY) {
        emit(levels[detailLevel].water(), pose, consumer, packedLight, hiddenEdges, startY);
    }

    /**
     * Writes each kept quad's four vertices in stored order, each with the quad's ARGB color and
     * the given packed light. When startY is at or below the volume floor, stored depths are used
     * as they are.
     */
    private void emit(MeshPart part, PoseStack.Pose pose, VertexConsumer consumer,
                      int packedLight, int hiddenEdges, int startY) {
        long relativeStartY = (long) startY - volumeMinY;
        // A start Y at or above the top of the volume leaves nothing to draw.
        if (relativeStartY >= volumeHeight) return;

        // Above the volume floor, geometry below the cut is dropped or flattened and shifted down to the base.
        boolean clip = relativeStartY > 0;
        // Example with mapScale 1 and relativeStartY 10: cutoffDepth is -0.05 - 10 = -10.05 and
        // cutoffOffset is 10, so a vertex at local Y 12 (depth -12.05) ends up at -2.05, two
        // blocks above the base.
        float cutoffDepth = clip ? depth((int) relativeStartY) : Float.POSITIVE_INFINITY;
        float cutoffOffset = clip ? BASE_DEPTH - cutoffDepth : 0.0f;

        for (int quad = 0; quad < part.colors().length; quad++) {
            // Quads tagged with an edge flag that is also in hiddenEdges are skipped.
            if ((part.boundaryEdges()[quad] & hiddenEdges) != 0) continue;
            // Each quad takes 12 floats: four vertices of (x, z, depth).
            int position = quad * 12;
            if (clip && isBelowCutoff(part.positions(), position, cutoffDepth)) continue;
            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = position + vertex * 3;
                float vertexDepth = part.positions()[offset + 2];
                // Math.min keeps depths above the cut, which are more negative, and pins lower
                // ones to the cut before the shift.
                if (clip) vertexDepth = Math.min(vertexDepth, cutoffDepth) + cutoffOffset;
                // The map z goes out as the vertex's second component and depth as its third.
                consumer.addVertex(pose, part.positions()[offset], part.positions()[offset + 1], vertexDepth)
                        .setColor(part.colors()[quad])
                        .setLight(packedLight);
            }
        }
    }

    /**
     * Same formula as Builder.depth, so the cut lines up exactly with the stored vertex depths.
     */
    private float depth(int localY) {
        return BASE_DEPTH - localY * (1.0f / mapScale);
    }

    /**
     * A flat quad is dropped only when it lies strictly below the cut, so a face exactly at the
     * cut survives and emit shifts it to BASE_DEPTH. A wall is dropped when its highest vertex,
     * the smallest depth, is at or below the cut, because clamping would flatten all four vertices
     * to the cut.
     */
    private static boolean isBelowCutoff(float[] positions, int position, float cutoffDepth) {
        float firstDepth = positions[position + 2];
        boolean flatQuad = positions[position + 5] == firstDepth
                && positions[position + 8] == firstDepth
                && positions[position + 11] == firstDepth;
        if (flatQuad) return firstDepth > cutoffDepth;

        float lowestDepth = firstDepth;
        for (int vertex = 1; vertex < 4; vertex++) {
            lowestDepth = Math.min(lowestDepth, positions[position + vertex * 3 + 2]);
        }
        return lowestDepth >= cutoffDepth;
    }

    /**
     * Each count comes from a colors array, which holds one entry per quad.
     */
    public int quadCount(int detailLevel) {
        return opaqueQuadCount(detailLevel) + waterQuadCount(detailLevel);
    }

    public int opaqueQuadCount(int detailLevel) {
        return levels[detailLevel].opaque().colors().length;
    }

    public int waterQuadCount(int detailLevel) {
        return levels[detailLevel].water().colors().length;
    }

    public int fullQuadCount() {
        return quadCount(FULL_DETAIL);
    }

    public int halfVolumeQuadCount() {
        return quadCount(HALF_VOLUME_DETAIL);
    }

    public int thirdVolumeQuadCount() {
        return quadCount(THIRD_VOLUME_DETAIL);
    }

    public int surfaceQuadCount() {
        return quadCount(SURFACE_DETAIL);
    }

    /**
     * Entry 0 stays 0 for empty voxels; encoded byte n holds packed map color n - 1, shaded, so
     * each non-zero voxel byte indexes a color.
     */
    private static int[] createColorLut(float shade) {
        int[] colors = new int[256];
        for (int encoded = 1; encoded < colors.length; encoded++) {
            colors[encoded] = shade(MapColor.getColorFromPackedId(encoded - 1), shade);
        }
        return colors;
    }

    /**
     * Scales each color channel by shade and keeps alpha unchanged. The low byte is written to
     * bits 16 to 23 and bits 16 to 23 to the low byte, so the two outer color bytes trade places
     * while the middle byte stays put. Math.min only matters for factors above 1.
     */
    private static int shade(int argb, float shade) {
        int a = (argb >>> 24) & 0xFF;
        int r = Math.min(255, Math.round((argb & 0xFF) * shade));
        int g = Math.min(255, Math.round(((argb >>> 8) & 0xFF) * shade));
        int b = Math.min(255, Math.round(((argb >>> 16) & 0xFF) * shade));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Fluid faces keep their RGB but take WATER_ALPHA; solid faces pass through unchanged.
     */
    private static int faceColor(int color, boolean fluid) {
        return fluid ? (color & 0x00FFFFFF) | (WATER_ALPHA << 24) : color;
    }

    /**
     * A fluid face is hidden by any non-empty neighbor, so water draws no faces against other
     * water or against colored solids. A solid face is hidden only by a neighbor that is an
     * occluder and not fluid, so solid faces next to water stay drawn and can show through it.
     * Callers check the grid edge first, since colors is read without a bounds check.
     */
    private static boolean neighborOccludes(byte[] colors, long[] occluders, long[] fluids,
                                            int neighborIndex, boolean meshFluid) {
        return meshFluid
                ? colors[neighborIndex] != 0
                : isSet(occluders, neighborIndex) && !isSet(fluids, neighborIndex);
    }

    // Greedy meshing: merges equal mask values into maximal rectangles, clearing them as it goes.
    private static void greedy(int[] mask, int width, int height, RectangleConsumer output) {
        // Scans row by row. A rectangle first grows right while the value matches, then grows down
        // while every cell of the next row under it matches. Example: rows [5,5,0] and [5,5,5]
        // give a 2 x 2 rectangle at (0,0), then a 1 x 1 at (2,1). Cells already used are zeroed,
        // so no cell is emitted twice and the mask ends all zero.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = mask[y * width + x];
                if (color == 0) continue;

                int rectangleWidth = 1;
                while (x + rectangleWidth < width && mask[y * width + x + rectangleWidth] == color) {
                    rectangleWidth++;
                }

                int rectangleHeight = 1;
                while (y + rectangleHeight < height) {
                    int row = (y + rectangleHeight) * width + x;
                    boolean canExtend = true;
                    for (int i = 0; i < rectangleWidth; i++) {
                        if (mask[row + i] != color) {
                            canExtend = false;
                            break;
                        }
                    }
                    if (!canExtend) break;
                    rectangleHeight++;
                }

                for (int clearY = 0; clearY < rectangleHeight; clearY++) {
                    Arrays.fill(mask, (y + clearY) * width + x, (y + clearY) * width + x + rectangleWidth, 0);
                }
                output.accept(x, y, rectangleWidth, rectangleHeight, color);
            }
        }
    }

    /**
     * Gathers the opaque and the water builders separately and joins each group, in argument
     * order, into one MeshPart.
     */
    private static MeshLevel combine(LayeredBuilder... parts) {
        Builder[] opaque = new Builder[parts.length];
        Builder[] water = new Builder[parts.length];
        for (int part = 0; part < parts.length; part++) {
            opaque[part] = parts[part].opaque;
            water[part] = parts[part].water;
        }
        return new MeshLevel(combineParts(opaque), combineParts(water));
    }

    /**
     * Quad counts are totaled first so the output arrays are allocated once at exact size; each
     * builder gives only its first size quads and leaves its spare capacity behind.
     */
    private static MeshPart combineParts(Builder... parts) {
        int quads = 0;
        for (Builder part : parts) quads += part.size;

        float[] positions = new float[quads * 12];
        int[] colors = new int[quads];
        int quadOffset = 0;
        for (Builder part : parts) {
            System.arraycopy(part.positions, 0, positions, quadOffset * 12, part.size * 12);
            System.arraycopy(part.colors, 0, colors, quadOffset, part.size);
            quadOffset += part.size;
        }

        // Edge tags are computed from the final positions, after the builders are joined.
        byte[] boundaryEdges = new byte[quads];
        for (int quad = 0; quad < quads; quad++) {
            boundaryEdges[quad] = boundaryEdge(positions, quad * 12);
        }
        return new MeshPart(positions, colors, boundaryEdges);
    }

    /**
     * Checks x = 0, x = WIDTH, z = 0 and z = WIDTH in that order and returns the first match, so a
     * quad carries at most one flag. Horizontal faces span a range in both X and Z, so only walls
     * can match. Exact float comparison works here because every X and Z comes from an int.
     */
    private static byte boundaryEdge(float[] positions, int position) {
        if (allVerticesEqual(positions, position, 0, 0.0f)) return EDGE_X_MIN;
        if (allVerticesEqual(positions, position, 0, Map3DVolume.WIDTH)) return EDGE_X_MAX;
        if (allVerticesEqual(positions, position, 1, 0.0f)) return EDGE_Z_MIN;
        return (byte) (allVerticesEqual(positions, position, 1, Map3DVolume.WIDTH) ? EDGE_Z_MAX : 0);
    }

    private static boolean allVerticesEqual(float[] positions, int position, int axis, float value) {
        for (int vertex = 0; vertex < 4; vertex++) {
            if (positions[position + vertex * 3 + axis] != value) return false;
        }
        return true;
    }

    /**
     * index / 64 picks the word and index % 64 the bit; any index whose word lies past the array
     * reads as unset instead of throwing.
     */
    private static boolean isSet(long[] bits, int index) {
        int word = index >>> 6;
        return word < bits.length && (bits[word] & (1L << (index & 63))) != 0L;
    }

    /**
     * Callers size word arrays as (count + 63) >>> 6, which leaves room for every index below
     * count.
     */
    private static void set(long[] bits, int index) {
        bits[index >>> 6] |= 1L << (index & 63);
    }

    /**
     * Receives one greedy rectangle in mask cells: its origin, its extent along the mask's row and
     * column axes, and the merged mask value, which is a color or a surface key.
     */
    private interface RectangleConsumer {
        void accept(int x, int y, int width, int height, int colorId);
    }

    private record MeshLevel(MeshPart opaque, MeshPart water) {
    }

    /**
     * positions holds 12 floats per quad, colors one ARGB value per quad, and boundaryEdges one
     * EDGE_* flag or 0 per quad.
     */
    private record MeshPart(float[] positions, int[] colors, byte[] boundaryEdges) {
    }

    /**
     * Pairs an opaque and a water builder with the same scale; each add call goes to one of them
     * by the color's alpha byte.
     */
    private static final class LayeredBuilder {
        private final Builder opaque;
        private final Builder water;

        private LayeredBuilder(int mapScale) {
            this.opaque = new Builder(mapScale);
            this.water = new Builder(mapScale);
        }

        /**
         * Only alpha 255 counts as opaque; anything lower, including WATER_ALPHA, goes to water.
         */
        private Builder layer(int color) {
            return color >>> 24 == 255 ? opaque : water;
        }

        private void addHorizontal(float x0, float z0, float x1, float z1, int y, int color) {
            layer(color).addHorizontal(x0, z0, x1, z1, y, color);
        }

        private void addXSide(float x, float z0, float z1, int y0, int y1, int color) {
            layer(color).addXSide(x, z0, z1, y0, y1, color);
        }

        private void addZSide(float x0, float x1, float z, int y0, int y1, int color) {
            layer(color).addZSide(x0, x1, z, y0, y1, color);
        }
    }

    /**
     * Growable quad buffer that starts with room for 4096 quads; only the first size quads are
     * valid.
     */
    private static final class Builder {
        private final float depthPerBlock;
        private float[] positions = new float[4096 * 12];
        private int[] colors = new int[4096];
        private int size;

        private Builder(int mapScale) {
            this.depthPerBlock = 1.0f / mapScale;
        }

        /**
         * A horizontal quad walks (x0,z0), (x0,z1), (x1,z1), (x1,z0) at a single depth.
         */
        private void addHorizontal(float x0, float z0, float x1, float z1, int y, int color) {
            float depth = depth(y);
            addQuad(x0, z0, depth, x0, z1, depth, x1, z1, depth, x1, z0, depth, color);
        }

        /**
         * Wall quads list both bottom vertices before the two top ones.
         */
        private void addXSide(float x, float z0, float z1, int y0, int y1, int color) {
            float bottom = depth(y0);
            float top = depth(y1);
            addQuad(x, z0, bottom, x, z1, bottom, x, z1, top, x, z0, top, color);
        }

        private void addZSide(float x0, float x1, float z, int y0, int y1, int color) {
            float bottom = depth(y0);
            float top = depth(y1);
            addQuad(x0, z, bottom, x1, z, bottom, x1, z, top, x0, z, top, color);
        }

        /**
         * Example with mapScale 4: y 8 maps to -0.05 - 2 = -2.05.
         */
        private float depth(int y) {
            return BASE_DEPTH - y * depthPerBlock;
        }

        private void addQuad(float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             int color) {
            // Capacity grows before writing, so the write at size * 12 stays in bounds.
            ensureCapacity(size + 1);
            int position = size * 12;
            positions[position] = x0;
            positions[position + 1] = y0;
            positions[position + 2] = z0;
            positions[position + 3] = x1;
            positions[position + 4] = y1;
            positions[position + 5] = z1;
            positions[position + 6] = x2;
            positions[position + 7] = y2;
            positions[position + 8] = z2;
            positions[position + 9] = x3;
            positions[position + 10] = y3;
            positions[position + 11] = z3;
            colors[size] = color;
            size++;
        }

        private void ensureCapacity(int requiredQuads) {
            if (requiredQuads <= colors.length) return;
            // Doubling keeps repeated appends at amortized constant cost; requiredQuads is used
            // only when doubling is not enough.
            int newCapacity = Math.max(requiredQuads, colors.length * 2);
            colors = Arrays.copyOf(colors, newCapacity);
            positions = Arrays.copyOf(positions, newCapacity * 12);
        }
    }

    /**
     * Holds the volume in two layouts: the column-major copy from the volume, indexed column *
     * height + y with column = z * WIDTH + x, and a layer-major transpose indexed y * PLANE_SIZE +
     * column. Each meshing pass reads the layout in which its loop and its neighbors are cheapest
     * to reach.
     */
    private record VoxelData(
            int height,
            byte[] columnColors,
            long[] columnOccluders,
            long[] columnFluids,
            byte[] layerColors,
            long[] layerOccluders,
            long[] layerFluids) {
        private static VoxelData from(Map3DVolume volume) {
            int height = volume.height();
            byte[] columnColors = volume.copyColors();
            long[] columnOccluders = volume.copyOccluderWords();
            long[] columnFluids = volume.copyFluidWords();
            byte[] layerColors = new byte[columnColors.length];
            // Bit arrays use one long per 64 voxels, rounded up.
            long[] layerOccluders = new long[(columnColors.length + 63) >>> 6];
            long[] layerFluids = new long[(columnColors.length + 63) >>> 6];

            // Transposes the column-major volume into a layer-major copy.
            for (int column = 0; column < PLANE_SIZE; column++) {
                // Example: column 5 at y 3 moves from 5 * height + 3 to 3 * PLANE_SIZE + 5.
                int columnBase = column * height;
                for (int y = 0; y < height; y++) {
                    int columnIndex = columnBase + y;
                    int layerIndex = y * PLANE_SIZE + column;
                    layerColors[layerIndex] = columnColors[columnIndex];
                    if (isSet(columnOccluders, columnIndex)) set(layerOccluders, layerIndex);
                    if (isSet(columnFluids, columnIndex)) set(layerFluids, layerIndex);
                }
            }
            return new VoxelData(height, columnColors, columnOccluders, columnFluids, layerColors, layerOccluders, layerFluids);
        }
    }

    /**
     * Per map column, indexed z * WIDTH + x: the highest colored non-fluid voxel with its color,
     * and the topmost continuous fluid run with its top, its bottom and the color of its top
     * voxel. -1 marks a missing terrain or water run.
     */
    private record SurfaceColumns(
            int[] terrainY,
            byte[] terrainColors,
            int[] waterBottom,
            int[] waterTop,
            byte[] waterColors) {
        /**
         * Scans each column downward from the top. The first colored non-fluid voxel becomes the
         * terrain, and the first fluid voxel opens the water run, which extends while voxels stay
         * fluid and closes at the first non-fluid one. Once terrain is found and the run is
         * closed, the scan stops, so deeper fluid is ignored; a run that reaches y 0 stays open
         * with bottom 0. Example: water at 7 and 6 over sand at 5 gives waterTop 7, waterBottom 6
         * and terrainY 5, stopping at 5.
         */
        private static SurfaceColumns from(VoxelData voxels) {
            int[] terrainY = new int[PLANE_SIZE];
            byte[] terrainColors = new byte[PLANE_SIZE];
            int[] waterBottom = new int[PLANE_SIZE];
            int[] waterTop = new int[PLANE_SIZE];
            byte[] waterColors = new byte[PLANE_SIZE];
            Arrays.fill(terrainY, -1);
            Arrays.fill(waterBottom, -1);
            Arrays.fill(waterTop, -1);

            for (int column = 0; column < PLANE_SIZE; column++) {
                int base = column * voxels.height();
                boolean waterRunOpen = false;
                boolean waterRunClosed = false;
                for (int y = voxels.height() - 1; y >= 0; y--) {
                    int index = base + y;
                    int colorId = voxels.columnColors()[index] & 0xFF;
                    boolean fluid = isSet(voxels.columnFluids(), index);
                    if (terrainY[column] < 0 && colorId != 0 && !fluid) {
                        terrainY[column] = y;
                        terrainColors[column] = (byte) colorId;
                    }
                    if (!waterRunClosed && fluid) {
                        if (!waterRunOpen) {
                            waterTop[column] = y;
                            waterColors[column] = (byte) colorId;
                            waterRunOpen = true;
                        }
                        waterBottom[column] = y;
                    } else if (waterRunOpen) {
                        waterRunOpen = false;
                        waterRunClosed = true;
                    }
                    if (terrainY[column] >= 0 && waterRunClosed) break;
                }
            }
            return new SurfaceColumns(terrainY, terrainColors, waterBottom, waterTop, waterColors);
        }
    }

    /**
     * Downsamples the surface columns into stride x stride cells. A cell takes the highest terrain
     * among its columns along with that column's color, and from the columns with water, the
     * highest water top with its color and the lowest water bottom.
     */
    private record SurfaceGrid(
            int width,
            int stride,
            int[] terrainY,
            byte[] terrainColors,
            int[] waterBottom,
            int[] waterTop,
            byte[] waterColors) {
        private static SurfaceGrid from(SurfaceColumns source, int stride) {
            // Ceiling division, so a partial last cell still covers the remaining columns.
            int width = (Map3DVolume.WIDTH + stride - 1) / stride;
            int size = width * width;
            int[] terrainY = new int[size];
            byte[] terrainColors = new byte[size];
            int[] waterBottom = new int[size];
            int[] waterTop = new int[size];
            byte[] waterColors = new byte[size];
            Arrays.fill(terrainY, -1);
            Arrays.fill(waterBottom, -1);
            Arrays.fill(waterTop, -1);

            for (int cellZ = 0; cellZ < width; cellZ++) {
                for (int cellX = 0; cellX < width; cellX++) {
                    int output = cellZ * width + cellX;
                    int waterSamples = 0;
                    int minimumWater = Integer.MAX_VALUE;
                    int z0 = cellZ * stride;
                    int z1 = Math.min(z0 + stride, Map3DVolume.WIDTH);
                    int x0 = cellX * stride;
                    int x1 = Math.min(x0 + stride, Map3DVolume.WIDTH);
                    // Half the columns in the cell, rounded up: 5 of 9 for a full 3 x 3 cell, 2 of
                    // 3 for a 3 x 1 edge cell.
                    int requiredWaterSamples = ((z1 - z0) * (x1 - x0) + 1) / 2;
                    for (int z = z0; z < z1; z++) {
                        for (int x = x0; x < x1; x++) {
                            int index = z * Map3DVolume.WIDTH + x;
                            // terrainY starts at -1, so any column with terrain raises it; the
                            // strict > keeps the first column in z-then-x order when heights tie.
                            if (source.terrainY()[index] > terrainY[output]) {
                                terrainY[output] = source.terrainY()[index];
                                terrainColors[output] = source.terrainColors()[index];
                            }
                            if (source.waterTop()[index] >= 0) {
                                waterSamples++;
                                minimumWater = Math.min(minimumWater, source.waterBottom()[index]);
                                if (source.waterTop()[index] > waterTop[output]) {
                                    waterTop[output] = source.waterTop()[index];
                                    waterColors[output] = source.waterColors()[index];
                                }
                            }
                        }
                    }
                    // Water is kept only when it covers at least half the cell and lies above the terrain.
                    if (waterSamples >= requiredWaterSamples && waterTop[output] > terrainY[output]) {
                        waterBottom[output] = minimumWater;
                    } else {
                        waterTop[output] = -1;
                        waterColors[output] = 0;
                    }
                }
            }
            return new SurfaceGrid(width, stride, terrainY, terrainColors, waterBottom, waterTop, waterColors);
        }

        /**
         * Cell boundary in blocks, clamped so a partial last cell ends at the map edge.
         */
        private int horizontalBoundary(int cell) {
            return Math.min(cell * stride, Map3DVolume.WIDTH);
        }
    }

    /**
     * Voxels merged into stride-sized cubes, stored layer-major as (y * width + z) * width + x;
     * sourceHeight keeps the block height so the top cell boundary can be clamped.
     */
    private record VoxelGrid(
            int width,
            int height,
            int sourceHeight,
            int stride,
            byte[] colors,
            long[] occluders,
            long[] fluids) {
        private static VoxelGrid from(VoxelData source, int stride) {
            int width = (Map3DVolume.WIDTH + stride - 1) / stride;
            // Ceiling division in Y as well, so a partial top layer of cells still covers the
            // remaining blocks.
            int height = (source.height() + stride - 1) / stride;
            int size = width * width * height;
            byte[] colors = new byte[size];
            long[] occluders = new long[(size + 63) >>> 6];
            long[] fluids = new long[(size + 63) >>> 6];
            // Counts are keyed by color id plus 256 for fluid, so one color is tallied apart as
            // fluid and as solid; 512 slots cover every key.
            int[] counts = new int[512];
            // Keys first seen in the current cell, at most one per voxel, hence stride³ slots;
            // they let counts be reset after each cell without clearing all 512 entries.
            int[] seenColors = new int[stride * stride * stride];

            for (int cellY = 0; cellY < height; cellY++) {
                int y0 = cellY * stride;
                // The top cell layer may be shorter than stride when the height is not a multiple
                // of it.
                int y1 = Math.min(y0 + stride, source.height());
                for (int cellZ = 0; cellZ < width; cellZ++) {
                    int z0 = cellZ * stride;
                    int z1 = Math.min(z0 + stride, Map3DVolume.WIDTH);
                    for (int cellX = 0; cellX < width; cellX++) {
                        int x0 = cellX * stride;
                        int x1 = Math.min(x0 + stride, Map3DVolume.WIDTH);
                        int opaqueCount = 0;
                        int waterCount = 0;
                        int dominantOpaqueCount = 0;
                        int dominantWaterCount = 0;
                        int dominantOpaqueColor = 0;
                        int dominantWaterColor = 0;
                        int seen = 0;

                        for (int y = y0; y < y1; y++) {
                            int sourceLayer = y * PLANE_SIZE;
                            for (int z = z0; z < z1; z++) {
                                int sourceRow = sourceLayer + z * Map3DVolume.WIDTH;
                                for (int x = x0; x < x1; x++) {
                                    int index = sourceRow + x;
                                    int colorId = source.layerColors()[index] & 0xFF;
                                    if (colorId == 0) continue;
                                    boolean fluid = isSet(source.layerFluids(), index);
                                    int key = colorId | (fluid ? 256 : 0);
                                    int count = ++counts[key];
                                    if (count == 1) seenColors[seen++] = key;
                                    if (fluid) {
                                        waterCount++;
                                        // Because of >=, on a tie the color that most recently
                                        // reached the top count wins. Example with solid colors A,
                                        // B, A, B: A leads at 1, B ties at 1, A leads at 2, B ties
                                        // at 2, so B is chosen.
                                        if (count >= dominantWaterCount) {
                                            dominantWaterCount = count;
                                            dominantWaterColor = colorId;
                                        }
                                    } else {
                                        opaqueCount++;
                                        if (count >= dominantOpaqueCount) {
                                            dominantOpaqueCount = count;
                                            dominantOpaqueColor = colorId;
                                        }
                                    }
                                }
                            }
                        }

                        int output = (cellY * width + cellZ) * width + cellX;
                        // Fluid wins when at least as many voxels are fluid as solid, and such
                        // cells get both the fluid and the occluder bit. A cell with no colored
                        // voxel stays 0 with no bits set.
                        if (waterCount > 0 && waterCount >= opaqueCount) {
                            colors[output] = (byte) dominantWaterColor;
                            set(fluids, output);
                            set(occluders, output);
                        } else if (opaqueCount > 0) {
                            colors[output] = (byte) dominantOpaqueColor;
                            set(occluders, output);
                        }

                        // Resets only the counters this cell touched, ready for the next cell.
                        for (int i = 0; i < seen; i++) counts[seenColors[i]] = 0;
                    }
                }
            }
            return new VoxelGrid(width, height, source.height(), stride, colors, occluders, fluids);
        }

        private int horizontalBoundary(int cell) {
            return Math.min(cell * stride, Map3DVolume.WIDTH);
        }

        /**
         * Example: stride 3 and sourceHeight 10 give 4 cell layers, and boundary 4 becomes min(12,
         * 10) = 10.
         */
        private int verticalBoundary(int cell) {
            return Math.min(cell * stride, sourceHeight);
        }
    }
}
