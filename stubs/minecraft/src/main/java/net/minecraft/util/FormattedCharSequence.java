// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    /** Les caractères de {@code text}, dans l'ordre, tous avec {@code style}. */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0, cp; i < text.length(); i += Character.charCount(cp)) {
                if (!sink.accept(i, style, cp = text.codePointAt(i))) return false;
            }
            return true;
        };
    }
}
