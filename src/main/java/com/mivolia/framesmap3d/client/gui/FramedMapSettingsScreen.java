/*
 * Per-frame settings screen for one framed map: a 2D/3D mode toggle, a start-Y slider, a rotate
 * button and an exit button. Control callbacks change the local fields and mark them dirty. tick()
 * sends the update to the server once changes have stopped for a short time, and closing, removal
 * and rotation flush any pending changes right away. The screen closes itself once the entity is
 * no longer an item frame holding a map with the same placement nonce.
 */
package com.mivolia.framesmap3d.client.gui;

import com.mivolia.framesmap3d.map.FramedMapSettings;
import com.mivolia.framesmap3d.network.Map3DPayloads;
import com.mivolia.framesmap3d.network.RotateFramedMapPayload;
import com.mivolia.framesmap3d.network.UpdateFramedMapSettingsPayload;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ItemFrame;

public final class FramedMapSettingsScreen extends Screen {
    private static final int CONTROL_WIDTH = 310;
    /**
     * The delay is counted down with a post-decrement in tick(). After a change sets it to 2, the
     * checks see 2, 1 and then 0, so the send happens on the third tick. Any further change resets
     * the count, so dragging the slider produces one packet after it stops.
     */
    private static final int SETTINGS_SEND_DELAY_TICKS = 2;

    private static final Component TITLE = Component.translatable("frames_map_3d.frame_settings.title");
    private static final Component MODE = Component.translatable("frames_map_3d.frame_settings.mode");
    private static final Component MODE_2D = Component.translatable("frames_map_3d.frame_settings.mode.2d");
    private static final Component MODE_3D = Component.translatable("frames_map_3d.frame_settings.mode.3d");
    private static final Component ROTATE = Component.translatable("frames_map_3d.frame_settings.rotate");
    private static final Component EXIT = Component.translatable("frames_map_3d.frame_settings.exit");

    private final int entityId;
    private final long placementNonce;
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
    private boolean rendering3D;
    private int startY;
    private boolean settingsDirty;
    private int settingsSendDelay;

    public FramedMapSettingsScreen(int entityId, long placementNonce, boolean rendering3D, int startY) {
        super(TITLE);
        this.entityId = entityId;
        this.placementNonce = placementNonce;
        this.rendering3D = rendering3D;
        // The value is clamped so the slider's IntRange gets a starting value inside its bounds.
        this.startY = Mth.clamp(startY, FramedMapSettings.MIN_START_Y, FramedMapSettings.MAX_START_Y);
    }

    @Override
    protected void init() {
        this.layout.addTitleHeader(TITLE, this.font);

        LinearLayout contents = LinearLayout.vertical().spacing(8);
        contents.addChild(
                CycleButton.booleanBuilder(MODE_3D, MODE_2D, this.rendering3D)
                        .create(0, 0, CONTROL_WIDTH, 20, MODE, (button, value) -> {
                            // Only real changes mark the screen dirty, so cycling back to the same
                            // value never creates work.
                            if (this.rendering3D != value) {
                                this.rendering3D = value;
                                markSettingsDirty();
                            }
                        })
        );

        OptionInstance<Integer> startYOption = new OptionInstance<>(
                "frames_map_3d.frame_settings.start_y",
                OptionInstance.noTooltip(),
                (caption, value) -> Options.genericValueLabel(caption, value),
                new OptionInstance.IntRange(FramedMapSettings.MIN_START_Y, FramedMapSettings.MAX_START_Y),
                this.startY,
                value -> {
                    if (this.startY != value) {
                        this.startY = value;
                        markSettingsDirty();
                    }
                }
        );
        contents.addChild(startYOption.createButton(this.minecraft.options, 0, 0, CONTROL_WIDTH));
        this.layout.addToContents(contents);

        LinearLayout actions = LinearLayout.horizontal().spacing(10);
        actions.addChild(Button.builder(ROTATE, button -> rotate()).width(150).build());
        actions.addChild(Button.builder(EXIT, button -> onClose()).width(150).build());
        this.layout.addToFooter(actions);

        this.layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        this.layout.arrangeElements();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // A removed entity, an empty frame or a different nonce means the screen no longer matches
        // the placement it was opened for, so it closes instead of sending settings.
        if (!stillTargetsPlacement()) {
            this.minecraft.setScreen(null);
        } else if (this.settingsDirty && this.settingsSendDelay-- <= 0) {
            sendSettingsIfChanged();
        }
    }

    @Override
    public void onClose() {
        // Once a send succeeds, settingsDirty is cleared, so a later call from removed() sends
        // nothing unless the settings changed again.
        sendSettingsIfChanged();
        super.onClose();
    }

    @Override
    public void removed() {
        sendSettingsIfChanged();
        super.removed();
    }

    private void markSettingsDirty() {
        this.settingsDirty = true;
        this.settingsSendDelay = SETTINGS_SEND_DELAY_TICKS;
    }

    /**
     * The entity is looked up again by id on each call, so the check fails once the frame is gone
     * from the client level.
     */
    private boolean stillTargetsPlacement() {
        return this.minecraft.level != null
                && this.minecraft.level.getEntity(this.entityId) instanceof ItemFrame frame
                && frame.hasFramedMap()
                && frame instanceof FramedMapSettings settings
                && settings.maps3d$getPlacementNonce() == this.placementNonce;
    }

    private void rotate() {
        // Pending settings are flushed first so the update packet leaves before the rotate request
        // on the same connection.
        sendSettingsIfChanged();
        if (this.minecraft.getConnection() != null && Map3DPayloads.CHANNEL.isRemotePresent(this.minecraft.getConnection().getConnection())) {
            Map3DPayloads.CHANNEL.send(new RotateFramedMapPayload(this.entityId, this.placementNonce), this.minecraft.getConnection().getConnection());
        }
    }

    private void sendSettingsIfChanged() {
        if (!this.settingsDirty
                || this.minecraft.getConnection() == null
                || !Map3DPayloads.CHANNEL.isRemotePresent(this.minecraft.getConnection().getConnection())) {
            return;
        }

        Map3DPayloads.CHANNEL.send(
                new UpdateFramedMapSettingsPayload(this.entityId, this.placementNonce, this.rendering3D, this.startY),
                this.minecraft.getConnection().getConnection()
        );
        // The flag is cleared only after a send, so a skipped send is retried.
        this.settingsDirty = false;
    }

}
