// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    protected Button(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
    public static Button.Builder builder(Component message, Button.OnPress onPress) { return null; }
    public void onPress(InputWithModifiers input) { }

    public static class Builder {
        public Button.Builder bounds(int x, int y, int width, int height) { return null; }
        public Button build() { return null; }
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
