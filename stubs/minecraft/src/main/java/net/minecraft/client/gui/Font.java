// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Police à chasse fixe : chaque caractère fait 6 pixels de large. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    /** Coupe aux espaces pour tenir dans maxWidth, et à chaque saut de ligne ; un mot trop long est coupé net. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    // Every line carries Style.EMPTY here, so the colours and formatting of the
                    // text are lost; Minecraft's split keeps the style of each run.
                    lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
                while (line.length() > perLine) {
                    lines.add(FormattedCharSequence.forward(line.substring(0, perLine), Style.EMPTY));
                    line.delete(0, perLine);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }

    public int width(FormattedCharSequence text) {
        return text.toString().length() * CHAR_WIDTH;
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET;
    }
}
