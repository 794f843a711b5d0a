/*
 * Collects traffic measuring sites from two sources and keeps each in its own volatile list, which
 * sites() joins into one fresh list per call. refresh is the only entry point: it decides per
 * source whether a fetch is due from the position, the data's age and, for Paris, the movement and
 * the UTC hour. National sites come from joining a reference CSV of point positions, cached for up
 * to a day, with a live XML of measurements. Paris sites come from up to three pages of JSON
 * records, reduced to one site per arc.
 */
package realworld.live;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import realworld.util.Http;
import realworld.util.UserError;

/**
 * Where the traffic actually is: Bison Futé's sensor readings on France's
 * fast roads merged with Paris's permanent counting points.
 *
 * Paris readings are taken for the current UTC hour over the last three days,
 * within 2 km of the given position, so the set follows that position.
 */
public final class TrafficCounts {

    private static final String DIR_REF =
            "https://tipi.bison-fute.gouv.fr/bison-fute-ouvert/publicationsDIR/QTV-DIR/refDir.csv";
    private static final String DIR_DATA =
            "https://tipi.bison-fute.gouv.fr/bison-fute-ouvert/publicationsDIR/QTV-DIR/qtvDir.xml";
    private static final String PARIS = "https://opendata.paris.fr/api/explore/v2.1/catalog/datasets/"
            + "comptages-routiers-permanents/records";

    /**
     * fast is true for national road sites and false for Paris ones; q is the flow read from the
     * feed; kmh is NaN when no usable speed exists, and always NaN for Paris.
     */
    public record Site(double lat, double lon, boolean fast, double q, double kmh, String label) { }

    private volatile List<Site> dir = List.of();
    private volatile List<Site> paris = List.of();
    private volatile String problem;
    /**
     * Values are a boxed Double latitude, a boxed Double longitude and a road string, which is
     * empty when the row held none; loadDir rebuilds the map at most once every 24 h.
     */
    private Map<String, Object[]> ref;     // point -> {lat, lon, axe}
    private long lastDir, lastParis, lastRef;
    /**
     * NaN means no Paris set is held for a known position, which makes the next in-Paris refresh
     * count as moved.
     */
    private double parisLat = Double.NaN, parisLon;
    private int parisHour = -1;

    public List<Site> sites() {
        List<Site> out = new ArrayList<>(dir);
        out.addAll(paris);
        return out;
    }

    public String problem() { return problem; }

    public static boolean inFrance(double lat, double lon) {
        return lat > 41.0 && lat < 51.3 && lon > -5.5 && lon < 9.8;
    }

    public static boolean inParis(double lat, double lon) {
        return lat > 48.80 && lat < 48.92
                && lon > 2.20 && lon < 2.48;
    }

    /** Cheap to call often. Fetches each source only when the position is inside
     *  its area and the data is stale; the Paris set is refetched when the
     *  position moves, the hour changes or it ages. */
    public void refresh(double lat, double lon) {
        long now = System.currentTimeMillis();
        String pb = null;
        // lastDir is stamped before the fetch, so a failed fetch also waits six minutes before the
        // next try.
        if (inFrance(lat, lon) && now - lastDir > 6 * 60_000L) {
            lastDir = now;
            try {
                loadDir();
            } catch (UserError | RuntimeException e) {
                pb = "Bison Futé indisponible : trafic estimé d'après l'heure";
            }
        }
        int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Rough kilometres: 111 km per degree of latitude and 73 per degree of longitude at
        // Paris's latitude. Moving 0.01° east gives 0.73 km, under the 1.2 km limit, so no
        // refetch; moving 0.02° gives 1.46 km, which triggers one.
        boolean moved = Double.isNaN(parisLat) || Math.hypot(
                (lat - parisLat) * 111., (lon - parisLon) * 73.) > 1.2;
        if (inParis(lat, lon) && (moved || hour != parisHour
                || now - lastParis > 30 * 60_000L)) {
            lastParis = now;
            try {
                loadParis(lat, lon, hour);
                // The position and hour are recorded only after a successful load.
                parisLat = lat;
                parisLon = lon;
                parisHour = hour;
            } catch (UserError | RuntimeException e) {
                pb = "Comptages de Paris indisponibles : trafic estimé d'après l'heure";
            }
        } else if (!inParis(lat, lon)) {
            // Dropping the set and clearing the position means re-entering Paris always fetches
            // again.
            paris = List.of();
            parisLat = Double.NaN;
        }
        // problem describes only this call, so it is cleared once a call passes without a failed
        // fetch.
        problem = pb;
    }

    // --- Bison Futé ---------------------------------------------------------

    private void loadDir() throws UserError {
        if (ref == null || System.currentTimeMillis() - lastRef > 24 * 3_600_000L) {
            ref = parseRef(new String(Http.getFresh(DIR_REF, "Bison Futé", 24), StandardCharsets.UTF_8));
            lastRef = System.currentTimeMillis();
        }
        dir = parseDir(new String(Http.live(DIR_DATA, "Bison Futé"), StandardCharsets.UTF_8), ref);
    }

    /** Reference file: each counting point's position (midpoint of its Lambert-93
     *  segment) and road number, if one is found in the row. */
    static Map<String, Object[]> parseRef(String csv) {
        Map<String, Object[]> out = new HashMap<>();
        java.util.regex.Pattern axe = java.util.regex.Pattern.compile("^[ANR][0-9]{1,4}[A-Z]?$");
        for (String line : csv.split("\r?\n")) {
            String[] c = line.split(";", -1);
            // Skips short rows and the header row, whose first column is code_pme.
            if (c.length < 8 || c[0].equals("code_pme")) continue;
            int n = c.length;
            try {
                // The segment ends are read counting from the right (columns n-5 to n-2), so extra
                // columns earlier in the row don't shift them; with 10 columns, indices 5 to 8 are
                // used and the last is ignored.
                double x0 = Double.parseDouble(c[n - 5]), y0 = Double.parseDouble(c[n - 4]);
                double x1 = Double.parseDouble(c[n - 3]), y1 = Double.parseDouble(c[n - 2]);
                double[] ll = lambert93((x0 + x1) / 2, (y0 + y1) / 2);
                String a = "";
                // Takes the first field shaped like a road number: "A6", "N118" or "R1B" match,
                // while "D906" does not.
                for (String v : c) if (axe.matcher(v).matches()) { a = v; break; }
                out.put(c[0], new Object[] {ll[0], ll[1], a});
            } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    private static final Pattern SITE = Pattern.compile("measurementSiteReference[^>]*id=\"([^\"]+)\"");
    private static final Pattern FLOW = Pattern.compile(
            "vehicleFlow numberOfInputValuesUsed=\"(\\d+)\">\\s*<vehicleFlowRate>(\\d+)");
    private static final Pattern SPEED = Pattern.compile(
            "averageVehicleSpeed numberOfInputValuesUsed=\"(\\d+)\">\\s*<speed>([0-9.]+)");

    static List<Site> parseDir(String xml, Map<String, Object[]> ref) {
        List<Site> out = new ArrayList<>();
        // The chunk before the first block holds no site id, so the find below skips it.
        for (String block : xml.split("<siteMeasurements>")) {
            Matcher id = SITE.matcher(block);
            if (!id.find()) continue;
            Object[] r = ref.get(id.group(1));
            if (r == null) continue;
            Matcher f = FLOW.matcher(block);
            // A site is dropped when it has no flow value or its flow used zero input values.
            if (!f.find() || Integer.parseInt(f.group(1)) == 0) continue;
            double q = Double.parseDouble(f.group(2));
            Matcher s = SPEED.matcher(block);
            double v = s.find() && Integer.parseInt(s.group(1)) > 0
                    ? Double.parseDouble(s.group(2)) : Double.NaN;
            // NaN compared with 0 is false, so an unknown speed stays NaN here.
            if (v <= 0) v = Double.NaN; // a zero speed is treated as unknown
            String axe = (String) r[2];
            out.add(new Site(((Double) r[0]), ((Double) r[1]), true, q, v,
                    axe.isEmpty() ? "voie rapide" : axe));
        }
        return out;
    }

    /** Lambert-93 (EPSG:2154, the French LCC) to WGS84. */
    static double[] lambert93(double x, double y) {
        // Projection constants of Lambert-93: cone exponent n, scale c, false easting and northing
        // xs and ys, ellipsoid eccentricity e, and a central meridian of 3°E.
        final double n = 0.7256077650532670, c = 11754255.426096, xs = 700000, ys = 12655612.0498760;
        final double e = 0.08181919104281580;
        final double lon0 = Math.toRadians(3);
        double dx = x - xs, dy = ys - y;
        double r = Math.hypot(dx, dy), gamma = Math.atan2(dx, dy);
        double lon = lon0 + gamma / n;
        double latIso = -Math.log(r / c) / n; // isometric latitude
        // Invert the isometric latitude (fixed point iteration).
        double lat = 2 * Math.atan(Math.exp(latIso)) - Math.PI / 2;
        for (int i = 0; i < 12; i++) {
            double es = e * Math.sin(lat);
            lat = 2 * Math.atan(Math.pow((1 + es) / (1 - es), e / 2) * Math.exp(latIso)) - Math.PI / 2;
        }
        return new double[] {Math.toDegrees(lat), Math.toDegrees(lon)};
    }

    // --- Paris --------------------------------------------------------------

    private static final Pattern REC = Pattern.compile(
            "\"iu_ac\":\\s*\"([^\"]+)\".*?\"q\":\\s*([0-9.]+).*?\"coordinates\":\\s*\\[(\\[[^\\]]+\\](?:,\\s*\\[[^\\]]+\\])*)\\]");
    private static final Pattern PT = Pattern.compile("\\[\\s*([-0-9.]+)\\s*,\\s*([-0-9.]+)\\s*\\]");

    private void loadParis(double lat, double lon, int hourUtc) throws UserError {
        // Newest reading first, so each arc keeps its latest count at this hour
        // over the last three days; the site sits at the mean of its shape's points.
        Map<String, Site> byArc = new LinkedHashMap<>();
        for (int offset = 0; offset < 300; offset += 100) { // up to 3 live pages
            // The WKT point takes longitude first, then latitude.
            String where = String.format(Locale.ROOT,
                    "within_distance(geo_point_2d, geom'POINT(%.5f %.5f)', 2km)"
                            + " and t_1h >= now(days=-3) and hour(t_1h) = %d and q is not null",
                    lon, lat, hourUtc);
            String url = PARIS + "?select=" + Http.enc("iu_ac,t_1h,q,geo_shape")
                    + "&where=" + Http.enc(where)
                    + "&order_by=" + Http.enc("t_1h desc")
                    + "&limit=100&offset=" + offset;
            String json = new String(Http.live(url, "Ville de Paris"), StandardCharsets.UTF_8);
            int before = byArc.size();
            int n = 0;
            // Each piece after splitting has lost its "{"iu_ac"" prefix, so it is put back before
            // matching; REC picks up the arc id, the count q and the inner coordinate pairs.
            for (String rec : json.split("\\{\"iu_ac\"")) {
                Matcher m = REC.matcher("{\"iu_ac\"" + rec);
                if (!m.find()) continue;
                n++;
                // Results arrive newest first, so an arc already held keeps its latest count and
                // older duplicates are skipped.
                if (byArc.containsKey(m.group(1))) continue;
                double sx = 0, sy = 0; int k = 0;
                Matcher p = PT.matcher(m.group(3));
                while (p.find()) {
                    sx += Double.parseDouble(p.group(1));
                    sy += Double.parseDouble(p.group(2));
                    k++;
                }
                if (k == 0) continue;
                // GeoJSON pairs are [lon, lat], so the y mean is the latitude and the x mean the
                // longitude.
                byArc.put(m.group(1), new Site(sy / k, sx / k, false,
                        Double.parseDouble(m.group(2)), Double.NaN, "Paris"));
            }
            // A page with 100 records whose arcs were all seen before adds nothing, and paging
            // stops just as it does after a short page.
            if (n < 100 || byArc.size() == before) break; // last page, or no new arcs
        }
        // The new set replaces the old one in a single assignment, so readers of sites() see
        // either the whole old set or the whole new one.
        paris = List.copyOf(byArc.values());
    }
}
