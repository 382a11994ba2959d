// Stand-in for Forge's net.minecraftforge.network.ChannelBuilder: starts building a named payload channel.
package net.minecraftforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.payload.PayloadFlow;

public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /** Peers without this channel may still connect. */
    public ChannelBuilder optional() {
        // Records nothing, as do payloadChannel and play, each of which configures the channel in
        // Forge.
        return this;
    }

    public ChannelBuilder payloadChannel() {
        return this;
    }

    public ChannelBuilder play() {
        return this;
    }

    public PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> serverbound() {
        return new PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload>(this.name).serverbound();
    }
}
