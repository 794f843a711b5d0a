// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * L'avertissement avant le jeu en ligne : « Proceed » ouvre l'écran multijoueur du jeu (et, la case
 * cochée, ne l'affiche plus : options.skipMultiplayerWarning), « Back » revient à l'écran précédent.
 */
public class SafetyScreen extends Screen {
    private final Screen previous;
    private Checkbox stopShowing;

    public SafetyScreen(Screen previous) {
        super(Component.literal("Caution: Third-Party Online Play"));
        this.previous = previous;
    }

    /**
     * Unlike the game's screen, no warning text is drawn; only the checkbox and two buttons
     * appear.
     */
    @Override
    protected void init() {
        stopShowing = addRenderableWidget(Checkbox.builder(Component.literal("Do not show this screen again"), font)
                .pos(width / 2 - 155, height - 60).build());
        addRenderableWidget(Button.builder(Component.literal("Proceed"), b -> {
            if (stopShowing.selected()) {
                minecraft.options.skipMultiplayerWarning = true;
                minecraft.options.save();
            }
            minecraft.gui.setScreen(new JoinMultiplayerScreen(previous));
        }).bounds(width / 2 - 155, height - 32, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(width / 2 + 5, height - 32, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(previous);
    }
}
