// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) { return null; }
    /** Doublure : chaque caractère avance de 6 px, la largeur de la plupart des glyphes de Minecraft. */
    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.accept((i, style, cp) -> { w[0] += 6; return true; });
        return w[0];
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET;
    }
}
