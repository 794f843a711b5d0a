package realworld.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * CSTB's Base de Données Nationale des Bâtiments (bdnb.io): French buildings with a construction
 * year plus SURFACE materials — wall and roof fabric that the rooftop imagery and OSM tags can't
 * reveal (stone vs. brick, slate vs. tile, metal vs. concrete roof). Matched buildings get
 * building:material and roof:material written from it.
 */
public final class Bdnb {
    private Bdnb() {}

    /** One French building: position + surface/era attributes (left null when BDNB knows nothing). */
    public record Rec(double x, double z, String wall, String roof, Integer year) {}

    /** All BDNB buildings with materials or a year in the bounding box (at most 10000 per request). */
    public static List<Rec> fetch(double south, double west, double north, double east, Projection p) throws UserError {
        // Lambert-93 bbox. Project all four corners: the L93 grid is rotated against lat/lon, so
        // projecting just SW/NE would clip the box's other corners and drop those buildings.
        double[] sw = toL93(south, west), ne = toL93(north, east), se = toL93(south, east), nw = toL93(north, west);
        double xmin = Math.min(Math.min(sw[0], ne[0]), Math.min(se[0], nw[0]));
        double xmax = Math.max(Math.max(sw[0], ne[0]), Math.max(se[0], nw[0]));
        double ymin = Math.min(Math.min(sw[1], ne[1]), Math.min(se[1], nw[1]));
        double ymax = Math.max(Math.max(sw[1], ne[1]), Math.max(se[1], nw[1]));
        // Bounds are rounded to whole L93 metres, and Locale.ROOT keeps the numbers free of locale
        // separators.
        String url = String.format(java.util.Locale.ROOT,
                "https://api.bdnb.io/v1/bdnb/donnees/batiment_groupe_complet/bbox"
                        + "?xmin=%.0f&ymin=%.0f&xmax=%.0f&ymax=%.0f&limit=10000"
                        + "&select=mat_mur_txt,mat_toit_txt,annee_construction,geom_groupe",
                xmin, ymin, xmax, ymax);
        List<Rec> out = new ArrayList<>();
        for (Object o : Json.arr(Json.parse(new String(Http.get(url, "BDNB (CSTB)", true), StandardCharsets.UTF_8)))) {
            var r = Json.obj(o);
            String wall = Json.str(r.get("mat_mur_txt"), null);
            String roof = Json.str(r.get("mat_toit_txt"), null);
            // A missing year reads as 0. A record is dropped only when wall, roof and year are all
            // absent.
            double yr = Json.num(r.get("annee_construction"), 0);
            if (wall == null && roof == null && yr <= 0) continue;
            double[] cen = centre(Json.obj(r.get("geom_groupe")));
            if (cen == null) continue;
            double[] ll = fromL93(cen[0], cen[1]); // back to WGS84 for the game projection
            // fromL93 returns {lat, lon}, so x takes ll[1] and z takes ll[0].
            out.add(new Rec(p.x(ll[1]), p.z(ll[0]), wall, roof,
                    yr > 1000 && yr < 2100 ? (int) yr : null));
        }
        return out;
    }

    /**
     * Matches OSM buildings to records by containment and writes building:material / roof:material
     * where known (and bdtopo:annee when unset). Returns how many features were matched.
     */
    public static int enrich(List<Osm.Feature> feats, List<Rec> recs) {
        if (recs.isEmpty()) return 0;
        // This must equal the 32 hard-coded in cell(), or lookups miss.
        final double cell = 32;
        java.util.Map<Long, List<Rec>> grid = new HashMap<>();
        for (Rec r : recs)
            grid.computeIfAbsent(cell(r.x, r.z), k -> new ArrayList<>()).add(r);
        int n = 0;
        for (Osm.Feature f : feats) {
            // Unlike BdTopo, open rings and raised parts are not skipped, and only the first outer
            // ring is used.
            if (!f.has("building") || f.outers.isEmpty()) continue;
            double[][] ring = f.outers.get(0);
            double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            for (double[] q : ring) { x0 = Math.min(x0, q[0]); z0 = Math.min(z0, q[1]); x1 = Math.max(x1, q[0]); z1 = Math.max(z1, q[1]); }
            Rec hit = null;
            // Every cell under the ring's box is scanned. The hit == null conditions end the outer
            // loops once the inner break finds a match.
            for (int x = (int) Math.floor(x0 / cell); x <= (int) Math.floor(x1 / cell) && hit == null; x++)
                for (int z = (int) Math.floor(z0 / cell); z <= (int) Math.floor(z1 / cell) && hit == null; z++)
                    for (Rec r : grid.getOrDefault(((long) x << 32) ^ (z & 0xffffffffL), List.of()))
                        if (Raster.inside(r.x, r.z, ring)) { hit = r; break; }
            if (hit == null) continue;
            String w = wall(hit.wall), r = roof(hit.roof);
            // Overwrites any existing value, including one set by BdTopo.apply.
            if (w != null) f.tags.put("building:material", w);
            if (r != null) f.tags.put("roof:material", r);
            // an authoritative age — use it when no year is set yet (never overrides BD TOPO)
            if (hit.year != null && !f.has("bdtopo:annee")) f.tags.put("bdtopo:annee", String.valueOf(hit.year));
            n++;
        }
        return n;
    }

    private static long cell(double x, double z) {
        // Same key layout as the BdTopo grid: x cell in the high 32 bits, z cell masked into the
        // low 32.
        return ((long) Math.floor(x / 32) << 32) ^ ((long) Math.floor(z / 32) & 0xffffffffL);
    }

    // Wall fabric text → OSM building:material value; half-timbering is checked before plain wood.
    static String wall(String m) {
        if (m == null) return null;
        String u = m.toUpperCase(java.util.Locale.ROOT);
        if (u.contains("PAN DE BOIS") || u.contains("COLOMBAGE")) return "timber_framing";
        // The first match wins for mixed text, e.g. "PIERRE ET BRIQUE" gives stone.
        if (u.contains("MEULIERE") || u.contains("PIERRE")) return "stone";
        if (u.contains("BRIQUE")) return "brick";
        if (u.contains("BETON")) return "concrete";
        if (u.contains("AGGLOMERE") || u.contains("PARPAING")) return "plaster";
        if (u.contains("BOIS")) return "wood";
        return null;
    }

    static String roof(String m) {
        if (m == null) return null;
        String u = m.toUpperCase(java.util.Locale.ROOT);
        // Slate is tested before tile, so "TUILES ET ARDOISES" gives slate.
        if (u.contains("ARDOISE")) return "slate";
        if (u.contains("TUILE")) return "roof_tiles";
        if (u.contains("ZINC") || u.contains("ALU") || u.contains("BAC ACIER") || u.contains("TOLE")) return "metal";
        if (u.contains("BETON")) return "concrete";
        if (u.contains("CHAUME")) return "thatch";
        return null;
    }

    /** Vertex-centroid of a GeoJSON MultiPolygon/Polygon outer ring (L93 coordinates). */
    private static double[] centre(Map<String, Object> g) {
        var c = Json.arr(g.get("coordinates"));
        String type = Json.str(g.get("type"), "");
        List<Object> ring = type.equals("MultiPolygon") && !c.isEmpty() ? Json.arr(Json.arr(c.get(0)).get(0))
                : type.equals("Polygon") && !c.isEmpty() ? Json.arr(c.get(0)) : List.of();
        if (ring.isEmpty()) return null;
        double sx = 0, sy = 0;
        for (Object o : ring) {
            var q = Json.arr(o);
            sx += Json.num(q.get(0), 0);
            sy += Json.num(q.get(1), 0);
        }
        return new double[] {sx / ring.size(), sy / ring.size()};
    }

    // ---- Lambert-93 projection (IGN: GRS80, false origin, standard parallels) ----

    private static final double E = 0.0818191910428158; // GRS80 first eccentricity
    /**
     * toL93 and fromL93 share these constants and must change together.
     */
    private static final double N = 0.725607765;
    private static final double C = 1.1754255426E07;
    private static final double XS = 700000, YS = 1.265561205E07;
    private static final double LON0 = Math.toRadians(3);

    static double[] toL93(double lat, double lon) {
        double phi = Math.toRadians(lat), s = Math.sin(phi);
        double L = 0.5 * Math.log((1 + s) / (1 - s)) - E / 2 * Math.log((1 + E * s) / (1 - E * s));
        double R = C * Math.exp(-N * L), g = N * (Math.toRadians(lon) - LON0);
        return new double[] {XS + R * Math.sin(g), YS - R * Math.cos(g)};
    }

    static double[] fromL93(double x, double y) {
        // atan2(dx, dy) measures the angle from the grid's north axis, mirroring sin/cos of g in
        // toL93.
        double dx = x - XS, dy = YS - y, R = Math.hypot(dx, dy), g = Math.atan2(dx, dy);
        double lon = LON0 + g / N, L = -Math.log(R / C) / N;
        double phi = 2 * Math.atan(Math.exp(L)) - Math.PI / 2;
        // The loop starts from the spherical latitude and always runs 8 passes, with no
        // convergence test.
        for (int i = 0; i < 8; i++) { // fixed-point: latitude from isometric latitude
            double s = Math.sin(phi);
            phi = 2 * Math.atan(Math.pow((1 + E * s) / (1 - E * s), E / 2) * Math.exp(L)) - Math.PI / 2;
        }
        return new double[] {Math.toDegrees(phi), Math.toDegrees(lon)};
    }
}
