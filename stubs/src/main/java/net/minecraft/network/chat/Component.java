// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal or translated text.
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.locale.Language;

public final class Component {
    private final String text;
    private final boolean translate;
    private final Object[] args;

    private Component(String text, boolean translate, Object[] args) {
        this.text = text;
        this.translate = translate;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, false, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, true, args);
    }

    public String getString() {
        if (!this.translate) {
            return this.text;
        }
        Object[] resolved = Arrays.stream(this.args).map(arg -> arg instanceof Component c ? c.getString() : arg).toArray();
        // Uses String.format; Minecraft fills only %s and %n$s and shows the raw text rather than
        // throwing on a bad pattern.
        return String.format(Language.getOrDefault(this.text), resolved);
    }

    @Override
    public String toString() {
        return getString();
    }
}
