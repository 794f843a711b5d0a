// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.chat;

/** Sans effet dans la doublure : rien n'est dessiné. */
public class Style {
    public static final Style EMPTY = new Style();

    /**
     * These setters return this unchanged; Minecraft returns a new style with the value.
     */
    public Style withUnderlined(Boolean underlined) {
        return this;
    }

    public Style withClickEvent(ClickEvent event) {
        return this;
    }

    public Style withColor(int rgb) {
        return this;
    }
}
