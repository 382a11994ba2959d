/*
 * Starts a client with mods, joins a world, and checks what loading the mod set up: the payload
 * ids for each direction in registration order, the channel reported on the remote end, the
 * settings key mapping, and the FramedMapSettings interface on an item frame.
 */
package com.mivolia.framesmap3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivolia.framesmap3d.map.FramedMapSettings;
import com.mivolia.framesmap3d.network.Map3DPayloads;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.junit.jupiter.api.Test;

class ModLoadingTest {
    @Test
    void loadingTheModRegistersChannelKeyAndMixins() throws Exception {
        TestWorld world = TestWorld.join();

        // true lists the serverbound types and false the clientbound ones; List equality also
        // checks their order.
        List<String> serverbound = Map3DPayloads.CHANNEL.payloadTypes(true).stream().map(type -> type.id().path()).toList();
        List<String> clientbound = Map3DPayloads.CHANNEL.payloadTypes(false).stream().map(type -> type.id().path()).toList();
        assertEquals(List.of("request_map_3d", "update_framed_map_settings", "rotate_framed_map", "request_open_framed_map_settings"), serverbound);
        assertEquals(List.of("open_framed_map_settings", "map_3d_data"), clientbound);
        assertTrue(Map3DPayloads.CHANNEL.isRemotePresent(world.client.getConnection().getConnection()));
        assertTrue(world.client.options.keyMappings.stream().map(KeyMapping::getName).toList().contains("key.frames_map_3d.open_settings"));

        ItemFrame frame = world.hangFrame(TestWorld.FRAME_POS, world.newMap());
        assertInstanceOf(FramedMapSettings.class, frame);
        world.leave();
    }
}
