/*
 * Client-only event handlers. At client setup they load the saved client settings, initialize
 * shader compatibility and register Map3DSettingsScreen as the mod's config screen, which opens
 * over the screen it was launched from. On logout they empty the client cache.
 */
package com.mivolia.framesmap3d;

import com.mivolia.framesmap3d.client.config.Map3DClientConfig;
import com.mivolia.framesmap3d.client.gui.Map3DSettingsScreen;
import com.mivolia.framesmap3d.client.map.Map3DClientCache;
import com.mivolia.framesmap3d.client.map.Map3DShaderCompat;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = FramesMap3D.MODID, value = Dist.CLIENT)
public class FramesMap3DClient {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent ignored) {
        // Settings are loaded first, so later readers of Map3DClientConfig see the saved values
        // rather than the defaults.
        Map3DClientConfig.load();
        Map3DShaderCompat.initialize();
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new Map3DSettingsScreen(parent)));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut ignored) {
        // Clearing on logout keeps cached data from one connection out of the next session.
        Map3DClientCache.clear();
    }
}
