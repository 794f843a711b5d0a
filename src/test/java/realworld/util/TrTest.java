/*
 * Checks that Tr translates French to English by exact match, by pattern with a translated
 * capture, and by Tr.f template, and that French text passes through as is; French is restored
 * after each test.
 */
package realworld.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrTest {

    @AfterEach
    void french() {
        Tr.setLang("fr");
    }

    @Test
    void englishExactPatternAndTemplate() {
        Tr.setLang("en");
        // Chaîne exacte, codes de format et blancs conservés.
        assertEquals("§a Real World… ", Tr.t("§a Monde réel… "));
        // Motif : la capture est traduite à son tour.
        assertEquals("Delete “Real World…”?", Tr.t("Supprimer « Monde réel… » ?"));
        // Gabarit de Tr.f : retrouvé par correspondance exacte.
        assertEquals("built in 1920", Tr.f("construit en {}", 1920));
        Tr.setLang("fr");
        assertEquals("construit en 1920", Tr.f("construit en {}", 1920));
    }
}
