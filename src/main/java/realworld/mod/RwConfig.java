/*
 * Stores the mod's settings and saved places in two files in the config directory. Feature
 * switches and free-form choices live in a Properties file keyed by string ids. Favourite, recent
 * and discovered places are three lists written to a sectioned text file. Both files are read
 * lazily on the first synchronized call, and each change is written back at once. Place lists are
 * matched by approximate flat distance, with radii of 30 m for favourites, 50 m for recents and
 * 400 m for discoveries.
 */
package realworld.mod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

public final class RwConfig {
    private RwConfig() {}

    // ====================================================================
    //  INTERRUPTEURS
    // ====================================================================

    /** Interrupteurs des fonctionnalités, avec leur défaut, libellé et aide. */
    public enum Key {
        /**
         * Each constant's id is the key used in the properties file; def applies while the file
         * has no entry for it.
         */
        HUD_COMPASS ("hud.boussole",      true,  "Boussole et repères",
                "Bande en haut de l'écran, avec les lieux marqués"),
        HUD_PLACE   ("hud.lieu",          true,  "Rue et commune",
                "Carte de lieu en haut à gauche"),
        HUD_COORDS  ("hud.coordonnees",   true,  "Coordonnées et altitude réelle",
                "Sous le nom du lieu"),
        HUD_MINIMAP ("hud.minicarte",     true,  "Mini-carte",
                "En bas à droite"),
        HUD_REGION  ("hud.regions",       true,  "Construction des régions",
                "Progression quand une région se génère"),
        HUD_TOASTS  ("hud.decouvertes",   true,  "Lieux découverts",
                "Notification et entrée dans le carnet"),
        HUD_COMMUNE ("hud.communes",      true,  "Entrée de commune",
                "Nom de la commune en grand à l'écran"),
        UI_TITLE    ("ui.menu_principal",  true,  "Nouveau menu principal",
                "Remplace l'écran titre du jeu"),
        UI_PAUSE    ("ui.pause",          true,  "Nouveau menu pause",
                "Dans les mondes Terre entière"),
        WORLD_WEATHER("monde.meteo_reelle", false, "Météo réelle",
                "Pluie, orage et beau temps du lieu (Open-Meteo)"),
        WORLD_SUN    ("monde.soleil_reel",  false, "Soleil réel",
                "Vrai lever et coucher du soleil du lieu, phase de la Lune du jour"),
        LIVE_TRAINS ("vivant.trains",      true,  "Trains SNCF en temps réel",
                "TER, TGV, Intercités aux vraies positions, avec leurs retards"),
        LIVE_BUSES  ("vivant.bus",         true,  "Bus et trams en temps réel",
                "Positions publiées par les réseaux (transport.data.gouv.fr)"),
        LIVE_PLANES ("vivant.avions",      true,  "Avions réels",
                "OpenSky Network ; vraie altitude sur l'étiquette"),
        LIVE_CARS   ("vivant.voitures",    true,  "Circulation réelle",
                "Voitures sur les routes, en nombre réel : comptages Bison Futé et Paris, sinon l'heure"),
        LIVE_SIGNALS("vivant.feux",        true,  "Feux tricolores",
                "Feux animés aux grands carrefours ; les voitures s'y arrêtent"),
        LIVE_PEDS   ("vivant.passants",    true,  "Passants",
                "Piétons sur les trottoirs, selon l'heure et l'animation du quartier"),
        LIVE_SHIPS  ("vivant.navires",     false, "Navires réels (AIS)",
                "Péniches, cargos : clé gratuite aisstream.io ci-dessous"),
        GEN_SIGNS   ("gen.panneaux",       true,  "Plaques de rue et numéros",
                "Noms des rues, numéros de maison, enseignes"),
        GEN_FURNITURE("gen.mobilier",      true,  "Mobilier urbain",
                "Lampadaires, bancs, abribus"),
        GEN_INTERIORS("gen.interieurs",    true,  "Intérieurs meublés",
                "Cuisines, chambres (niveau de détail élevé)"),
        GEN_ANIMALS ("gen.animaux",        true,  "Animaux et habitants",
                "Vaches dans les prés, villageois dans les bourgs"),
        GEN_FIELDS  ("gen.champs_reels",   true,  "Champs de cette semaine",
                "État des cultures d'après les images Sentinel-2"),
        GEN_SNOW    ("gen.neige_reelle",   true,  "Neige réelle",
                "Neige du moment d'après les satellites (MODIS)"),
        GEN_PRELOAD ("gen.prechargement",  true,  "Préchargement",
                "Télécharge à l'avance les régions où vous allez"),
        GEN_REPAIR  ("gen.rattrapage",     true,  "Rattrapage hors-ligne",
                "Refait les régions créées sans réseau quand il revient");

        /** Clé stockée dans le fichier. */
        public final String id;
        /**
         * Value returned by get while the properties file has no entry for this id.
         */
        public final boolean def;
        /** Libellé affiché dans la liste. */
        public final String label;
        /** Petite description servant de bulle d'aide. */
        public final String help;

        Key(String id, boolean def, String label, String help) {
            this.id = id; this.def = def; this.label = label; this.help = help;
        }
    }

    // ====================================================================
    //  RÉGLAGES CHOISIS — densité
    // ====================================================================

    /** Clés des choix (ceux qui ne sont ni un interrupteur ni une liste de lieux). */
    public static final String DENSITY     = "vivant.densite";

    /**
     * Maps the stored density choice to a multiplier: "basse" gives 0.5, "haute" gives 1.6, and
     * "normale", a missing entry or any unknown word gives 1.0.
     */
    public static double densityFactor() {
        return switch (str(DENSITY, "normale")) {
            case "basse" -> 0.5;
            case "haute" -> 1.6;
            default -> 1.0;
        };
    }
    /**
     * Key under which the AIS service key is stored as a plain string.
     */
    public static final String AIS_KEY    = "vivant.cle_aisstream";

    /** Un lieu noté : favori, récent ou découvert. */
    public record Place(String name, String detail, double lat, double lon) {
        /**
         * Serialises as name|detail|lat|lon; clean replaces any '|' in the text with '/', so "A|B"
         * is stored as "A/B" and cannot shift the fields.
         */
        String line() {
            return clean(name) + "|" + clean(detail) + "|" + lat + "|" + lon;
        }
        static Place parse(String l) {
            // A limit of -1 keeps empty trailing fields, so an empty detail still yields four
            // parts. Extra fields are ignored, and fewer than four parts or a bad number return
            // null.
            String[] p = l.split("\\|", -1);
            if (p.length < 4) return null;
            try {
                return new Place(p[0], p[1],
                        Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        private static String clean(String s) {
            // A null name or detail is written as an empty string, and newlines become spaces so
            // one place stays on one line.
            return s == null ? "" : s.replace('|', '/').replace('\n', ' ');
        }
    }

    /**
     * In-memory settings, filled by load and written back by saveProps.
     */
    private static final Properties PROPS = new Properties();
    /**
     * Public mutable lists; a change made directly through them reaches the file only when
     * savePlaces is called.
     */
    public static final List<Place> FAVORITES  = new ArrayList<>();
    public static final List<Place> RECENTS    = new ArrayList<>();
    public static final List<Place> DISCOVERED = new ArrayList<>();

    private static Path dir() { return FMLPaths.CONFIGDIR.get(); }

    /**
     * Set before reading, so an unreadable file is not retried and the defaults stay in force for
     * the session.
     */
    private static boolean loaded;

    /** Lit les fichiers une fois. Tolérant : un fichier absent ou illisible
     *  n'empêche pas le jeu de se lancer. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        Path p = dir().resolve("realworldmc.properties");
        if (Files.exists(p)) {
            try (var r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                PROPS.load(r);
            } catch (IOException e) {
                RealWorldMod.LOGGER.warn("Réglages illisibles : {}", e.toString());
            }
        }
        Path l = dir().resolve("realworldmc-lieux.txt");
        if (Files.exists(l)) {
            try {
                // Lines before the first section header have no target and are dropped, as are
                // lines that fail to parse.
                List<Place> target = null;
                for (String line : Files.readAllLines(l, StandardCharsets.UTF_8)) {
                    switch (line.trim()) {
                        case "[favoris]" -> target = FAVORITES;
                        case "[recents]" -> target = RECENTS;
                        case "[carnet]"  -> target = DISCOVERED;
                        default -> {
                            Place pl = Place.parse(line);
                            if (pl != null && target != null) target.add(pl);
                        }
                    }
                }
            } catch (IOException e) {
                RealWorldMod.LOGGER.warn("Lieux illisibles : {}", e.toString());
            }
        }
    }

    public static synchronized boolean get(Key k) {
        load();
        // Any stored value other than "true", ignoring case, reads as false.
        return Boolean.parseBoolean(PROPS.getProperty(k.id, Boolean.toString(k.def)));
    }
    public static synchronized void set(Key k, boolean v) {
        load();
        PROPS.setProperty(k.id, Boolean.toString(v));
        // Each change rewrites the whole properties file at once.
        saveProps();
    }

    public static synchronized String str(String id, String def) {
        load();
        return PROPS.getProperty(id, def);
    }
    public static synchronized void put(String id, String v) {
        load();
        PROPS.setProperty(id, v);
        saveProps();
    }

    /**
     * Only called from set and put, so it runs under the class lock.
     */
    private static void saveProps() {
        try (var w = Files.newBufferedWriter(dir().resolve("realworldmc.properties"),
                StandardCharsets.UTF_8)) {
            // Properties.store writes the comment text plus a timestamp line at the top and
            // escapes non-ASCII characters.
            PROPS.store(w, "TrueEarth — réglages");
        } catch (IOException e) {
            RealWorldMod.LOGGER.warn("Réglages non enregistrés : {}", e.toString());
        }
    }

    /**
     * Writes all three headers in the order load recognises, even when a list is empty, replacing
     * the whole file.
     */
    public static synchronized void savePlaces() {
        StringBuilder sb = new StringBuilder("[favoris]\n");
        for (Place p : FAVORITES) sb.append(p.line()).append('\n');
        sb.append("[recents]\n");
        for (Place p : RECENTS) sb.append(p.line()).append('\n');
        sb.append("[carnet]\n");
        for (Place p : DISCOVERED) sb.append(p.line()).append('\n');
        try {
            Files.writeString(dir().resolve("realworldmc-lieux.txt"), sb.toString(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            RealWorldMod.LOGGER.warn("Lieux non enregistrés : {}", e.toString());
        }
    }

    /** Vrai si le lieu est à moins de {@code meters} mètres de la position
     *  (distance approchée à plat). */
    private static boolean near(Place a, double lat, double lon, double meters) {
        // About 111,200 m per degree of latitude; longitude is scaled by the cosine of the
        // latitude, giving an equirectangular approximation. A latitude difference of 0.0003
        // degrees is about 33 m, which is outside a 30 m radius.
        double dy = (a.lat() - lat) * 111_200.0;
        double dx = (a.lon() - lon) * 111_200.0 * Math.cos(Math.toRadians(lat));
        // Squared distances are compared, which avoids a square root.
        return dx * dx + dy * dy < meters * meters;
    }

    public static synchronized boolean isFavorite(double lat, double lon) {
        load();
        return FAVORITES.stream().anyMatch(p -> near(p, lat, lon, 30));
    }

    /** Ajoute le lieu aux favoris, ou l'en retire s'il y est déjà. Retourne
     *  vrai s'il a été ajouté. */
    public static synchronized boolean toggleFavorite(Place p) {
        load();
        // Removes every favourite within 30 m, so a single toggle can clear several close entries.
        if (FAVORITES.removeIf(f -> near(f, p.lat(), p.lon(), 30))) {
            savePlaces();
            return false;
        }
        // New favourites go to the front of the list.
        FAVORITES.add(0, p);
        savePlaces();
        return true;
    }

    /** Déjà visité récemment ôte l'ancienne entrée, pour remonter en tête. */
    public static synchronized void addRecent(Place p) {
        load();
        // An entry is replaced when its name matches ignoring case or it lies within 50 m, so a
        // renamed spot or a same-named spot elsewhere is still deduplicated.
        RECENTS.removeIf(r -> r.name().equalsIgnoreCase(p.name())
                || near(r, p.lat(), p.lon(), 50));
        RECENTS.add(0, p);
        while (RECENTS.size() > 8) RECENTS.remove(RECENTS.size() - 1);
        savePlaces();
    }

    /** Ajoute un lieu au carnet s'il n'y est pas — un nom déjà noté dans la
     *  même zone ne se redécouvre pas. Retourne vrai si c'est nouveau. */
    public static synchronized boolean discover(Place p) {
        load();
        // Locale.ROOT keeps lowercasing independent of the system language.
        String key = p.name().toLowerCase(java.util.Locale.ROOT);
        // An entry counts as already discovered only if both the name matches and it lies within
        // 400 m; the same name 1 km away is recorded as new. The list has no size limit.
        if (DISCOVERED.stream().anyMatch(d ->
                d.name().toLowerCase(java.util.Locale.ROOT).equals(key)
                && near(d, p.lat(), p.lon(), 400))) return false;
        DISCOVERED.add(0, p);
        savePlaces();
        return true;
    }
}
