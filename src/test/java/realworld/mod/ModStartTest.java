package realworld.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import geodata.GeoDataServer;
import launcher.Launcher;
import realworld.util.Tr;

/** Le mod tel que le lanceur le démarre, sur la doublure des géodonnées (village de Bachdorf, 50,0 N 10,5 E). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModStartTest {
    static GeoDataServer geo;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        geo = GeoDataServer.start(Path.of(ModStartTest.class.getResource("/geodata").toURI()), 0);
        System.setProperty("realworldmc.http.base", geo.base());
        mc = Launcher.start(Files.createTempDirectory("jeu"), true);
    }

    @AfterAll
    static void stop() {
        System.clearProperty("realworldmc.http.base");
        geo.stop();
    }

    /** Appuie sur le bouton de l'écran ouvert qui porte ce libellé. */
    static void press(String label) {
        mc.gui.screen().children().stream()
                .filter(w -> w instanceof AbstractButton b && b.getMessage().getString().equals(label))
                .map(w -> (AbstractButton) w).findFirst().orElseThrow().onPress(null);
    }

    /** Sans langue choisie, l'écran des langues précède l'écran-titre Atlas, qui parle ensuite anglais. */
    @Test
    @Order(1)
    void titleScreenAfterTheLanguageChoice() {
        assertInstanceOf(LanguageScreen.class, mc.gui.screen());
        press("English");
        assertInstanceOf(AtlasTitleScreen.class, mc.gui.screen());
        assertEquals("en", RwConfig.str(LanguageScreen.KEY, ""));
        assertEquals("Explore the Earth", Tr.t("Explorer la Terre"));
    }
}
