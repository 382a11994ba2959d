// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client, with its screen, options, crosshair target,
// camera, connection and main-thread work queue. start() loads the mods as Forge does.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MapRenderer mapRenderer = new MapRenderer();
    public final ItemFrameRenderer itemFrameRenderer = new ItemFrameRenderer(this.mapRenderer);
    public Level level;
    public HitResult hitResult;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host: starts the client once per JVM and loads the mods: registers them, then key mappings, then client setup. */
    public static synchronized Minecraft start() throws Exception {
        if (instance == null) {
            instance = new Minecraft();
            ModLoader.loadMods(Dist.CLIENT);
            ModLoader.post(new RegisterKeyMappingsEvent(instance.options));
            ModLoader.post(new FMLClientSetupEvent());
        }
        return instance;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    /** Runs the task on the client thread at the end of the next tick; safe to call from any thread. */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    /** Closes the open screen (its removed() is called), then opens and initialises the new one. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null) {
            old.removed();
        }
        if (screen != null) {
            // Always 854 by 480 here; the real client passes the window's scaled size.
            screen.init(this, 854, 480);
        }
    }

    /** Host: joins a server as a player standing at the given position; a client without mods has no mod channels. */
    public ServerPlayer joinServer(MinecraftServer server, Vec3 position, boolean withMods) {
        Connection[] ends = Connection.pair(withMods);
        ends[0].attach(null, this::execute);
        this.connection = new ClientPacketListener(ends[0]);
        this.level = server.overworld();
        this.gameRenderer.mainCamera().setPosition(position);
        return server.addPlayer(ends[1], position);
    }

    /** Host: leaves the server. */
    public void disconnect() {
        ModLoader.post(new ClientPlayerNetworkEvent.LoggingOut());
        this.setScreen(null);
        this.connection = null;
        this.level = null;
        this.hitResult = null;
    }

    /** Host: one client tick: the tick event, the open screen's tick, then queued work. */
    public void tick() {
        // Only Post fires here, and before the screen ticks. The real client posts Pre first and
        // Post last, and runs queued tasks before its tick.
        ModLoader.post(new TickEvent.ClientTickEvent.Post());
        if (this.screen != null) {
            this.screen.tick();
        }
        for (Runnable task; (task = this.tasks.poll()) != null; ) {
            task.run();
        }
    }
}
