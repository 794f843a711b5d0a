// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Une ligne de texte prête à dessiner ; toString() rend le texte. */
public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            @Override
            public String toString() {
                // The style is dropped; Minecraft's sequence visits each character with its style.
                return text;
            }
        };
    }
}
