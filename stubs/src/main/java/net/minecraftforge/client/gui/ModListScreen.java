// Stand-in for Forge's net.minecraftforge.client.gui.ModListScreen: the mods list, with a Config button for each mod
// that registered a config screen.
package net.minecraftforge.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;

public class ModListScreen extends Screen {
    public ModListScreen() {
        super(Component.literal("Mods"));
    }

    @Override
    protected void init() {
        for (String modId : ModLoader.modIds()) {
            ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get().getExtension(modId, ConfigScreenHandler.ConfigScreenFactory.class);
            if (factory != null) {
                // One button for each mod with a factory, none of them positioned; Forge shows a
                // mod list with a single Config button for the selected mod.
                addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods.config"),
                        button -> this.minecraft.setScreen(factory.screenFunction().apply(this.minecraft, this))).width(100).build());
            }
        }
    }
}
