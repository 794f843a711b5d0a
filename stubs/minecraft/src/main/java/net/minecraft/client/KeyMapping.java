// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Une touche : enfoncée ou non, et le nombre d'appuis pas encore consommés. */
public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final KeyMapping.Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, KeyMapping.Category category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** Pour l'hôte : chaque appui (passage de relâchée à enfoncée) compte un clic. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public String getName() {
        return name;
    }

    /** Le caractère de la touche s'il est imprimable, sinon son code. */
    public Component getTranslatedKeyMessage() {
        // The game shows the bound key's localized name. Here a key that is not printable shows
        // only its numeric code.
        return Component.literal(keyCode > 32 && keyCode < 127 ? String.valueOf((char) keyCode) : String.valueOf(keyCode));
    }

    public record Category(Identifier id) {
    }
}
