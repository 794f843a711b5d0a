// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** La création d'un monde du jeu, réduite à « Cancel » (et Échap), qui rend la main par onClose : aucun monde n'est créé. */
public class CreateWorldScreen extends Screen {
    private final Runnable onClose;

    private CreateWorldScreen(Runnable onClose) {
        super(Component.literal("Create New World"));
        this.onClose = onClose;
    }

    /**
     * The screen opens at once, whereas the game first loads data packs before showing it.
     */
    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(onClose));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        onClose.run();
    }
}
