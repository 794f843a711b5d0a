// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class ControlsScreen extends OptionsSubScreen {
    /**
     * Unlike the game's page, the title is empty and no key or mouse button is listed.
     */
    public ControlsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.literal(""));
    }
}
