/*
 * Holds generation options as public mutable fields, builds them from a parsed JSON map, and
 * rejects bad input with UserError carrying French user-facing messages. fromJson fills each
 * field, using a default for absent keys, and always ends by calling validate. validate checks the
 * bounding box, polar limit, scale, area and column caps, the Mapillary token and the world-name
 * characters, in that order. copy duplicates every field into a new instance.
 */
package realworld.gen;

import java.nio.file.Path;
import java.util.Map;

import realworld.util.Json;
import realworld.util.UserError;

/** Generation settings, with validation and size guards. */
public final class Settings {
    /**
     * Bounding box in degrees. fromJson leaves these as NaN when a value is absent, and validate
     * reports NaN as no area selected.
     */
    public double south, west, north, east;
    /**
     * validate enforces the range 0.25–4.
     */
    public double scale = 1.0;          // blocks per metre
    public enum Detail { LOW, MEDIUM, HIGH }
    public Detail detail = Detail.MEDIUM;
    /**
     * When true, validate requires a non-blank mapillaryToken.
     */
    public boolean mapillary = false;   // opt-in: user's own Mapillary access token
    public String mapillaryToken = null;
    public boolean ortho = false;       // opt-in
    public boolean signs = true;
    public boolean furniture = true;
    public boolean interiors = true;
    public boolean animals = true;
    public boolean modBlocks = false;   // opt-in
    public boolean liveFields = true;   // opt-out
    public boolean liveSnow = true;     // opt-out
    /**
     * The default must itself satisfy the name pattern in validate.
     */
    public String worldName = "Monde réel";
    public Path savesDir = defaultSavesDir();

    /**
     * Compared with the approximate flat-earth area computed in validate.
     */
    public static final double MAX_AREA_KM2 = 1.5;      // ~ one small neighbourhood
    /**
     * Compared with the product of the box's width and depth in blocks.
     */
    public static final long MAX_COLUMNS = 2_500_000;   // hard cap on surface area

    /** Default Minecraft saves folder for this OS (Windows / macOS / Linux). */
    public static Path defaultSavesDir() {
        // When APPDATA is set it wins, whatever os.name reports.
        String appdata = System.getenv("APPDATA");
        String home = System.getProperty("user.home");
        // The empty default keeps os.name from being null before the contains check.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (appdata != null) return Path.of(appdata, ".minecraft", "saves");
        if (os.contains("mac")) return Path.of(home, "Library", "Application Support", "minecraft", "saves");
        return Path.of(home, ".minecraft", "saves");
    }

    /** Independent copy of these settings. */
    public Settings copy() {
        // Fields are copied one by one, so any new field has to be added here too. Sharing Path
        // and String values is harmless because both types are immutable.
        Settings c = new Settings();
        c.south = south; c.west = west; c.north = north; c.east = east;
        c.scale = scale; c.detail = detail; c.mapillary = mapillary;
        c.mapillaryToken = mapillaryToken; c.ortho = ortho; c.signs = signs;
        c.furniture = furniture; c.interiors = interiors; c.animals = animals;
        c.liveFields = liveFields; c.liveSnow = liveSnow;
        c.modBlocks = modBlocks; c.worldName = worldName; c.savesDir = savesDir;
        return c;
    }

    public static Settings fromJson(Map<String, Object> m) throws UserError {
        Settings s = new Settings();
        // NaN as the fallback lets validate tell a missing coordinate apart from a real 0°.
        s.south = Json.num(m.get("south"), Double.NaN);
        s.west = Json.num(m.get("west"), Double.NaN);
        s.north = Json.num(m.get("north"), Double.NaN);
        s.east = Json.num(m.get("east"), Double.NaN);
        s.scale = Json.num(m.get("scale"), 1.0);
        // Any unrecognised detail value falls back to MEDIUM.
        s.detail = switch (Json.str(m.get("detail"), "medium")) {
            case "low" -> Detail.LOW;
            case "high" -> Detail.HIGH;
            default -> Detail.MEDIUM;
        };
        // Opt-in flags become true only for a Boolean true. A string "true" or an absent key
        // leaves them false.
        s.mapillary = Boolean.TRUE.equals(m.get("mapillary"));
        s.ortho = Boolean.TRUE.equals(m.get("ortho"));
        s.modBlocks = Boolean.TRUE.equals(m.get("modBlocks"));
        // Opt-out flags stay true unless the value is exactly Boolean false, so an absent key
        // keeps them on.
        s.signs = !Boolean.FALSE.equals(m.get("signs"));
        s.furniture = !Boolean.FALSE.equals(m.get("furniture"));
        s.interiors = !Boolean.FALSE.equals(m.get("interiors"));
        s.animals = !Boolean.FALSE.equals(m.get("animals"));
        s.liveFields = !Boolean.FALSE.equals(m.get("liveFields"));
        s.liveSnow = !Boolean.FALSE.equals(m.get("liveSnow"));
        s.mapillaryToken = Json.str(m.get("mapillaryToken"), "").trim();
        // A blank token falls back to the MAPILLARY_TOKEN environment variable, which may be unset
        // and give null.
        if (s.mapillaryToken.isEmpty()) s.mapillaryToken = System.getenv("MAPILLARY_TOKEN");
        String name = Json.str(m.get("worldName"), "").trim();
        // A blank name keeps the default world name.
        if (!name.isEmpty()) s.worldName = name;
        String dir = Json.str(m.get("savesDir"), "").trim();
        if (!dir.isEmpty()) s.savesDir = Path.of(dir);
        // Validating before returning means fromJson hands out only settings that passed every
        // check.
        s.validate();
        return s;
    }

    public void validate() throws UserError {
        if (Double.isNaN(south) || Double.isNaN(west) || Double.isNaN(north) || Double.isNaN(east))
            throw new UserError("Aucune zone sélectionnée : dessinez un rectangle sur la carte.");
        // Also rejects a zero-width or zero-height box.
        if (south >= north || west >= east)
            throw new UserError("Zone invalide (coordonnées inversées).");
        if (Math.abs(south) > 84 || Math.abs(north) > 84)
            throw new UserError("Les régions polaires (au-delà de 84°) ne sont pas prises en charge.");
        if (scale < 0.25 || scale > 4.0)
            throw new UserError("L'échelle doit être comprise entre 0,25 et 4 blocs par mètre.");

        // Uses 111.2 km per degree of latitude, with longitude shrunk by the cosine of the
        // mid-latitude. Example: a 0.01° square at 45° gives h = 1.112 km and w ≈ 0.786 km, so
        // about 0.87 km², which passes the area check.
        double h = (north - south) * 111.2;
        double w = (east - west) * 111.2 * Math.cos(Math.toRadians((north + south) / 2));
        double areaKm2 = h * w;
        if (areaKm2 > MAX_AREA_KM2)
            throw new UserError(String.format(
                    "La zone fait %.2f km² ; ce prototype est limité à %.1f km² (un petit quartier). Réduisez la sélection.",
                    areaKm2, MAX_AREA_KM2));
        // Each side is truncated to whole blocks before multiplying. Continuing the example, scale
        // 1 gives 1112 × 786 = 874,032 columns, which passes. Scale 2 gives 2224 × 1572 =
        // 3,496,128, which is rejected and reported as 3 million columns.
        long cols = (long) (h * 1000 * scale) * (long) (w * 1000 * scale);
        if (cols > MAX_COLUMNS)
            throw new UserError("Zone trop grande pour cette échelle (" + (cols / 1_000_000)
                    + " millions de colonnes). Réduisez l'échelle ou la zone.");
        if (mapillary && (mapillaryToken == null || mapillaryToken.isBlank()))
            throw new UserError("L'option Mapillary nécessite un jeton d'accès gratuit "
                    + "(mapillary.com → Dashboard → Developers). Saisissez-le ou décochez l'option.");
        // Accepts 1–60 characters drawn from Unicode letters, digits, space and _ - ' ( ) . ,
        if (!worldName.matches("[\\p{L}\\p{N} _\\-'().,]{1,60}"))
            throw new UserError("Nom de monde invalide : utilisez lettres, chiffres, espaces et - _ ' ( ) . , (60 caractères max).");
    }
}
