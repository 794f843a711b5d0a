/*
 * Fetches ADEME housing energy-diagnostic rows inside a lat/lon box and turns each row into a
 * projected point with a heating type, an A–G label and a solar kind. It then attaches those
 * points to OSM building footprints. fetch calls rec for each row, and rec calls heating. enrich
 * takes fetch's output, indexes buildings in a 32-unit grid, links each record to a containing or
 * nearby building, and writes majority tags. failedUntil is static state shared by all callers:
 * after a failure, fetch returns an empty list for two minutes.
 */
package realworld.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * DPE des logements existants (base ADEME) : par adresse, l'énergie de
 * chauffage (gaz/fioul/bois/pompe à chaleur…), l'étiquette de performance, et
 * la présence de solaire. Agrégé par bâtiment.
 */
public final class Dpe {
    private static final String URL = "https://data.ademe.fr/data-fair/api/v1/datasets/dpe03existant/lines";
    /**
     * These are the fields rec reads; removing one here makes that value null in every record.
     */
    private static final String SELECT = "_geopoint,type_energie_n1,type_generateur_chauffage_principal,"
            + "etiquette_dpe,production_electricite_pv_kwhep_par_an,type_installation_solaire_n1";
    /** Après un échec, on n'interroge plus l'API avant cette date. */
    private static volatile long failedUntil;

    private Dpe() {
    }

    public record Rec(double x, double z, String heating, String label, String solar) {
    }

    public static List<Rec> fetch(double south, double west, double north, double east, Projection p) {
        // failedUntil starts at 0, so the first call always sends a request.
        if (System.currentTimeMillis() < failedUntil)
            return List.of();
        List<Rec> out = new ArrayList<>();
        try {
            // The API expects bbox as west,south,east,north, which is not the order of this
            // method's parameters.
            String url = String.format(Locale.ROOT, "%s?size=10000&bbox=%.6f,%.6f,%.6f,%.6f&select=%s",
                    URL, west, south, east, north, SELECT);
            // At most four pages are read, and the loop ends early once url becomes null.
            for (int page = 0; page < 4 && url != null; page++) {
                Map<String, Object> res = Json.obj(Json.parse(
                        new String(Http.get(url, "ADEME (DPE)", true), StandardCharsets.UTF_8)));
                for (Object o : Json.arr(res.get("results"))) {
                    Rec rec = rec(Json.obj(o), p);
                    if (rec != null)
                        out.add(rec);
                }
                url = Json.str(res.get("next"), null);
            }
        } catch (UserError | RuntimeException e) {
            // Records gathered from earlier pages are still returned, while later calls are held
            // off for 120 000 ms.
            failedUntil = System.currentTimeMillis() + 2 * 60_000L;
        }
        return out;
    }

    private static Rec rec(Map<String, Object> r, Projection p) {
        String gp = Json.str(r.get("_geopoint"), null); // "lat,lon"
        if (gp == null || gp.indexOf(',') < 0)
            return null;
        double lat, lon;
        try {
            // The text is split on its first comma, so "48.85, 2.35" gives lat 48.85 and lon 2.35;
            // a part that cannot be parsed drops the row.
            lat = Double.parseDouble(gp.substring(0, gp.indexOf(',')).trim());
            lon = Double.parseDouble(gp.substring(gp.indexOf(',') + 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        String heating = heating(Json.str(r.get("type_energie_n1"), null),
                Json.str(r.get("type_generateur_chauffage_principal"), null));
        String label = Json.str(r.get("etiquette_dpe"), null);
        // Only a single capital letter A to G is kept; "AB" or "a" becomes null.
        if (label != null && !label.matches("[A-G]"))
            label = null;
        // PV production above zero gives "pv"; otherwise a solar installation type containing
        // "solaire" gives "thermique". The empty default avoids calling toLowerCase on null.
        String solar = Json.num(r.get("production_electricite_pv_kwhep_par_an"), 0) > 0 ? "pv"
                : Json.str(r.get("type_installation_solaire_n1"), "").toLowerCase(Locale.ROOT).contains("solaire")
                        ? "thermique" : null;
        // Rows that carry none of the three values add nothing, so they are skipped.
        if (heating == null && label == null && solar == null)
            return null;
        // x comes from longitude and z from latitude.
        return new Rec(p.x(lon), p.z(lat), heating, label, solar);
    }

    /** Le générateur (pompe à chaleur) prime ; à défaut, l'énergie de chauffage. */
    static String heating(String energy, String generator) {
        String g = generator == null ? "" : generator.toLowerCase(Locale.ROOT);
        // A heat-pump generator wins whatever the energy is, so "PAC air/eau" with gas energy
        // gives "pac".
        if (g.contains("pac ") || g.startsWith("pac") || g.contains("pompe à chaleur"))
            return "pac";
        if (energy == null)
            return null;
        String e = energy.toLowerCase(Locale.ROOT);
        // The first match wins, so an energy text naming both wood and gas gives "bois".
        if (e.contains("bois") || e.contains("charbon"))
            return "bois";
        if (e.contains("fioul"))
            return "fioul";
        if (e.contains("gaz") || e.contains("gpl") || e.contains("propane") || e.contains("butane"))
            return "gaz";
        if (e.contains("réseau") || e.contains("reseau"))
            return "reseau";
        if (e.contains("électricité") || e.contains("electricite"))
            return "electrique";
        return null;
    }

    /**
     * Rattache chaque lecture au bâtiment qui la contient (ou au plus proche
     * dans ~12 m), puis agrège les valeurs majoritaires dans les tags de ce
     * bâtiment. Retourne le nombre de bâtiments enrichis.
     */
    public static int enrich(List<Osm.Feature> feats, List<Rec> recs, double blocksPerM) {
        if (recs.isEmpty())
            return 0;
        List<Osm.Feature> buildings = new ArrayList<>();
        Map<Long, List<Integer>> grid = new HashMap<>();
        for (Osm.Feature f : feats)
            if (f.has("building") && !f.outers.isEmpty() && f.point == null) {
                int i = buildings.size();
                buildings.add(f);
                double[] bb = bbox(f.outers.get(0));
                // The index goes into every 32-unit cell its bounding box overlaps; x from 30 to
                // 70 covers cells 0, 1 and 2.
                for (int cx = (int) Math.floor(bb[0] / 32.0); cx <= (int) Math.floor(bb[2] / 32.0); cx++)
                    for (int cz = (int) Math.floor(bb[1] / 32.0); cz <= (int) Math.floor(bb[3] / 32.0); cz++)
                        grid.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(i);
            }
        // With blocksPerM = 1, a record links only to buildings within 12 blocks.
        double reach = 12 * blocksPerM;
        Map<Integer, List<Rec>> byBuilding = new HashMap<>();
        for (Rec r : recs) {
            int best = -1;
            // Starting at reach means an edge must be strictly closer than reach to count.
            double bd = reach;
            // Containment ends the search at once, even when a nearer edge of another building was
            // already found.
            search:
            for (int cx = (int) Math.floor((r.x - reach) / 32.0); cx <= (int) Math.floor((r.x + reach) / 32.0); cx++)
                for (int cz = (int) Math.floor((r.z - reach) / 32.0); cz <= (int) Math.floor((r.z + reach) / 32.0); cz++)
                    for (int i : grid.getOrDefault(key(cx, cz), List.of())) {
                        double[][] ring = buildings.get(i).outers.get(0);
                        if (Raster.inside(r.x, r.z, ring)) {
                            best = i;
                            break search;
                        }
                        double d = edgeDistance(ring, r.x, r.z);
                        if (d < bd) {
                            bd = d;
                            best = i;
                        }
                    }
            // Records with no building in reach are dropped.
            if (best >= 0)
                byBuilding.computeIfAbsent(best, k -> new ArrayList<>()).add(r);
        }
        for (Map.Entry<Integer, List<Rec>> e : byBuilding.entrySet()) {
            Osm.Feature f = buildings.get(e.getKey());
            Map<String, Integer> heat = new HashMap<>();
            Map<String, Integer> label = new HashMap<>();
            String solar = null;
            for (Rec r : e.getValue()) {
                if (r.heating != null)
                    heat.merge(r.heating, 1, Integer::sum);
                if (r.label != null)
                    label.merge(r.label, 1, Integer::sum);
                // "pv" overrides any earlier value; otherwise the first non-null solar kind is
                // kept.
                if ("pv".equals(r.solar) || (solar == null && r.solar != null))
                    solar = r.solar;
            }
            String h = top(heat);
            String l = top(label);
            if (h != null)
                f.tags.put("dpe:chauffage", h);
            if (l != null)
                f.tags.put("dpe:etiquette", l);
            if (solar != null)
                f.tags.put("dpe:solaire", solar);
            // The count includes records that had no heating or label.
            f.tags.put("dpe:n", String.valueOf(e.getValue().size()));
        }
        return byBuilding.size();
    }

    /**
     * Returns the most frequent key, with ties going to the smaller string: {gaz=2, bois=2} gives
     * "bois". An empty map gives null.
     */
    private static String top(Map<String, Integer> m) {
        String best = null;
        int n = 0;
        for (Map.Entry<String, Integer> e : m.entrySet())
            if (e.getValue() > n || (e.getValue() == n && e.getKey().compareTo(best) < 0)) {
                n = e.getValue();
                best = e.getKey();
            }
        return best;
    }

    private static long key(int x, int z) {
        // Cell x goes in the high 32 bits and z in the low 32 bits. Masking stops a negative z
        // from filling the high bits: (1, -1) gives 0x1FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Returns {minX, minZ, maxX, maxZ}, reading each point as [x, z].
     */
    private static double[] bbox(double[][] r) {
        double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (double[] q : r) {
            x0 = Math.min(x0, q[0]);
            z0 = Math.min(z0, q[1]);
            x1 = Math.max(x1, q[0]);
            z1 = Math.max(z1, q[1]);
        }
        return new double[] { x0, z0, x1, z1 };
    }

    private static double edgeDistance(double[][] r, double x, double z) {
        double best = Double.MAX_VALUE;
        // Only segments between consecutive points are measured, so the closing edge counts only
        // if the ring repeats its first point.
        for (int i = 0; i + 1 < r.length; i++) {
            double dx = r[i + 1][0] - r[i][0], dz = r[i + 1][1] - r[i][1], l2 = dx * dx + dz * dz;
            // t is the projection clamped to 0..1, and a zero-length segment uses its start point.
            // For segment (0,0)-(10,0) and point (5,3), t = 0.5 and the distance is 3.
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - r[i][0]) * dx + (z - r[i][1]) * dz) / l2));
            best = Math.min(best, Math.hypot(x - r[i][0] - t * dx, z - r[i][1] - t * dz));
        }
        return best;
    }
}
