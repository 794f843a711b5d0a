// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.gui.modlist;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModListScreen extends Screen {
    protected ModListScreen(Component title) {
        super(title);
    }

    public static ModListScreen create(Screen parent) {
        return new ModListScreen(Component.literal(""));
    }
}
