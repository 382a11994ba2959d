// Stand-in for Minecraft's net.minecraft.world.entity.Entity: something with an id and a position in a level.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final Level level;
    private Vec3 position;
    private boolean removed;

    protected Entity(Level level, Vec3 position) {
        this.level = level;
        this.position = position;
    }

    public int getId() {
        return this.id;
    }

    public Level level() {
        return this.level;
    }

    public Vec3 position() {
        return this.position;
    }

    /** Host: moves the entity. */
    public void setPos(Vec3 position) {
        this.position = position;
    }

    public AABB getBoundingBox() {
        // One 0.6 by 1.8 box at the feet for every entity; in Minecraft each entity type has its
        // own size.
        return new AABB(this.position.x - 0.3, this.position.y, this.position.z - 0.3, this.position.x + 0.3, this.position.y + 1.8, this.position.z + 0.3);
    }

    public double distanceToSqr(Entity other) {
        return this.position.distanceToSqr(other.position);
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void setRemoved() {
        this.removed = true;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Only records the sound, ignoring volume and pitch, with no silent check as Minecraft
        // makes.
        this.level.playedSounds.add(sound);
    }

    public void gameEvent(GameEvent event, Entity cause) {
        this.level.emittedGameEvents.add(event);
    }

    /** The vanilla right-click action on this entity. */
    public InteractionResult interact(Player player) {
        return InteractionResult.PASS;
    }
}
