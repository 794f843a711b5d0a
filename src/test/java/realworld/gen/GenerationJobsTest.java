package realworld.gen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import geodata.GeoDataServer;
import realworld.earth.EarthEngine;
import realworld.geo.Projection;
import realworld.tools.Preview;
import realworld.util.UserError;

/**
 * Les tâches de génération sur la doublure locale des serveurs de géodonnées (stubs/geodata), avec
 * la zone d'essai de src/test/resources/geodata : un village décrit en mètres depuis son coin
 * nord-ouest (50.0015 N, 10.5 E), pente de la grille d'altitude vers l'est (5 m par 0,001°) et vers
 * le sud (3 m par 0,001°).
 */
class GenerationJobsTest {
    static {
        // Le cache disque de Http se fixe sous user.home au chargement de la classe : un dossier
        // neuf, pour qu'aucune réponse d'une exécution antérieure ne serve.
        try {
            System.setProperty("user.home", Files.createTempDirectory("realworldmc-home").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Milieu du mur nord de chaque bâtiment, 0,5 m à l'intérieur. */
    private static final double[][] WALLS = {{26, 40.5}, {58, 38.5}, {38, 96.5}};
    private static final double[] POND = {108, 125};
    private static final double ROAD_Z = 80;
    private static final Set<String> TERRAIN = Set.of("minecraft:stone", "minecraft:dirt",
            "minecraft:grass_block", "minecraft:sand", "minecraft:water");

    private static Path data;
    private static GeoDataServer server;

    @BeforeAll
    static void startServer() throws Exception {
        data = Path.of(GenerationJobsTest.class.getResource("/geodata").toURI());
        server = GeoDataServer.start(data, 0);
        System.setProperty("realworldmc.http.base", server.base());
    }

    @AfterAll
    static void stopServer() {
        System.clearProperty("realworldmc.http.base");
        server.stop();
    }

    /** (lat, lon) d'un point à x mètres à l'est et z mètres au sud du coin nord-ouest. */
    private static double[] ll(double x, double z) {
        return new double[]{50.0015 - z / 111229.0, 10.5 + x / 71696.0};
    }

    /** Altitude de la grille d'essai (interpolée entre centres de cellules). */
    private static double gridM(double lat, double lon) {
        return 100 + 5 * ((lon - 10.495) / 0.001 - 0.5) + 3 * ((50.005 - lat) / 0.001 - 0.5);
    }

    /** Réglages comme MapScreen les transmet à GenerationScreen. */
    private static Settings settings(Path saves, double north) throws UserError {
        Map<String, Object> m = new HashMap<>();
        m.put("south", 50.0);
        m.put("west", 10.5);
        m.put("north", north);
        m.put("east", 10.502);
        m.put("scale", 1.0);
        m.put("detail", "low");
        m.put("worldName", "Bachdorf");
        m.put("savesDir", saves.toString());
        Settings s = Settings.fromJson(m);
        s.modBlocks = true;
        return s;
    }

    /** Blocs non-air d'un monde écrit, par colonne (x, z) puis y. */
    private static Map<Long, Map<Integer, String>> columns(Path world) throws IOException {
        Map<Long, Map<Integer, String>> cols = new HashMap<>();
        Preview.forEachBlock(world, (x, y, z, name) ->
                cols.computeIfAbsent(key(x, z), _ -> new HashMap<>()).put(y, name));
        return cols;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static Map<Integer, String> column(Map<Long, Map<Integer, String>> cols, Projection p, double x, double z) {
        double[] q = ll(x, z);
        return cols.getOrDefault(key((int) Math.floor(p.x(q[1])), (int) Math.floor(p.z(q[0]))), Map.of());
    }

    private static int grassY(Map<Integer, String> col) {
        return col.entrySet().stream().filter(e -> e.getValue().equals("minecraft:grass_block"))
                .mapToInt(Map.Entry::getKey).max().orElseThrow();
    }

    private static void assertWalls(Map<Long, Map<Integer, String>> cols, Projection p) {
        for (double[] w : WALLS) {
            long built = column(cols, p, w[0], w[1]).values().stream().filter(n -> !TERRAIN.contains(n)).count();
            assertTrue(built >= 4, "mur attendu en " + w[0] + "," + w[1] + " : " + built + " blocs");
        }
    }

    @Test
    void zoneWorldFromOverpassAndTerrarium(@TempDir Path saves) throws Exception {
        Settings s = settings(saves, 50.0015);
        Path dir = new WorldGenerator(s, new Job()).run();
        for (String f : new String[]{"level.dat", "realworld_preview.png", "icon.png", "CREDITS.txt"})
            assertTrue(Files.size(dir.resolve(f)) > 0, f);
        try (var regions = Files.list(dir.resolve("region"))) {
            assertTrue(regions.anyMatch(f -> f.toString().endsWith(".mca")));
        }
        Projection p = new Projection(s.south, s.west, s.north, s.east, s.scale);
        Map<Long, Map<Integer, String>> cols = columns(dir);
        assertWalls(cols, p);
        assertTrue(column(cols, p, POND[0], POND[1]).containsValue("minecraft:water"));
        for (int x = 10; x <= 130; x += 30) {
            Map<Integer, String> road = column(cols, p, x, ROAD_Z);
            String top = road.get(road.keySet().stream().max(Integer::compare).orElseThrow());
            assertFalse(TERRAIN.contains(top), "chaussée attendue en x=" + x + " : " + top);
        }
        // Le sol suit la grille : +9 m vers l'est sur 130 m, +4 m vers le sud sur 150 m (1 bloc/m).
        double[] nw = ll(5, 10), ne = ll(135, 10), sw = ll(5, 160);
        int g = grassY(column(cols, p, 5, 10));
        assertEquals(gridM(ne[0], ne[1]) - gridM(nw[0], nw[1]), grassY(column(cols, p, 135, 10)) - g, 1.5);
        assertEquals(gridM(sw[0], sw[1]) - gridM(nw[0], nw[1]), grassY(column(cols, p, 5, 160)) - g, 1.5);
    }

    @Test
    void overpassFailureFallsBackToVectorTiles(@TempDir Path saves, @TempDir Path noOsm) throws Exception {
        // Même dossier sans osm.json : la doublure répond 404 aux deux serveurs Overpass.
        Files.copy(data.resolve("elevation.asc"), noOsm.resolve("elevation.asc"));
        Files.copy(data.resolve("vector.geojson"), noOsm.resolve("vector.geojson"));
        GeoDataServer bare = GeoDataServer.start(noOsm, 0);
        System.setProperty("realworldmc.http.base", bare.base());
        try {
            // Bord nord décalé : la requête Overpass n'a pas de réponse en cache du test précédent.
            Settings s = settings(saves, 50.0014);
            Job job = new Job();
            Path dir = new WorldGenerator(s, job).run();
            assertTrue(job.lastLines(100).stream().anyMatch(l -> l.contains("bascule sur les tuiles vectorielles")));
            assertWalls(columns(dir), new Projection(s.south, s.west, s.north, s.east, s.scale));
        } finally {
            System.setProperty("realworldmc.http.base", server.base());
            bare.stop();
        }
    }

    @Test
    void earthRegionFromVectorTilesAndGrid() throws Exception {
        EarthEngine e = new EarthEngine(50.0015, 10.5, 1.0, Settings.Detail.LOW, null);
        try {
            WorldGenerator.Region r = e.region(0, 0).get(120, TimeUnit.SECONDS);
            for (double[] w : WALLS) {
                double[] q = ll(w[0], w[1]);
                int[] b = e.blockOf(q[0], q[1]);
                int built = 0;
                for (int y = r.groundAt(b[0], b[1]) - 3; y < r.groundAt(b[0], b[1]) + 30; y++)
                    if (!r.world().isAir(b[0], y, b[1]) && !TERRAIN.contains(r.world().getState(b[0], y, b[1]))) built++;
                assertTrue(built >= 4, "mur attendu en " + w[0] + "," + w[1] + " : " + built + " blocs");
            }
            // Sol du mode Terre : niveau de la mer + altitude de la grille (1 bloc/m).
            for (double[] pt : new double[][]{{5, 10}, {135, 10}, {5, 160}}) {
                double[] q = ll(pt[0], pt[1]);
                int[] b = e.blockOf(q[0], q[1]);
                assertEquals(WorldGenerator.SEA_Y + gridM(q[0], q[1]), r.groundAt(b[0], b[1]), 1.5);
            }
            // latLon et blockOf se répondent : l'origine est le bloc 0,0, un point revient dans son bloc.
            assertArrayEquals(new int[]{0, 0}, e.blockOf(50.0015, 10.5));
            double[] q = ll(97, 133);
            int[] b = e.blockOf(q[0], q[1]);
            double[] back = e.latLon(b[0] + 0.5, b[1] + 0.5);
            assertArrayEquals(b, e.blockOf(back[0], back[1]));
            assertEquals(q[0], back[0], 1e-5);
            assertEquals(q[1], back[1], 1e-5);
        } finally {
            e.shutdown();
        }
    }

    @Test
    void refusesMissingSavesFolderAndExistingWorld(@TempDir Path saves) throws Exception {
        UserError noSaves = assertThrows(UserError.class,
                () -> new WorldGenerator(settings(saves.resolve("absent"), 50.0015), new Job()).run());
        assertTrue(noSaves.getMessage().contains("introuvable"));
        Files.createDirectory(saves.resolve("Bachdorf"));
        UserError exists = assertThrows(UserError.class,
                () -> new WorldGenerator(settings(saves, 50.0015), new Job()).run());
        assertTrue(exists.getMessage().contains("existe déjà"));
    }
}
