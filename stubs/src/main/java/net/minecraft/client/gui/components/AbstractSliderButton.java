// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton: a slider over 0..1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Host: the player drags the slider to a point between 0 (left) and 1 (right). */
    public void setValue(double value) {
        double clamped = Math.max(0.0, Math.min(1.0, value));
        if (clamped != this.value) {
            this.value = clamped;
            applyValue();
        }
        updateMessage();
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
