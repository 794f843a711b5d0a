package realworld.geo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pays (code ISO) d'une coordonnée lat/lon, d'après les polygones de
 * countries.txt. Résultats mis en cache sur une grille de 1/200e de degré.
 */
public final class Countries {
    private Countries() {}

    private record Poly(String iso, double[] lat, double[] lon, double s, double w, double n, double e) {}

    private static volatile List<Poly> polys;

    /**
     * Lazy load with a double check. The volatile read skips the lock once the list is set, and
     * the second check under the lock stops a second load. If the resource is missing or a line
     * fails to parse, the list keeps only what was read before that point, and loading is never
     * retried.
     */
    private static List<Poly> polys() {
        List<Poly> p = polys;
        if (p != null) return p;
        synchronized (Countries.class) {
            if (polys != null) return polys;
            List<Poly> out = new ArrayList<>();
            try (InputStream in = Countries.class.getResourceAsStream("/assets/realworldmc/geo/countries.txt")) {
                if (in != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.isBlank() || line.startsWith("#")) continue;
                        int sc = line.indexOf(';');
                        // A line holds the ISO code, then ';', then space-separated "lat,lon"
                        // vertices.
                        String[] pts = line.substring(sc + 1).split(" ");
                        double[] la = new double[pts.length], lo = new double[pts.length];
                        // The bounds start inverted so the first vertex sets all four. exact()
                        // uses them as a cheap bounding-box reject.
                        double s = 90, w = 180, n = -90, e = -180;
                        for (int i = 0; i < pts.length; i++) {
                            int c = pts[i].indexOf(',');
                            la[i] = Double.parseDouble(pts[i].substring(0, c));
                            lo[i] = Double.parseDouble(pts[i].substring(c + 1));
                            s = Math.min(s, la[i]); n = Math.max(n, la[i]);
                            w = Math.min(w, lo[i]); e = Math.max(e, lo[i]);
                        }
                        out.add(new Poly(line.substring(0, sc), la, lo, s, w, n, e));
                    }
                }
            } catch (Exception ignored) {}
            polys = out;
            return out;
        }
    }

    /** Code ISO du pays, ou null si aucun pays n'est trouvé à proximité. */
    public static String of(double lat, double lon) {
        // The rounded lat·200 goes in the high 32 bits and lon·200 in the low 32. For example,
        // 48.8566 gives 9771 and 2.3522 gives 470, so every point in the same 1/200° cell shares
        // one cached answer.
        long key = (Math.round(lat * 200) << 32) ^ (Math.round(lon * 200) & 0xFFFFFFFFL);
        String hit = CACHE.get(key);
        if (hit != null) return hit.isEmpty() ? null : hit;
        String c = lookup(lat, lon);
        // cache plafonné : vidé au-delà de 50 000 entrées
        if (CACHE.size() > 50_000) CACHE.clear();
        // A miss is stored as "" because ConcurrentHashMap rejects null values. The lookup above maps ""
        // back to null.
        CACHE.put(key, c == null ? "" : c);
        return c;
    }

    private static final Map<Long, String> CACHE = new ConcurrentHashMap<>();

    private static String lookup(double lat, double lon) {
        String c = exact(lat, lon);
        if (c != null) return c;
        // Point hors de tout polygone : on sonde 8 directions sur des anneaux
        // de 0,03°, 0,06° puis 0,09° (longitude corrigée de cos(lat)).
        for (double d : new double[]{0.03, 0.06, 0.09}) {
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4;
                // The longitude step is divided by cos(lat) so the probe ring stays roughly round
                // on the ground. The floor of 0.2 caps the stretch at 5× near the poles. At 60°,
                // cos is 0.5, so the 0.03° ring reaches 0.06° east.
                c = exact(lat + d * Math.sin(a),
                        lon + d * Math.cos(a) / Math.max(0.2, Math.cos(Math.toRadians(lat))));
                if (c != null) return c;
            }
        }
        return null;
    }

    private static String exact(double lat, double lon) {
        for (Poly p : polys()) {
            if (lat < p.s || lat > p.n || lon < p.w || lon > p.e) continue;
            boolean in = false;
            // Even-odd ray casting. j trails i, so the closing edge from the last vertex to the
            // first is tested. The division only runs when the two latitudes straddle lat, so they
            // differ.
            for (int i = 0, j = p.lat.length - 1; i < p.lat.length; j = i++) {
                if ((p.lat[i] > lat) != (p.lat[j] > lat)
                        && lon < (p.lon[j] - p.lon[i]) * (lat - p.lat[i]) / (p.lat[j] - p.lat[i]) + p.lon[i])
                    in = !in;
            }
            // Where polygons overlap, the first match in file order wins.
            if (in) return p.iso;
        }
        return null;
    }

    /** Le point est-il dans ce pays. */
    public static boolean is(double lat, double lon, String iso) {
        // iso must be non-null. A point with no country gives false.
        return iso.equals(of(lat, lon));
    }
}
