/*
 * Checks PixelFont against exact expectations: string widths at several scales, the pixels drawn
 * at scales 1 and 2, how glyphs past the width limit are cut off, and accent removal when
 * uppercasing.
 */
package realworld.mod.car;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PixelFontTest {

    /** L'image en lignes de texte : '#' pour un pixel écrit. */
    private static List<String> rows(NativeImage img) {
        List<String> out = new ArrayList<>();
        for (int y = 0; y < img.getHeight(); y++) {
            StringBuilder b = new StringBuilder();
            // Only zero counts as blank, so the expected patterns rely on the untouched pixels of
            // a new image reading 0.
            for (int x = 0; x < img.getWidth(); x++) b.append(img.getPixel(x, y) == 0 ? '.' : '#');
            out.add(b.toString());
        }
        return out;
    }

    @Test
    void widthCountsGlyphsAndGaps() {
        // K, / et H font 3 colonnes, M en fait 5, plus 3 colonnes d'espacement.
        assertEquals(17, PixelFont.width("KM/H", 1));
        // One 3-column glyph at scale 3 is 9 px, and there is no gap after the last glyph.
        assertEquals(9, PixelFont.width("8", 3));
        assertEquals(0, PixelFont.width("", 2));
    }

    @Test
    void drawWritesGlyphPixels() {
        NativeImage img = new NativeImage(9, 5, false);
        // At x=1 and scale 1, '-' takes columns 1 to 3 of the middle row, one blank gap column
        // follows, and '1' takes columns 5 to 7.
        PixelFont.draw(img, "-1", 1, 0, 1, 0xFFFFFFFF, 9);
        assertEquals(List.of(
                "......#..",
                ".....##..",
                ".###..#..",
                "......#..",
                ".....###."), rows(img));
        assertEquals(0xFFFFFFFF, img.getPixel(6, 0));
    }

    @Test
    void drawScalesAndStopsAtMaxWidth() {
        NativeImage img = new NativeImage(12, 10, false);
        // Le second glyphe irait jusqu'à 14 px : il n'est pas dessiné.
        PixelFont.draw(img, "1-", 0, 0, 2, 0xFF111111, 6);
        // Each glyph pixel becomes a 2×2 block, so '1' covers 6×10 px, which is exactly the 6 px
        // limit.
        assertEquals(List.of(
                "..##........", "..##........",
                "####........", "####........",
                "..##........", "..##........",
                "..##........", "..##........",
                "######......", "######......"), rows(img));
    }

    @Test
    void upperDropsAccents() {
        assertEquals("RUE DE L'EGLISE SAINT-ETIENNE", PixelFont.upper("Rue de l'Église Saint-Étienne"));
    }
}
