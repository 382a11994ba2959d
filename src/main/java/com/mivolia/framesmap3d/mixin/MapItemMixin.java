/*
 * After each vanilla inventory tick of a map item, passes the map's id and saved data to
 * Map3DServer.capture, but only while a player holds the map in a hand slot.
 */
package com.mivolia.framesmap3d.mixin;

import com.mivolia.framesmap3d.map.Map3DServer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MapItem.class)
public abstract class MapItemMixin {
    @Inject(
            method = "inventoryTick",
            at = @At("TAIL")
    )
    private void maps3d$captureVolume(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot, CallbackInfo callbackInfo) {
        // Non-players, a null slot and every non-hand slot type stop here; the HAND type covers
        // both main hand and off hand.
        if (!(entity instanceof Player) || slot == null || slot.getType() != EquipmentSlot.Type.HAND) {
            return;
        }

        MapId mapId = stack.get(DataComponents.MAP_ID);
        MapItemSavedData vanillaData = MapItem.getSavedData(mapId, level);
        // A stack without a map id, or a map with no saved data in this level, is skipped.
        if (mapId == null || vanillaData == null) {
            return;
        }

        Map3DServer.capture(level, mapId, vanillaData);
    }
}
