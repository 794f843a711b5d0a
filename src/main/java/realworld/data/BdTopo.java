package realworld.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.UserError;

/**
 * IGN BD TOPO building layer, WFS-served: the official French building inventory. Its standout
 * attribute is <b>nature</b>: it lets us tell a monument from an outhouse from a retail unit
 * straight from the state's own data, far better than our OSM-tag heuristics. Covers metropolitan
 * France and the overseas departments; we enrich wherever it has records. Purely attribute-driven
 * (matched by overlap), no generated geometry.
 */
public final class BdTopo {
    private BdTopo() {}

    /** Areas BD TOPO covers (lat/lon boxes: south, west, north, east). */
    private static final double[][] COVERAGE = {
        {41.2, -5.5, 51.3, 9.8},   // metropolitan France
        {15.8, -61.9, 16.6, -60.9}, // Guadeloupe
        {14.3, -61.3, 14.95, -60.75}, // Martinique
        {2.0, -54.7, 5.9, -51.5},   // Guyane
        {-21.45, 55.2, -20.85, 55.9}, // Réunion
        {-13.1, 44.9, -12.55, 45.35}, // Mayotte
    };

    /**
     * Boxes are inclusive on every edge and any one box is enough. They are coarse rectangles, so
     * true only means the point lies in some box.
     */
    public static boolean covers(double lat, double lon) {
        for (double[] b : COVERAGE)
            if (lat >= b[0] && lat <= b[2] && lon >= b[1] && lon <= b[3]) return true;
        return false;
    }

    /** One official building: its dominant footprint ring (game metres) + the raw BD TOPO attributes. */
    public static final class Rec {
        public final double[][] ring;
        public final double minX, minZ, maxX, maxZ;
        public final Map<String, Object> props;

        Rec(double[][] ring, Map<String, Object> props) {
            this.ring = ring;
            this.props = props;
            // An empty ring leaves min at MAX_VALUE and max at -MAX_VALUE, so contains() is always
            // false for it.
            double a = Double.MAX_VALUE, b = Double.MAX_VALUE, c = -Double.MAX_VALUE, d = -Double.MAX_VALUE;
            for (double[] q : ring) {
                a = Math.min(a, q[0]);
                b = Math.min(b, q[1]);
                c = Math.max(c, q[0]);
                d = Math.max(d, q[1]);
            }
            minX = a;
            minZ = b;
            maxX = c;
            maxZ = d;
        }

        boolean contains(double x, double z) {
            // The cheap box test runs first, so the polygon test only runs for points inside the
            // box.
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ && Raster.inside(x, z, ring);
        }
    }

    /** Buildings fetched in the bounding box, their dominant (largest-area) footprint kept for matching. */
    public static List<Rec> fetch(double south, double west, double north, double east, Projection p)
            throws UserError {
        List<Rec> out = new ArrayList<>();
        for (Wfs.Item it : Wfs.fetch("BDTOPO_V3:batiment", south, west, north, east, p, "IGN Géoplateforme (BD TOPO)")) {
            double[][] best = null;
            double bestA = 0;
            // Absolute area, so ring winding does not matter. bestA starts at 0 and the test is
            // strict, so an item with no outers or only zero-area rings adds no record.
            for (double[][] r : it.outers) {
                double a = Math.abs(Raster.area(r));
                if (a > bestA) {
                    bestA = a;
                    best = r;
                }
            }
            if (best != null) out.add(new Rec(best, it.props));
        }
        return out;
    }

    /**
     * Match OSM buildings to official records by centroid containment (footprints the same feature)
     * and write the authoritative usage + curated attributes. Returns the count enriched.
     */
    public static int enrich(List<Osm.Feature> feats, List<Rec> recs) {
        if (recs.isEmpty()) return 0;
        // Each record is filed in every 64 m cell its box touches, so looking up one cell finds
        // every record that could contain a point there.
        final double cell = 64;
        Map<Long, List<Rec>> grid = new HashMap<>();
        for (Rec r : recs)
            for (int cx = (int) Math.floor(r.minX / cell); cx <= (int) Math.floor(r.maxX / cell); cx++)
                for (int cz = (int) Math.floor(r.minZ / cell); cz <= (int) Math.floor(r.maxZ / cell); cz++)
                    grid.computeIfAbsent(((long) cx << 32) ^ (cz & 0xffffffffL), k -> new ArrayList<>()).add(r);

        int n = 0;
        for (Osm.Feature f : feats) {
            if (!f.has("building") || f.outers.isEmpty() || !f.isClosed()) continue;
            // skip raised parts (building:part above ground, bridges' upper volumes)
            if (f.has("min_height") && !"0".equals(f.tag("min_height"))) continue;
            double[][] ring = f.outers.get(0);
            // Picks the largest outer ring, matching the dominant ring kept in fetch().
            for (double[][] o : f.outers)
                if (Math.abs(Raster.area(o)) > Math.abs(Raster.area(ring))) ring = o;
            double[] c = Raster.centroid(ring);
            // The centroid of an L- or U-shaped ring can fall outside it, so the first vertex is
            // used instead.
            if (!Raster.inside(c[0], c[1], ring)) c = ring[0].clone();
            Rec match = null;
            for (Rec r : grid.getOrDefault(((long) (int) Math.floor(c[0] / cell) << 32)
                    ^ ((int) Math.floor(c[1] / cell) & 0xffffffffL), List.of()))
                if (r.contains(c[0], c[1])) { match = r; break; }
            if (match == null) // centroid missed (odd footprint): accept a record whose own centroid lies inside the footprint
                for (Rec r : grid.getOrDefault(((long) (int) Math.floor(c[0] / cell) << 32)
                        ^ ((int) Math.floor(c[1] / cell) & 0xffffffffL), List.of())) {
                    double[] rc = Raster.centroid(r.ring);
                    if (Raster.inside(rc[0], rc[1], ring)) { match = r; break; }
                }
            if (match == null) continue;
            apply(f, match.props);
            n++;
        }
        return n;
    }

    private static Double num(Map<String, Object> p, String k) {
        Object v = p.get(k);
        return v instanceof Number d ? d.doubleValue() : null;
    }

    private static String str(Map<String, Object> p, String k) {
        Object v = p.get(k);
        return v == null ? null : v.toString();
    }

    /** Writes the authoritative BD TOPO attributes onto the feature. */
    static void apply(Osm.Feature f, Map<String, Object> p) {
        // Writes straight into the feature's tags, replacing earlier values for these keys.
        Map<String, String> t = f.tags;
        String usage = str(p, "usage_1"), nature = str(p, "nature");
        if (usage != null) t.put("bdtopo:usage", usage); // principal use: Résidentiel/Annexe/…
        if (nature != null) t.put("bdtopo:nature", nature); // Église/Bâtiment religieux/…
        Double logements = num(p, "nombre_de_logements");
        if (logements != null) t.put("bdtopo:logements", String.valueOf(logements.intValue()));
        // Only a real Boolean true counts; a string "true" is ignored.
        if (Boolean.TRUE.equals(p.get("construction_legere"))) t.put("bdtopo:legere", "yes");

        // The measured height replaces building:levels. With roof altitudes known, the roof height
        // (clamped to 0..20 m) is added on top; a near-flat roof is tagged flat, otherwise the roof
        // shape is dropped unless it came from Overture.
        Double h = num(p, "hauteur");
        Double tMin = num(p, "altitude_minimale_toit"), tMax = num(p, "altitude_maximale_toit");
        // -1 marks unknown roof altitudes. Otherwise the difference is clamped: 112.4-104.1 gives
        // 8.3, a negative difference gives 0, and 35 gives 20.
        double roofH = (tMin != null && tMax != null) ? Math.max(0, Math.min(20, tMax - tMin)) : -1;
        // A height outside (1, 400) m is ignored entirely, and building:levels is then left alone.
        if (h != null && h > 1 && h < 400) {
            t.put("bdtopo:hauteur", String.format(java.util.Locale.ROOT, "%.1f", h));
            if (roofH >= 0) {
                // Locale.ROOT keeps a dot as the decimal separator. For example h=9.0 and
                // roofH=4.5 give height "13.5" and roof:height "4.5".
                t.put("height", String.format(java.util.Locale.ROOT, "%.1f", h + roofH)); // eave + roof
                t.put("roof:height", String.format(java.util.Locale.ROOT, "%.1f", roofH));
                if (roofH < 0.8) t.put("roof:shape", "flat");
                else if (!t.containsKey("overture:roof")) t.remove("roof:shape"); // keep an Overture roof shape, else prism
            } else {
                t.put("height", String.format(java.util.Locale.ROOT, "%.1f", h)); // total building height
            }
            t.remove("building:levels"); // measured height beats guessed storeys
        }

        // authoritative build year (authoritative = override any OSM guess)
        String date = str(p, "date_d_apparition");
        // The first four characters must read 1500–2099, e.g. "2003-05-12" gives "2003".
        if (date != null && date.length() >= 4 && date.substring(0, 4).matches("1[5-9][0-9]{2}|20[0-9]{2}"))
            t.put("bdtopo:annee", date.substring(0, 4));

        // storey count: BD TOPO's measured levels
        Double etages = num(p, "nombre_d_etages");
        if (etages != null && etages > 0) t.put("bdtopo:etages", String.valueOf(etages.intValue()));

        // measured materials; don't override explicit OSM values
        String murs = wallMaterial(str(p, "materiaux_des_murs"));
        if (murs != null && !t.containsKey("building:material")) t.put("building:material", murs);
        String toit = roofMaterial(str(p, "materiaux_de_la_toiture"));
        if (toit != null && !t.containsKey("roof:material")) t.put("roof:material", toit);
    }

    /** BD TOPO wall-material code → OSM material tag (null code = uncoded). */
    static String wallMaterial(String code) {
        // Only the first two characters are read, and a missing second character counts as '0'.
        if (code == null || code.isEmpty()) return null;
        char c = code.charAt(0), sub = code.length() > 1 ? code.charAt(1) : '0';
        // A 6 paired with any other non-zero character, including "66", gives timber_framing. "6",
        // "60" and "06" fall through to wood.
        if ((c == '6' && sub != '0' && sub != '6') || (sub == '6' && c != '0')) return "timber_framing";
        // The first character decides unless it is '0'; then the second does. "34" gives concrete
        // and "03" also gives concrete.
        char kind = c == '0' ? sub : c; // bare "6" → unspecified wood
        return switch (kind) {
            case '1' -> "stone";
            case '2' -> "stone";
            case '3' -> "concrete";   // concrete
            case '4' -> "brick";      // brick
            case '5' -> "plaster";
            case '6' -> "wood";       // wood
            default -> null;
        };
    }

    /** BD TOPO roof-material code → OSM material tag. */
    static String roofMaterial(String code) {
        if (code == null || code.isEmpty()) return null;
        char c = code.charAt(0), sub = code.length() > 1 ? code.charAt(1) : '0';
        // Same code rule as wallMaterial without the timber case, so "12" gives roof_tiles.
        char kind = c == '0' ? sub : c;
        return switch (kind) {
            case '1' -> "roof_tiles";
            case '2' -> "slate";
            case '3' -> "metal";
            case '4' -> "concrete";
            default -> null;
        };
    }
}
