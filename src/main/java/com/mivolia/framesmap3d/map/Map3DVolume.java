/*
 * Builds and holds a 128 by 128 grid of block columns, each `height` cells tall, where every cell
 * stores a map color byte plus occluder and fluid bits sampled from loaded chunks of a server
 * level. A caller starts a pass with beginCapturePass and then calls captureBatch repeatedly until
 * it reports completion. Each batch walks target columns from scanCursor and writes samples either
 * into the live arrays (first scan) or into staged copies (later passes) that are copied back only
 * at the end. The revision counter advances when a refresh pass changes data or the first full
 * scan finishes. compressedSnapshot caches a deflated serialization per revision, which
 * fromCompressed reads back.
 */
package com.mivolia.framesmap3d.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Cells are laid out column by column: a column's index is z * 128 + x, and its cells occupy
 * height consecutive slots, bottom first.
 */
public final class Map3DVolume {

    public static final int WIDTH = 128;
    public static final int MAX_SUPPORTED_HEIGHT = 1024;
    private static final int MAGIC = 0x33444D50;
    private static final int FORMAT_VERSION = 4;
    private static final int COLUMN_COUNT = WIDTH * WIDTH;
    /**
     * Each batch samples at least this many columns even when the deadline has already passed, so
     * every call makes progress.
     */
    private static final int MIN_COLUMNS_PER_BATCH = 16;
    /**
     * Indexed by MapColor id 0..63; holds the byte that is stored in colors for that id.
     */
    private static final int[] NORMAL_MAP_COLORS = createNormalMapColors();

    private final int centerX;
    private final int centerZ;
    private final byte scale;
    private final int minY;
    private final int height;
    /**
     * Raised only when a pass completes, and used by compressedSnapshot as its cache key.
     */
    private long revision;
    private final byte[] colors;
    private final BitSet occluders;
    private final BitSet fluids;
    /**
     * One bit per column, set once the column has been sampled; cleared for data loaded from
     * formats older than 4.
     */
    private final BitSet scannedColumns;
    private boolean initialScanComplete;
    /**
     * Column index where the next batch resumes; COLUMN_COUNT means the walk has reached the end.
     */
    private int scanCursor;
    private boolean captureInProgress;
    /**
     * When true, batches visit only targets whose bit in captureScannedColumns is still clear.
     */
    private boolean captureMissingOnly;
    /**
     * When true, the pass writes into cloned arrays that replace the live data only at completion,
     * so readers never see a half-refreshed volume.
     */
    private boolean captureStaged;
    private boolean passChanged;
    /**
     * Columns whose entry in the caller's vanilla color array is nonzero; only these are sampled.
     */
    private final BitSet captureTargets = new BitSet(COLUMN_COUNT);
    /**
     * Kept by reference, so captureBatch can pick up entries that become nonzero while the pass
     * runs.
     */
    private byte[] captureVanillaColors;
    /**
     * Either the live arrays or clones of them, as chosen by beginCapturePass; applyColumn writes
     * only through these capture fields.
     */
    private byte[] captureColors;
    private BitSet captureOccluders;
    private BitSet captureFluids;
    private BitSet captureScannedColumns;
    /**
     * Long.MIN_VALUE together with a null array marks the cache as empty.
     */
    private long cachedRevision = Long.MIN_VALUE;
    private byte[] cachedCompressed;

    /**
     * Rejects heights outside 1..1024; with height 384 the volume holds 16384 * 384 = 6,291,456
     * cells, one color byte and one bit in each BitSet per cell.
     */
    private Map3DVolume(int centerX, int centerZ, byte scale, int minY, int height) {
        if (height <= 0 || height > MAX_SUPPORTED_HEIGHT) {
            throw new IllegalArgumentException("Unsupported map height: " + height);
        }
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.minY = minY;
        this.height = height;
        this.colors = new byte[Math.multiplyExact(COLUMN_COUNT, height)];
        this.occluders = new BitSet(this.colors.length);
        this.fluids = new BitSet(this.colors.length);
        this.scannedColumns = new BitSet(COLUMN_COUNT);
    }

    /**
     * Adopts the given arrays and bitsets as storage without any checks of its own; fromCompressed
     * validates their sizes before calling it.
     */
    private Map3DVolume(
            int centerX,
            int centerZ,
            byte scale,
            int minY,
            int height,
            long revision,
            byte[] colors,
            BitSet occluders,
            BitSet fluids,
            BitSet scannedColumns,
            boolean initialScanComplete
    ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.minY = minY;
        this.height = height;
        this.revision = revision;
        this.colors = colors;
        this.occluders = occluders;
        this.fluids = fluids;
        this.scannedColumns = scannedColumns;
        this.initialScanComplete = initialScanComplete;
    }

    public static Map3DVolume create(int centerX, int centerZ, byte scale, int minY, int height) {
        return new Map3DVolume(centerX, centerZ, scale, minY, height);
    }

    /**
     * Compares the five layout parameters and ignores revision and contents, so false means the
     * volume covers a different area, scale or vertical range.
     */
    public boolean matches(int centerX, int centerZ, byte scale, int minY, int height) {
        return this.centerX == centerX
                && this.centerZ == centerZ
                && this.scale == scale
                && this.minY == minY
                && this.height == height;
    }

    /**
     * Returns false without changing anything when a pass is already running, and also when no
     * entry of vanillaColors is nonzero. Until the first full scan has finished, the pass is
     * forced into missing-only mode, so columns already captured are not sampled again.
     */
    public boolean beginCapturePass(byte[] vanillaColors, boolean missingOnly) {
        if (this.captureInProgress) return false;

        this.scanCursor = 0;
        this.captureMissingOnly = missingOnly || !this.initialScanComplete;
        this.passChanged = false;
        this.captureTargets.clear();
        this.captureVanillaColors = vanillaColors;
        includeNewCaptureTargets();
        if (this.captureTargets.isEmpty()) {
            clearCaptureState();
            return false;
        }

        // The first scan writes straight into the live arrays, since there is no finished data to
        // protect yet; later passes work on clones.
        this.captureStaged = this.initialScanComplete;
        if (this.captureStaged) {
            this.captureColors = this.colors.clone();
            this.captureOccluders = (BitSet) this.occluders.clone();
            this.captureFluids = (BitSet) this.fluids.clone();
            this.captureScannedColumns = (BitSet) this.scannedColumns.clone();
        } else {
            this.captureColors = this.colors;
            this.captureOccluders = this.occluders;
            this.captureFluids = this.fluids;
            this.captureScannedColumns = this.scannedColumns;
        }
        this.captureInProgress = true;
        return true;
    }

    /**
     * Samples columns until at least 16 have been tried and deadlineNanos, on the System.nanoTime
     * scale, has passed, or until no eligible column remains. Columns whose chunk is not available
     * give no sample: they count as attempted but not captured, and they stay unscanned for a
     * later pass.
     */
    public CaptureBatchResult captureBatch(ServerLevel level, long deadlineNanos) {
        if (!this.captureInProgress) {
            throw new IllegalStateException("No 3D map capture pass is active");
        }

        // scale is a power-of-two exponent: scale 2 gives a factor of 4, so each map column covers
        // a 4 by 4 block cell.
        int scaleFactor = 1 << scale;
        int attempted = 0;
        int captured = 0;
        boolean batchChanged = false;
        while (attempted < MIN_COLUMNS_PER_BATCH || System.nanoTime() < deadlineNanos) {
            // Refresh passes revisit every target; the first scan and missing-only passes skip
            // columns already marked in captureScannedColumns.
            int column = this.initialScanComplete && !this.captureMissingOnly
                    ? this.captureTargets.nextSetBit(this.scanCursor)
                    : nextMissingTarget(this.scanCursor);
            if (column < 0) {
                this.scanCursor = COLUMN_COUNT;
                break;
            }
            this.scanCursor = column + 1;

            attempted++;
            // For example, column 300 maps to mapX 44 and mapZ 2.
            int mapX = column % WIDTH;
            int mapZ = column / WIDTH;

            ColumnSample sample = sampleColumn(level, mapX, mapZ, scaleFactor);
            if (sample != null) {
                captured++;
                batchChanged |= applyColumn(mapX, mapZ, sample);
            }
        }
        this.passChanged |= batchChanged;
        // At the end of the walk, targets that appeared in the vanilla array during the pass are
        // added and the walk restarts at the lowest new one; in a refresh pass this also revisits
        // older targets that lie after it.
        if (this.scanCursor >= COLUMN_COUNT) {
            int firstNewTarget = includeNewCaptureTargets();
            if (firstNewTarget >= 0) this.scanCursor = firstNewTarget;
        }

        boolean complete = this.scanCursor >= COLUMN_COUNT;
        boolean publishedRevision = false;
        int totalCapturedColumns = this.captureScannedColumns.cardinality();
        boolean targetsCaptured = targetsAreCaptured();
        if (complete) {
            boolean refreshPass = this.initialScanComplete;
            // The first scan becomes ready only when every target was captured. If some chunks
            // were missing, the volume stays not ready and the next pass again runs in
            // missing-only mode.
            boolean becameReady = !refreshPass && !this.captureTargets.isEmpty() && targetsCaptured;
            if (this.passChanged) {
                if (this.captureStaged) {
                    // Copies into the existing final objects rather than swapping references, so
                    // the live fields keep their identity.
                    System.arraycopy(this.captureColors, 0, this.colors, 0, this.colors.length);
                    this.occluders.clear();
                    this.occluders.or(this.captureOccluders);
                    this.fluids.clear();
                    this.fluids.or(this.captureFluids);
                    this.scannedColumns.clear();
                    this.scannedColumns.or(this.captureScannedColumns);
                }
                invalidateCompressedSnapshot();
            }
            this.initialScanComplete |= becameReady;
            // A completed first scan that captured nothing new still publishes a revision when it
            // becomes ready, and an unchanged refresh pass publishes none.
            if (refreshPass && this.passChanged || becameReady) {
                this.revision++;
                publishedRevision = true;
                invalidateCompressedSnapshot();
            }
            clearCaptureState();
        }
        // changed can be true only on the completing call, even though earlier batches may already
        // have written into live arrays during a first scan.
        return new CaptureBatchResult(
                complete && (this.passChanged || publishedRevision), complete, attempted, captured, totalCapturedColumns,
                targetsCaptured);
    }

    /**
     * Returns the lowest newly added column, or -1 if none was added. Only the first 16384 entries
     * are read, and a shorter array leaves the remaining columns untargeted.
     */
    private int includeNewCaptureTargets() {
        int firstNewTarget = -1;
        int targetCount = Math.min(COLUMN_COUNT, this.captureVanillaColors.length);
        for (int column = 0; column < targetCount; column++) {
            if (this.captureVanillaColors[column] == 0 || this.captureTargets.get(column)) continue;
            this.captureTargets.set(column);
            if (firstNewTarget < 0) firstNewTarget = column;
        }
        return firstNewTarget;
    }

    private void clearCaptureState() {
        this.captureInProgress = false;
        this.captureMissingOnly = false;
        this.captureStaged = false;
        this.captureVanillaColors = null;
        this.captureColors = null;
        this.captureOccluders = null;
        this.captureFluids = null;
        this.captureScannedColumns = null;
    }

    /**
     * Skips targets already scanned in this pass; returns -1 once none remain at or after
     * fromColumn.
     */
    private int nextMissingTarget(int fromColumn) {
        int column = this.captureTargets.nextSetBit(fromColumn);
        while (column >= 0 && this.captureScannedColumns.get(column)) {
            column = this.captureTargets.nextSetBit(column + 1);
        }
        return column;
    }

    /**
     * Reports true for an empty target set as well.
     */
    private boolean targetsAreCaptured() {
        for (int column = this.captureTargets.nextSetBit(0);
                column >= 0;
                column = this.captureTargets.nextSetBit(column + 1)) {
            if (!this.captureScannedColumns.get(column)) return false;
        }
        return true;
    }

    /**
     * Returns null when getChunkNow finds no chunk at any sample point, so the column is left for
     * a later pass.
     */
    private ColumnSample sampleColumn(ServerLevel level, int mapX, int mapZ, int scaleFactor) {
        // Example: centerX 100 with factor 2 gives floorDiv 50, and mapX 0 gives (50 - 64) * 2 =
        // -28, covering x -28..-27. floorDiv rounds negative centers downward: -3 with factor 2
        // gives -2, not -1.
        int cellX = (Math.floorDiv(this.centerX, scaleFactor) + mapX - 64) * scaleFactor;
        int cellZ = (Math.floorDiv(this.centerZ, scaleFactor) + mapZ - 64) * scaleFactor;

        if (scaleFactor == 1) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(cellX >> 4, cellZ >> 4);
            return chunk == null ? null : sampleSingleColumn(level, cellX, cellZ, chunk);
        }

        // Probes the quarter and three-quarter point on each axis: factor 2 gives 0 and 1, and
        // factor 16 gives 4 and 12, so each column uses four points.
        int[] offsets = {scaleFactor / 4, (scaleFactor * 3) / 4};
        SamplePoint[] points = new SamplePoint[offsets.length * offsets.length];
        int pointCount = 0;
        for (int xOffset : offsets) {
            for (int zOffset : offsets) {
                int x = cellX + xOffset;
                int z = cellZ + zOffset;
                LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk != null) {
                    points[pointCount++] = new SamplePoint(
                            x, z, x & 15, z & 15, chunk.getSections(), new BlockPos.MutableBlockPos());
                }
            }
        }
        if (pointCount == 0) return null;

        byte[] sampledColors = new byte[this.height];
        BitSet sampledOccluders = new BitSet(this.height);
        BitSet sampledFluids = new BitSet(this.height);
        int[] samples = new int[points.length];
        for (int yIndex = 0; yIndex < this.height; yIndex++) {
            int y = this.minY + yIndex;
            int sampleCount = 0;
            int dominantColor = -1;
            int dominantCount = 0;
            int dominantOccluders = 0;
            int dominantFluids = 0;
            for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
                SamplePoint point = points[pointIndex];
                BlockState state = point.stateAt(yIndex);
                if (state == null) continue;
                // Each point carries its own mutable position, which sampleState hands to
                // getMapColor.
                int sample = sampleState(level, point.pos.set(point.x, y, point.z), state);
                if (sample >= 0) samples[sampleCount++] = sample;
            }

            // Majority vote per y: the color with the most samples wins, and the strict > keeps
            // the earliest sample's color on ties, so samples A, B, A, B choose A.
            for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
                int color = samples[sampleIndex] & 0xFF;
                int count = 0;
                int occluderCount = 0;
                int fluidCount = 0;
                for (int compareIndex = 0; compareIndex < sampleCount; compareIndex++) {
                    if ((samples[compareIndex] & 0xFF) != color) continue;
                    count++;
                    if ((samples[compareIndex] & 0x100) != 0) occluderCount++;
                    if ((samples[compareIndex] & 0x200) != 0) fluidCount++;
                }
                if (count > dominantCount) {
                    dominantColor = color;
                    dominantCount = count;
                    dominantOccluders = occluderCount;
                    dominantFluids = fluidCount;
                }
            }

            if (dominantColor >= 0) {
                sampledColors[yIndex] = (byte) NORMAL_MAP_COLORS[dominantColor];
                // The flags follow the winning color only and are set when at least half of its
                // samples carry them: 1 occluder out of 2 sets the bit, but 1 out of 3 does not.
                if (dominantOccluders * 2 >= dominantCount) sampledOccluders.set(yIndex);
                if (dominantFluids * 2 >= dominantCount) sampledFluids.set(yIndex);
            }
        }
        return new ColumnSample(sampledColors, sampledOccluders, sampledFluids);
    }

    /**
     * Reads one block per cell, with section i supplying yIndex 16 * i through 16 * i + 15; rows
     * in all-air sections keep color 0 and clear bits.
     */
    private ColumnSample sampleSingleColumn(ServerLevel level, int x, int z, LevelChunk chunk) {
        byte[] sampledColors = new byte[this.height];
        BitSet sampledOccluders = new BitSet(this.height);
        BitSet sampledFluids = new BitSet(this.height);
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int localX = x & 15;
        int localZ = z & 15;

        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            int firstYIndex = sectionIndex << 4;
            if (firstYIndex >= this.height) break;
            LevelChunkSection section = sections[sectionIndex];
            if (section.hasOnlyAir()) continue;

            // Clamps the final partial section: with height 100, section 6 yields only rows
            // 96..99.
            int sectionHeight = Math.min(16, this.height - firstYIndex);
            for (int localY = 0; localY < sectionHeight; localY++) {
                int yIndex = firstYIndex + localY;
                BlockState state = section.getBlockState(localX, localY, localZ);
                int sample = sampleState(level, pos.set(x, this.minY + yIndex, z), state);
                if (sample < 0) continue;
                sampledColors[yIndex] = (byte) NORMAL_MAP_COLORS[sample & 255];
                if ((sample & 256) != 0) sampledOccluders.set(yIndex);
                if ((sample & 512) != 0) sampledFluids.set(yIndex);
            }
        }
        return new ColumnSample(sampledColors, sampledOccluders, sampledFluids);
    }

    /**
     * Returns -1 for a cell to leave empty; otherwise it packs the MapColor id into bits 0-7, sets
     * 256 for an occluder and sets 512 for a fluid.
     */
    private static int sampleState(ServerLevel level, BlockPos.MutableBlockPos pos, BlockState state) {
        FluidState fluidState = state.getFluidState();
        boolean hasFluid = !fluidState.isEmpty();
        // Air or invisible blocks count as empty unless they hold a fluid.
        if (!hasFluid && (state.isAir() || state.getRenderShape() == RenderShape.INVISIBLE)) return -1;

        // A block holding a fluid takes the color of the fluid's block form, so a waterlogged
        // block is colored like its fluid.
        BlockState colorState = hasFluid ? fluidState.createLegacyBlock() : state;
        MapColor mapColor = colorState.getMapColor(level, pos);
        // Fluids always count as occluders; other blocks count only when solid-render. Ids outside
        // the 64-entry table are dropped.
        return mapColor == MapColor.NONE || mapColor.id < 0 || mapColor.id >= NORMAL_MAP_COLORS.length ? -1 :
                mapColor.id | ((hasFluid || state.isSolidRender() ? 256 : 0)) | (hasFluid ? 512 : 0);
    }

    /**
     * Returns true when the column had not been scanned in this pass or any cell differs, so a
     * first capture of an all-empty column still counts as a change.
     */
    private boolean applyColumn(int mapX, int mapZ, ColumnSample sample) {
        int column = columnIndex(mapX, mapZ);
        int start = column * this.height;
        boolean changed = !this.captureScannedColumns.get(column);
        for (int y = 0; y < this.height; y++) {
            int index = start + y;
            byte newColor = sample.colors[y];
            boolean newOccluder = sample.occluders.get(y);
            boolean newFluid = sample.fluids.get(y);
            if (this.captureColors[index] != newColor
                    || this.captureOccluders.get(index) != newOccluder
                    || this.captureFluids.get(index) != newFluid) {
                this.captureColors[index] = newColor;
                this.captureOccluders.set(index, newOccluder);
                this.captureFluids.set(index, newFluid);
                changed = true;
            }
        }
        this.captureScannedColumns.set(column);
        return changed;
    }

    private void invalidateCompressedSnapshot() {
        this.cachedRevision = Long.MIN_VALUE;
        this.cachedCompressed = null;
    }

    private static int[] createNormalMapColors() {
        int[] result = new int[64];
        for (int color = 0; color < result.length; color++) {
            // Stores the normal-brightness packed id masked to 0..255 plus one, which keeps stored
            // colors apart from 0, the value of cells with no sample.
            result[color] = (MapColor.byId(color).getPackedId(MapColor.Brightness.NORMAL) & 255) + 1;
        }
        return result;
    }

    public synchronized byte[] compressedSnapshot() {
        // Repeated calls at the same revision return the same array instance, shared by all
        // callers.
        if (this.cachedCompressed != null && this.cachedRevision == this.revision) return this.cachedCompressed;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Because the Deflater is passed in explicitly, closing the stream does not release
            // it; the end call in finally frees its native resources.
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(bytes, deflater))) {
                output.writeInt(MAGIC);
                output.writeInt(FORMAT_VERSION);
                output.writeInt(this.centerX);
                output.writeInt(this.centerZ);
                output.writeByte(this.scale);
                output.writeInt(this.minY);
                output.writeInt(this.height);
                output.writeLong(this.revision);
                output.writeInt(this.colors.length);
                output.write(this.colors);
                // toByteArray drops trailing zero bytes, so these lengths vary and are read back
                // against an upper bound only.
                writeByteArray(output, this.occluders.toByteArray());
                writeByteArray(output, this.fluids.toByteArray());
                writeByteArray(output, this.scannedColumns.toByteArray());
                output.writeBoolean(this.initialScanComplete);
            } finally {
                deflater.end();
            }
            this.cachedCompressed = bytes.toByteArray();
            this.cachedRevision = this.revision;
            return this.cachedCompressed;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not compress 3D map data", exception);
        }
    }

    /**
     * Checks the magic value, version, height and every length before the data is used. Any
     * mismatch or early end of stream surfaces as an IOException.
     */
    public static Map3DVolume fromCompressed(byte[] compressed) throws IOException {
        try (DataInputStream input =
                     new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(compressed)))) {
            if (input.readInt() != MAGIC) throw new IOException("Invalid 3D map data magic");
            int formatVersion = input.readInt();
            // Accepts versions 1..4: version 1 has no readiness flag, and versions before 4 have
            // no fluid bitset.
            if (formatVersion < 1 || formatVersion > FORMAT_VERSION) {
                throw new IOException("Unsupported 3D map data version");
            }

            int centerX = input.readInt();
            int centerZ = input.readInt();
            byte scale = input.readByte();
            int minY = input.readInt();
            int height = input.readInt();
            long revision = input.readLong();
            if (height <= 0 || height > MAX_SUPPORTED_HEIGHT) {
                throw new IOException("Invalid 3D map height: " + height);
            }
            // Example: height 384 expects 6,291,456 color bytes and at most 786,432 bytes for each
            // per-cell bitset; the scanned-column bitset is limited to 2048 bytes.
            int expectedColors = Math.multiplyExact(COLUMN_COUNT, height);
            int colorLength = input.readInt();
            if (colorLength != expectedColors) throw new IOException("Invalid 3D map color count: " + colorLength);
            byte[] colors = input.readNBytes(colorLength);
            if (colors.length != colorLength) throw new IOException("Truncated 3D map colors");
            byte[] occluderBytes = readByteArray(input, (expectedColors + 7) / 8);
            byte[] fluidBytes = formatVersion >= 4 ? readByteArray(input, (expectedColors + 7) / 8) : new byte[0];
            byte[] scannedBytes = readByteArray(input, COLUMN_COUNT / 8);
            // The && short-circuit means a version 1 stream never has a flag byte consumed.
            boolean initialScanComplete = formatVersion >= 2 && input.readBoolean();
            BitSet scannedColumns = BitSet.valueOf(scannedBytes);
            if (formatVersion < 4) {
                // Data from older formats is treated as unscanned so every column is captured again.
                scannedColumns.clear();
                initialScanComplete = false;
            }
            return new Map3DVolume(
                    centerX,
                    centerZ,
                    scale,
                    minY,
                    height,
                    revision,
                    colors,
                    BitSet.valueOf(occluderBytes),
                    BitSet.valueOf(fluidBytes),
                    scannedColumns,
                    initialScanComplete
            );
        } catch (ArithmeticException exception) {
            throw new IOException("3D map data is too large", exception);
        }
    }

    private static void writeByteArray(DataOutputStream output, byte[] bytes) throws IOException {
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * A negative or oversized length is rejected before any allocation; readNBytes returns fewer
     * bytes at end of stream, and that is reported as truncation.
     */
    private static byte[] readByteArray(DataInputStream input, int maximumLength) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > maximumLength) {
            throw new IOException("Invalid 3D map bitset length: " + length);
        }
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) throw new IOException("Truncated 3D map bitset");
        return bytes;
    }

    /**
     * Out-of-range coordinates read as 0, as do cells with no sampled block.
     */
    public byte color(int x, int z, int y) {
        return !contains(x, z, y) ? 0 : this.colors[index(x, z, y)];
    }

    public boolean isOccluder(int x, int z, int y) {
        return contains(x, z, y) && this.occluders.get(index(x, z, y));
    }

    public boolean isFluid(int x, int z, int y) {
        return contains(x, z, y) && this.fluids.get(index(x, z, y));
    }

    private boolean contains(int x, int z, int y) {
        return x >= 0 && x < WIDTH && z >= 0 && z < WIDTH && y >= 0 && y < this.height;
    }

    /**
     * Example with height 384: x 2, z 1, y 5 gives column 130 and index 130 * 384 + 5 = 49,925.
     */
    private int index(int x, int z, int y) {
        return columnIndex(x, z) * this.height + y;
    }

    private static int columnIndex(int x, int z) {
        return z * WIDTH + x;
    }

    public int centerX() { return this.centerX; }
    public int centerZ() { return this.centerZ; }
    public byte scale() { return this.scale; }
    public int minY() { return this.minY; }
    public int height() { return this.height; }
    public long revision() { return this.revision; }

    public boolean hasCapturedColumns() {
        return !this.scannedColumns.isEmpty();
    }

    /**
     * Requires both a finished first scan and at least one captured column, so a volume loaded
     * with an old format is never ready until it is rescanned.
     */
    public boolean isReady() {
        return this.initialScanComplete && hasCapturedColumns();
    }

    public boolean isCaptureInProgress() {
        return this.captureInProgress;
    }

    public int capturedColumnCount() {
        return this.scannedColumns.cardinality();
    }

    /**
     * Reads the live scannedColumns, so during a staged pass, columns captured only in the copy
     * still count as uncaptured.
     */
    public boolean hasUncapturedColumns(byte[] vanillaColors) {
        int targetCount = Math.min(COLUMN_COUNT, vanillaColors.length);
        for (int column = 0; column < targetCount; column++) {
            if (vanillaColors[column] != 0 && !this.scannedColumns.get(column)) return true;
        }
        return false;
    }

    public byte[] copyColors() {
        return this.colors.clone();
    }

    /**
     * toLongArray trims trailing zero words, so the result can be shorter than the cell count
     * divided by 64.
     */
    public long[] copyOccluderWords() {
        return this.occluders.toLongArray();
    }

    public long[] copyFluidWords() {
        return this.fluids.toLongArray();
    }

    public record CaptureBatchResult(
            boolean changed,
            boolean complete,
            int attemptedColumns,
            int capturedColumns,
            int totalCapturedColumns,
            boolean targetsCaptured
    ) {}

    private record ColumnSample(byte[] colors, BitSet occluders, BitSet fluids) {}

    /**
     * Caches one probe position's chunk sections and its in-chunk coordinates for reuse at every
     * yIndex of a column.
     */
    private record SamplePoint(
            int x, int z, int localX, int localZ,
            LevelChunkSection[] sections, BlockPos.MutableBlockPos pos
    ) {
        private BlockState stateAt(int yIndex) {
            int sectionIndex = yIndex >> 4;
            // Returns null past the last section or in an all-air section, and the caller treats
            // that as no sample.
            return sectionIndex < this.sections.length && !this.sections[sectionIndex].hasOnlyAir()
                    ? this.sections[sectionIndex].getBlockState(this.localX, yIndex & 15, this.localZ) : null;
        }
    }
}
