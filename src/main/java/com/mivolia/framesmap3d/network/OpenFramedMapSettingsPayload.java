/*
 * Server-to-client message that opens the settings for one framed map, carrying the frame's entity
 * id, its placement nonce and the current rendering flag and start Y.
 */
package com.mivolia.framesmap3d.network;

import com.mivolia.framesmap3d.FramesMap3D;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record OpenFramedMapSettingsPayload(int entityId, long placementNonce, boolean rendering3D, int startY) implements CustomPacketPayload {
    public static final Type<OpenFramedMapSettingsPayload> TYPE = new Type<OpenFramedMapSettingsPayload>(FramesMap3D.id("open_framed_map_settings"));
    /**
     * Fields are encoded in declaration order as VarInt, VarLong, boolean and VarInt; a negative
     * startY as VarInt takes the full five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenFramedMapSettingsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OpenFramedMapSettingsPayload::entityId,
            ByteBufCodecs.VAR_LONG, OpenFramedMapSettingsPayload::placementNonce,
            ByteBufCodecs.BOOL, OpenFramedMapSettingsPayload::rendering3D,
            ByteBufCodecs.VAR_INT, OpenFramedMapSettingsPayload::startY,
            OpenFramedMapSettingsPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
