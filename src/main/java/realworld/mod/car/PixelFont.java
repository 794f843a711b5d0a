package realworld.mod.car;

import com.mojang.blaze3d.platform.NativeImage;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Police bitmap de l'écran GPS : glyphes de 5 pixels de haut, écrits pixel par pixel dans une
 *  NativeImage. Chiffres, majuscules sans accents et la ponctuation affichée par {@link Gps}. */
public final class PixelFont {
    private PixelFont() {}

    /** Un glyphe par entrée : le caractère, puis ses 5 lignes ('#' = pixel allumé). */
    private static final String[] DATA = {
            "0 ### #.# #.# #.# ###", "1 .#. ##. .#. .#. ###", "2 ### ..# ### #.. ###",
            "3 ### ..# ### ..# ###", "4 #.# #.# ### ..# ..#", "5 ### #.. ### ..# ###",
            "6 ### #.. ### #.# ###", "7 ### ..# .#. .#. .#.", "8 ### #.# ### #.# ###",
            "9 ### #.# ### ..# ###",
            "A .#. #.# ### #.# #.#", "B ##. #.# ##. #.# ##.", "C .## #.. #.. #.. .##",
            "D ##. #.# #.# #.# ##.", "E ### #.. ##. #.. ###", "F ### #.. ##. #.. #..",
            "G .## #.. #.# #.# .##", "H #.# #.# ### #.# #.#", "I ### .#. .#. .#. ###",
            "J ..# ..# ..# #.# .#.", "K #.# #.# ##. #.# #.#", "L #.. #.. #.. #.. ###",
            "M #...# ##.## #.#.# #...# #...#", "N #..# ##.# #.## #..# #..#",
            "O .#. #.# #.# #.# .#.", "P ##. #.# ##. #.. #..", "Q .#. #.# #.# ##. .##",
            "R ##. #.# ##. #.# #.#", "S .## #.. .#. ..# ##.", "T ### .#. .#. .#. .#.",
            "U #.# #.# #.# #.# ###", "V #.# #.# #.# #.# .#.", "W #...# #...# #.#.# ##.## #...#",
            "X #.# #.# .#. #.# #.#", "Y #.# #.# .#. .#. .#.", "Z ### ..# .#. #.. ###",
            "  .. .. .. .. ..", ". . . . . #", ", . . . # #", "' # # . . .",
            "- ... ... ### ... ...", "/ ..# ..# .#. #.. #..", ": . # . # .",
    };
    private static final Map<Character, String[]> GLYPHS = new HashMap<>();
    static {
        for (String d : DATA) GLYPHS.put(d.charAt(0), d.substring(2).split(" "));
    }
    /** Caractère sans glyphe : un blanc de 3 colonnes. */
    private static final String[] BLANK = {"...", "...", "...", "...", "..."};

    private static String[] glyph(char c) {
        return GLYPHS.getOrDefault(c, BLANK);
    }

    /** Majuscules sans accents, la petite police n'en ayant pas : « Rue de l'Église » → « RUE DE L'EGLISE ». */
    public static String upper(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
    }

    /** Largeur en pixels : glyphes séparés d'une colonne vide, sans colonne après le dernier. */
    public static int width(String s, int scale) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += (glyph(s.charAt(i))[0].length() + 1) * scale;
        return Math.max(0, w - scale);
    }

    /**
     * Écrit {@code s} depuis (x, y), chaque pixel de glyphe devenant un carré scale × scale de
     * couleur {@code argb}. S'arrête au premier glyphe qui dépasserait {@code maxWidth} pixels ;
     * les pixels hors de l'image sont ignorés.
     */
    public static void draw(NativeImage img, String s, int x, int y, int scale, int argb, int maxWidth) {
        int cx = x;
        for (int i = 0; i < s.length(); i++) {
            String[] g = glyph(s.charAt(i));
            int gw = g[0].length() * scale;
            if (cx + gw - x > maxWidth) break;
            for (int r = 0; r < g.length; r++) {
                for (int c = 0; c < g[r].length(); c++) {
                    if (g[r].charAt(c) != '#') continue;
                    for (int py = y + r * scale; py < y + (r + 1) * scale; py++)
                        for (int px = cx + c * scale; px < cx + (c + 1) * scale; px++)
                            if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight())
                                img.setPixel(px, py, argb);
                }
            }
            cx += gw + scale;
        }
    }
}
