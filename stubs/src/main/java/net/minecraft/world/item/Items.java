// Stand-in for Minecraft's net.minecraft.world.item.Items: the items the host uses.
package net.minecraft.world.item;

public final class Items {
    public static final Item FILLED_MAP = new MapItem();
    public static final Item PAPER = new Item();

    private Items() {
    }
}
