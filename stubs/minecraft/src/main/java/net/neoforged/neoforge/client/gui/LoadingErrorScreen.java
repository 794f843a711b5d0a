// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LoadingErrorScreen extends Screen {
    protected LoadingErrorScreen(Component title) {
        super(title);
    }
}
