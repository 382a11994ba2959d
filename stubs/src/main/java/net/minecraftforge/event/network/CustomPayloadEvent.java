// Stand-in for Forge's net.minecraftforge.event.network.CustomPayloadEvent: its Context, handed to payload handlers.
package net.minecraftforge.event.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {
    }

    public static final class Context {
        private final Connection connection;

        /** Host: the context of a payload that arrived at the given end. */
        public Context(Connection connection) {
            this.connection = connection;
        }

        /** Runs the work on the receiving side's main thread. */
        public void enqueueWork(Runnable work) {
            this.connection.mainThread().execute(work);
        }

        /** The player that sent the payload, on the server; null on the client. */
        public ServerPlayer getSender() {
            return this.connection.player();
        }
    }
}
