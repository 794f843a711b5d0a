package realworld.geo;

/**
 * Projection lat/lon → coordonnées bloc : équirectangulaire locale à échelle
 * métrique, ou Web Mercator ancrée. Échelle 1.0 = 1 bloc/mètre.
 * +X = Est, +Z = Sud (Minecraft Z+ = Sud).
 */
public final class Projection {
    public final double south, west, north, east;
    public final double lat0, lon0;
    public final double scale;
    // mètres par degré, calculés à la latitude centrale
    private final double mPerDegLat;
    private final double mPerDegLon;
    // Mode Mercator : X/Z restent des coordonnées de bloc globales via
    // k = R·scale·cos(lat0) ; la région est purement informative.
    private final boolean mercator;
    private final double k, m0;

    public Projection(double south, double west, double north, double east, double scale) {
        this.south = south; this.west = west; this.north = north; this.east = east; this.scale = scale;
        this.lat0 = (south + north) / 2.0;
        this.lon0 = (west + east) / 2.0;
        double phi = Math.toRadians(lat0);
        // Formules WGS84 (mètres par degré)
        this.mPerDegLat = 111132.92 - 559.82 * Math.cos(2 * phi) + 1.175 * Math.cos(4 * phi);
        this.mPerDegLon = 111412.84 * Math.cos(phi) - 93.5 * Math.cos(3 * phi);
        this.mercator = false;
        this.k = 0;
        this.m0 = 0;
    }

    /** Projection Web Mercator ancrée en (lat0,lon0) ; k fixé depuis nominalScale. */
    private Projection(double lat0, double lon0, double nominalScale, double south, double west, double north, double east) {
        this.south = south; this.west = west; this.north = north; this.east = east;
        this.lat0 = lat0; this.lon0 = lon0;
        this.mercator = true;
        // k is set so that at lat0 one metre equals nominalScale blocks. With lat0 = 60° and scale
        // 1, k ≈ 3,189,068.5 blocks per radian.
        this.k = 6378137.0 * nominalScale * Math.cos(Math.toRadians(lat0));
        this.m0 = mercY(lat0);
        // échelle locale à la latitude centrale de la région (latitude d'ancre si non bornée)
        double latC = Double.isNaN(south) ? lat0 : (south + north) / 2.0;
        // Mercator stretches by 1/cos(lat), so the local blocks per metre at latC is
        // nominal·cos(lat0)/cos(latC). An anchor at 0° with a region centred at 60° gives twice
        // the nominal scale.
        this.scale = nominalScale * Math.cos(Math.toRadians(lat0)) / Math.cos(Math.toRadians(latC));
        this.mPerDegLat = 0; this.mPerDegLon = 0;
    }

    /** Mercator ancré, région non bornée (tout point du globe projetable). */
    public static Projection mercator(double lat0, double lon0, double nominalScale) {
        return new Projection(lat0, lon0, nominalScale, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    /** Même ancre/échelle, région informative. */
    public Projection region(double south, double west, double north, double east) {
        if (!mercator) throw new IllegalStateException("région : projection Mercator uniquement");
        // Going through nominalScale() rebuilds the same k and anchor, so block coordinates stay
        // identical across regions.
        return new Projection(lat0, lon0, nominalScale(), south, west, north, east);
    }

    /** Région couvrant les blocs cx0..cx1 × cz0..cz1. */
    public Projection regionForBlocks(int cx0, int cz0, int cx1, int cz1) {
        // Z grows southward, so cz1+1 gives the south edge and cz0 the north edge. The +1 covers
        // the far side of the last block.
        return region(lat(cz1 + 1), lon(cx0), lat(cz0), lon(cx1 + 1));
    }

    public boolean isMercator() { return mercator; }

    /** Échelle nominale : blocs/mètre effectifs à la latitude de l'ancre. */
    public double nominalScale() {
        // Inverts the k formula from the Mercator constructor.
        return mercator ? k / (6378137.0 * Math.cos(Math.toRadians(lat0))) : scale;
    }

    private static double mercY(double lat) {
        // The clamp to ±85° keeps tan finite. lat() does not undo it, so latitudes beyond ±85°
        // come back as ±85°.
        double phi = Math.toRadians(Math.max(-85, Math.min(85, lat)));
        return Math.log(Math.tan(Math.PI / 4 + phi / 2));
    }

    // Rayon équatorial WGS84.
    private static final double R = 6378137.0;

    public double x(double lon) {
        return mercator ? Math.toRadians(lon - lon0) * k : (lon - lon0) * mPerDegLon * scale;
    }

    // Z croît vers le Sud : une latitude plus grande donne un Z plus petit.
    public double z(double lat) {
        return mercator ? -(mercY(lat) - m0) * k : -(lat - lat0) * mPerDegLat * scale;
    }

    public double lon(double x) {
        return mercator ? lon0 + Math.toDegrees(x / k) : x / (mPerDegLon * scale) + lon0;
    }

    public double lat(double z) {
        if (!mercator) return -z / (mPerDegLat * scale) + lat0;
        // Inverse of mercY.
        return Math.toDegrees(2 * Math.atan(Math.exp(-z / k + m0)) - Math.PI / 2);
    }

    /** Bornes en blocs de la région. */
    public int minX() { return (int) Math.floor(x(west)); }
    public int maxX() { return (int) Math.ceil(x(east)); }
    public int minZ() { return (int) Math.floor(z(north)); }
    public int maxZ() { return (int) Math.ceil(z(south)); }

    /**
     * These are spherical approximations, independent of the projection mode.
     */
    public double widthMeters() { return (east - west) * 111320.0 * Math.cos(Math.toRadians((south + north) / 2.0)); }
    public double heightMeters() { return (north - south) * 111132.0; }
}
