// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    private OnPress onPress;
    protected Button(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
    public static Button.Builder builder(Component message, Button.OnPress onPress) { return new Builder(message, onPress); }
    public void onPress(InputWithModifiers input) { if (onPress != null) onPress.onPress(this); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;
        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Button.Builder bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }
        public Button build() {
            Button b = new Button(x, y, width, height, message);
            b.onPress = onPress;
            return b;
        }
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
