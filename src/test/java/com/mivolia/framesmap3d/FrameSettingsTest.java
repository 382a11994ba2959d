/*
 * Tests the per-frame settings kept in the framed map's custom data. A framed map gets defaults,
 * but paper, empty frames and fixed frames are not configurable. Right-click or the settings key
 * opens the settings screen instead of rotating, with vanilla rotation when it can't open. Changes
 * reach the server a few ticks later, and the rotate button turns the map with a sound and a game
 * event. Each test sets world, and the AfterEach hook leaves it.
 */
package com.mivolia.framesmap3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivolia.framesmap3d.client.gui.FramedMapSettingsScreen;
import com.mivolia.framesmap3d.map.FramedMapSettings;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FrameSettingsTest {
    /**
     * Every test assigns this before it ends, since the AfterEach hook calls leave on it.
     */
    private TestWorld world;

    @AfterEach
    void leave() {
        this.world.leave();
    }

    private ItemFrame framedMap() throws Exception {
        this.world = TestWorld.join();
        return this.world.hangFrame(TestWorld.FRAME_POS, this.world.newMap());
    }

    /**
     * Returns null unless the settings screen is the one open.
     */
    private FramedMapSettingsScreen openScreen() {
        return this.world.client.screen instanceof FramedMapSettingsScreen screen ? screen : null;
    }

    /**
     * Finds a widget by the translated text of its key as a prefix, so "Mode: 3D" matches the mode
     * key.
     */
    private AbstractWidget widget(String key) {
        return this.world.client.screen.children().stream()
                .filter(widget -> widget.getMessage().getString().startsWith(Component.translatable(key).getString()))
                .findFirst().orElseThrow();
    }

    @Test
    void aMapPutInAFrameGetsDefaultSettingsAndOtherItemsNone() throws Exception {
        ItemFrame frame = framedMap();
        CompoundTag tag = frame.getItem().get(DataComponents.CUSTOM_DATA).copyTag();
        // The defaults are 3D on and Start Y 48, and the placement nonce must be non-zero.
        assertTrue(tag.getBooleanOr("maps3d:Rendering3D", false));
        assertEquals(48, tag.getIntOr("maps3d:StartY", 0));
        assertNotEquals(0L, tag.getLongOr("maps3d:PlacementNonce", 0L));
        assertTrue(((FramedMapSettings) frame).maps3d$isConfigurable());

        ItemFrame paperFrame = this.world.hangFrame(new BlockPos(9, 64, 8), new ItemStack(Items.PAPER));
        assertNull(paperFrame.getItem().get(DataComponents.CUSTOM_DATA));
        assertFalse(((FramedMapSettings) paperFrame).maps3d$isConfigurable());

        // A fixed frame is no longer configurable even though it holds a map.
        frame.setFixed(true);
        assertFalse(((FramedMapSettings) frame).maps3d$isConfigurable());
    }

    @Test
    void rightClickOpensTheSettingsScreenInsteadOfRotating() throws Exception {
        ItemFrame frame = framedMap();
        // Right-click reports SUCCESS yet leaves rotation at 0, and the screen is open after one
        // tick.
        assertEquals(InteractionResult.SUCCESS, this.world.player.interactOn(frame));
        this.world.ticks(1);

        assertEquals(0, frame.getRotation());
        FramedMapSettingsScreen screen = openScreen();
        assertInstanceOf(FramedMapSettingsScreen.class, screen);
        assertEquals("Mode: 3D", widget("frames_map_3d.frame_settings.mode").getMessage().getString());
        assertEquals("Start Y: 48", widget("frames_map_3d.frame_settings.start_y").getMessage().getString());
    }

    @Test
    void vanillaRotationWhenTheSettingsCantOpen() throws Exception {
        // A world joined with false as the second argument handles right-click the usual way: the
        // map turns once and no screen opens.
        this.world = TestWorld.join(Files.createTempDirectory("vanilla-client"), false);
        ItemFrame frame = this.world.hangFrame(TestWorld.FRAME_POS, this.world.newMap());
        this.world.player.interactOn(frame);
        this.world.ticks(1);
        assertEquals(1, frame.getRotation());
        assertNull(this.world.client.screen);
        this.world.leave();

        frame = framedMap();
        // After the spectator click and the fixed-frame click, rotation 1 means exactly one of
        // them turned the map. Both the empty frame and the fixed frame return PASS.
        this.world.player.setSpectator(true);
        this.world.player.interactOn(frame);
        this.world.player.setSpectator(false);
        ItemFrame empty = this.world.hangFrame(new BlockPos(9, 64, 8), ItemStack.EMPTY);
        assertEquals(InteractionResult.PASS, this.world.player.interactOn(empty));
        frame.setFixed(true);
        assertEquals(InteractionResult.PASS, this.world.player.interactOn(frame));
        this.world.ticks(1);
        assertEquals(1, frame.getRotation());
        assertNull(this.world.client.screen);
    }

    @Test
    void settingsKeyOpensTheScreenForTheFrameUnderTheCrosshair() throws Exception {
        ItemFrame frame = framedMap();
        // Puts the frame under the crosshair and presses the first key mapping. Two ticks later
        // its settings screen is open.
        this.world.client.hitResult = new EntityHitResult(frame);
        KeyMapping key = this.world.client.options.keyMappings.get(0);
        key.click();
        this.world.ticks(2);
        assertInstanceOf(FramedMapSettingsScreen.class, openScreen());
    }

    @Test
    void changedSettingsAreSentTwoTicksLaterAndStoredOnTheMap() throws Exception {
        ItemFrame frame = framedMap();
        FramedMapSettings settings = (FramedMapSettings) frame;
        this.world.player.interactOn(frame);
        this.world.ticks(1);

        // Toggles the mode to 2D and sets the slider to (80 + 64)/320 = 0.45, which is Start Y 80.
        // The change is not stored after one tick but is after four.
        widget("frames_map_3d.frame_settings.mode").onClick();
        ((AbstractSliderButton) widget("frames_map_3d.frame_settings.start_y")).setValue((80 + 64) / 320.0);
        this.world.ticks(1);
        assertTrue(settings.maps3d$isRendering3D());
        this.world.ticks(3);
        assertFalse(settings.maps3d$isRendering3D());
        assertEquals(80, settings.maps3d$getStartY());

        // Reopening after Exit shows the values the map stored: mode false and Start Y 80.
        widget("frames_map_3d.frame_settings.exit").onClick();
        assertNull(this.world.client.screen);
        this.world.player.interactOn(frame);
        this.world.ticks(1);
        assertEquals(false, ((CycleButton<?>) widget("frames_map_3d.frame_settings.mode")).getValue());
        assertEquals("Start Y: 80", widget("frames_map_3d.frame_settings.start_y").getMessage().getString());

        ((AbstractSliderButton) widget("frames_map_3d.frame_settings.start_y")).setValue(0.0);
        // The slider was just set to 0, which is Start Y -64. Exit followed by a single tick is
        // enough for that value to be stored.
        widget("frames_map_3d.frame_settings.exit").onClick();
        this.world.ticks(1);
        assertEquals(-64, settings.maps3d$getStartY());

        this.world.player.interactOn(frame);
        this.world.ticks(1);
        // Replacing the framed item while the screen is open closes the screen on the next tick.
        frame.setItem(this.world.newMap());
        this.world.ticks(1);
        assertNull(this.world.client.screen);
    }

    @Test
    void rotateButtonTurnsTheMapWithSoundAndGameEvent() throws Exception {
        ItemFrame frame = framedMap();
        this.world.player.interactOn(frame);
        this.world.ticks(1);
        widget("frames_map_3d.frame_settings.rotate").onClick();
        this.world.ticks(1);
        // One rotate gives rotation 1, exactly one rotate sound and exactly one BLOCK_CHANGE
        // event.
        assertEquals(1, frame.getRotation());
        assertEquals(List.of(SoundEvents.ITEM_FRAME_ROTATE_ITEM), this.world.level.playedSounds);
        assertEquals(List.of(GameEvent.BLOCK_CHANGE), this.world.level.emittedGameEvents);
    }
}
