// Stand-in for Minecraft's net.minecraft.world.InteractionResult: the outcome of a right-click.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS
}
