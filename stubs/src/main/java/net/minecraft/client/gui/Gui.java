// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return this.screen;
    }

    /** Closes the open screen (its removed() is called), then opens and initialises the new one. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null) {
            old.removed();
        }
        if (screen != null) {
            screen.init(this.minecraft, 854, 480);
        }
    }
}
