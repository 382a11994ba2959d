/*
 * Carries one map's id, a revision number and a compressed byte payload from server to client in a
 * single custom packet.
 */
package com.mivolia.framesmap3d.network;

import com.mivolia.framesmap3d.FramesMap3D;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record Map3DDataPayload(int mapId, long revision, byte[] compressedData) implements CustomPacketPayload {
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes, the largest byte array the codec accepts for
     * compressedData.
     */
    public static final int MAX_COMPRESSED_BYTES = 32 * 1024 * 1024;
    public static final Type<Map3DDataPayload> TYPE = new Type<Map3DDataPayload>(FramesMap3D.id("map_3d_data"));
    /**
     * Wire order is map id as VarInt, revision as VarLong, then the length-capped byte array.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Map3DDataPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Map3DDataPayload::mapId,
            ByteBufCodecs.VAR_LONG, Map3DDataPayload::revision,
            ByteBufCodecs.byteArray(MAX_COMPRESSED_BYTES), Map3DDataPayload::compressedData,
            Map3DDataPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
