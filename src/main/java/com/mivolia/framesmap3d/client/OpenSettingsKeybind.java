/*
 * Client key binding that asks the server to open the settings for the framed map under the
 * crosshair. Each client tick drains queued presses, and each press runs the checks in
 * tryOpenSettings before one request packet is sent.
 */
package com.mivolia.framesmap3d.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mivolia.framesmap3d.FramesMap3D;
import com.mivolia.framesmap3d.map.FramedMapSettings;
import com.mivolia.framesmap3d.network.Map3DPayloads;
import com.mivolia.framesmap3d.network.RequestOpenFramedMapSettingsPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = FramesMap3D.MODID, value = Dist.CLIENT)
public final class OpenSettingsKeybind {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(FramesMap3D.id(FramesMap3D.MODID));
    /**
     * InputConstants.UNKNOWN leaves the key unbound by default, so players must assign it in the
     * controls menu.
     */
    private static final KeyMapping OPEN_SETTINGS = new KeyMapping("key.frames_map_3d.open_settings", InputConstants.UNKNOWN.getValue(), CATEGORY);

    private OpenSettingsKeybind() {
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_SETTINGS);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        // consumeClick returns true once per queued press, so several presses within one tick each
        // make an attempt.
        while (OPEN_SETTINGS.consumeClick()) {
            tryOpenSettings();
        }
    }

    private static void tryOpenSettings() {
        Minecraft minecraft = Minecraft.getInstance();
        // Every check must pass or nothing is sent: a live connection, a server that has the mod's
        // channel, a crosshair on an entity that is an item frame implementing FramedMapSettings,
        // a map in the frame, and a frame that reports itself configurable.
        if (minecraft.getConnection() == null
                || !Map3DPayloads.CHANNEL.isRemotePresent(minecraft.getConnection().getConnection())
                || !(minecraft.hitResult instanceof EntityHitResult entityHit)
                || minecraft.hitResult.getType() != HitResult.Type.ENTITY
                || !(entityHit.getEntity() instanceof ItemFrame frame)
                || !(frame instanceof FramedMapSettings settings)
                || !frame.hasFramedMap()
                || !settings.maps3d$isConfigurable()) {
            return;
        }

        // The placement nonce goes with the entity id so the request is tied to this particular
        // placement of the map.
        Map3DPayloads.CHANNEL.send(new RequestOpenFramedMapSettingsPayload(frame.getId(), settings.maps3d$getPlacementNonce()), minecraft.getConnection().getConnection());
    }
}
