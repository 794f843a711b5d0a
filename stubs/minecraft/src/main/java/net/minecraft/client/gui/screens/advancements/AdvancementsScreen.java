// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

public class AdvancementsScreen extends OptionsSubScreen {
    /**
     * Unlike the game, advancements is ignored; only Done shows, with no tabs.
     */
    public AdvancementsScreen(ClientAdvancements advancements, Screen lastScreen) {
        super(lastScreen, Minecraft.getInstance().options, Component.literal(""));
    }
}
