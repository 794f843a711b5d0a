// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Case à cocher : appuyer dessus la coche ou la décoche. */
public class Checkbox extends AbstractButton {
    private static final int BOX_SIZE = 17;
    private boolean selected;

    private Checkbox(int x, int y, int width, Component message, boolean selected) {
        super(x, y, width, BOX_SIZE, message);
        this.selected = selected;
    }

    public static Checkbox.Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // Only flips the state here; Minecraft's Checkbox also notifies the listener set by its
        // builder's onValueChange, which this stub has no way to set.
        selected = !selected;
    }

    public boolean selected() {
        return selected;
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Checkbox.Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, BOX_SIZE + 4 + font.width(message.getVisualOrderText()), message, false);
        }
    }
}
