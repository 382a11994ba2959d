/*
 * Tests the client path from a captured volume to drawn quads. A framed map draws flat until its
 * mesh arrives, then in 3D with fewer quads from far away. The server answers only players near a
 * frame of that map, and the cache keeps the newest revision. Logging out drops meshes from the
 * old server, and 2D mode, rendering off and maps in hand stay flat. Each test gets a fresh world
 * through the join and leave hooks.
 */
package com.mivolia.framesmap3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivolia.framesmap3d.client.map.Map3DClientCache;
import com.mivolia.framesmap3d.client.map.Map3DMesh;
import com.mivolia.framesmap3d.client.map.Map3DRenderTypes;
import com.mivolia.framesmap3d.map.FramedMapSettings;
import com.mivolia.framesmap3d.map.Map3DVolume;
import com.mivolia.framesmap3d.network.Map3DDataPayload;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientMapTest {
    private TestWorld world;

    @BeforeEach
    void join() throws Exception {
        this.world = TestWorld.join();
    }

    @AfterEach
    void leave() {
        this.world.leave();
    }

    /**
     * Counts all 3D quads, land and water together.
     */
    private static int quads(SubmitNodeCollector drawn) {
        return drawn.quadCount(Map3DRenderTypes.map()) + drawn.quadCount(Map3DRenderTypes.water());
    }

    @Test
    void aFramedMapIsCapturedSentMeshedAndDrawnIn3D() throws Exception {
        ItemFrame frame = this.world.hangFrame(TestWorld.FRAME_POS, this.world.exploredMap());
        SubmitNodeCollector first = this.world.client.itemFrameRenderer.draw(frame);
        // Before any mesh arrives, the frame still draws as one flat map quad.
        assertEquals(1, first.quadCount(MapRenderer.FLAT_MAP));

        SubmitNodeCollector near = this.world.drawUntilMeshed(frame);
        assertTrue(near.quadCount(Map3DRenderTypes.map()) > 0);
        assertTrue(near.quadCount(Map3DRenderTypes.water()) > 0);
        assertEquals(0, near.quadCount(MapRenderer.FLAT_MAP));

        // The near draw must match a mesh rebuilt from the server volume at quadCount(0), and the
        // far draw at quadCount(3).
        this.world.client.gameRenderer.mainCamera().setPosition(new Vec3(8.5, 64.5, 40));
        SubmitNodeCollector far = this.world.client.itemFrameRenderer.draw(frame);
        Map3DMesh mesh = Map3DMesh.build(this.world.volume(frame.getItem()));
        assertEquals(mesh.quadCount(0), quads(near));
        assertEquals(mesh.quadCount(3), quads(far));
    }

    @Test
    void theServerAnswersOnlyPlayersWhoCanViewTheMap() throws Exception {
        ItemStack map = this.world.exploredMap();
        // The only frame in the level hangs at z 200. A second frame at FRAME_POS shares the item
        // but isn't added to the level, so drawing it for 200 ticks brings no mesh. Once the far
        // frame is removed and the near one is added, the mesh arrives.
        ItemFrame farFrame = this.world.hangFrame(new BlockPos(8, 64, 200), map);
        ItemFrame nearFrame = new ItemFrame(this.world.level, TestWorld.FRAME_POS, farFrame.getDirection());
        nearFrame.setItem(farFrame.getItem());
        for (int tick = 0; tick < 200; tick++) {
            this.world.client.itemFrameRenderer.draw(nearFrame);
            this.world.ticks(1);
        }
        assertFalse(Map3DClientCache.hasMesh(map.get(DataComponents.MAP_ID)));

        this.world.level.removeEntity(farFrame);
        this.world.level.addFreshEntity(nearFrame);
        this.world.drawUntilMeshed(nearFrame);
        assertTrue(Map3DClientCache.hasMesh(map.get(DataComponents.MAP_ID)));
    }

    @Test
    void olderRevisionsAreIgnoredAndOneArrivingMidBuildIsBuiltAfter() throws Exception {
        ItemStack map = this.world.exploredMap();
        Map3DVolume volume = this.world.volume(map);
        this.world.tickUntil(volume::isReady, 200);
        byte[] ground = volume.compressedSnapshot();
        int groundQuads = Map3DMesh.build(volume).quadCount(0);
        // A new block plus a manual capture pass with an unlimited time budget raises the volume
        // to revision 2, giving a second snapshot with a different mesh.
        this.world.level.setBlock(new BlockPos(10, 63, 10), Blocks.STONE);
        assertTrue(volume.beginCapturePass(MapItem.getSavedData(map.get(DataComponents.MAP_ID), this.world.level).colors, false));
        volume.captureBatch(this.world.level, Long.MAX_VALUE);
        assertEquals(2, volume.revision());
        byte[] withPillar = volume.compressedSnapshot();
        int pillarQuads = Map3DMesh.build(volume).quadCount(0);
        // The client leaves, and the two revisions are then fed to the cache by hand.
        this.world.client.disconnect();

        MapId mapId = map.get(DataComponents.MAP_ID);
        Map3DClientCache.accept(new Map3DDataPayload(mapId.id(), 1, ground), this.world.client);
        Map3DClientCache.accept(new Map3DDataPayload(mapId.id(), 2, withPillar), this.world.client);
        this.world.tickUntil(() -> drawnQuads(mapId) == pillarQuads, 2000);
        // An older revision, and a repeat of revision 2 carrying the ground bytes, must both be
        // ignored. The pillar mesh stays even after 50 ticks.
        Map3DClientCache.accept(new Map3DDataPayload(mapId.id(), 1, ground), this.world.client);
        Map3DClientCache.accept(new Map3DDataPayload(mapId.id(), 2, ground), this.world.client);
        this.world.ticks(50);
        assertEquals(pillarQuads, drawnQuads(mapId));
        // Ensures the two meshes really differ; otherwise the checks above would pass without
        // proving anything.
        assertTrue(groundQuads != pillarQuads);
    }

    @Test
    void logoutClearsTheCacheSoANewServersMapIsDrawn() throws Exception {
        this.world.drawUntilMeshed(this.world.hangFrame(TestWorld.FRAME_POS, this.world.exploredMap()));
        this.world.leave();

        this.world = TestWorld.join();
        // The new server's map has an added block, so drawing the earlier server's cached mesh
        // would give the wrong quad count.
        this.world.level.setBlock(new BlockPos(10, 63, 10), Blocks.STONE);
        ItemFrame frame = this.world.hangFrame(TestWorld.FRAME_POS, this.world.exploredMap());
        SubmitNodeCollector drawn = this.world.drawUntilMeshed(frame);
        assertEquals(Map3DMesh.build(this.world.volume(frame.getItem())).quadCount(0), quads(drawn));
    }

    private static int drawnQuads(MapId mapId) {
        SubmitNodeCollector drawn = new SubmitNodeCollector();
        // Renders straight from the cache with full-bright light 0xF000F0 and start Y -64,
        // bypassing any frame.
        Map3DClientCache.render(mapId, new PoseStack(), drawn, 0xF000F0, 0, 0.0, -64);
        return quads(drawn);
    }

    @Test
    void flatMapFor2DModeRenderingOffAndMapsInHand() throws Exception {
        ItemFrame frame = this.world.hangFrame(TestWorld.FRAME_POS, this.world.exploredMap());
        this.world.drawUntilMeshed(frame);

        ((FramedMapSettings) frame).maps3d$setRendering3D(false);
        // Switching the frame to 2D makes it draw flat even though its mesh is cached. A bare
        // MapRenderState tied to no frame, as for a map in hand, also draws flat.
        SubmitNodeCollector twoD = this.world.client.itemFrameRenderer.draw(frame);
        assertEquals(1, twoD.quadCount(MapRenderer.FLAT_MAP));
        assertEquals(0, quads(twoD));

        SubmitNodeCollector inHand = new SubmitNodeCollector();
        this.world.client.mapRenderer.render(new MapRenderState(), new PoseStack(), inHand, false, 0xF000F0);
        assertEquals(1, inHand.quadCount(MapRenderer.FLAT_MAP));
        assertEquals(0, quads(inHand));
    }
}
