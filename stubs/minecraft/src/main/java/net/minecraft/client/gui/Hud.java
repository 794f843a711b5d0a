// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Hud {
    public boolean isHidden() { return false; }
    public void toggle() { }
    public ChatComponent getChat() { return null; }
}
