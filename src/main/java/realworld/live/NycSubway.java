package realworld.live;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import realworld.util.Http;
import realworld.util.UserError;

/**
 * The New York subway (MTA), live.
 *
 * <p>Two different sources work together:</p>
 * <ul>
 *   <li>the <b>timetable</b> archive, read only for the stations and the colour of each line;</li>
 *   <li>the <b>live feeds</b>, which give the predicted times at the stops ahead of each train.</li>
 * </ul>
 * <p>A trip is listed only while the train is present in a live feed.</p>
 */
public final class NycSubway {

    private static final String STATIC = "https://rrgtfsfeeds.s3.amazonaws.com/gtfs_subway.zip";
    /**
     * Each FEEDS suffix is appended to this base. The empty suffix fetches the base feed itself.
     */
    private static final String RT = "https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs";
    /** Real-time feed suffixes, one per group of lines. */
    private static final String[] FEEDS = {"", "-ace", "-bdfm", "-g", "-jz", "-nqrw", "-l", "-si"};

    /** Rough bounding box of New York City. */
    public static boolean covers(double lat, double lon) {
        return lat > 40.45 && lat < 40.95 && lon > -74.30 && lon < -73.65;
    }

    private record Stop(String name, double lat, double lon) {}

    /**
     * This stays null until the timetable has fully loaded.
     */
    private volatile Map<String, Stop> stops;
    /** route_id → colour 0xAARRGGBB. */
    private final Map<String, Integer> colors = new HashMap<>();
    /** Stop a train has just left: stopId, epoch seconds. */
    private record Prev(String stopId, long time) {}
    private final Map<String, Prev> prev = new HashMap<>();
    /** First upcoming stop of each trip at the previous poll. */
    private final Map<String, String> firstSeen = new HashMap<>();

    /**
     * The list is replaced whole, never modified, so a reader always sees one complete poll.
     */
    private volatile List<SncfTrains.Trip> trips = List.of();
    private volatile String problem;
    private long lastPoll;

    public List<SncfTrains.Trip> trips() { return trips; }
    public String problem() { return problem; }
    /**
     * The OR forces an opaque alpha. Routes without a colour get grey.
     */
    public int color(String route) { return 0xFF000000 | colors.getOrDefault(route, 0x808183); }

    /** The timetable (stations, lines) — loaded once. */
    private void ensureStatic() throws UserError {
        // The map is only assigned on success, so a failed load is retried at the next poll.
        if (stops != null) return;
        byte[] zip = Http.getFresh(STATIC, "MTA (GTFS métro)", 168);
        Map<String, Stop> s = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                // Only stations and line colours are read. All other archive entries are skipped.
                if (e.getName().equals("stops.txt")) {
                    List<String> lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
                    Map<String, Integer> h = header(lines.get(0));
                    for (String l : lines.subList(1, lines.size())) {
                        String[] c = csv(l);
                        try {
                            // Rows with missing columns or unparsable coordinates are dropped. A
                            // repeated stop_id keeps the last row.
                            s.put(c[h.get("stop_id")], new Stop(c[h.get("stop_name")],
                                    Double.parseDouble(c[h.get("stop_lat")]),
                                    Double.parseDouble(c[h.get("stop_lon")])));
                        } catch (RuntimeException bad) { /* malformed row */ }
                    }
                } else if (e.getName().equals("routes.txt")) {
                    List<String> lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
                    Map<String, Integer> h = header(lines.get(0));
                    for (String l : lines.subList(1, lines.size())) {
                        String[] c = csv(l);
                        try {
                            String col = c[h.get("route_color")];
                            // Only exactly six hex digits count. Other values leave the route
                            // grey.
                            if (col.length() == 6) colors.put(c[h.get("route_id")], 0xFF000000 | Integer.parseInt(col, 16));
                        } catch (RuntimeException bad) { /* no colour */ }
                    }
                }
            }
        } catch (java.io.IOException e) { throw new UserError("MTA : horaires illisibles.", e); }
        // Publishing only after the loop means readers never see a partial map.
        stops = s;
    }

    private static Map<String, Integer> header(String line) {
        Map<String, Integer> h = new HashMap<>();
        // The byte-order mark is stripped so the first column name matches its plain key. Names
        // are trimmed, values are not.
        String[] c = csv(line.replace("\uFEFF", ""));
        for (int i = 0; i < c.length; i++) h.put(c[i].trim(), i);
        return h;
    }

    /**
     * A quote toggles quoting and is dropped, so a doubled quote produces no character.
     * `a,"b,c",d` gives [a, b,c, d]. An empty line gives one empty field.
     */
    private static String[] csv(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') q = !q;
            else if (ch == ',' && !q) { out.add(b.toString()); b.setLength(0); }
            else b.append(ch);
        }
        out.add(b.toString());
        return out.toArray(new String[0]);
    }

    /** Line id: the part of the trip id between the first '_' and the next '.', else "?". */
    static String route(String tripId) {
        // For example, "X_6.Y" gives "6". Without a '_' or a later '.', the result is "?".
        int u = tripId.indexOf('_');
        int d = tripId.indexOf('.', u + 1);
        return (u >= 0 && d >= 0) ? tripId.substring(u + 1, d) : "?";
    }

    /** Refresh at most every 30 s, and only while one of the positions is in the city. */
    public void poll(java.util.List<double[]> latLon) {
        boolean here = false;
        for (double[] ll : latLon) if (covers(ll[0], ll[1])) { here = true; break; }
        long now = System.currentTimeMillis();
        // Leaving the city clears the list at once, without waiting for the throttle.
        if (!here) { if (!trips.isEmpty()) trips = List.of(); return; }
        if (now - lastPoll < 30_000) return;
        // The stamp is set before fetching, so failed polls also wait 30 s.
        lastPoll = now;
        try { ensureStatic(); } catch (UserError e) { problem = e.getMessage(); return; }
        long nowS = now / 1000;
        List<SncfTrains.Trip> out = new ArrayList<>();
        Set<String> alive = new HashSet<>();
        for (String feed : FEEDS) {
            List<GtfsRt.TripUpdate> ups;
            // A failing feed is noted and skipped. Its trips drop out of this poll, and their
            // history is forgotten at the end.
            try { ups = GtfsRt.tripUpdates(Http.live(RT + feed, "MTA (métro en temps réel)")); }
            catch (UserError | RuntimeException bad) { problem = "MTA : " + bad.getMessage(); continue; }
            for (GtfsRt.TripUpdate u : ups) {
                if (u.canceled() || u.stops().isEmpty()) continue;
                // Predicted times at the known stops still ahead.
                List<String> ids = new ArrayList<>();
                List<Long> times = new ArrayList<>();
                for (GtfsRt.StopUpdate su : u.stops()) {
                    // Arrival is preferred. A time of 0 or less means none was given.
                    long t = su.arrTime() > 0 ? su.arrTime() : su.depTime();
                    // Skipped stops and stops missing from the timetable are left out.
                    if (t <= 0 || su.skipped() || !stops.containsKey(su.stopId())) continue;
                    ids.add(su.stopId()); times.add(t);
                }
                if (ids.isEmpty()) continue;
                String id = u.tripId();
                // Only trips with a usable stop survive the cleanup below.
                alive.add(id);
                String head = firstSeen.get(id);
                // The previous first stop is no longer ahead: the train has just left it.
                if (head != null && !head.equals(ids.get(0)) && !ids.contains(head)) {
                    // The estimated departure is at most 10 s ago and at least 60 s before the
                    // next stop. For example, now 1000 and next 1040 gives 980.
                    prev.put(id, new Prev(head, Math.min(nowS - 10, times.get(0) - 60)));
                }
                firstSeen.put(id, ids.get(0));
                Prev p = prev.get(id);
                // No stop left behind and the first one still far off: not shown yet.
                if (p == null && times.get(0) > nowS + 20) continue;
                // The stop just left, if any, comes first, then the stops ahead.
                int n = ids.size() + (p == null ? 0 : 1);
                String[] sid = new String[n]; String[] names = new String[n];
                double[] lat = new double[n]; double[] lon = new double[n];
                long[] arr = new long[n]; long[] dep = new long[n];
                int k = 0;
                if (p != null && stops.containsKey(p.stopId)) {
                    Stop s = stops.get(p.stopId);
                    sid[k] = p.stopId; names[k] = s.name; lat[k] = s.lat; lon[k] = s.lon;
                    // The stop just left gets a 20 s dwell ending at its estimated departure.
                    arr[k] = p.time - 20; dep[k] = p.time; k++;
                }
                for (int i = 0; i < ids.size(); i++) {
                    Stop s = stops.get(ids.get(i));
                    sid[k] = ids.get(i); names[k] = s.name; lat[k] = s.lat; lon[k] = s.lon;
                    // Each stop ahead gets a 25 s dwell after its predicted arrival.
                    arr[k] = times.get(i); dep[k] = times.get(i) + 25;   // doors open before we move
                    k++;
                }
                // A trip needs at least two stops to move between.
                if (k < 2) continue;
                // Arrays are trimmed when the stop behind could not be placed.
                if (k < n) {
                    sid = java.util.Arrays.copyOf(sid, k); names = java.util.Arrays.copyOf(names, k);
                    lat = java.util.Arrays.copyOf(lat, k); lon = java.util.Arrays.copyOf(lon, k);
                    arr = java.util.Arrays.copyOf(arr, k); dep = java.util.Arrays.copyOf(dep, k);
                }
                String date = u.startDate() == null ? "" : u.startDate();
                // The destination is the last stop still ahead.
                out.add(new SncfTrains.Trip(id, date, route(id), names[names.length - 1],
                        SncfTrains.Family.METRO, sid, names, lat, lon, arr, dep));
            }
        }
        // Trips absent from this poll lose their history.
        prev.keySet().retainAll(alive);
        firstSeen.keySet().retainAll(alive);
        trips = out;
        // A feed error stays reported only when no trip at all came through.
        if (!out.isEmpty()) problem = null;
    }
}
