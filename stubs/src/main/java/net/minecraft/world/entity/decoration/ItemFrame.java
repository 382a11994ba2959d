// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: an item frame hung on a block face,
// holding one item that a right-click turns in eight steps.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ItemFrame extends Entity {
    private final BlockPos pos;
    private final Direction direction;
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    private boolean fixed;

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(level, new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        this.pos = pos;
        this.direction = direction;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public Direction getDirection() {
        return this.direction;
    }

    @Override
    public AABB getBoundingBox() {
        // A full block cube; Minecraft's frame is a thin plate on its wall.
        return new AABB(this.pos.getX(), this.pos.getY(), this.pos.getZ(), this.pos.getX() + 1, this.pos.getY() + 1, this.pos.getZ() + 1);
    }

    public ItemStack getItem() {
        return this.item;
    }

    public void setItem(ItemStack stack) {
        setItem(stack, true);
    }

    public void setItem(ItemStack stack, boolean update) {
        // Keeps the whole stack and ignores update; Minecraft keeps a single item and, when update
        // is set, updates neighbouring blocks.
        this.item = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    public boolean hasFramedMap() {
        return this.item.has(DataComponents.MAP_ID);
    }

    public MapId getFramedMapId(ItemStack stack) {
        return stack.get(DataComponents.MAP_ID);
    }

    public int getRotation() {
        return this.rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation % 8;
    }

    public SoundEvent getRotateItemSound() {
        return SoundEvents.ITEM_FRAME_ROTATE_ITEM;
    }

    /** Host: a fixed frame can't be changed by players. */
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public InteractionResult interact(Player player) {
        // An empty frame passes; in Minecraft a right-click puts the held item in it.
        if (this.fixed || this.item.isEmpty()) {
            return InteractionResult.PASS;
        }
        playSound(getRotateItemSound(), 1.0F, 1.0F);
        setRotation(this.rotation + 1);
        gameEvent(GameEvent.BLOCK_CHANGE, player);
        return InteractionResult.SUCCESS;
    }
}
