/*
 * Mod entry point: constructing it registers the network payloads before logging start-up, and
 * id() builds identifiers under the mod's namespace.
 */
package com.mivolia.framesmap3d;

import com.mojang.logging.LogUtils;
import com.mivolia.framesmap3d.network.Map3DPayloads;

import net.minecraft.resources.Identifier;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(FramesMap3D.MODID)
public class FramesMap3D {
    public static final String MODID = "frames_map_3d";
    public static final Logger LOGGER = LogUtils.getLogger();

    public FramesMap3D() {
        Map3DPayloads.register();
        LOGGER.info("Initializing Frames Map 3D");
    }

    /**
     * For example, id("x") yields the identifier frames_map_3d:x.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }
}
