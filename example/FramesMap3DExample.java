// The README's start: plays the host's part for one short run of Frames Map 3D in the stand-in host (stubs/), acting as
// a player would, and prints what each step produced.
import com.mivolia.framesmap3d.client.map.Map3DClientCache;
import com.mivolia.framesmap3d.client.map.Map3DRenderTypes;
import com.mivolia.framesmap3d.map.FramedMapSettings;
import com.mivolia.framesmap3d.map.Map3DSavedData;
import com.mivolia.framesmap3d.map.Map3DVolume;
import com.mivolia.framesmap3d.network.Map3DPayloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Runs one scripted session from start to finish and prints each step. Every step relies on the
 * state the earlier steps left behind, so the order in main must be kept.
 */
public final class FramesMap3DExample {
    /**
     * Shared by tick() and the widget helpers, so main must assign both before calling them.
     */
    private static Minecraft client;
    private static MinecraftServer server;

    private FramesMap3DExample() {
    }

    public static void main(String[] args) throws Exception {
        // Clears the game directory so each run starts with no old saves or config. Paths are
        // sorted in reverse order so children come before their parent directories, because
        // File.delete fails on a directory that isn't empty.
        Path gameDir = FMLPaths.GAMEDIR.get();
        if (Files.exists(gameDir)) {
            try (Stream<Path> files = Files.walk(gameDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }

        client = Minecraft.start();
        System.out.println("1. Loaded mods " + ModLoader.modIds() + "; channel " + Map3DPayloads.CHANNEL.getName() + " carries "
                + paths(true) + " to the server and " + paths(false) + " to the client; key mappings "
                + client.options.keyMappings.stream().map(KeyMapping::getName).toList());

        server = new MinecraftServer(gameDir.resolve("saves/example"));
        ServerLevel level = server.overworld();
        // Builds a 48 by 48 test terrain. The top block is grass for x below 16, sand for 16 to 31
        // and stone for 32 to 47. Water replaces the top block where x is 8 to 23 and z is 8 to
        // 15. Integer division makes the surface step up with x + z: (0,0) gives 60, (20,20) gives
        // 60 + 40/24 = 61, and (47,47) gives 60 + 94/24 = 63. Stone fills from y 56 up to one
        // below that height.
        for (int x = 0; x < 48; x++) {
            for (int z = 0; z < 48; z++) {
                BlockState top = x < 16 ? Blocks.GRASS_BLOCK : x < 32 ? Blocks.SAND : Blocks.STONE;
                boolean water = x >= 8 && x < 24 && z >= 8 && z < 16;
                int height = 60 + (x + z) / 24;
                for (int y = 56; y < height; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
                level.setBlock(new BlockPos(x, height, z), water ? Blocks.WATER : top);
            }
        }
        ServerPlayer player = client.joinServer(server, new Vec3(20.5, 64, 24.5), true);
        // Creates a scale 0 map centred on block (64, 64), which covers the terrain built above,
        // and puts it in hotbar slot 0 so the player is holding it.
        ItemStack map = MapItem.create(level, 64, 64, (byte) 0);
        player.getInventory().setItem(0, map);
        Map3DVolume volume = null;
        int ticks = 0;
        // The saved data may hold no volume for this map id until the server has ticked, so the
        // lookup is repeated after every tick until a volume exists and reports ready.
        while (volume == null || !volume.isReady()) {
            tick();
            ticks++;
            volume = level.getDataStorage().computeIfAbsent(Map3DSavedData.TYPE).get(map.get(DataComponents.MAP_ID).id());
        }
        System.out.println("2. Held the map for " + ticks + " ticks: 3D capture ready, revision " + volume.revision()
                + ", " + volume.capturedColumnCount() + " columns captured");

        // Empties the slot before the same stack goes into the frame, so the map is framed and no
        // longer held.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        ItemFrame frame = new ItemFrame(level, new BlockPos(20, 64, 20), Direction.SOUTH);
        level.addFreshEntity(frame);
        frame.setItem(map);
        // The cast works because the frame class carries the FramedMapSettings interface. The
        // printed custom data shows the settings the frame wrote onto the map.
        FramedMapSettings settings = (FramedMapSettings) frame;
        System.out.println("3. Put the map in a frame: " + frame.getItem().get(DataComponents.CUSTOM_DATA).copyTag());

        // The interaction happens on the server side, and the tick after it lets the client open
        // its screen.
        player.interactOn(frame);
        tick();
        System.out.println("4. Right-clicked the framed map: screen " + describe(client.screen));

        // The labels are matched by prefix, so "Mode" finds a button showing "Mode: 3D". The
        // slider maps a value v to Start Y as v*320 - 64, so (60 + 64)/320 = 0.3875 selects Start
        // Y 60. Four ticks are run because a change is still unsent after one tick.
        widget("Mode").onClick();
        ((AbstractSliderButton) widget("Start Y")).setValue((60 + 64) / 320.0);
        for (int tick = 0; tick < 4; tick++) {
            tick();
        }
        System.out.println("5. Switched the mode and moved Start Y: the map now stores 3D=" + settings.maps3d$isRendering3D()
                + ", Start Y=" + settings.maps3d$getStartY() + "; drawn " + drawn(frame));
        widget("Mode").onClick();
        widget("Rotate").onClick();
        tick();
        System.out.println("6. Switched back to 3D and pressed Rotate: 3D=" + settings.maps3d$isRendering3D() + ", rotation "
                + frame.getRotation() + ", sounds " + level.playedSounds + ", game events " + level.emittedGameEvents);
        widget("Exit").onClick();
        System.out.println("   Exit: screen " + describe(client.screen));

        // The Config button on the mods list opens the mod's client settings. Lines starting with
        // # are filtered out of the properties file so only the saved keys print.
        ModListScreen modList = new ModListScreen();
        client.setScreen(modList);
        widget("Config").onClick();
        System.out.println("7. Mods list, Config: screen " + describe(client.screen));
        widget("LOD").onClick();
        System.out.println("   Switched LOD: " + widget("LOD").getMessage() + "; config/maps3d-client.properties holds "
                + Files.readAllLines(FMLPaths.CONFIGDIR.get().resolve("maps3d-client.properties")).stream().filter(line -> !line.startsWith("#")).toList());
        widget("Done").onClick();
        System.out.println("   Done: back on " + describe(client.screen));
        // Closes the screen before drawing so that only the frame is exercised.
        client.setScreen(null);

        int waited = 0;
        // The frame is drawn, ticked and paused in turn until the client cache holds a mesh for
        // the map's id.
        while (!Map3DClientCache.hasMesh(map.get(DataComponents.MAP_ID))) {
            client.itemFrameRenderer.draw(frame);
            tick();
            Thread.sleep(5);
            waited++;
        }
        System.out.println("8. Drew the frame until its mesh arrived (" + waited + " ticks)");
        // The frame hangs at z 20, so a camera at z 23.5 is about 3 blocks away and one at z 50.5
        // about 30. This shows how the quad counts change with distance.
        client.gameRenderer.mainCamera().setPosition(new Vec3(20.5, 64.5, 23.5));
        System.out.println("   From 3 blocks:  " + drawn(frame));
        client.gameRenderer.mainCamera().setPosition(new Vec3(20.5, 64.5, 50.5));
        System.out.println("   From 30 blocks: " + drawn(frame));

        // The player disconnects before the server stops. The printed path is the file that holds
        // the saved volumes.
        client.disconnect();
        server.stop();
        System.out.println("9. Left the server and stopped it; saved " + level.getDataStorage().fileOf(Map3DSavedData.TYPE));
    }

    /**
     * Ticks the server first so that whatever it sends is seen by the client tick in the same
     * step.
     */
    private static void tick() {
        server.tick();
        client.tick();
    }

    /**
     * Returns the payload ids registered on the channel for one direction, with true meaning sent
     * to the server.
     */
    private static List<String> paths(boolean serverbound) {
        return Map3DPayloads.CHANNEL.payloadTypes(serverbound).stream().map(type -> type.id().path()).toList();
    }

    /**
     * Returns the first child of the open screen whose text starts with the label. orElseThrow
     * raises NoSuchElementException when there is no match, and this also fails if no screen is
     * open.
     */
    private static AbstractWidget widget(String label) {
        return client.screen.children().stream().filter(widget -> widget.getMessage().getString().startsWith(label))
                .findFirst().orElseThrow();
    }

    /**
     * Returns "closed" for a null screen. Otherwise it gives the class name, the title and the
     * text of every child widget.
     */
    private static String describe(Screen screen) {
        return screen == null ? "closed" : screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\" "
                + screen.children().stream().map(widget -> "[" + widget.getMessage() + "]").toList();
    }

    /**
     * Draws the frame again on each call and counts its quads under the two 3D render types and
     * the flat map type.
     */
    private static String drawn(ItemFrame frame) {
        SubmitNodeCollector collector = client.itemFrameRenderer.draw(frame);
        return collector.quadCount(Map3DRenderTypes.map()) + " map quads, " + collector.quadCount(Map3DRenderTypes.water())
                + " water quads, " + collector.quadCount(MapRenderer.FLAT_MAP) + " flat map quads";
    }
}
