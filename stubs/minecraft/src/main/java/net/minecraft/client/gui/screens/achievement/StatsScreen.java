// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;

public class StatsScreen extends Screen {
    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.literal(""));
    }
}
