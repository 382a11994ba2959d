// Stand-in for Minecraft's net.minecraft.world.item.component.CustomData: free-form tag data on an item, never changed in place.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return this.tag.copy();
    }

    /**
     * The component is set even when the tag ends up empty; Minecraft removes it from the stack
     * instead.
     */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CustomData current = stack.get(type);
        CompoundTag tag = current != null ? current.copyTag() : new CompoundTag();
        updater.accept(tag);
        stack.set(type, new CustomData(tag));
    }
}
