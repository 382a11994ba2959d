// Stand-in for Forge's net.minecraftforge.network.Channel: a payload channel; sending encodes the payload with its
// codec, decodes it at the other end of the connection and hands it to that end's handler.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class Channel<T> {
    private static final List<Channel<?>> ALL = new ArrayList<>();

    private final Identifier name;
    private final Map<CustomPacketPayload.Type<?>, Registration<?>> registrations;

    public Channel(Identifier name, Map<CustomPacketPayload.Type<?>, Registration<?>> registrations) {
        this.name = name;
        this.registrations = registrations;
        ALL.add(this);
    }

    /** Host: every channel built so far. */
    public static List<Channel<?>> all() {
        return List.copyOf(ALL);
    }

    public Identifier getName() {
        return this.name;
    }

    /** Host: the payload types this channel carries towards the server (true) or the client (false). */
    public List<CustomPacketPayload.Type<?>> payloadTypes(boolean serverbound) {
        return this.registrations.entrySet().stream().filter(entry -> entry.getValue().serverbound() == serverbound).map(Map.Entry::getKey).toList();
    }

    public boolean isRemotePresent(Connection connection) {
        return connection.peer().hasChannel(this.name);
    }

    public void send(T payload, Connection connection) {
        Registration<?> registration = this.registrations.get(((CustomPacketPayload) payload).type());
        if (registration == null || registration.serverbound() == connection.isServerSide()) {
            throw new IllegalArgumentException("Channel " + this.name + " can't send " + payload + " this way");
        }
        // Unlike Forge, which sends a packet over the connection, delivery here is in-process and
        // immediate: the payload is encoded, decoded and handed to the peer's handler before send
        // returns, and a peer without this channel silently gets nothing.
        if (connection.peer().hasChannel(this.name)) {
            registration.deliver(payload, connection.peer());
        }
    }

    public record Registration<P extends CustomPacketPayload>(boolean serverbound, StreamCodec<? super RegistryFriendlyByteBuf, P> codec,
            BiConsumer<P, CustomPayloadEvent.Context> handler) {
        @SuppressWarnings("unchecked")
        void deliver(Object payload, Connection receiver) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            this.codec.encode(buffer, (P) payload);
            P decoded = this.codec.decode(buffer);
            if (buffer.readableBytes() != 0) {
                throw new IllegalStateException("Payload " + payload + " left " + buffer.readableBytes() + " bytes unread");
            }
            this.handler.accept(decoded, new CustomPayloadEvent.Context(receiver));
        }
    }
}
