// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: the hands an item can be held in.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND), OFFHAND(Type.HAND);

    private final Type type;

    EquipmentSlot(Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    public enum Type {
        HAND, HUMANOID_ARMOR
    }
}
