// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = null;
    public Style withUnderlined(Boolean underlined) { return null; }
    public Style withClickEvent(ClickEvent event) { return null; }
    public Style withColor(int rgb) { return null; }
}
