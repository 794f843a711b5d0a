package realworld.mod.ui;

import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import realworld.util.Tr;

/**
 * Le design system « Atlas » : texte en trois graisses, mesure et coupe du texte, cadres,
 * panneaux, icônes en pixels, fonds et décors. Toute chaîne affichée passe par {@link Tr#t}.
 */
public final class Atlas {
    private Atlas() {}

    /** Hauteur d'une ligne de texte (police de 9 px + 1). */
    private static final int LINE = 10;

    /**
     * Graisse du texte. SEMI et BOLD dessinent chaque caractère deux fois, décalé d'un pixel ;
     * BOLD avance en plus d'un pixel par caractère, comme le gras de Minecraft.
     */
    public enum Weight { REGULAR, SEMI, BOLD }

    /** Icônes 9×9 dessinées par aplats : une chaîne par ligne, '#' = pixel allumé. */
    public enum Icon {
        GLOBE("..#####..", ".#..#..#.", "#..#.#..#", "#..#.#..#", "#########",
                "#..#.#..#", "#..#.#..#", ".#..#..#.", "..#####.."),
        STAR("....#....", "....#....", "...###...", "#########", ".#######.",
                "..#####..", "..##.##..", ".##...##.", ".#.....#."),
        SEARCH(".####....", "#....#...", "#....#...", "#....#...", "#....#...",
                ".####....", ".....##..", "......##.", ".......##"),
        PLUS(".........", "....#....", "....#....", "....#....", ".#######.",
                "....#....", "....#....", "....#....", "........."),
        PIN("..#####..", ".#######.", ".##...##.", ".##...##.", ".#######.",
                "..#####..", "...###...", "....#....", "....#...."),
        MAP("##...##..", "#.##.#.##", "#..#.#..#", "#..#.#..#", "#..#.#..#",
                "#..#.#..#", "#..#.#..#", "##.#.##.#", "..##...##"),
        BACK(".........", "...#.....", "..#......", ".#.......", "#########",
                ".#.......", "..#......", "...#.....", "........."),
        TARGET("....#....", "..#####..", ".#..#..#.", ".#.....#.", "###.#.###",
                ".#.....#.", ".#..#..#.", "..#####..", "....#...."),
        PLAY(".#.......", ".##......", ".###.....", ".####....", ".#####...",
                ".####....", ".###.....", ".##......", ".#......."),
        BOOK(".........", ".###.###.", "#...#...#", "#...#...#", "#...#...#",
                "#...#...#", "#...#...#", ".###.###.", "....#...."),
        USERS(".##...##.", "####.####", ".##...##.", ".........", ".###.###.",
                "#########", "#########", ".........", "........."),
        USER("...###...", "..#####..", "..#####..", "...###...", ".........",
                "..#####..", ".#######.", ".#######.", "........."),
        POWER("....#....", ".#..#..#.", "#...#...#", "#...#...#", "#.......#",
                "#.......#", ".#.....#.", "..#####..", "........."),
        GEAR("....#....", ".#.###.#.", "..##.##..", ".##...##.", "###...###",
                ".##...##.", "..##.##..", ".#.###.#.", "....#...."),
        DOT(".........", ".........", "...###...", "..#####..", "..#####..",
                "..#####..", "...###...", ".........", "........."),
        CLOSE(".........", ".#.....#.", "..#...#..", "...#.#...", "....#....",
                "...#.#...", "..#...#..", ".#.....#.", "........."),
        CHECK(".........", "........#", ".......##", "#.....##.", "##...##..",
                ".##.##...", "..###....", "...#.....", ".........");

        private final String[] rows;

        Icon(String... rows) { this.rows = rows; }
    }

    /** Composant littéral de la chaîne traduite. */
    public static Component c(String s) {
        return Component.literal(Tr.t(s));
    }

    // ---- Texte ----

    public static void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color) {
        text(g, font, s, x, y, color, Weight.REGULAR);
    }

    public static void text(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color,
                            Weight w) {
        draw(g, font, Tr.t(s), x, y, color, w);
    }

    /** Ligne déjà mise en forme (issue de {@code Font.split}) : dessinée telle quelle. */
    public static void text(GuiGraphicsExtractor g, Font font, FormattedCharSequence s, int x, int y,
                            int color) {
        g.text(font, s, x, y, color, false);
    }

    public static int width(Font font, String s) {
        return width(font, s, Weight.REGULAR);
    }

    /** Largeur en pixels de la chaîne traduite, à cette graisse. */
    public static int width(Font font, String s, Weight w) {
        return measure(font, Tr.t(s), w);
    }

    public static String fit(Font font, String s, int max) {
        return fit(font, s, max, Weight.REGULAR);
    }

    /**
     * La chaîne traduite, coupée en fin avec « … » pour tenir dans {@code max} pixels ; vide si
     * même « … » ne tient pas.
     */
    public static String fit(Font font, String s, int max, Weight w) {
        String t = Tr.t(s);
        if (measure(font, t, w) <= max) return t;
        int end = t.length();
        while (end > 0 && measure(font, t.substring(0, end) + "…", w) > max) {
            end = t.offsetByCodePoints(end, -1);
        }
        if (end == 0 && measure(font, "…", w) > max) return "";
        return t.substring(0, end).stripTrailing() + "…";
    }

    /**
     * Texte traduit, replié aux espaces sur {@code w} pixels (un mot plus long reste seul sur sa
     * ligne). Renvoie la hauteur dessinée.
     */
    public static int wrap(GuiGraphicsExtractor g, Font font, String s, int x, int y, int w, int color) {
        int n = 0;
        String line = "";
        for (String word : Tr.t(s).split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && measure(font, next, Weight.REGULAR) > w) {
                g.text(font, seq(line), x, y + n++ * LINE, color, false);
                line = word;
            } else {
                line = next;
            }
        }
        g.text(font, seq(line), x, y + n++ * LINE, color, false);
        return n * LINE;
    }

    /** Titre en gras agrandi {@code scale} fois, coin haut-gauche en (x, y). */
    public static void big(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color,
                           float scale) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(scale, scale, 1);
        draw(g, font, Tr.t(s), 0, 0, color, Weight.BOLD);
        pose.popPose();
    }

    public static int bigWidth(Font font, String s, float scale) {
        return (int) Math.ceil(width(font, s, Weight.BOLD) * scale);
    }

    /** Petit intitulé en capitales au-dessus d'un bloc. */
    public static void kicker(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color) {
        draw(g, font, Tr.t(s).toUpperCase(Locale.ROOT), x, y, color, Weight.SEMI);
    }

    /** Touche de clavier (haute de 14 px, large d'au moins 14) ; renvoie sa largeur. */
    public static int key(GuiGraphicsExtractor g, Font font, String s, int x, int y) {
        String t = Tr.t(s);
        int tw = measure(font, t, Weight.SEMI);
        int w = Math.max(14, tw + 8);
        box(g, x, y, w, 14, 0xFF20262B, 0xFF3A444B);
        draw(g, font, t, x + (w - tw) / 2, y + 3, 0xFFEEF2F4, Weight.SEMI);
        return w;
    }

    private static FormattedCharSequence seq(String s) {
        return Component.literal(s).getVisualOrderText();
    }

    private static int measure(Font font, String s, Weight w) {
        return font.width(seq(s)) + (w == Weight.BOLD ? s.codePointCount(0, s.length()) : 0);
    }

    private static void draw(GuiGraphicsExtractor g, Font font, String s, int x, int y, int color,
                             Weight w) {
        if (w == Weight.REGULAR) {
            g.text(font, seq(s), x, y, color, false);
            return;
        }
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            FormattedCharSequence c = seq(Character.toString(cp));
            g.text(font, c, x, y, color, false);
            g.text(font, c, x + 1, y, color, false);
            x += font.width(c) + (w == Weight.BOLD ? 1 : 0);
            i += Character.charCount(cp);
        }
    }

    // ---- Formats ----

    /** « 48,8566° N, 2,2945° E » (en anglais : point décimal et W pour l'ouest). */
    public static String coords(double lat, double lon) {
        boolean en = Tr.english();
        return String.format(en ? Locale.ROOT : Locale.FRANCE, "%.4f° %s, %.4f° %s",
                Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? (en ? "W" : "O") : "E");
    }

    /** Distance en mètres : « 350 m », « 1,2 km » sous 10 km, « 42 km » au-delà. */
    public static String distance(double m) {
        if (Math.round(m) < 1000) return Math.round(m) + " m";
        if (m < 9950) return String.format(Tr.english() ? Locale.ROOT : Locale.FRANCE, "%.1f km", m / 1000);
        return Math.round(m / 1000) + " km";
    }

    // ---- Formes ----

    /**
     * Rectangle aux coins coupés d'un pixel : fond {@code fill}, bord d'un pixel {@code border}
     * (alpha nul = pas de bord, le fond va jusqu'au bout).
     */
    public static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        int e = (border >>> 24) == 0 ? fill : border;
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        g.fill(x + 1, y, x + w - 1, y + 1, e);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, e);
        g.fill(x, y + 1, x + 1, y + h - 1, e);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, e);
    }

    /** Carte opaque des écrans. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        box(g, x, y, w, h, 0xFF181D21, 0xFF2C343A);
    }

    /** Carte translucide du HUD, posée sur le jeu. */
    public static void glass(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        box(g, x, y, w, h, 0xD80F1316, 0x30FFFFFF);
    }

    /** Barre de progression : rail sombre, part {@code p} (0..1) en {@code color}. */
    public static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, double p, int color) {
        g.fill(x, y, x + w, y + h, 0xFF2C343A);
        g.fill(x, y, x + (int) Math.round(w * Math.max(0, Math.min(1, p))), y + h, color);
    }

    public static void icon(GuiGraphicsExtractor g, Icon icon, int x, int y, int color) {
        // Une ligne = un aplat par suite de '#'.
        for (int r = 0; r < icon.rows.length; r++) {
            String row = icon.rows[r];
            for (int i = row.indexOf('#'); i >= 0; i = row.indexOf('#', i)) {
                int j = i;
                while (j < row.length() && row.charAt(j) == '#') j++;
                g.fill(x + i, y + r, x + j, y + r + 1, color);
                i = j;
            }
        }
    }

    /** Fond plein des écrans Atlas, avec ses courbes de niveau. */
    public static void background(GuiGraphicsExtractor g, int w, int h) {
        g.fill(0, 0, w, h, 0xFF0F1316);
        contours(g, w * 4 / 5, h * 9 / 20, Math.min(w, h) * 0.6, 0x12FFFFFF);
    }

    /**
     * Courbes de niveau décoratives : six anneaux ondulés autour de (cx, cy), le plus grand de
     * rayon {@code r}, tracés point par point.
     */
    public static void contours(GuiGraphicsExtractor g, int cx, int cy, double r, int color) {
        for (int k = 1; k <= 6; k++) {
            double rk = r * k / 6;
            int n = (int) Math.ceil(rk * 2 * Math.PI);   // un point par pixel de circonférence
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * i / n;
                double rr = rk * (1 + 0.06 * Math.sin(3 * a + k));
                int px = cx + (int) Math.round(Math.cos(a) * rr);
                int py = cy + (int) Math.round(Math.sin(a) * rr);
                g.fill(px, py, px + 1, py + 1, color);
            }
        }
    }
}
