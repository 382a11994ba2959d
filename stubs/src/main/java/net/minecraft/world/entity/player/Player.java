// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player with an inventory, an off hand and a game mode.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory();
    private ItemStack offhandItem = ItemStack.EMPTY;
    private boolean spectator;

    protected Player(Level level, Vec3 position) {
        super(level, position);
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public ItemStack getOffhandItem() {
        return this.offhandItem;
    }

    /** Host: puts a stack in the off hand. */
    public void setOffhandItem(ItemStack stack) {
        this.offhandItem = stack;
    }

    public boolean isSpectator() {
        return this.spectator;
    }

    /** Host: switches between spectator and survival mode. */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
