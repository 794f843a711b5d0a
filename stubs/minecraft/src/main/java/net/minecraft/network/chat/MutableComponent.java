// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    public MutableComponent append(Component sibling) { return null; }
    public MutableComponent withStyle(Style style) { return null; }
    public MutableComponent withStyle(ChatFormatting format) { return null; }
    public MutableComponent withColor(int color) { return null; }
}
