// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Unlike the game's title screen, this one has no buttons.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal(""));
    }
}
