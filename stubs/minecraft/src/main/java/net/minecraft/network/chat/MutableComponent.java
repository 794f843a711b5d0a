// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) { this.text = text; }

    @Override public String getString() { return text; }
    public MutableComponent append(Component sibling) { return null; }
    public MutableComponent withStyle(Style style) { return null; }
    public MutableComponent withStyle(ChatFormatting format) { return null; }
    public MutableComponent withColor(int color) { return null; }
}
