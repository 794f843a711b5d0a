package realworld.mod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import realworld.geo.Projection;

/**
 * État côté client du monde « Terre entière » : les réglages reçus du serveur, la projection
 * bloc↔lieu, la position réelle du joueur et la localisation courante (rue / commune),
 * rafraîchie par géocodage inverse (Nominatim) au fil du voyage.
 */
public final class EarthClient {
    /**
     * Written by receive() and read from other threads, so it stays volatile. Like projection, it
     * is only ever replaced whole.
     */
    private static volatile EarthInfo info;
    private static volatile Projection projection;
    // Heure de réception du dernier EarthInfo : active() expire après 5 s sans paquet.
    private static volatile long infoTime;
    /** Horodatage du dernier changement de la raison d'écart reçue du serveur. */
    public static volatile long problemTime;
    private static volatile Location location;

    /** Localisation courante résolue à partir des coordonnées GPS du joueur. */
    public record Location(String road, String commune, String county, String feature, String featureKind) {}
    /**
     * 999 lies outside any latitude or longitude, so the first tick after reset() always counts as
     * moved far enough and starts a lookup.
     */
    private static double lastLookupLat = 999;
    private static double lastLookupLon = 999;
    private static long lastLookupTime;
    /**
     * At most one reverse lookup runs at a time. The async task clears this in its finally block,
     * even when the lookup fails.
     */
    private static volatile boolean lookupBusy;

    /** Communes déjà traversées depuis l'entrée dans le monde. */
    public static final java.util.Set<String> communes = new java.util.HashSet<>();
    /**
     * NaN means there is no previous position. The first active tick after reset() only records
     * the position and adds no distance.
     */
    private static double lastX = Double.NaN;
    private static double lastZ;

    private EarthClient() {}

    /**
     * The projection is assigned before info. active() needs both to be non-null.
     */
    static void receive(EarthInfo i) {
        EarthInfo old = info;
        // Les coordonnées d'origine ou l'échelle ont-elles changé ?
        // On reconstruit la projection uniquement si nécessaire.
        if (old == null || old.originLat() != i.originLat() || old.originLon() != i.originLon()
                || old.scale() != i.scale()) {
            // Rebuilt only when origin or scale change. Packets that change only pending or
            // problem keep the existing projection.
            projection = Projection.mercator(i.originLat(), i.originLon(), i.scale());
        }
        // Une nouvelle raison d'écart ré-arme son annonce côté client.
        if (old == null || !old.problem().equals(i.problem())) problemTime = System.currentTimeMillis();
        info = i;
        infoTime = System.currentTimeMillis();
    }

    /**
     * Called when the player leaves the world, so the next world starts with no distance, communes
     * or target.
     */
    static void reset() {
        info = null;
        projection = null;
        location = null;
        target = null;
        lastLookupLat = 999;
        lastLookupLon = 999;
        traveledM = 0;
        communes.clear();
        lastX = Double.NaN;
    }

    /** Vrai si une partie « Terre entière » TrueEarth est en cours. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        // Jeu en pause : plus aucun paquet n'est reçu, on garde donc le dernier
        // état reçu au lieu de le laisser expirer.
        return info != null && projection != null && mc.level != null
                && (mc.isPaused() || System.currentTimeMillis() - infoTime < 5000);
    }

    public static EarthInfo info() { return info; }
    public static Location location() { return location; }
    /** Échelle courante (blocs/m), 1 par défaut. */
    public static double scale() { EarthInfo i = info; return i == null ? 1.0 : i.scale(); }

    // ====================================================================
    //  Projection bloc ↔ lieu
    // ====================================================================

    public static Projection projection() { return projection; }

    /** Coordonnées {lat, lon} correspondant à un bloc (x, z). */
    public static double[] latLon(double x, double z) {
        Projection p = projection;
        // Returns null until the first EarthInfo arrives. Latitude comes from z and longitude from
        // x.
        return p == null ? null : new double[]{p.lat(z), p.lon(x)};
    }

    /** Position {bloc x, bloc z} correspondant à une latitude / longitude. */
    public static double[] block(double lat, double lon) {
        Projection p = projection;
        return p == null ? null : new double[]{p.x(lon), p.z(lat)};
    }

    /** Altitude réelle (m NGF) à une hauteur bloc : le niveau mer est au 0 NGF,
     *  hauteurs compressées au-delà de 3000 m. */
    public static double altitude(double y) {
        double h = y - realworld.gen.WorldGenerator.SEA_Y;
        // The height is in blocks above SEA_Y. Above 3000 the excess is stretched by 1/0.09, so
        // 3090 gives 3000 + 90/0.09 = 4000. The result is then divided by the scale.
        if (h > 3000) h = 3000 + (h - 3000) / 0.09;
        return h / scale();
    }

    // ====================================================================
    //  Suivi du voyage + géocodage inverse (décor HUD)
    // ====================================================================

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        if (pl == null || mc.level == null) {
            if (info != null) reset();       // quitter la partie efface l'état
            return;
        }
        // Jeu en pause : on rafraîchit infoTime pour que le panneau garde les
        // derniers réglages reçus.
        if (mc.isPaused() && info != null) infoTime = System.currentTimeMillis();
        // From here on the projection is set, so latLon() below cannot return null.
        if (!active()) return;
        // Distance réelle parcourue (les sauts de téléportation sont ignorés).
        if (!Double.isNaN(lastX)) {
            double d = Math.hypot(pl.getX() - lastX, pl.getZ() - lastZ);
            // A jump of 200 blocks or more in one tick counts as a teleport. Dividing by blocks/m
            // gives metres: 10 blocks at scale 2 is 5 m.
            if (d < 200) traveledM += d / scale();
        }
        lastX = pl.getX();
        lastZ = pl.getZ();

        // Nouvelle localisation si le joueur s'est déplacé de plus de 35 m, au plus toutes les 4 s.
        double[] ll = latLon(pl.getX(), pl.getZ());
        long now = System.currentTimeMillis();
        // Flat-earth approximation: one degree of latitude is 111,200 m, and longitude is shrunk
        // by cos(lat). At 45°, 0.001° of longitude is about 78.6 m.
        double moved = Math.hypot((ll[0] - lastLookupLat) * 111_200, (ll[1] - lastLookupLon) * 111_200 * Math.cos(Math.toRadians(ll[0])));
        if (!lookupBusy && moved > 35 && now - lastLookupTime > 4_000) {
            lookupBusy = true;
            lastLookupTime = now;
            // Recorded before the request, so a failed lookup is not retried until the player
            // moves another 35 m.
            lastLookupLat = ll[0];
            lastLookupLon = ll[1];
            // Position arrondie à ~10 m.
            double lat = Math.round(ll[0] * 1e4) / 1e4;
            double lon = Math.round(ll[1] * 1e4) / 1e4;
            // Runs on the common pool so the HTTP call never blocks the client tick.
            java.util.concurrent.CompletableFuture.runAsync(() -> {
                try { lookup(lat, lon); }
                catch (Exception e) {
                    realworld.mod.RealWorldMod.LOGGER.debug("Géocodage inverse indisponible : {}", e.toString());
                } finally { lookupBusy = false; }
            });
        }
    }

    /**
     * Runs off the client thread. Results reach the HUD only through volatile fields.
     */
    private static void lookup(double lat, double lon) throws Exception {
        String url = String.format(java.util.Locale.ROOT,
                "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=18&addressdetails=1&accept-language=fr&lat=%.4f&lon=%.4f", lat, lon);
        java.util.Map<String, Object> r = realworld.util.Json.obj(realworld.util.Json
                .parse(new String(realworld.util.Http.get(url, "Nominatim", true), java.nio.charset.StandardCharsets.UTF_8)));
        java.util.Map<String, Object> a = realworld.util.Json.obj(r.get("address"));
        // The first non-empty key in the listed order wins. "hamlet" can fill both road and
        // commune.
        String road = first(a, "road", "pedestrian", "footway", "path", "square", "neighbourhood", "hamlet");
        String commune = first(a, "city", "town", "village", "municipality", "hamlet");
        String county = first(a, "county", "state_district", "state", "country");
        String name = realworld.util.Json.str(r.get("name"), "");
        String category = realworld.util.Json.str(r.get("category"), "");
        String type = realworld.util.Json.str(r.get("type"), "");
        // && binds tighter than ||, so each category is paired with its own type list. A place
        // without a name is never notable.
        boolean notable = !name.isEmpty() && (category.equals("historic")
                || category.equals("tourism")
                || category.equals("amenity") && java.util.Set.of("place_of_worship", "townhall", "library", "theatre", "museum", "school", "university", "hospital", "marketplace", "fountain").contains(type)
                || category.equals("railway") && type.equals("station")
                || category.equals("leisure") && type.equals("park")
                || category.equals("building") && java.util.Set.of("church", "cathedral", "chapel", "castle", "train_station").contains(type));
        Location loc = new Location(road, commune, county, notable ? name : "", notable ? kind(category, type) : "");
        Location prev = location;
        location = loc;
        // Entrée dans une autre commune → bannière ; l'ensemble communes alimente le compteur HUD.
        if (!commune.isEmpty() && (prev == null || !commune.equals(prev.commune()))) {
            boolean first = communes.add(commune);
            // When prev is null, the banner shows only if the commune is new to the set.
            if (prev != null || first) { communeBanner = commune; communeBannerTime = System.currentTimeMillis(); }
        }
        if (notable) {
            RwConfig.Place p = new RwConfig.Place(name,
                    kind(category, type) + (commune.isEmpty() ? "" : " · " + commune), lat, lon);
            // Toast uniquement si le lieu entre au catalogue d'exploration.
            if (realworld.mod.RwConfig.discover(p)) { toast = p; toastTime = System.currentTimeMillis(); }
        }
    }

    /**
     * Returns "" when no key holds a non-empty string.
     */
    private static String first(java.util.Map<String, Object> a, String... keys) {
        for (String k : keys) {
            String v = realworld.util.Json.str(a.get(k), "");
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    static String kind(String category, String type) {
        // The type is matched first. Only unknown types fall back on the category.
        return switch (type) {
            case "place_of_worship", "church", "cathedral", "chapel" -> "Lieu de culte";
            case "townhall" -> "Mairie";
            case "library" -> "Bibliothèque";
            case "theatre" -> "Théâtre";
            case "museum" -> "Musée";
            case "school" -> "École";
            case "university" -> "Université";
            case "hospital" -> "Hôpital";
            case "marketplace" -> "Marché";
            case "fountain" -> "Fontaine";
            case "station", "train_station" -> "Gare";
            case "park" -> "Parc";
            case "castle" -> "Château";
            default -> category.equals("historic") ? "Monument"
                    : category.equals("tourism") ? "Site touristique" : "Lieu";
        };
    }

    // ====================================================================
    //  Boussole vers le lieu cible (décor HUD)
    // ====================================================================

    /** Distance (m réels) et cap (degrés, 0 = nord) depuis le joueur vers un lieu, ou {@code null}. */
    public static double[] toward(double lat, double lon) {
        LocalPlayer pl = Minecraft.getInstance().player;
        double[] b = block(lat, lon);
        if (pl == null || b == null) return null;
        double dx = b[0] - pl.getX(), dz = b[1] - pl.getZ();
        // Clockwise from north (-Z): a target at +X gives 90, and a target at -Z gives 0.
        double bearing = Math.toDegrees(Math.atan2(dx, -dz));   // Minecraft : -Z = nord
        // The distance is converted from blocks to metres. Adding 360 and taking % 360 maps
        // atan2's range onto [0, 360).
        return new double[]{Math.hypot(dx, dz) / scale(), (bearing + 360) % 360};
    }

    // Lieu ciblé pour la boussole.
    public static volatile RwConfig.Place target;
    // Bandeau affiché à l'entrée d'une nouvelle commune.
    public static volatile String communeBanner;
    public static volatile long communeBannerTime;
    // Toast du dernier lieu découvert et son horodatage (epoch ms).
    public static volatile RwConfig.Place toast;
    public static volatile long toastTime;
    // Compteur HUD : distance réelle parcourue (m).
    public static double traveledM;
}
