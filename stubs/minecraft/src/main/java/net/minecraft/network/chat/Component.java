// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) { return new MutableComponent(text); }
    default String getString() { return null; }
    default ComponentContents getContents() { return null; }
    default MutableComponent copy() { return null; }
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), Style.EMPTY); }
}
