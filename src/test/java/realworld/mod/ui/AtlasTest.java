/*
 * Checks the Atlas text helpers with the test font: cutting a label to a width with an ellipsis,
 * wrapping text and returning its height, and formatting coordinates and distances in French and
 * English.
 */
package realworld.mod.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

import realworld.util.Tr;

/** La police de la doublure avance de 6 px par caractère. */
class AtlasTest {
    private final Font font = new Font();

    @Test
    void fitCutsWithEllipsisToTheWidth() {
        // Five characters at 6 px make exactly 30 px, which fits, so the text comes back
        // unchanged.
        assertEquals("Paris", Atlas.fit(font, "Paris", 30));
        // « Rouen » + espace tiendrait avec « … » en 42 px ; l'espace final est retiré.
        assertEquals("Rouen…", Atlas.fit(font, "Rouen gare", 42));
        // Le gras ajoute 1 px par caractère : « Paris » fait 35 px.
        assertEquals("Par…", Atlas.fit(font, "Paris", 30, Atlas.Weight.BOLD));
        // The ellipsis alone is 6 px, already wider than 4 px, so nothing is kept.
        assertEquals("", Atlas.fit(font, "Paris", 4));
    }

    @Test
    void wrapBreaksAtSpacesAndReturnsHeight() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Lines are 10 px high here: "aa bb" is 30 px and fits on one line, while "aa bb cc dd"
        // splits into two.
        assertEquals(10, Atlas.wrap(g, font, "aa bb", 0, 0, 30, 0));
        assertEquals(20, Atlas.wrap(g, font, "aa bb cc dd", 0, 0, 30, 0));
        // Un mot plus large que la colonne occupe seul sa ligne, sans ligne vide avant.
        assertEquals(20, Atlas.wrap(g, font, "abcdefgh x", 0, 0, 12, 0));
    }

    @Test
    void coordsAndDistanceFollowTheLanguage() {
        // Coordinates are rounded to four decimals, the sign picks N or S and E or O, and French
        // uses the decimal comma.
        assertEquals("48,8566° N, 2,2945° E", Atlas.coords(48.85661, 2.29452));
        assertEquals("33,8688° S, 151,2093° O", Atlas.coords(-33.8688, -151.2093));
        assertEquals("347 m", Atlas.distance(347.4));
        // 999.7 m rounds up to 1000 and switches to kilometres with one decimal; 42 400 m shows
        // whole kilometres.
        assertEquals("1,0 km", Atlas.distance(999.7));
        assertEquals("1,2 km", Atlas.distance(1234));
        assertEquals("42 km", Atlas.distance(42400));
        try {
            Tr.setLang("en");
            assertEquals("33.8688° S, 151.2093° W", Atlas.coords(-33.8688, -151.2093));
            assertEquals("1.2 km", Atlas.distance(1234));
        } finally {
            Tr.setLang("fr");
        }
    }
}
