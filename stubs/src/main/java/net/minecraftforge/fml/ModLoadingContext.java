// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext: extension points registered by the mod being loaded.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ModLoadingContext {
    /**
     * One instance serves every thread; Forge keeps one per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final Map<String, Map<Class<?>, Supplier<?>>> extensionPoints = new HashMap<>();
    private String activeMod;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    void setActiveMod(String modId) {
        this.activeMod = modId;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        if (this.activeMod == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        this.extensionPoints.computeIfAbsent(this.activeMod, ignored -> new HashMap<>()).put(point, extension);
    }

    /** Host: a mod's extension, or null. */
    public <T> T getExtension(String modId, Class<T> point) {
        Supplier<?> extension = this.extensionPoints.getOrDefault(modId, Map.of()).get(point);
        return extension == null ? null : point.cast(extension.get());
    }
}
