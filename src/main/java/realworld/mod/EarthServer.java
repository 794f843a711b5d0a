package realworld.mod;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import realworld.earth.EarthEngine;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Côté serveur du monde « Terre entière » : soleil et météo réels du lieu, et réglages
 * ({@link EarthInfo}) envoyés aux joueurs.
 */
@EventBusSubscriber(modid = "realworldmc")
public final class EarthServer {
    private EarthServer() {}

    /** Heure du jeu (ticks, jour compris) et vitesse de son jour (1 = normale). */
    record Sun(long time, double rate) {}

    /** Règle l'heure du jeu sur le vrai soleil du lieu, maintenant, et la vitesse du jour. */
    public static void syncSun(MinecraftServer server, double lat, double lon) {
        Sun s = sun(Instant.now(), lat, lon);
        run(server, "time set " + s.time());
        run(server, String.format(Locale.ROOT, "time rate %.6f", s.rate()));
    }

    /**
     * Heure du jeu qui suit le soleil réel : 0 au lever, 12000 au coucher, 24000 au lever
     * suivant, chaque moitié étirée sur la vraie durée du jour ou de la nuit ; le numéro du
     * jour donne la phase de la Lune (Minecraft : 0 pleine lune … 4 nouvelle lune).
     */
    static Sun sun(Instant t, double lat, double lon) {
        // Équation du lever du soleil, en jours juliens (J2000 = 2451545,0).
        double jd = t.toEpochMilli() / 86_400_000.0 + 2440587.5;
        double js = Math.round(jd - 2451545.0 + lon / 360) - lon / 360;   // passage au méridien moyen
        double m = Math.toRadians((357.5291 + 0.98560028 * js) % 360);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double l = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double transit = 2451545.0 + js + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * l);
        double dec = Math.asin(Math.sin(l) * Math.sin(Math.toRadians(23.4397)));
        double phi = Math.toRadians(lat);
        // Borné à ±1 : jour polaire (lever et coucher à 12 h du passage) ou nuit polaire.
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(dec))
                / (Math.cos(phi) * Math.cos(dec));
        double half = Math.acos(Math.max(-1, Math.min(1, cosW))) / (2 * Math.PI);
        double rise = transit - half, set = transit + half;
        // Jour : 12000 ticks du lever au coucher ; nuit : 12000 ticks du coucher au lever.
        double from = jd < rise ? set - 1 : jd < set ? rise : set;
        double span = jd >= rise && jd < set ? set - rise : 1 - (set - rise);
        double ticks = (jd >= rise && jd < set ? 0 : 12000) + 12000 * (jd - from) / span;
        // Âge de la Lune depuis la nouvelle lune du 6 janvier 2000, mois synodique de 29,53 j.
        double age = ((jd - 2451550.26) % 29.530588853 + 29.530588853) % 29.530588853;
        long phase = ((long) Math.floor(age / 29.530588853 * 8 + 0.5) + 4) % 8;
        // Un tick dure 1/20 s : 12000 unités sur span jours réels.
        return new Sun(phase * 24000 + (long) ticks, 12000 / (span * 86400 * 20));
    }

    /** Applique au monde le temps qu'il fait au lieu (Open-Meteo) ; un échec le laisse tel quel. */
    public static void syncWeather(MinecraftServer server, double lat, double lon) {
        String url = String.format(Locale.ROOT,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f&current=weather_code", lat, lon);
        // La requête part hors du fil du serveur ; la commande y revient par server.execute().
        CompletableFuture.runAsync(() -> {
            try {
                Object r = Json.parse(new String(Http.live(url, "Open-Meteo"), StandardCharsets.UTF_8));
                String w = weather(Json.num(Json.obj(Json.obj(r).get("current")).get("weather_code"), Double.NaN));
                if (w != null) server.execute(() -> run(server, "weather " + w + " 1d"));
            } catch (UserError | RuntimeException e) {
                RealWorldMod.LOGGER.debug("Météo réelle indisponible : {}", e.toString());
            }
        });
    }

    /** Code météo WMO → temps de Minecraft, ou {@code null} sans code. */
    static String weather(double code) {
        // 95–99 orages ; 51–86 bruine, pluie, neige et averses ; 0–48 ciel clair à brouillard.
        return code >= 95 ? "thunder" : code >= 51 ? "rain" : code >= 0 ? "clear" : null;
    }

    private static void run(MinecraftServer server, String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
    }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int t = server.getTickCount();
        if (t % 20 != 0 || !(server.overworld().getChunkSource().getGenerator() instanceof EarthChunkGenerator gen)) {
            return;
        }
        EarthEngine e = gen.engine();
        // Chaque seconde : le client oublie les réglages après 5 s sans paquet (EarthClient.active),
        // et un joueur qui arrive les reçoit ainsi aussitôt.
        EarthInfo info = new EarthInfo(e.originLat, e.originLon, e.scale, e.pendingRegions(),
                EarthChunkGenerator.isEarthHeight(server.overworld()) ? Objects.requireNonNullElse(e.lastProblem(), "")
                        : "Ce monde n'a pas la hauteur d'un monde « Terre entière » (Y -2032 à 2031) : relief tronqué, terrain aplani.");
        List<ServerPlayer> players = server.overworld().players();
        for (ServerPlayer p : players) {
            PacketDistributor.sendToPlayer(p, info);
        }
        if (players.isEmpty()) {
            return;
        }
        // Soleil recalé chaque minute, météo toutes les dix minutes, au lieu du premier joueur.
        double[] ll = e.latLon(players.get(0).getX(), players.get(0).getZ());
        if (t % 1200 == 0 && RwConfig.get(RwConfig.Key.WORLD_SUN)) syncSun(server, ll[0], ll[1]);
        if (t % 12000 == 0 && RwConfig.get(RwConfig.Key.WORLD_WEATHER)) syncWeather(server, ll[0], ll[1]);
    }
}
