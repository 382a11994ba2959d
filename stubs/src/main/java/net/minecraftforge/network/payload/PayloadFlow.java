// Stand-in for Forge's net.minecraftforge.network.payload.PayloadFlow: registers payloads, each with its codec and
// handler, for the current direction.
package net.minecraftforge.network.payload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;

public final class PayloadFlow<B, T> {
    private final Identifier name;
    private final Map<CustomPacketPayload.Type<?>, Channel.Registration<?>> registrations = new LinkedHashMap<>();
    private boolean serverbound;

    public PayloadFlow(Identifier name) {
        this.name = name;
    }

    public PayloadFlow<B, T> serverbound() {
        this.serverbound = true;
        return this;
    }

    public PayloadFlow<B, T> clientbound() {
        this.serverbound = false;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <P extends CustomPacketPayload> PayloadFlow<B, T> add(CustomPacketPayload.Type<P> type, StreamCodec<? super B, P> codec,
            BiConsumer<P, CustomPayloadEvent.Context> handler) {
        StreamCodec<? super RegistryFriendlyByteBuf, P> bufferCodec = (StreamCodec<? super RegistryFriendlyByteBuf, P>) codec;
        if (this.registrations.put(type, new Channel.Registration<>(this.serverbound, bufferCodec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    public Channel<T> build() {
        return new Channel<>(this.name, this.registrations);
    }
}
