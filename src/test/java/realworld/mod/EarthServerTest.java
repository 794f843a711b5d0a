/*
 * Tests EarthServer: the sun function that turns an instant and a latitude and longitude into a
 * game time and a time rate, the weather sync from a stubbed Open-Meteo answer with the
 * code-to-weather mapping, and the EarthInfo packet sent to a player on a server tick. The packet
 * tests build an IntegratedServer around an EarthChunkGenerator, add a player, tick once and read
 * the sent packet back through PacketDistributor.poll. Each test that builds a generator shuts its
 * engine down at the end.
 */
package realworld.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Set;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.BiomeSource;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import geodata.GeoDataServer;

/** Soleil et météo réels du monde « Terre entière », réglages envoyés aux joueurs. */
class EarthServerTest {

    /** Paris, solstice d'été 2024 : lever 5 h 47, coucher 21 h 58 (heure d'été), pleine lune le 22. */
    @Test
    void sunOfParisOnTheSummerSolstice() {
        // The instants are in UTC; 03:48 UTC is 05:48 in summer time, a minute after the stated
        // sunrise, and 19:58 UTC is 21:58.
        EarthServer.Sun rise = EarthServer.sun(Instant.parse("2024-06-21T03:48:00Z"), 48.8566, 2.3522);
        EarthServer.Sun set = EarthServer.sun(Instant.parse("2024-06-21T19:58:00Z"), 48.8566, 2.3522);
        // Lever à 0, coucher à 12000 (100 ticks ≈ 8 min) ; jour 0 modulo 8 : la pleine lune.
        assertEquals(0, rise.time(), 100);
        // A tolerance of 100 ticks is about 8 minutes of real time, enough for the minute offset
        // above.
        assertEquals(12000, set.time(), 100);
        // 12000 unités en 16 h 11 de jour, puis en 7 h 49 de nuit, à 20 ticks par seconde.
        assertEquals(12000.0 / (58260 * 20), rise.rate(), 2e-4);
        assertEquals(12000.0 / (28140 * 20), set.rate(), 4e-4);
    }

    /** Svalbard : soleil de minuit en juin, nuit polaire en décembre, sur 24 h. */
    @Test
    void polarDayAndNight() {
        EarthServer.Sun june = EarthServer.sun(Instant.parse("2024-06-21T11:00:00Z"), 78.2, 15.6);
        EarthServer.Sun december = EarthServer.sun(Instant.parse("2024-12-21T23:00:00Z"), 78.2, 15.6);
        // Under polar day the time stays near 6000, and under polar night near 18000, within 300,
        // once reduced modulo the 24 000-unit day.
        assertEquals(6000, june.time() % 24000, 300);
        assertEquals(18000, december.time() % 24000, 300);
        // With no sunrise or sunset, half a cycle of 12 000 units is stretched over a full 86 400
        // s day.
        assertEquals(12000.0 / (86400 * 20), june.rate(), 1e-9);
        assertEquals(12000.0 / (86400 * 20), december.rate(), 1e-9);
    }

    /** Code WMO de la réponse d'Open-Meteo (doublure : 63, pluie modérée) → temps du monde. */
    @Test
    void weatherOfThePlace(@TempDir Path dir) throws Exception {
        IntegratedServer server = earthServer(dir);
        // A stub serving the /earth resources on a free port; the property that points HTTP at it
        // is cleared in finally, before any assertion can fail.
        GeoDataServer data = GeoDataServer.start(Path.of(getClass().getResource("/earth").toURI()), 0);
        System.setProperty("realworldmc.http.base", data.base());
        try {
            EarthServer.syncWeather(server, 48.86, 2.34);
            // The weather arrives asynchronously, so the server is ticked up to 200 times, 25 ms
            // apart, about five seconds in all, until it rains.
            for (int i = 0; i < 200 && !server.overworld().isRaining(); i++) {
                Thread.sleep(25);
                server.tickServer();
            }
        } finally {
            System.clearProperty("realworldmc.http.base");
            data.stop();
        }
        assertTrue(server.overworld().isRaining());
        assertFalse(server.overworld().isThundering());
        // Codes map by band: 45 gives clear, 75 rain, 95 thunder.
        assertEquals("clear", EarthServer.weather(45));
        assertEquals("rain", EarthServer.weather(75));
        assertEquals("thunder", EarthServer.weather(95));
        // Réponse sans code : le temps reste tel qu'il est.
        assertNull(EarthServer.weather(Double.NaN));
    }

    /** Un joueur qui arrive dans un monde « Terre entière » reçoit l'origine et l'échelle du moteur. */
    @Test
    void aJoiningPlayerIsSentEarthInfo(@TempDir Path dir) {
        IntegratedServer server = earthServer(dir);
        ServerPlayer player = new ServerPlayer(server.overworld());
        // The player must be in the overworld before the tick for the tick to send anything.
        server.overworld().addFreshEntity(player);
        EarthServer.tick(new ServerTickEvent.Post(server));
        // poll returns the packet the tick sent, with its target player.
        PacketDistributor.Sent sent = PacketDistributor.poll();
        assertEquals(player, sent.player());
        // The payload carries the generator's origin and scale, 2.0 blocks per metre, and an empty
        // problem text since the level has Earth height.
        assertEquals(new EarthInfo(48.8566, 2.3522, 2.0, 0, ""), sent.payload());
        ((EarthChunkGenerator) server.overworld().getChunkSource().getGenerator()).engine().shutdown();
    }

    /** Un monde « Terre entière » dont l'overworld n'a pas la hauteur Terre : les joueurs en reçoivent la raison. */
    @Test
    void aLevelNotOfEarthHeightSendsItsProblem(@TempDir Path dir) {
        // Built with min y −64 and height 384 rather than EarthChunkGenerator.MIN_Y and HEIGHT, so
        // the level fails the Earth-height check and the sent EarthInfo carries the reason.
        IntegratedServer server = new IntegratedServer(dir,
                new EarthChunkGenerator(new BiomeSource(Set.of()) {}, 48.8566, 2.3522, 2.0, "medium", ""), -64, 384);
        server.overworld().addFreshEntity(new ServerPlayer(server.overworld()));
        EarthServer.tick(new ServerTickEvent.Post(server));
        EarthInfo info = (EarthInfo) PacketDistributor.poll().payload();
        assertTrue(info.problem().contains("pas la hauteur d'un monde « Terre entière »"), info.problem());
        ((EarthChunkGenerator) server.overworld().getChunkSource().getGenerator()).engine().shutdown();
    }

    /** Serveur d'un monde « Terre entière » à Paris, 2 blocs par mètre. */
    private static IntegratedServer earthServer(Path dir) {
        // An empty anonymous BiomeSource is enough for the generator here; the height bounds are
        // the generator's own, so the level passes the Earth-height check.
        return new IntegratedServer(dir, new EarthChunkGenerator(new BiomeSource(Set.of()) {}, 48.8566, 2.3522, 2.0, "medium", ""),
                EarthChunkGenerator.MIN_Y, EarthChunkGenerator.HEIGHT);
    }
}
