// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;

public class StatsScreen extends OptionsSubScreen {
    /**
     * Unlike the game's screen, stats is ignored and only Done shows.
     */
    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(lastScreen, Minecraft.getInstance().options, Component.literal(""));
    }
}
