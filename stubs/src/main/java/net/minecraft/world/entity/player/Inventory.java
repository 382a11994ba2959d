// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 slots; slot 0 is the selected one, held in the main hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));

    public List<ItemStack> getNonEquipmentItems() {
        return this.items;
    }

    public void setItem(int slot, ItemStack stack) {
        this.items.set(slot, stack);
    }

    /** Host: ticks every item, slot 0 with the main-hand slot. */
    public void tick(ServerLevel level, Player player) {
        for (int slot = 0; slot < this.items.size(); slot++) {
            ItemStack stack = this.items.get(slot);
            if (!stack.isEmpty()) {
                // Slot 0 is always selected here; Minecraft uses the selected hotbar slot.
                stack.getItem().inventoryTick(stack, level, player, slot == 0 ? EquipmentSlot.MAINHAND : null);
            }
        }
    }
}
