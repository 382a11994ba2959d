// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: mods add their key mappings to the options.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

public class RegisterKeyMappingsEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping mapping) {
        this.options.keyMappings.add(mapping);
    }
}
