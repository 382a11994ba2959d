// Stand-in for Minecraft's net.minecraft.client.Options: the client's key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Options {
    /**
     * A list here, unlike Minecraft's fixed array.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public static Component genericValueLabel(Component caption, int value) {
        return Component.translatable("options.generic_value", caption, value);
    }
}
