/*
 * Sends each settings payload (open the settings screen, update 3D rendering and start Y, rotate
 * the map) over the mod channel with one condition broken: a wrong placement nonce, a player too
 * far away, a spectator, or a start Y out of range. Each test starts from a new world with a fresh
 * map frame at FRAME_POS, and assertNothingChanged compares frame and client against a new frame's
 * values.
 */
package com.mivolia.framesmap3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivolia.framesmap3d.map.FramedMapSettings;
import com.mivolia.framesmap3d.network.Map3DPayloads;
import com.mivolia.framesmap3d.network.RequestOpenFramedMapSettingsPayload;
import com.mivolia.framesmap3d.network.RotateFramedMapPayload;
import com.mivolia.framesmap3d.network.UpdateFramedMapSettingsPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server refuses settings payloads that don't name the frame's current placement from close by. */
class FramedMapServerRefusalsTest {
    private TestWorld world;
    private ItemFrame frame;
    private FramedMapSettings settings;
    private long nonce;

    @BeforeEach
    void join() throws Exception {
        this.world = TestWorld.join();
        this.frame = this.world.hangFrame(TestWorld.FRAME_POS, this.world.newMap());
        this.settings = (FramedMapSettings) this.frame;
        // Read after the frame is hung, so it belongs to the current placement; the wrong-nonce
        // test derives its bad values from it.
        this.nonce = this.settings.maps3d$getPlacementNonce();
    }

    @AfterEach
    void leave() {
        this.world.leave();
    }

    private void send(CustomPacketPayload payload) {
        Map3DPayloads.CHANNEL.send(payload, this.world.client.getConnection().getConnection());
        // One server and one client tick let the server handle the payload and let any reply run
        // from the client's queue before the test asserts.
        this.world.ticks(1);
    }

    /**
     * These are a newly hung map frame's values here: no screen, rotation 0, 3D rendering on,
     * start Y 48. Any accepted payload above would move at least one of them.
     */
    private void assertNothingChanged() {
        assertNull(this.world.client.screen);
        assertEquals(0, this.frame.getRotation());
        assertTrue(this.settings.maps3d$isRendering3D());
        assertEquals(48, this.settings.maps3d$getStartY());
    }

    @Test
    void wrongNonceIsRefused() {
        send(new RequestOpenFramedMapSettingsPayload(this.frame.getId(), this.nonce + 1));
        send(new UpdateFramedMapSettingsPayload(this.frame.getId(), this.nonce + 1, false, 10));
        send(new RotateFramedMapPayload(this.frame.getId(), this.nonce + 1));
        // A zero nonce is refused as well, so zero has no special meaning.
        send(new RotateFramedMapPayload(this.frame.getId(), 0L));
        assertNothingChanged();
    }

    @Test
    void playerFartherThanSixBlocksIsRefused() {
        // At z 15.0 the player is 6.5 blocks from the centre of block (8, 64, 8). At z 14.0 below,
        // the distance is 5.5 and the screen opens, so the limit lies between these two distances.
        this.world.player.setPos(new Vec3(8.5, 64.5, 15.0));
        send(new RequestOpenFramedMapSettingsPayload(this.frame.getId(), this.nonce));
        send(new UpdateFramedMapSettingsPayload(this.frame.getId(), this.nonce, false, 10));
        assertNothingChanged();

        this.world.player.setPos(new Vec3(8.5, 64.5, 14.0));
        send(new RequestOpenFramedMapSettingsPayload(this.frame.getId(), this.nonce));
        assertTrue(this.world.client.screen != null);
    }

    @Test
    void spectatorIsRefused() {
        this.world.player.setSpectator(true);
        send(new RequestOpenFramedMapSettingsPayload(this.frame.getId(), this.nonce));
        send(new RotateFramedMapPayload(this.frame.getId(), this.nonce));
        assertNothingChanged();
    }

    @Test
    void startYOutsideTheWorldRangeIsRefused() {
        send(new UpdateFramedMapSettingsPayload(this.frame.getId(), this.nonce, false, -65));
        send(new UpdateFramedMapSettingsPayload(this.frame.getId(), this.nonce, false, 257));
        assertNothingChanged();
        send(new UpdateFramedMapSettingsPayload(this.frame.getId(), this.nonce, false, 256));
        assertEquals(256, this.settings.maps3d$getStartY());
    }
}
