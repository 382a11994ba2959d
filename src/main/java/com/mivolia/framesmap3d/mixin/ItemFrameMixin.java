/*
 * Keeps per-frame 3D map settings inside the framed map item's custom data tag and exposes them
 * through FramedMapSettings. When a map stack without a placement nonce enters the frame through
 * setItem, a head hook swaps in a copy carrying the default rendering flag, the default start Y
 * and a fresh nonzero nonce. Getters read a copy of the custom data tag and fall back to defaults
 * when a key is missing. Setters copy the held stack, edit its tag and hand the copy back through
 * setItem. A nonce of 0 marks a map without settings, and isConfigurable requires a nonzero one.
 */
package com.mivolia.framesmap3d.mixin;

import com.mivolia.framesmap3d.map.FramedMapSettings;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Tags maps put into item frames with the per-map 3D rendering flag, a default
 * starting Y level and a placement nonce. Settings are stored in the map item's
 * {@link DataComponents#CUSTOM_DATA} component using the "maps3d:" namespace.
 */
@Mixin(ItemFrame.class)
public abstract class ItemFrameMixin implements FramedMapSettings {
    @Unique
    private static final String MAPS3D_RENDERING_3D_KEY = "maps3d:Rendering3D";

    @Unique
    private static final String MAPS3D_START_Y_KEY = "maps3d:StartY";

    @Unique
    private static final String MAPS3D_PLACEMENT_NONCE_KEY = "maps3d:PlacementNonce";

    /**
     * Vanilla's fixed flag on the frame; a fixed frame is never configurable.
     */
    @Shadow
    private boolean fixed;

    // Runs at the head of setItem and adds default settings to map stacks
    // that don't carry a placement nonce yet.
    @ModifyVariable(
            method = "setItem(Lnet/minecraft/world/item/ItemStack;Z)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private ItemStack maps3d$initializeSettings(ItemStack stack) {
        // Empty stacks, non-map items and stacks that already hold a nonce pass through unchanged;
        // only the nonce key is checked, not the rendering or start Y keys.
        if (stack.isEmpty() || !stack.has(DataComponents.MAP_ID) || maps3d$hasSettings(stack)) {
            return stack;
        }
        // Works on a copy so the caller's stack is left untouched; the returned copy replaces the
        // setItem argument for the rest of the call.
        ItemStack copy = stack.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, copy, tag -> {
            tag.putBoolean(MAPS3D_RENDERING_3D_KEY, FramedMapSettings.DEFAULT_RENDERING_3D);
            tag.putInt(MAPS3D_START_Y_KEY, FramedMapSettings.DEFAULT_START_Y);
            tag.putLong(MAPS3D_PLACEMENT_NONCE_KEY, maps3d$newPlacementNonce());
        });
        return copy;
    }

    @Override
    public boolean maps3d$isRendering3D() {
        // Maps without the key default to 3D rendering.
        return maps3d$settingsTag().getBooleanOr(MAPS3D_RENDERING_3D_KEY, FramedMapSettings.DEFAULT_RENDERING_3D);
    }

    @Override
    public int maps3d$getStartY() {
        return maps3d$settingsTag().getIntOr(MAPS3D_START_Y_KEY, FramedMapSettings.DEFAULT_START_Y);
    }

    @Override
    public long maps3d$getPlacementNonce() {
        // An absent nonce reads as 0, the one value maps3d$newPlacementNonce never returns, so 0
        // means the held map was never tagged by the setItem hook.
        return maps3d$settingsTag().getLongOr(MAPS3D_PLACEMENT_NONCE_KEY, 0L);
    }

    @Override
    public boolean maps3d$isConfigurable() {
        ItemFrame frame = (ItemFrame) (Object) this;
        // Needs an unfixed, live frame holding a map whose nonce is nonzero; a map that never
        // passed the setItem hook fails the last test.
        return !fixed
                && !frame.isRemoved()
                && frame.hasFramedMap()
                && maps3d$getPlacementNonce() != 0L;
    }

    @Override
    public void maps3d$setRendering3D(boolean rendering3D) {
        maps3d$updateSettings(tag -> tag.putBoolean(MAPS3D_RENDERING_3D_KEY, rendering3D));
    }

    @Override
    public void maps3d$setStartY(int startY) {
        // Out-of-range values are pinned to the nearest bound rather than rejected, so anything
        // below MIN_START_Y is stored as MIN_START_Y.
        final int clamped = Mth.clamp(startY, FramedMapSettings.MIN_START_Y, FramedMapSettings.MAX_START_Y);
        maps3d$updateSettings(tag -> tag.putInt(MAPS3D_START_Y_KEY, clamped));
    }

    @Unique
    private CompoundTag maps3d$settingsTag() {
        ItemFrame frame = (ItemFrame) (Object) this;
        CustomData custom = frame.getItem().get(DataComponents.CUSTOM_DATA);
        // copyTag hands back a copy, so edits to the returned tag never reach the item; a stack
        // without custom data yields an empty tag, and every getter then returns its default.
        return custom != null ? custom.copyTag() : new CompoundTag();
    }

    @Unique
    private void maps3d$updateSettings(Consumer<CompoundTag> mutator) {
        ItemFrame frame = (ItemFrame) (Object) this;
        ItemStack stack = frame.getItem();
        // Frames holding nothing or a non-map item are ignored without any error.
        if (stack.isEmpty() || !stack.has(DataComponents.MAP_ID)) {
            return;
        }
        ItemStack copy = stack.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, copy, mutator);
        // Writes the edited copy back through setItem, which runs the head hook on it again.
        frame.setItem(copy, false);
    }

    @Unique
    private static boolean maps3d$hasSettings(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom != null && custom.copyTag().contains(MAPS3D_PLACEMENT_NONCE_KEY);
    }

    @Unique
    private static long maps3d$newPlacementNonce() {
        // 0 is the "no settings" sentinel; never return it.
        long nonce;
        do {
            nonce = ThreadLocalRandom.current().nextLong();
        } while (nonce == 0L);
        return nonce;
    }
}
