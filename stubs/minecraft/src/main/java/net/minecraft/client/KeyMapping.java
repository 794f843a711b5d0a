// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    public KeyMapping(String name, int keyCode, KeyMapping.Category category) {
    }
    public boolean consumeClick() { return false; }
    public boolean isDown() { return false; }
    public Component getTranslatedKeyMessage() { return null; }

    public record Category(Identifier id) {
    }
}
