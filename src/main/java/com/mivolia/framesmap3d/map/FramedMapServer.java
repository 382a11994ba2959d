/*
 * Server side of the framed-map settings flow. A right-click on a configurable item frame that
 * holds a map opens the settings screen, but only on a client that has the mod channel; otherwise
 * the method returns false and the vanilla interaction goes ahead. Later packets name the frame by
 * entity id and placement nonce, and can reopen the screen, change the 3D flag and start height,
 * or rotate the frame. Each of these passes validatedFrame on the server thread first, which
 * re-checks spectator state, nonce, configurability and a six-block reach.
 */
package com.mivolia.framesmap3d.map;

import com.mivolia.framesmap3d.FramesMap3D;
import com.mivolia.framesmap3d.network.Map3DPayloads;
import com.mivolia.framesmap3d.network.OpenFramedMapSettingsPayload;
import com.mivolia.framesmap3d.network.RequestOpenFramedMapSettingsPayload;
import com.mivolia.framesmap3d.network.RotateFramedMapPayload;
import com.mivolia.framesmap3d.network.UpdateFramedMapSettingsPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = FramesMap3D.MODID)
public final class FramedMapServer {
    /**
     * This is a squared distance, so the reach limit is 6 blocks: a player 7 blocks away gives 49
     * > 36 and is refused.
     */
    private static final double MAX_SETTINGS_DISTANCE_SQUARED = 36.0;

    private FramedMapServer() {
    }

    @SubscribeEvent
    public static boolean onRightClickEntitySpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // SUCCESS is reported and true returned only when the settings path claims the click;
        // otherwise the event is left untouched.
        if (openSettingsIfApplicable(event.getEntity(), event.getLevel(), event.getTarget())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            return true;
        }
        return false;
    }

    private static boolean openSettingsIfApplicable(Player player, Level level, Entity target) {
        if (!(target instanceof ItemFrame frame)
            || !(frame instanceof FramedMapSettings settings)
            || !frame.hasFramedMap()
            || player.isSpectator()
            || !settings.maps3d$isConfigurable()) {
            return false;
        }

        // The client side only reports the click as consumed and sends nothing; the server side
        // runs the same checks and then sends the packet.
        if (level.isClientSide()) {
            return true;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        // A client without the mod's channel gets false, so the usual item-frame interaction still
        // happens for that player.
        if (!Map3DPayloads.CHANNEL.isRemotePresent(serverPlayer.connection.getConnection())) {
            return false;
        }

        Map3DPayloads.CHANNEL.send(new OpenFramedMapSettingsPayload(
            frame.getId(),
            settings.maps3d$getPlacementNonce(),
            settings.maps3d$isRendering3D(),
            settings.maps3d$getStartY()
        ), serverPlayer.connection.getConnection());
        return true;
    }

    public static void handleRequestOpenSettings(
        RequestOpenFramedMapSettingsPayload payload,
        CustomPayloadEvent.Context context
    ) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Requests from clients without the channel are dropped, because the reply is sent on
            // that channel.
            if (player == null || !Map3DPayloads.CHANNEL.isRemotePresent(player.connection.getConnection())) {
                return;
            }
            ItemFrame frame = validatedFrame(player, payload.entityId(), payload.placementNonce());
            if (frame == null) {
                return;
            }
            FramedMapSettings settings = (FramedMapSettings) frame;
            Map3DPayloads.CHANNEL.send(new OpenFramedMapSettingsPayload(
                frame.getId(),
                settings.maps3d$getPlacementNonce(),
                settings.maps3d$isRendering3D(),
                settings.maps3d$getStartY()
            ), player.connection.getConnection());
        });
    }

    public static void handleUpdate(
        UpdateFramedMapSettingsPayload payload,
        CustomPayloadEvent.Context context
    ) {
        context.enqueueWork(() -> {
            // The range check runs first and is inclusive: -64 and 256 are accepted, while 257 is
            // dropped before the player or frame is looked up.
            if (payload.startY() < FramedMapSettings.MIN_START_Y
                || payload.startY() > FramedMapSettings.MAX_START_Y) {
                return;
            }
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            ItemFrame frame = validatedFrame(player, payload.entityId(), payload.placementNonce());
            if (frame == null) {
                return;
            }
            FramedMapSettings settings = (FramedMapSettings) frame;
            settings.maps3d$setRendering3D(payload.rendering3D());
            settings.maps3d$setStartY(payload.startY());
        });
    }

    public static void handleRotate(RotateFramedMapPayload payload, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            ItemFrame frame = validatedFrame(player, payload.entityId(), payload.placementNonce());
            if (frame == null) {
                return;
            }
            frame.playSound(frame.getRotateItemSound(), 1.0F, 1.0F);
            // Each packet advances the rotation by one step, after the sound and before the
            // block-change game event credited to the player.
            frame.setRotation(frame.getRotation() + 1);
            frame.gameEvent(GameEvent.BLOCK_CHANGE, player);
        });
    }

    private static ItemFrame validatedFrame(ServerPlayer player, int entityId, long placementNonce) {
        // A nonce of 0 is refused outright. Any other nonce must equal the frame's current one, so
        // a packet carrying a different nonce for the same entity id is refused.
        if (player.isSpectator() || placementNonce == 0L) {
            return null;
        }
        if (!(player.level().getEntity(entityId) instanceof ItemFrame frame)
            || !(frame instanceof FramedMapSettings settings)
            || !settings.maps3d$isConfigurable()
            || settings.maps3d$getPlacementNonce() != placementNonce
            || player.distanceToSqr(frame) > MAX_SETTINGS_DISTANCE_SQUARED) {
            return null;
        }
        return frame;
    }
}
