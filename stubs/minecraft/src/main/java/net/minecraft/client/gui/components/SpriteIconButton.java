// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Bouton à icône ; l'icône ne se dessine pas dans la doublure. */
public class SpriteIconButton extends Button {
    protected SpriteIconButton(int width, int height, Component message, Button.OnPress onPress) {
        super(0, 0, width, height, message, onPress);
    }

    /**
     * iconOnly is ignored here; Minecraft uses it to choose between a button that shows only the
     * icon and one that shows text beside it.
     */
    public static SpriteIconButton.Builder builder(Component message, Button.OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress);
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public SpriteIconButton.Builder sprite(Identifier sprite, int width, int height) {
            return this;
        }

        public SpriteIconButton.Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public SpriteIconButton.Builder withTootip() {
            return this;
        }

        public SpriteIconButton build() {
            return new SpriteIconButton(width, height, message, onPress);
        }
    }
}
