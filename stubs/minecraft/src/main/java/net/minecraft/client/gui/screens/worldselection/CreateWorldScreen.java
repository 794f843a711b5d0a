// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    protected CreateWorldScreen(Component title) {
        super(title);
    }

    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(Component.literal("")));
    }
}
