/*
 * Client-to-server request to open the settings of one framed map, identified by the frame's
 * entity id and the placement nonce stored on its map.
 */
package com.mivolia.framesmap3d.network;

import com.mivolia.framesmap3d.FramesMap3D;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestOpenFramedMapSettingsPayload(int entityId, long placementNonce) implements CustomPacketPayload {
    public static final Type<RequestOpenFramedMapSettingsPayload> TYPE = new Type<RequestOpenFramedMapSettingsPayload>(FramesMap3D.id("request_open_framed_map_settings"));
    /**
     * Entity id as VarInt, then the nonce as VarLong; a random nonce mostly takes nine or ten
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOpenFramedMapSettingsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RequestOpenFramedMapSettingsPayload::entityId,
            ByteBufCodecs.VAR_LONG, RequestOpenFramedMapSettingsPayload::placementNonce,
            RequestOpenFramedMapSettingsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
