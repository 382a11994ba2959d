/*
 * Tests the client settings. The mods list Config button opens the settings screen, and its
 * buttons save renderingEnabled and lodAggressiveness to maps3d-client.properties. Turning
 * rendering off makes framed maps draw flat. The file is read again on each client setup event,
 * where an unknown LOD value leaves Normal in place. The config is static, so every test restores
 * the defaults and deletes the file afterwards.
 */
package com.mivolia.framesmap3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivolia.framesmap3d.client.config.Map3DClientConfig;
import com.mivolia.framesmap3d.client.gui.Map3DSettingsScreen;
import com.mivolia.framesmap3d.client.map.Map3DRenderTypes;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientSettingsTest {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("maps3d-client.properties");

    @AfterEach
    void restoreDefaults() throws Exception {
        Map3DClientConfig.setRenderingEnabled(true);
        Map3DClientConfig.setLodAggressiveness(Map3DClientConfig.LodAggressiveness.NORMAL);
        Files.deleteIfExists(FILE);
    }

    @Test
    void configButtonOpensTheSettingsWhichAreSavedAndTurnRenderingOff() throws Exception {
        TestWorld world = TestWorld.join();
        ItemFrame frame = world.hangFrame(TestWorld.FRAME_POS, world.exploredMap());
        world.drawUntilMeshed(frame);

        ModListScreen modList = new ModListScreen();
        world.client.setScreen(modList);
        // The first child of the mods list is the Config button. On the settings screen the
        // children are, in order, the rendering toggle, LOD and Done.
        modList.children().get(0).onClick();
        Map3DSettingsScreen screen = assertInstanceOf(Map3DSettingsScreen.class, world.client.screen);
        List<AbstractWidget> widgets = screen.children();
        assertEquals("3D Rendering: ON", widgets.get(0).getMessage().getString());
        assertEquals("LOD Aggressiveness: Normal", widgets.get(1).getMessage().getString());

        // The clicks turn rendering off and move LOD from Normal to High. The file read right
        // after must already hold both values.
        widgets.get(0).onClick();
        widgets.get(1).onClick();
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(FILE)) {
            saved.load(reader);
        }
        assertEquals("false", saved.getProperty("renderingEnabled"));
        assertEquals("HIGH", saved.getProperty("lodAggressiveness"));
        assertEquals("Lowers detail a little closer than Normal.", widgets.get(1).getTooltip().message().getString());

        // With rendering off, a map that already has a mesh draws as one flat quad with no 3D
        // quads.
        SubmitNodeCollector drawn = world.client.itemFrameRenderer.draw(frame);
        assertEquals(1, drawn.quadCount(MapRenderer.FLAT_MAP));
        assertEquals(0, drawn.quadCount(Map3DRenderTypes.map()));

        // Done returns to the same mods list instance that opened the settings.
        widgets.get(2).onClick();
        assertSame(modList, world.client.screen);
        world.leave();
    }

    @Test
    void settingsLoadFromTheFileAndUnknownLodValuesKeepNormal() throws Exception {
        // With no file, a setup event leaves rendering on.
        Minecraft.start();
        Files.deleteIfExists(FILE);
        ModLoader.post(new FMLClientSetupEvent());
        assertTrue(Map3DClientConfig.isRenderingEnabled());

        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "renderingEnabled=false\nlodAggressiveness=LOWEST\n");
        ModLoader.post(new FMLClientSetupEvent());
        assertFalse(Map3DClientConfig.isRenderingEnabled());
        assertEquals(Map3DClientConfig.LodAggressiveness.LOWEST, Map3DClientConfig.lodAggressiveness());

        // Normal is set first, so after the unknown value sideways is loaded the level is expected
        // to still be Normal, while renderingEnabled=true is applied.
        Map3DClientConfig.setLodAggressiveness(Map3DClientConfig.LodAggressiveness.NORMAL);
        Files.writeString(FILE, "renderingEnabled=true\nlodAggressiveness=sideways\n");
        ModLoader.post(new FMLClientSetupEvent());
        assertTrue(Map3DClientConfig.isRenderingEnabled());
        assertEquals(Map3DClientConfig.LodAggressiveness.NORMAL, Map3DClientConfig.lodAggressiveness());
    }
}
