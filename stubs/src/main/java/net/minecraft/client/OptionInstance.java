// Stand-in for Minecraft's net.minecraft.client.OptionInstance: a value with its caption, range and change listener;
// an integer range shows as a slider.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    /**
     * This stub drops the tooltip, while Minecraft's OptionInstance keeps it and shows it on the
     * created widget.
     */
    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString, ValueSet<T> values,
            T initial, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.toString = toString;
        this.values = values;
        this.value = initial;
        this.onValueUpdate = onValueUpdate;
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public T get() {
        return this.value;
    }

    /**
     * This stub stores any value, while Minecraft's OptionInstance first checks it against the
     * value set and falls back to the initial value for a rejected one.
     */
    public void set(T value) {
        if (!Objects.equals(this.value, value)) {
            this.value = value;
            this.onValueUpdate.accept(value);
        }
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        return this.values.createButton(this, x, y, width);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width);
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public AbstractWidget createButton(OptionInstance<Integer> option, int x, int y, int width) {
            double span = this.maxInclusive - this.minInclusive;
            double initial = (option.get() - this.minInclusive) / span;
            AbstractSliderButton slider = new AbstractSliderButton(x, y, width, 20, Component.literal(""), initial) {
                @Override
                protected void updateMessage() {
                    setMessage(option.toString.toString(option.caption, option.get()));
                }

                @Override
                protected void applyValue() {
                    option.set(minInclusive + (int) Math.round(this.value * span));
                }
            };
            slider.setValue(initial);
            return slider;
        }
    }
}
