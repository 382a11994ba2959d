/*
 * Handles two server-to-client packets by queueing the work on the context instead of acting at
 * once: one opens the framed-map settings screen with the frame's id, placement nonce, 3D flag and
 * start height, and the other passes 3D map data to the client cache.
 */
package com.mivolia.framesmap3d.client.network;

import com.mivolia.framesmap3d.client.gui.FramedMapSettingsScreen;
import com.mivolia.framesmap3d.client.map.Map3DClientCache;
import com.mivolia.framesmap3d.network.Map3DDataPayload;
import com.mivolia.framesmap3d.network.OpenFramedMapSettingsPayload;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {
    }

    public static void handleOpenFramedMapSettings(
        OpenFramedMapSettingsPayload payload,
        CustomPayloadEvent.Context context
    ) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new FramedMapSettingsScreen(
            payload.entityId(),
            payload.placementNonce(),
            payload.rendering3D(),
            payload.startY()
        )));
    }

    public static void handleMap3DData(Map3DDataPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> Map3DClientCache.accept(payload, Minecraft.getInstance()));
    }
}
