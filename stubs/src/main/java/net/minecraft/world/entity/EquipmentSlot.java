// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: the hand an item is held in.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Minecraft also has OFFHAND and armour slots.
     */
    MAINHAND(Type.HAND);

    private final Type type;

    EquipmentSlot(Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    public enum Type {
        HAND
    }
}
