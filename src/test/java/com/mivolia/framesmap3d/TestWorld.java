package com.mivolia.framesmap3d;

import com.mivolia.framesmap3d.client.map.Map3DClientCache;
import com.mivolia.framesmap3d.map.Map3DSavedData;
import com.mivolia.framesmap3d.map.Map3DVolume;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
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
import net.minecraft.world.phys.Vec3;

/** A client joined to a new server on a small world: grass (x < 16) and sand ground at Y 62, a pond on the map's west edge, one empty column. */
final class TestWorld {
    /**
     * The player joins at 8.5, 64, 10.5, about 2.5 blocks south of this spot and within the
     * six-block reach the server checks.
     */
    static final BlockPos FRAME_POS = new BlockPos(8, 64, 8);

    final Minecraft client;
    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer player;

    private TestWorld(Path save, boolean clientHasMods) throws Exception {
        this.client = Minecraft.start();
        this.server = new MinecraftServer(save);
        this.level = this.server.overworld();
        // Ground is built before the player joins, so it is in place for the first capture.
        buildGround(this.level);
        this.player = this.client.joinServer(this.server, new Vec3(8.5, 64, 10.5), clientHasMods);
    }

    static TestWorld join() throws Exception {
        // A new save folder each time, so saved map data never carries over between tests.
        return join(Files.createTempDirectory("frames-map-3d-save"), true);
    }

    static TestWorld join(Path save, boolean clientHasMods) throws Exception {
        return new TestWorld(save, clientHasMods);
    }

    private static void buildGround(ServerLevel level) {
        // Covers blocks 0 to 31 on x and z, with column 20, 20 left empty. Layers are stone at 60,
        // stone or sand at 61, and grass, sand or pond water at 62.
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                if (x == 20 && z == 20) {
                    continue;
                }
                level.setBlock(new BlockPos(x, 60, z), Blocks.STONE);
                // The pond is x 0-3, z 4-7, water over sand.
                boolean pond = x < 4 && z >= 4 && z < 8;
                level.setBlock(new BlockPos(x, 61, z), pond ? Blocks.SAND : Blocks.STONE);
                level.setBlock(new BlockPos(x, 62, z), pond ? Blocks.WATER : x < 16 ? Blocks.GRASS_BLOCK : Blocks.SAND);
            }
        }
    }

    /** Puts the stack in the player's selected slot, the main hand. */
    void hold(ItemStack stack) {
        this.player.getInventory().setItem(0, stack);
    }

    /** Holds the map until its 3D capture is ready. */
    Map3DVolume holdUntilCaptured(ItemStack map) throws InterruptedException {
        hold(map);
        // Fails after 200 ticks without a ready capture.
        tickUntil(() -> volume(map) != null && volume(map).isReady(), 200);
        return volume(map);
    }

    Map3DVolume volume(ItemStack map) {
        return this.level.getDataStorage().computeIfAbsent(Map3DSavedData.TYPE).get(map.get(DataComponents.MAP_ID).id());
    }

    ItemStack newMap() {
        // Scale 0 centred on 64, 64 covers blocks 0 to 127 on each axis, so the built ground lies
        // in its north-west corner.
        return MapItem.create(this.level, 64, 64, (byte) 0);
    }

    /** A new map that the player held for one tick, so that the ground is explored, then put away. */
    ItemStack exploredMap() {
        ItemStack map = newMap();
        hold(map);
        // One server tick with the map in hand explores the ground under it.
        this.server.tick();
        hold(ItemStack.EMPTY);
        return map;
    }

    /** A frame at the given position, facing south, holding the given item. */
    ItemFrame hangFrame(BlockPos pos, ItemStack item) {
        ItemFrame frame = new ItemFrame(this.level, pos, Direction.SOUTH);
        this.level.addFreshEntity(frame);
        frame.setItem(item);
        return frame;
    }

    /** Ticks server then client until the condition holds; fails after the given number of ticks. */
    void tickUntil(BooleanSupplier condition, int maxTicks) throws InterruptedException {
        // The condition is checked before each tick, so a condition already met costs no ticks.
        for (int tick = 0; tick < maxTicks && !condition.getAsBoolean(); tick++) {
            this.server.tick();
            this.client.tick();
            Thread.sleep(1);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Condition not met after " + maxTicks + " ticks");
        }
    }

    /** Draws the frame each tick, as the client does every frame, until its map has a mesh. */
    SubmitNodeCollector drawUntilMeshed(ItemFrame frame) throws InterruptedException {
        // Gives up after 3000 ticks without an error; the last draw is returned either way.
        for (int tick = 0; tick < 3000 && !Map3DClientCache.hasMesh(frame.getFramedMapId(frame.getItem())); tick++) {
            this.client.itemFrameRenderer.draw(frame);
            this.server.tick();
            this.client.tick();
            Thread.sleep(5);
        }
        return this.client.itemFrameRenderer.draw(frame);
    }

    void ticks(int count) {
        for (int tick = 0; tick < count; tick++) {
            this.server.tick();
            this.client.tick();
        }
    }

    void leave() {
        this.client.disconnect();
        this.server.stop();
    }
}
