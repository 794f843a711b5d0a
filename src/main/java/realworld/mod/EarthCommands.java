/*
 * Registers the /terre command tree and carries out its three subcommands: ici reports the
 * player's real coordinates and building, tp moves the player to given coordinates, and aller
 * first looks up a place name through Nominatim. Every subcommand starts by fetching the
 * EarthEngine from the dimension's chunk generator and stops with 0 if there is none. Teleports do
 * not happen at once: teleportTo asks LiveWorld to load the destination and queues a Pending
 * entry. The server tick then finishes each queued entry once its chunk exists. The shared PENDING
 * list links the command path to the tick path.
 */
package realworld.mod;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.net.URI;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import realworld.earth.EarthEngine;
import realworld.mod.live.LiveWorld;
import realworld.util.Tr;

/** Commandes du monde « Terre entière » : report vers un lieu et localisation. */
@EventBusSubscriber(modid = "realworldmc")
public final class EarthCommands {
    private EarthCommands() {}

    /** TP différé : après le chargement des chunks d'arrivée, on se pose sur le terrain réel. */
    private record Pending(java.util.UUID player, int x, int z, long deadline) {}
    /**
     * Commands and the tick both touch this list. Each add and the whole iteration lock on it
     * explicitly, because iterating a synchronizedList without holding its lock is not
     * thread-safe.
     */
    private static final java.util.List<Pending> PENDING = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    @SubscribeEvent
    static void register(RegisterCommandsEvent event) {
        var d = event.getDispatcher();
        // Brigadier rejects latitudes outside ±85 and longitudes outside ±180 before teleport
        // runs. tp passes a null name, so the travel message shows the coordinates instead.
        d.register(Commands.literal("terre")
                .then(Commands.literal("ici")
                        .executes(EarthCommands::here))
                .then(Commands.literal("tp")
                        .then(Commands.argument("lat", DoubleArgumentType.doubleArg(-85, 85))
                                .then(Commands.argument("lon", DoubleArgumentType.doubleArg(-180, 180))
                                        .executes(c -> teleport(c,
                                                DoubleArgumentType.getDouble(c, "lat"),
                                                DoubleArgumentType.getDouble(c, "lon"),
                                                null)))))
                // /terre aller <lieu> : lieu recherché par son nom via Nominatim.
                .then(Commands.literal("aller")
                        .then(Commands.argument("lieu", StringArgumentType.greedyString())
                                .executes(EarthCommands::search)))
        );
    }

    private static EarthEngine engine(CommandSourceStack src) {
        ServerLevel level = src.getLevel();
        // Only dimensions generated by EarthChunkGenerator qualify. In any other dimension the
        // player gets the failure message and the caller returns 0.
        if (level.getChunkSource().getGenerator() instanceof EarthChunkGenerator g) return g.engine();
        src.sendFailure(Component.literal(Tr.t("Cette dimension n'est pas un monde « Terre entière » de TrueEarth.")));
        return null;
    }

    private static int here(CommandContext<CommandSourceStack> c) {
        EarthEngine e = engine(c.getSource());
        if (e == null) return 0;
        Vec3 pos = c.getSource().getPosition();
        double[] ll = e.latLon(pos.x, pos.z);
        // Locale.ROOT keeps a dot as the decimal separator inside the URL. The chat line uses
        // Locale.FRANCE, so there the same value is written with a comma.
        String url = String.format(java.util.Locale.ROOT,
                "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=18/%.6f/%.6f", ll[0], ll[1], ll[0], ll[1]);
        c.getSource().sendSuccess(() -> Component.literal(Tr.t(String.format(java.util.Locale.FRANCE, "Vous êtes à %.6f, %.6f — ", ll[0], ll[1])))
                .append(Component.literal(Tr.t("[voir sur OpenStreetMap]"))
                        .withStyle(Style.EMPTY.withUnderlined(true).withClickEvent(new ClickEvent.OpenUrl(URI.create(url))))), false);
        // Le bâtiment sous le joueur et son dossier BD TOPO.
        realworld.earth.EarthEngine.BuildingInfo b = e.buildingAt(pos.x, pos.z);
        // describe returns null when no tag it knows is present. In that case no second line is
        // sent.
        String info = b == null ? null : describe(b.tags());
        if (info != null) c.getSource().sendSuccess(() -> Component.literal(info)
                .withStyle(Style.EMPTY.withColor(0xB8C4CC)), false);
        return 1;
    }

    /** Résume le dossier BD TOPO d'un bâtiment (année, matériaux, DPE, solaire…). */
    static String describe(Map<String, String> t) {
        // Phrases are appended in a fixed order: year, floors, homes, walls, heating, energy
        // label, solar. They are joined with " · " after either the building name or the "Bâtiment
        // : " prefix.
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (t.get("bdtopo:annee") != null) parts.add(Tr.f("construit en {}", t.get("bdtopo:annee")));
        if (t.get("bdtopo:etages") != null) parts.add(Tr.f("{} étages", t.get("bdtopo:etages")));
        String homes = t.get("bdtopo:logements");
        // A home count of "0" is left out, and "1" takes the singular wording. Any other value,
        // including a non-numeric one, uses the plural.
        if (homes != null && !homes.equals("0"))
            parts.add(Tr.f(homes.equals("1") ? "{} logement" : "{} logements", homes));
        // Wall materials not listed below map to null and add nothing. The same rule applies to
        // heating types.
        String wall = switch (t.getOrDefault("building:material", "")) {
            case "stone" -> "murs en pierre";
            case "brick" -> "murs en brique";
            case "concrete" -> "murs en béton";
            case "wood" -> "murs en bois";
            case "timber_framing" -> "colombages";
            case "plaster" -> "murs enduits";
            case "metal" -> "bardage métallique";
            default -> null;
        };
        if (wall != null) parts.add(Tr.t(wall));
        String heat = switch (t.getOrDefault("dpe:chauffage", "")) {
            case "bois" -> "chauffage au bois";
            case "fioul" -> "chauffage au fioul";
            case "gaz" -> "chauffage au gaz";
            case "electrique" -> "chauffage électrique";
            case "pac" -> "pompe à chaleur";
            case "reseau" -> "réseau de chaleur";
            default -> null;
        };
        if (heat != null) parts.add(Tr.t(heat));
        if (t.get("dpe:etiquette") != null) parts.add(Tr.f("étiquette énergie {}", t.get("dpe:etiquette")));
        // Only the values "pv" and "thermique" produce a solar phrase, and never both.
        if ("pv".equals(t.get("dpe:solaire"))) parts.add(Tr.t("panneaux photovoltaïques"));
        else if ("thermique".equals(t.get("dpe:solaire"))) parts.add(Tr.t("chauffe-eau solaire"));
        if (parts.isEmpty()) return null;
        String name = t.get("name");
        return (name != null ? name + " — " : Tr.t("Bâtiment : ")) + String.join(" · ", parts);
    }

    /** Géocode une chaîne (rue + ville, lieu-dit…) via Nominatim et s'y déplace. */
    private static int search(CommandContext<CommandSourceStack> c) {
        EarthEngine e = engine(c.getSource());
        if (e == null) return 0;
        String q = StringArgumentType.getString(c, "lieu");
        CommandSourceStack src = c.getSource();
        src.sendSuccess(() -> Component.literal(Tr.t("Recherche de « " + q + " »…")), false);
        // The HTTP request runs off the server thread so the game does not stall. Every reply,
        // failure and the teleport itself is sent back to the server thread through execute.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                byte[] body = realworld.util.Http.get("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=1&q="
                        + realworld.util.Http.enc(q), "Nominatim", true);
                java.util.List<Object> res = realworld.util.Json.arr(
                        realworld.util.Json.parse(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
                if (res.isEmpty()) {
                    src.getServer().execute(() -> src.sendFailure(
                            Component.literal(Tr.t("Lieu introuvable : « " + q + " »."))));
                    return;
                }
                java.util.Map<String, Object> r = realworld.util.Json.obj(res.get(0));
                // A missing lat or lon field becomes "0". A value that cannot be parsed throws and
                // lands in the catch below.
                double lat = Double.parseDouble(realworld.util.Json.str(r.get("lat"), "0"));
                double lon = Double.parseDouble(realworld.util.Json.str(r.get("lon"), "0"));
                // When the result has no display_name, the travel message falls back to the query
                // text.
                String name = realworld.util.Json.str(r.get("display_name"), q);
                src.getServer().execute(() -> teleportTo(src, e, lat, lon, name));
            } catch (Exception ex) {
                src.getServer().execute(() -> src.sendFailure(
                        Component.literal(Tr.t("Recherche impossible : " + ex.getMessage()))));
            }
        });
        return 1;
    }

    private static int teleport(CommandContext<CommandSourceStack> c, double lat, double lon, String name) {
        EarthEngine e = engine(c.getSource());
        if (e == null) return 0;
        teleportTo(c.getSource(), e, lat, lon, name);
        return 1;
    }

    private static void teleportTo(CommandSourceStack src, EarthEngine e, double lat, double lon, String name) {
        ServerPlayer player = src.getPlayer();
        if (player == null) { src.sendFailure(Component.literal(Tr.t("Commande réservée aux joueurs."))); return; }
        int[] b = e.blockOf(lat, lon);
        // The world limit is checked on the computed block position. An out-of-range place is
        // refused before any chunk loading starts.
        if (Math.abs(b[0]) > 29_000_000 || Math.abs(b[1]) > 29_000_000) {
            src.sendFailure(Component.literal(Tr.t("Ce lieu est hors de la limite du monde Minecraft à cette échelle.")));
            return;
        }
        src.sendSuccess(() -> Component.literal(Tr.t("Voyage vers "
                + (name != null ? name : String.format(java.util.Locale.FRANCE, "%.5f, %.5f", lat, lon)) + " — génération de la région…")), false);
        // Charger d'abord les chunks d'arrivée, se poser ensuite sur le terrain réel.
        LiveWorld.ensureLoaded(src.getLevel(), b[0], b[1]);
        // The deadline is 300 000 ms, that is five minutes. An entry still waiting after that is
        // dropped without moving the player.
        synchronized (PENDING) { PENDING.add(new Pending(player.getUUID(), b[0], b[1], System.currentTimeMillis() + 300_000)); }
    }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post event) {
        // This check does not take the lock. An entry added at the same moment is simply picked up
        // on the next tick.
        if (PENDING.isEmpty()) return;
        synchronized (PENDING) {
            var it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                ServerPlayer pl = event.getServer().getPlayerList().getPlayer(p.player());
                // An entry is dropped when its player has disconnected or its deadline has passed.
                if (pl == null || System.currentTimeMillis() > p.deadline()) { it.remove(); continue; }
                ServerLevel level = pl.level();
                if (!LiveWorld.ensureLoaded(level, p.x(), p.z())) continue; // encore en génération
                // Shifting right by 4 gives the chunk coordinate and masking with 15 gives the
                // column inside it. For x = -17, the chunk is -2 and the local column is 15.
                // getChunkNow returns null while the chunk is not loaded, so the entry waits.
                net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(p.x() >> 4, p.z() >> 4);
                if (chunk == null) continue;
                // The player is placed two blocks above the MOTION_BLOCKING height and centred on
                // the block with +0.5. Their current yaw and pitch are kept.
                int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, p.x() & 15, p.z() & 15) + 1;
                pl.teleportTo(level, p.x() + 0.5, top + 1, p.z() + 0.5, java.util.Set.of(), pl.getYRot(), pl.getXRot(), true);
                it.remove();
            }
        }
    }
}
