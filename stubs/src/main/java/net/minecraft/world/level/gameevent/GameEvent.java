// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: vibrations that entities emit.
package net.minecraft.world.level.gameevent;

public record GameEvent(String name) {
    public static final GameEvent BLOCK_CHANGE = new GameEvent("block_change");
}
