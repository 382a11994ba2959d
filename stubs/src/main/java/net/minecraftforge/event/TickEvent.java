// Stand-in for Forge's net.minecraftforge.event.TickEvent: posted at the end of each client and server tick.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;

public final class TickEvent {
    private TickEvent() {
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        public record Post() {
        }
    }

    public static final class ServerTickEvent {
        private ServerTickEvent() {
        }

        public record Post(MinecraftServer server) {
        }
    }
}
