/*
 * Wraps one map feature as a building. The constructor keeps the largest outer ring and reads the
 * height, level and roof tags into metres. It then rasterizes all outer rings, minus the inner
 * ones, into a boolean cell mask over a padded bounding box. Roof height defaults depend on
 * halfWidthMeters, which divides by the shared static scaleHint, so scaleHint must be set before
 * any Building is built. Other code can then use in() to test cells and edges() to walk polygon
 * edges; many public fields are not set in this class.
 */
package realworld.gen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import realworld.data.Osm;
import realworld.geo.Raster;

/** A building polygon with derived attributes. */
public final class Building {
    public final Osm.Feature f;
    public final boolean part;          // building:part, or raised above the ground by min_height
    public final double[][] ring;       // world coords (x,z), largest outer ring
    public double heightM, minHeightM, roofHeightM;
    public Integer levels;
    public String roofShape, type;
    public Architecture.Kind kind = Architecture.Kind.OTHER;
    public Architecture.Region region = Architecture.Region.WORLD;
    public boolean chimney, eaves;
    public boolean dormers;
    /** False when the height is a pure guess (no height/levels tag). */
    public boolean heightKnown = true;
    /** Index of the ring edge facing the assigned road (door wall), -1 = auto. */
    public int doorEdge = -1;
    public String shopName, shopType;
    /** Mairie / hôtel de ville. */
    public boolean townhall;
    public String service;
    public String store;
    public boolean warehouse;
    /** Nombre de commerces au rez-de-chaussée. */
    public int shopCount;
    /** Gare ferroviaire. */
    public boolean terminal;
    public double lat, lon;
    public Integer year;                // construction year
    /** Palette de façade. */
    public FacadeStyle style;
    /** Bloc de toiture imposé, null sinon. */
    public String roofBlock;

    /** World-origin bounding box + coverage mask (true = inside polygon). */
    public int x0, z0, w, h, count;
    /**
     * Row-major mask of w * h cells; world cell (x, z) sits at index (z - z0) * w + (x - x0).
     */
    public boolean[] cells;
    /**
     * Integer.MIN_VALUE marks it as unset; nothing in this class changes it.
     */
    public int baseY = Integer.MIN_VALUE;

    /** Picks the largest outer ring, then derives the heights and the cell mask. */
    public Building(Osm.Feature f) {
        this.f = f;
        Double mh0 = meters(f.tag("min_height"));
        // A min_height above 0.5 m also makes it a part. A raised building then gets no 0.5 m
        // plinth in parseTags.
        this.part = (!f.has("building") && f.has("building:part"))
                || (mh0 != null && mh0 > 0.5);
        // Expects at least one outer ring. Because the comparison is strict, ties keep the earlier
        // ring.
        double[][] best = f.outers.get(0);
        for (double[][] r : f.outers) if (Raster.area(r) > Raster.area(best)) best = r;
        this.ring = best;
        this.type = f.has("building") ? f.tag("building") : f.tag("building:part");
        // ring must already be set, because parseTags reads it through halfWidthMeters for default
        // roof heights.
        parseTags();
        rasterize();
    }

    /**
     * Commas become decimal points, a trailing ft or ' scales by 0.3048, and other non-numeric
     * characters are stripped. For example, "12,5 m" gives 12.5 and "30ft" gives 9.144. Null
     * input, input left empty, or text that fails to parse (such as "1.2.3") gives null.
     */
    static Double meters(String v) {
        if (v == null) return null;
        try {
            v = v.trim().toLowerCase(java.util.Locale.ROOT).replace(',', '.');
            double factor = 1.0;
            if (v.endsWith("ft") || v.endsWith("'")) {
                factor = 0.3048;
                v = v.replaceAll("(ft|')$", "");
            }
            v = v.replaceAll("[^0-9.\\-]", "");
            if (v.isEmpty()) return null;
            return Double.parseDouble(v) * factor;
        } catch (NumberFormatException e) { return null; }
    }

    /**
     * Reuses the metre parser and then rounds with Math.round, so "2.6" gives 3.
     */
    private static Integer integer(String v) {
        Double d = meters(v);
        return d == null ? null : (int) Math.round(d);
    }

    private void parseTags() {
        levels = integer(f.tag("building:levels"));
        // Incohérences de données : jamais moins de 0 ni plus de 200 étages.
        if (levels != null && (levels < 0 || levels > 200)) levels = null;
        Integer roofLevels = integer(f.tag("roof:levels"));
        Integer minLevel = integer(f.tag("building:min_level"));
        roofShape = f.tag("roof:shape");
        if (roofShape == null) {
            boolean house = Set.of("house", "detached", "semidetached_house", "farm",
                    "bungalow", "cabin", "terrace", "barn", "farm_auxiliary",
                    "church", "chapel").contains(type);
            roofShape = house ? "gabled" : "flat";
        }

        Double h = meters(f.tag("height"));
        Double mh = meters(f.tag("min_height"));
        Double rh = meters(f.tag("roof:height"));
        // With no roof:height, each roof level counts as 3 m.
        if (rh == null && roofLevels != null) rh = roofLevels * 3.0;
        double halfWidth = halfWidthMeters();
        // Otherwise the roof height comes from the shape and the half width, with a cap. For
        // example, a gabled roof on a 10-block-wide footprint at scaleHint 1 gives min(5 * 0.7, 9)
        // = 3.5 m.
        if (rh == null) rh = switch (roofShape) {
            case "flat" -> 0.0;
            case "gabled", "hipped", "half-hipped", "pyramidal", "gambrel",
                 "mansard", "saltbox", "side_hipped" ->
                    Math.min(halfWidth * 0.7, 9.0);
            case "dome", "onion", "round" -> Math.min(halfWidth, 15.0);
            case "skillion" -> Math.min(halfWidth * 0.5, 4.0);
            default -> Math.min(halfWidth * 0.6, 6.0);
        };

        heightKnown = h != null || levels != null;
        if (h == null) {
            // Each level counts as 3 m, plus the roof, plus 0.5 m for a whole building. For
            // example, 4 levels with a 3.5 m roof give 12 + 3.5 + 0.5 = 16 m. A tagged height
            // already includes the roof, so rh is not added to it.
            if (levels != null) h = levels * 3.0 + rh + (part ? 0.0 : 0.5);
            else h = defaultHeight() + rh;
        }
        if (mh == null) mh = minLevel != null ? minLevel * 3.0 : 0.0;
        // Keep a non-flat roof shorter than the body.
        if (rh > h - mh - 2 && !"flat".equals(roofShape)) rh = Math.max(0, (h - mh) * 0.5);

        this.heightM = h;
        // Clamped to [0, h - 1] so that at least 1 m of body stays above the base; it becomes 0
        // when h is under 1 m.
        this.minHeightM = Math.max(0, Math.min(mh, h - 1));
        this.roofHeightM = rh;
    }

    /**
     * Body height in metres by type, without the roof. A null or unknown type gives 8.
     */
    private double defaultHeight() {
        if (type == null) return 8;
        return switch (type) {
            case "house", "detached", "semidetached_house", "bungalow",
                 "terrace", "cabin" -> 6;
            case "garage", "garages", "shed", "carport", "kiosk", "hut",
                 "toilets" -> 3;
            case "roof" -> 4;
            case "apartments", "residential", "office", "hotel", "hospital" -> 15;
            case "commercial", "retail", "school", "university",
                 "public", "civic", "government" -> 10;
            case "industrial", "warehouse", "hangar", "farm_auxiliary",
                 "barn" -> 8;
            case "church", "cathedral", "chapel", "mosque", "temple",
                 "synagogue" -> 15;
            default -> 8;
        };
    }

    /** Half of the building's width across its main horizontal axis. */
    double halfWidthMeters() {
        // Projects every vertex onto the normal of mainAxis and takes half the spread. For
        // example, a 20 x 10 rectangle with its long edge along x gives normal (0, 1), spread 10
        // and half width 5. With roof:orientation=across the axis is turned, so the long side is
        // measured instead.
        double[] axis = mainAxis();
        double nx = -axis[1], nz = axis[0];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double[] p : ring) {
            double u = p[0] * nx + p[1] * nz;
            min = Math.min(min, u);
            max = Math.max(max, u);
        }
        return (max - min) / 2 / scaleHint;
    }

    /** metres = world-blocks / scaleHint */
    public static double scaleHint = 1.0;

    /** Unit vector of the longest ring edge. */
    public double[] mainAxis() {
        // Stays (1, 0) when the ring has fewer than two points.
        double best = -1, ax = 1, az = 0;
        for (int i = 0; i + 1 < ring.length; i++) {
            double dx = ring[i + 1][0] - ring[i][0], dz = ring[i + 1][1] - ring[i][1];
            double len = Math.hypot(dx, dz);
            if (len > best) { best = len; ax = dx / len; az = dz / len; }
        }
        // roof:orientation=across → ridge runs perpendicular to the main edge
        if ("across".equals(f.tag("roof:orientation"))) { double t = ax; ax = -az; az = t; }
        return new double[] { ax, az };
    }

    private void rasterize() {
        // The box spans all outer rings, not only the chosen ring.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[][] r : f.outers)
            for (double[] p : r) {
                minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
                minZ = Math.min(minZ, p[1]); maxZ = Math.max(maxZ, p[1]);
            }
        // Pads the box by a margin on each side. For example, x in [3.2, 7.8] gives x0 = 2 and w =
        // 8 - 2 + 2 = 8, covering cells 2 to 9.
        x0 = (int) Math.floor(minX) - 1;
        z0 = (int) Math.floor(minZ) - 1;
        w = (int) Math.ceil(maxX) - x0 + 2;
        h = (int) Math.ceil(maxZ) - z0 + 2;
        cells = new boolean[w * h];
        Raster.fillPolygon(f.outers, f.inners, (x, z) -> {
            int i = (z - z0) * w + (x - x0);
            if (x < x0 || x >= x0 + w || z < z0 || z >= z0 + h) return;
            // Cells outside the box are dropped. count rises only on the first hit, so a repeated
            // cell is not counted twice.
            if (!cells[i]) { cells[i] = true; count++; }
        });
    }

    /**
     * Returns false outside the box instead of indexing out of range.
     */
    public boolean in(int x, int z) {
        int lx = x - x0, lz = z - z0;
        return lx >= 0 && lz >= 0 && lx < w && lz < h && cells[lz * w + lx];
    }

    /**
     * Returns consecutive vertex pairs of every outer and inner ring. A closing edge appears only
     * when a ring repeats its first point at its end. The pairs hold the ring's own point arrays.
     */
    public List<double[][]> edges() {
        List<double[][]> e = new ArrayList<>();
        List<double[][]> rings = new ArrayList<>(f.outers);
        rings.addAll(f.inners);
        for (double[][] r : rings)
            for (int i = 0; i + 1 < r.length; i++) e.add(new double[][] { r[i], r[i + 1] });
        return e;
    }
}
