// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: the buffer play-phase payloads are written to.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
