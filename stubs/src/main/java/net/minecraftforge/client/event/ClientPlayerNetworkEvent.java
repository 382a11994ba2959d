// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: the client joining or leaving a server.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
