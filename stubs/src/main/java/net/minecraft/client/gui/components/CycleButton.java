// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton: a click moves to the next value and tells the listener.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> valueLabel;
    private final Function<T, Tooltip> tooltip;
    private final OnValueChange<T> listener;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component caption, Builder<T> builder, OnValueChange<T> listener) {
        super(x, y, width, height, caption);
        this.caption = caption;
        this.values = builder.values;
        this.valueLabel = builder.valueLabel;
        this.tooltip = builder.tooltip;
        this.listener = listener;
        setValue(builder.initial);
    }

    public static Builder<Boolean> booleanBuilder(Component trueLabel, Component falseLabel, boolean initial) {
        return new Builder<Boolean>(value -> value ? trueLabel : falseLabel, initial).withValues(true, false);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return booleanBuilder(CommonComponents.OPTION_ON, CommonComponents.OPTION_OFF, initial);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueLabel, T initial) {
        return new Builder<>(valueLabel, initial);
    }

    public T getValue() {
        return this.value;
    }

    private void setValue(T value) {
        this.value = value;
        // The label is always the caption and the value here, while Minecraft's builder can be set
        // to show the value alone.
        setMessage(Component.translatable("options.generic_value", this.caption, this.valueLabel.apply(value)));
        setTooltip(this.tooltip == null ? null : this.tooltip.apply(value));
    }

    @Override
    public void onClick() {
        // Always steps one value forward, whereas Minecraft's button steps back when Shift is
        // held.
        setValue(this.values.get((this.values.indexOf(this.value) + 1) % this.values.size()));
        this.listener.onValueChange(this, this.value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueLabel;
        private final T initial;
        private List<T> values = List.of();
        private Function<T, Tooltip> tooltip;

        private Builder(Function<T, Component> valueLabel, T initial) {
            this.valueLabel = valueLabel;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> listener) {
            return new CycleButton<>(x, y, width, height, caption, this, listener);
        }
    }
}
