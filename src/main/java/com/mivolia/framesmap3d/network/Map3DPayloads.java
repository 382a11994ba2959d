/*
 * Builds the mod's single optional play-phase payload channel and stores it in CHANNEL. Four
 * serverbound payloads are routed to server-side handlers, and two clientbound payloads go to
 * client handlers on a client distribution and to empty handlers otherwise. register must run
 * before anything sends through CHANNEL, which stays null until then.
 */
package com.mivolia.framesmap3d.network;

import com.mivolia.framesmap3d.FramesMap3D;
import com.mivolia.framesmap3d.client.network.ClientPayloadHandlers;
import com.mivolia.framesmap3d.map.FramedMapServer;
import com.mivolia.framesmap3d.map.Map3DServer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.payload.PayloadFlow;

public final class Map3DPayloads {

    private Map3DPayloads() {
    }

    public static void register() {
        // optional() lets the channel be absent on the other side of a connection instead of
        // refusing it.
        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow = ChannelBuilder
                .named(FramesMap3D.id(FramesMap3D.MODID))
                .optional()
                .payloadChannel()
                .play()
                    .serverbound();
        flow
                .add(RequestMap3DPayload.TYPE, RequestMap3DPayload.CODEC, Map3DServer::handleRequest)
                .add(UpdateFramedMapSettingsPayload.TYPE, UpdateFramedMapSettingsPayload.CODEC, FramedMapServer::handleUpdate)
                .add(RotateFramedMapPayload.TYPE, RotateFramedMapPayload.CODEC, FramedMapServer::handleRotate)
                .add(RequestOpenFramedMapSettingsPayload.TYPE, RequestOpenFramedMapSettingsPayload.CODEC, FramedMapServer::handleRequestOpenSettings);

        // The dedicated-server branch still registers both clientbound types and codecs so the
        // server can encode them, while ClientPayloadHandlers is referenced only in the client
        // branch.
        if (FMLEnvironment.dist.isClient()) {
            flow
                    .clientbound()
                    .add(
                            OpenFramedMapSettingsPayload.TYPE,
                            OpenFramedMapSettingsPayload.CODEC,
                            ClientPayloadHandlers::handleOpenFramedMapSettings
                    )
                    .add(
                            Map3DDataPayload.TYPE,
                            Map3DDataPayload.CODEC,
                            ClientPayloadHandlers::handleMap3DData
                    );
        } else {
            flow
                    .clientbound()
                    .add(
                            OpenFramedMapSettingsPayload.TYPE,
                            OpenFramedMapSettingsPayload.CODEC,
                            (payload, context) -> {}
                    )
                    .add(
                            Map3DDataPayload.TYPE,
                            Map3DDataPayload.CODEC,
                            (payload, context) -> {}
                    );
        }

        // CHANNEL is assigned only after every payload has been added to the flow.
        CHANNEL = flow.build();
    }

    /**
     * Null until register() has run.
     */
    public static Channel<CustomPacketPayload> CHANNEL;
}
