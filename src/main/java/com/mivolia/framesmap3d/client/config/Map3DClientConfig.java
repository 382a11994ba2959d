/*
 * Holds the two client options, 3D rendering on or off and LOD aggressiveness, in static fields
 * and keeps them in a properties file in the config directory. load() overwrites the defaults with
 * any values it can read. Each setter writes the whole file again only when its value actually
 * changes.
 */
package com.mivolia.framesmap3d.client.config;

import com.mivolia.framesmap3d.FramesMap3D;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Map3DClientConfig {
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("maps3d-client.properties");
    private static final String RENDERING_ENABLED_KEY = "renderingEnabled";
    private static final String LOD_AGGRESSIVENESS_KEY = "lodAggressiveness";

    /**
     * These defaults stay in effect when the file is missing or unreadable, or when it lacks a
     * key.
     */
    private static boolean renderingEnabled = true;
    private static LodAggressiveness lodAggressiveness = LodAggressiveness.NORMAL;

    private Map3DClientConfig() {
    }

    public static void load() {
        // A missing file is not an error: the defaults remain and no file is written until a
        // setting changes.
        if (!Files.isRegularFile(CONFIG_PATH)) {
            return;
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException exception) {
            FramesMap3D.LOGGER.warn("Could not load 3D Maps client settings.", exception);
            return;
        }

        String renderingValue = properties.getProperty(RENDERING_ENABLED_KEY);
        if (renderingValue != null) {
            // parseBoolean gives true only for "true" in any letter case, so a malformed value
            // turns rendering off.
            renderingEnabled = Boolean.parseBoolean(renderingValue);
        }

        String lodValue = properties.getProperty(LOD_AGGRESSIVENESS_KEY);
        if (lodValue != null) {
            try {
                // The enum name is stored, and upper-casing lets a hand-edited "high" match HIGH;
                // an unknown value logs a warning and leaves the previous setting in place.
                lodAggressiveness = LodAggressiveness.valueOf(lodValue.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                FramesMap3D.LOGGER.warn("Ignoring unknown 3D Maps LOD aggressiveness setting '{}'.", lodValue);
            }
        }
    }

    public static boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public static void setRenderingEnabled(boolean enabled) {
        if (renderingEnabled != enabled) {
            renderingEnabled = enabled;
            save();
        }
    }

    public static LodAggressiveness lodAggressiveness() {
        return lodAggressiveness;
    }

    public static void setLodAggressiveness(LodAggressiveness aggressiveness) {
        if (lodAggressiveness != aggressiveness) {
            lodAggressiveness = aggressiveness;
            save();
        }
    }

    private static void save() {
        Properties properties = new Properties();
        properties.setProperty(RENDERING_ENABLED_KEY, Boolean.toString(renderingEnabled));
        properties.setProperty(LOD_AGGRESSIVENESS_KEY, lodAggressiveness.name());

        // The properties are first written to a ".tmp" sibling and then moved over the real file,
        // so a failed write leaves the old file intact.
        Path temporaryPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".tmp");
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(temporaryPath, StandardCharsets.UTF_8)) {
                properties.store(writer, "3D Maps client settings");
            }
            try {
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                // If the file system cannot move atomically, a plain replacing move is used
                // instead; any IOException is logged and the in-memory values are kept.
                Files.move(temporaryPath, CONFIG_PATH, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            FramesMap3D.LOGGER.warn("Could not save 3D Maps client settings.", exception);
        }
    }

    /**
     * distanceOffset runs from +10 for LOWEST down to -16 for MAXIMUM. translationSuffix completes
     * the language keys, so HIGH uses "frames_map_3d.options.lod_aggressiveness.high" and its
     * ".tooltip" variant.
     */
    public enum LodAggressiveness {
        LOWEST(10, "lowest"),
        LOW(5, "low"),
        NORMAL(0, "normal"),
        HIGH(-5, "high"),
        HIGHEST(-10, "highest"),
        MAXIMUM(-16, "maximum");

        private final int distanceOffset;
        private final String translationSuffix;

        LodAggressiveness(int distanceOffset, String translationSuffix) {
            this.distanceOffset = distanceOffset;
            this.translationSuffix = translationSuffix;
        }

        public int distanceOffset() {
            return this.distanceOffset;
        }

        public Component displayName() {
            return Component.translatable("frames_map_3d.options.lod_aggressiveness." + this.translationSuffix);
        }

        public Component tooltip() {
            return Component.translatable("frames_map_3d.options.lod_aggressiveness." + this.translationSuffix + ".tooltip");
        }
    }
}
