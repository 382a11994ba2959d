// Stand-in for Minecraft's net.minecraft.world.item.Item: a kind of item.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

public class Item {
    /** Called every server tick for a stack in an entity's inventory; slot is the hand holding it, or null. */
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }
}
