// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public Hud hud;
    public void setScreen(Screen screen) { }
    public Screen screen() { return null; }
}
