// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    /** Taille de l'interface (fenêtre 854×480 à l'échelle 2). */
    public static final int WIDTH = 427, HEIGHT = 240;
    public Hud hud;
    private Screen screen;

    /** Comme le jeu : sans monde, un écran fermé ramène à l'écran-titre ; ScreenEvent.Opening peut le remplacer. */
    public void setScreen(Screen screen) {
        if (screen == null && Minecraft.getInstance().level == null) screen = new TitleScreen();
        if (screen != null) {
            ScreenEvent.Opening ev = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen));
            if (ev.isCanceled()) return;
            screen = ev.getNewScreen();
        }
        Screen old = this.screen;
        if (old != null && old != screen) old.removed();
        this.screen = screen;
        if (screen != null) screen.init(WIDTH, HEIGHT);
    }

    public Screen screen() { return screen; }
}
