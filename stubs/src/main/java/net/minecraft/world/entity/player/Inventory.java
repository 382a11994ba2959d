// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 slots, one of them selected (the main hand).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    private int selected;

    public List<ItemStack> getNonEquipmentItems() {
        return this.items;
    }

    public void setItem(int slot, ItemStack stack) {
        this.items.set(slot, stack);
    }

    public void setSelectedSlot(int slot) {
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return this.items.get(this.selected);
    }

    /** Host: ticks every item, the selected one with the main-hand slot. */
    public void tick(ServerLevel level, Player player) {
        for (int slot = 0; slot < this.items.size(); slot++) {
            ItemStack stack = this.items.get(slot);
            if (!stack.isEmpty()) {
                stack.getItem().inventoryTick(stack, level, player, slot == this.selected ? EquipmentSlot.MAINHAND : null);
            }
        }
    }
}
