// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    protected SpriteIconButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
    public static SpriteIconButton.Builder builder(Component message, Button.OnPress onPress, boolean iconOnly) { return null; }

    public static class Builder {
        public SpriteIconButton.Builder sprite(Identifier sprite, int width, int height) { return null; }
        public SpriteIconButton.Builder size(int width, int height) { return null; }
        public SpriteIconButton.Builder withTootip() { return null; }
        public SpriteIconButton build() { return null; }
    }
}
