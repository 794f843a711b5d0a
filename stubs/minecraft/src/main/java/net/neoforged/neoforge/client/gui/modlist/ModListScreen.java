// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.gui.modlist;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class ModListScreen extends OptionsSubScreen {
    private ModListScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options, Component.literal(""));
    }

    public static ModListScreen create(Screen parent) {
        return new ModListScreen(parent);
    }
}
