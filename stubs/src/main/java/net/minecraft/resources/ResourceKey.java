// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: a typed key naming a registry entry, such as a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier location) {
    /**
     * Takes no registry key, unlike Minecraft's create.
     */
    public static <T> ResourceKey<T> create(Identifier location) {
        return new ResourceKey<>(location);
    }
}
