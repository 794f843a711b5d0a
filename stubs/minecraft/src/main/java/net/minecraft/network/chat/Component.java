// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** Un texte du jeu ; la doublure en garde le texte brut, sans mise en forme. */
public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    @Override
    String getString();

    ComponentContents getContents();

    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString(), Style.EMPTY);
    }
}
