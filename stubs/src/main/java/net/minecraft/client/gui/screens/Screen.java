// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a screen with its widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /** Called by the host when the screen opens. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        // A fresh font that measures nothing, where Minecraft hands the screen the client's shared
        // font.
        this.font = new Font();
        this.width = width;
        this.height = height;
        this.widgets.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    /** Host: the widgets a player can click, in order. */
    public List<AbstractWidget> children() {
        return List.copyOf(this.widgets);
    }

    /**
     * Empty here, while Minecraft's screen rebuilds its widgets by clearing them and calling init
     * again.
     */
    protected void repositionElements() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void tick() {
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    public void removed() {
    }
}
