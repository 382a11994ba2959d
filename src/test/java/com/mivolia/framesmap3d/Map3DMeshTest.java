/*
 * Builds one mesh from a map captured once for the whole class. The tests check the detail level
 * chosen from squared distance and LOD offset, which level survives clipping at a start Y, how
 * emitting at a start Y drops and moves geometry, and which water edges get hidden. emit records
 * the opaque and water passes into a new SubmitNodeCollector under separate render types, so quad
 * counts and depths can be compared.
 */
package com.mivolia.framesmap3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivolia.framesmap3d.client.map.Map3DHiddenEdgesCache;
import com.mivolia.framesmap3d.client.map.Map3DMesh;
import com.mivolia.framesmap3d.client.map.Map3DRenderTypes;
import com.mivolia.framesmap3d.map.FramedMapSettings;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Map3DMeshTest {
    private static TestWorld world;
    private static Map3DMesh mesh;

    @BeforeAll
    static void capture() throws Exception {
        world = TestWorld.join();
        ItemStack map = world.newMap();
        mesh = Map3DMesh.build(world.holdUntilCaptured(map));
    }

    @AfterAll
    static void leave() {
        world.leave();
    }

    @Test
    void detailLevelFollowsDistanceAndLodOffset() {
        // The first argument is a squared distance: 9.9² stays at level 0, 10² gives 1, 16² gives
        // 2 and 20² gives 3. A positive offset pushes the steps outward (19² with 10 is still 0).
        // A negative offset pulls them in (distance 0 with -16 is already 2).
        assertEquals(0, Map3DMesh.detailLevel(9.9 * 9.9, 0));
        assertEquals(1, Map3DMesh.detailLevel(10 * 10, 0));
        assertEquals(2, Map3DMesh.detailLevel(16 * 16, 0));
        assertEquals(3, Map3DMesh.detailLevel(20 * 20, 0));
        assertEquals(0, Map3DMesh.detailLevel(19 * 19, 10));
        assertEquals(2, Map3DMesh.detailLevel(0, -16));
        assertEquals(3, Map3DMesh.detailLevel(4 * 4, -16));
    }

    @Test
    void aClippedVolumeKeepsOnlyLevelsWhoseCellsLineUpWithStartY() {
        // A start Y at the volume bottom (-64) or at 320 keeps the requested level. Between them
        // the level drops until its cells line up: asking for 2, offsets of 6, 4 and 5 above the
        // bottom give 2, 1 and 0. Asking for 1, offsets of 2 and 3 give 1 and 0.
        assertEquals(2, mesh.detailLevelForStartY(2, -64));
        assertEquals(2, mesh.detailLevelForStartY(2, 320));
        assertEquals(2, mesh.detailLevelForStartY(2, -64 + 6));
        assertEquals(1, mesh.detailLevelForStartY(2, -64 + 4));
        assertEquals(0, mesh.detailLevelForStartY(2, -64 + 5));
        assertEquals(1, mesh.detailLevelForStartY(1, -64 + 2));
        assertEquals(0, mesh.detailLevelForStartY(1, -64 + 3));
        assertEquals(3, mesh.detailLevelForStartY(3, -64 + 5));
    }

    private static SubmitNodeCollector emit(int startY, int hiddenEdges) {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        collector.submitCustomGeometry(new PoseStack(), Map3DRenderTypes.map(), (pose, consumer) -> mesh.emitOpaque(pose, consumer, 0, 0, startY));
        collector.submitCustomGeometry(new PoseStack(), Map3DRenderTypes.water(), (pose, consumer) -> mesh.emitWater(pose, consumer, 0, hiddenEdges, 0, startY));
        return collector;
    }

    private static double deepest(SubmitNodeCollector collector) {
        // The smallest z among the opaque vertices is taken as how deep the emitted geometry
        // reaches.
        return collector.vertices(Map3DRenderTypes.map()).stream().mapToDouble(vertex -> vertex.z()).min().orElseThrow();
    }

    @Test
    void emitDropsGeometryBelowStartYAndShiftsTheRestDown() {
        SubmitNodeCollector whole = emit(-64, 0);
        SubmitNodeCollector clipped = emit(61, 0);
        SubmitNodeCollector aboveVolume = emit(320, 0);
        // With start Y 61, only blocks from Y 61 up remain, the top of the ground, so the deepest
        // vertex sits between -1 and -3 instead of below -120. At 320 nothing of the volume is
        // left to emit.
        assertTrue(deepest(whole) < -120);
        assertTrue(deepest(clipped) > -3 && deepest(clipped) < -1);
        assertTrue(clipped.quadCount(Map3DRenderTypes.map()) < whole.quadCount(Map3DRenderTypes.map()));
        assertEquals(0, aboveVolume.quadCount(Map3DRenderTypes.map()) + aboveVolume.quadCount(Map3DRenderTypes.water()));
    }

    @Test
    void waterEdgesAreHiddenTowardSolidBlocksAndNeighbouring3DFramesWithTheSameStartY() {
        // Hiding the x-min edge removes some water quads because the pond lies on the map's west
        // edge.
        assertTrue(emit(48, Map3DMesh.EDGE_X_MIN).quadCount(Map3DRenderTypes.water()) < emit(48, 0).quadCount(Map3DRenderTypes.water()));

        ItemFrame frame = world.hangFrame(new BlockPos(8, 70, 8), world.exploredMap());
        // Stone west of the frame hides its x-min edge, and the frame to the east, left at the
        // same start Y, hides x-max. The frame below is set to start Y 0, so it hides nothing.
        world.level.setBlock(new BlockPos(7, 70, 8), Blocks.STONE);
        world.hangFrame(new BlockPos(9, 70, 8), world.exploredMap());
        ItemFrame below = world.hangFrame(new BlockPos(8, 69, 8), world.exploredMap());
        ((FramedMapSettings) below).maps3d$setStartY(0);
        assertEquals(Map3DMesh.EDGE_X_MIN | Map3DMesh.EDGE_X_MAX, Map3DHiddenEdgesCache.hiddenWaterEdges(frame, 48));
    }
}
