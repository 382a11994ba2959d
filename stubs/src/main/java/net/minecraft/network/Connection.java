// Stand-in for Minecraft's net.minecraft.network.Connection: one end of an in-memory client/server connection.
// Each end knows the payload channels its side has registered and the main thread that handles what arrives.
package net.minecraft.network;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.Channel;

public final class Connection {
    private final boolean serverSide;
    private final Set<Identifier> channels = new HashSet<>();
    private Connection peer;
    private ServerPlayer player;
    private Executor mainThread;

    private Connection(boolean serverSide) {
        this.serverSide = serverSide;
    }

    /** Host: a connected pair, [client end, server end]; a client without mods has no channels. */
    public static Connection[] pair(boolean clientHasMods) {
        Connection client = new Connection(false);
        Connection server = new Connection(true);
        client.peer = server;
        server.peer = client;
        for (Channel<?> channel : Channel.all()) {
            server.channels.add(channel.getName());
            if (clientHasMods) {
                client.channels.add(channel.getName());
            }
        }
        return new Connection[] {client, server};
    }

    /** Host: hands this end to its owner; player is null on the client end. */
    public void attach(ServerPlayer player, Executor mainThread) {
        this.player = player;
        this.mainThread = mainThread;
    }

    public boolean isServerSide() {
        return this.serverSide;
    }

    public Connection peer() {
        return this.peer;
    }

    public boolean hasChannel(Identifier name) {
        return this.channels.contains(name);
    }

    public ServerPlayer player() {
        return this.player;
    }

    public Executor mainThread() {
        return this.mainThread;
    }
}
