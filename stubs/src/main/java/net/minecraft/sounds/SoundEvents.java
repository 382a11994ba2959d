// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the sounds the host plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent ITEM_FRAME_ROTATE_ITEM = new SoundEvent("entity.item_frame.rotate_item");

    private SoundEvents() {
    }
}
