/*
 * Runs Preview.main on a small world written to a temporary folder and checks what it produces:
 * the size and colours of the top-view PNG, the block counts and level.dat line printed on
 * standard output, and the size and block count of the isometric view.
 */
package realworld.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import realworld.world.BlockWorld;
import realworld.world.WorldWriter;

class PreviewTest {

    /** Un petit monde : un sol de pierre 4×4 (dont une colonne en X, Z négatifs) et une mare. */
    private static Path world(Path dir) throws Exception {
        BlockWorld w = new BlockWorld();
        // The floor covers x and z from −2 to 1, which is 16 stone blocks; the two water blocks
        // sit one level up at the opposite corners (1,1) and (−2,−2).
        for (int x = -2; x < 2; x++)
            for (int z = -2; z < 2; z++) w.set(x, 60, z, "minecraft:stone");
        w.set(1, 61, 1, "minecraft:water");
        w.set(-2, 61, -2, "minecraft:water");
        Path out = dir.resolve("monde");
        // The name Essai and the spawn 0,61,0 are what the level.dat line checked below must print
        // back.
        WorldWriter.write(w, out, "Essai", 0, 61, 0, null);
        return out;
    }

    private static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 let the accented text that Preview prints read back unchanged from
        // the buffer; the old stream is restored even if main throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Preview.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void topViewCountsAndLevelDat(@TempDir Path dir) throws Exception {
        Path world = world(dir);
        Path png = dir.resolve("vue.png");
        String out = run(world.toString(), png.toString());

        BufferedImage img = ImageIO.read(png.toFile());
        assertEquals(4, img.getWidth());
        assertEquals(4, img.getHeight());
        // Les colonnes d'eau, plus hautes que la pierre, donnent la couleur de l'eau (coins opposés).
        int water = img.getRGB(3, 3) & 0xFFFFFF, waterNeg = img.getRGB(0, 0) & 0xFFFFFF;
        int stone = img.getRGB(1, 2) & 0xFFFFFF;
        // Since x and z start at −2, pixel (0,0) is column (−2,−2) and pixel (3,3) is column
        // (1,1), both water; the mask drops the alpha byte before comparing.
        assertEquals(0x3F76E4, waterNeg);
        assertNotEquals(stone, water);
        assertEquals(0x8F8F8F, stone);

        // The counts cover the whole world: 16 stone blocks and 2 water blocks.
        assertTrue(out.contains("  16\tminecraft:stone"), out);
        assertTrue(out.contains("  2\tminecraft:water"), out);
        assertTrue(out.contains("level.dat : LevelName=Essai DataVersion=" + WorldWriter.DATA_VERSION
                + " Spawn=0,61,0"), out);
    }

    @Test
    void isoView(@TempDir Path dir) throws Exception {
        Path world = world(dir);
        Path png = dir.resolve("iso.png");
        String out = run(world.toString(), "--iso", "-2", "-2", "1", "1", png.toString());

        // The box −2..1 on X and Z holds all 16 stone blocks and both water blocks, hence 18.
        assertTrue(out.contains("Vue isométrique : " + png + " (18 blocs)"), out);
        BufferedImage img = ImageIO.read(png.toFile());
        // (x1-x0 + z1-z0 + 2) × 6 + 4 de large ; la hauteur ajoute l'étendue en Y (60..61).
        assertEquals(8 * 6 + 4, img.getWidth());
        // That is (3 + 3 + 2) × 6 + 4 = 52 px wide and 24 + 18 + 4 = 46 px high.
        assertEquals(8 * 6 / 2 + 3 * 6 + 4, img.getHeight());
    }
}
