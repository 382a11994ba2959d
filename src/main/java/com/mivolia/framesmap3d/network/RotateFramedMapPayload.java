/*
 * Client-to-server request to rotate the map in one frame, naming the frame's entity id and the
 * placement nonce stored on its map.
 */
package com.mivolia.framesmap3d.network;

import com.mivolia.framesmap3d.FramesMap3D;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RotateFramedMapPayload(int entityId, long placementNonce) implements CustomPacketPayload {
    public static final Type<RotateFramedMapPayload> TYPE = new Type<RotateFramedMapPayload>(FramesMap3D.id("rotate_framed_map"));
    /**
     * Same VarInt entity id and VarLong nonce layout as RequestOpenFramedMapSettingsPayload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RotateFramedMapPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RotateFramedMapPayload::entityId,
            ByteBufCodecs.VAR_LONG, RotateFramedMapPayload::placementNonce,
            RotateFramedMapPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
