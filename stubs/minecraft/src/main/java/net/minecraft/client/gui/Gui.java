// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** L'écran ouvert et l'affichage tête haute. */
public class Gui {
    public Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Ouvre l'écran (null : aucun). ScreenEvent.Opening part d'abord sur le bus du jeu : un abonné
     * peut le remplacer ou l'annuler. L'écran quitté reçoit removed(), le nouveau init().
     */
    public void setScreen(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen));
            if (opening.isCanceled()) return;
            screen = opening.getNewScreen();
        }
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            Window window = minecraft.getWindow();
            screen.init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Screen screen() {
        return screen;
    }
}
