package realworld.live;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import realworld.util.Http;
import realworld.util.Tr;
import realworld.util.UserError;

/**
 * French rail (SNCF): the daily GTFS timetable gives every running train's
 * scheduled route, and SNCF's GTFS-RT TripUpdates give each one's live delay.
 * A train is placed at its scheduled position for the current time, shifted
 * by that delay. Updates are matched to trips by trip id and operating date.
 */
public final class SncfTrains {

    public static final String GTFS = "https://eu.ftp.opendatasoft.com/sncf/plandata/"
            + "Export_OpenData_SNCF_GTFS_NewTripId.zip";
    public static final String RT = "https://proxy.transport.data.gouv.fr/resource/sncf-gtfs-rt-trip-updates";

    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    public enum Family { TER, TGV, OUIGO, INTERCITES, OTHER, METRO }

    /** One scheduled passenger train: fixed route + fixed timetable + live delay. */
    public static final class Trip {
        public final String id;
        public final String number;           // train number
        public final String headsign;         // terminus name
        public final String date;             // YYYYMMDD of operation
        public final Family family;
        public final String[] stopIds;
        public final String[] names;
        public final double[] lat, lon;
        final long[] arr, dep;               // scheduled epoch seconds
        long[] rArr, rDep;                    // after the live delay
        boolean canceled;
        int delayNow;                         // seconds at the last sample

        Trip(String id, String date, String number, String headsign, Family family,
             String[] stopIds, String[] names, double[] lat, double[] lon, long[] arr, long[] dep) {
            this.id = id; this.date = date; this.number = number; this.headsign = headsign;
            this.family = family; this.stopIds = stopIds; this.names = names;
            this.lat = lat; this.lon = lon; this.arr = arr; this.dep = dep;
            // rArr and rDep start as the scheduled arrays themselves. pollRealtime puts fresh
            // arrays in their place rather than writing into these, so arr and dep keep the
            // timetable.
            this.rArr = arr; this.rDep = dep;
        }

        public boolean canceled() { return canceled; }
        public long firstDeparture() { return rDep[0]; }
        public long lastArrival() { return rArr[rArr.length - 1]; }
        public String origin() { return names[0]; }
        public String terminus() { return names[names.length - 1]; }
        public int stops() { return names.length; }
        /** Current delay in seconds (negative = early). */
        public int delay() { return delayNow; }

        public String label() {
            // This rounds to the nearest minute: 89 s shows +1 min and 90 s shows +2 min. Anything
            // strictly between -60 and +60 s reads as on time.
            String d = delayNow >= 60 ? " · +" + (delayNow + 30) / 60 + " min"
                     : delayNow <= -60 ? " " + Tr.t("· en avance") : " " + Tr.t("· à l'heure");
            return familyName(family) + " " + number + " → " + terminus() + d;
        }
    }

    public static String familyName(Family f) {
        return switch (f) {
            case TER -> "TER";
            case TGV -> "TGV INOUI";
            case OUIGO -> "OUIGO";
            case INTERCITES -> "Intercités";
            case METRO -> "Subway";
            default -> "Train";
        };
    }

    /** Where a train stands at a given instant. */
    public record At(Trip trip, int k, double frac) { }

    private volatile List<Trip> trips = List.of();
    private volatile LocalDate loadedFor;
    private volatile String problem;

    public String problem() { return problem; }
    public List<Trip> trips() { return trips; }

    /** Download and index today's timetable if it isn't already loaded (once a day). */
    public void ensureLoaded() {
        LocalDate today = LocalDate.now(PARIS);
        // loadedFor starts null, so the first call always loads. It is set only after a successful
        // parse, so a failed day is tried again on the next call.
        if (today.equals(loadedFor)) return;
        try {
            byte[] zip = Http.getFresh(GTFS, "SNCF (horaires GTFS)", 20);
            Path tmp = Files.createTempFile("realworldmc-sncf", ".zip");
            try {
                Files.write(tmp, zip);
                trips = parse(tmp, today);
            } finally {
                Files.deleteIfExists(tmp);
            }
            loadedFor = today;
            problem = null;
        } catch (UserError | java.io.IOException | RuntimeException e) {
            problem = "Horaires SNCF indisponibles : " + e.getMessage();
        }
    }

    /** Fold the live delays onto the scheduled trips. Cheap; safe to call often. */
    public void pollRealtime() {
        List<GtfsRt.TripUpdate> ups;
        try {
            ups = GtfsRt.tripUpdates(Http.live(RT, "SNCF (temps réel)"));
        } catch (UserError | RuntimeException e) {
            problem = "Temps réel SNCF indisponible : " + e.getMessage();
            return;
        }
        String today = LocalDate.now(PARIS).format(DateTimeFormatter.BASIC_ISO_DATE);
        // Index updates by trip id + operating date (today when the feed gives none).
        java.util.Map<String, GtfsRt.TripUpdate> byId = new java.util.HashMap<>();
        for (GtfsRt.TripUpdate u : ups) {
            // A missing or empty start date counts as today. If two updates share a key, the later
            // one wins.
            byId.put(u.tripId() + "|" + (u.startDate() != null && !u.startDate().isEmpty()
                    ? u.startDate() : today), u);
        }
        for (Trip t : trips) {
            GtfsRt.TripUpdate u = byId.get(t.id + "|" + t.date);
            if (u == null) continue;
            // This is overwritten on every poll that has an update for the trip, so a lifted
            // cancellation clears.
            t.canceled = u.canceled();
            // Delays propagate: each stop inherits the train's running delay at
            // least, then an absolute time (SNCF's) overrides it from that stop.
            java.util.Map<String, GtfsRt.StopUpdate> byStop = new java.util.HashMap<>();
            for (GtfsRt.StopUpdate s : u.stops()) if (s.stopId() != null) byStop.put(s.stopId(), s);
            int n = t.arr.length;
            long[] ra = new long[n], rd = new long[n];
            // The running delay before the first stop is the trip-level delay, or zero.
            int delay = u.delay() != null ? u.delay() : 0;
            for (int i = 0; i < n; i++) {
                GtfsRt.StopUpdate s = byStop.get(t.stopIds[i]);
                long a = t.arr[i] + delay, d = t.dep[i] + delay;
                if (s != null) {
                    // Absolute times win over delays, and a time of 0 counts as absent.
                    if (s.arrTime() > 0) a = s.arrTime();
                    else if (s.arrDelay() != null) a = t.arr[i] + s.arrDelay();
                    if (s.depTime() > 0) d = s.depTime();
                    else if (s.depDelay() != null) d = t.dep[i] + s.depDelay();
                    else if (s.arrTime() > 0 || s.arrDelay() != null)
                        // Arrival known but not departure: hold the original dwell.
                        d = Math.max(t.dep[i], a + (t.dep[i] - t.arr[i]));
                    // The delay at this stop's departure carries on to later stops that have no
                    // update of their own.
                    delay = (int) (d - t.dep[i]);
                }
                // Arrival never precedes the previous departure, and departure never precedes
                // arrival, so ra and rd never decrease and the search in at() stays valid.
                if (i > 0) a = Math.max(a, rd[i - 1]);   // never reverse time
                ra[i] = a;
                rd[i] = Math.max(d, a);
            }
            t.rArr = ra;
            t.rDep = rd;
        }
    }

    /** Where, if anywhere, this train is running at the given epoch time. */
    public static At at(Trip t, long now) { return at(t, (double) now); }

    public static At at(Trip t, double now) {
        int n = t.rArr.length;
        // Show a train at its platform a couple of minutes before its departure
        // and after its arrival rather than popping it in and out on the dot.
        if (t.canceled || now < t.rDep[0] - 120 || now > t.rArr[n - 1] + 180) return null;
        // A frac of -1 marks a train standing at stop k.
        if (now < t.rDep[0]) { t.delayNow = (int) (t.rDep[0] - t.dep[0]); return new At(t, 0, -1); }
        if (now > t.rArr[n - 1]) { t.delayNow = (int) (t.rArr[n - 1] - t.arr[n - 1]); return new At(t, n - 1, -1); }
        // This finds the last stop whose live arrival is at or before now. Taking the upper
        // midpoint keeps lo moving, so the loop ends. For example, arrivals 0, 100, 200 with now =
        // 150 give k = 1.
        int lo = 0, hi = n - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (t.rArr[mid] <= now) lo = mid; else hi = mid - 1;
        }
        int k = lo;
        t.delayNow = (int) (t.rDep[k] - t.dep[k]);
        // The k == n - 1 test guards rArr[k + 1]; it happens when now equals the last arrival.
        if (now <= t.rDep[k] || k == n - 1) return new At(t, k, -1);     // dwelling
        double span = t.rArr[k + 1] - t.rDep[k];
        // A zero or negative span places the train at the next stop.
        double f = span <= 0 ? 1 : (now - t.rDep[k]) / span;
        // Trains ease off the platform, cruise, then brake — an S-curve, not a
        // linear slide between stations.
        f = Math.max(0, Math.min(1, f));
        // f - sin(2πf)/2π keeps 0, 0.5 and 1 fixed, with zero speed at both ends. For example, f =
        // 0.25 maps to about 0.09.
        f = f - Math.sin(2 * Math.PI * f) / (2 * Math.PI);
        // While running, the delay shown is the one expected at the next stop.
        t.delayNow = (int) (t.rArr[k + 1] - t.arr[k + 1]);
        return new At(t, k, f);
    }

    private static List<Trip> parse(Path zipPath, LocalDate today) throws java.io.IOException {
        try (ZipFile zf = new ZipFile(zipPath.toFile())) {

            // ---- Which services run yesterday and today (added dates in calendar_dates) ----
            String d0 = today.minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
            String d1 = today.format(DateTimeFormatter.BASIC_ISO_DATE);
            Map<String, List<LocalDate>> services = new HashMap<>();
            csv(zf, "calendar_dates.txt", r -> {
                // Columns are read by position: service id, date, exception type. Only additions
                // (type 1) for yesterday or today are kept.
                if (r.length < 3 || !"1".equals(r[2])) return;
                // Yesterday's services too, so trains still running past midnight are kept.
                if (r[1].equals(d0)) services.computeIfAbsent(r[0], k -> new ArrayList<>()).add(today.minusDays(1));
                else if (r[1].equals(d1)) services.computeIfAbsent(r[0], k -> new ArrayList<>()).add(today);
            });

            // ---- Routes of route_type 2 (rail) ----
            Set<String> railRoutes = new HashSet<>();
            // Column 5 is taken as the route type, and trips on other routes are dropped.
            csv(zf, "routes.txt", r -> { if (r.length > 5 && "2".equals(r[5])) railRoutes.add(r[0]); });

            // ---- Trips on those routes, running on a loaded day ----
            Map<String, String[]> tripInfo = new HashMap<>(); // trip_id -> {number, number, service_id}
            csv(zf, "trips.txt", r -> {
                if (r.length < 4 || !railRoutes.contains(r[0]) || !services.containsKey(r[1])) return;
                // Columns by position are route, service, trip id, then r[3], which is stored as
                // the train number. info[1] is never read.
                tripInfo.put(r[2], new String[] { r[3], r[3], r[1] });
            });

            // ---- Stops (name + position) ----
            Map<String, double[]> stopPos = new HashMap<>();
            Map<String, String> stopName = new HashMap<>();
            csv(zf, "stops.txt", r -> {
                if (r.length < 5) return;
                // Columns 3 and 4 are taken as latitude and longitude. A row with unreadable
                // coordinates is skipped entirely, name included.
                try { stopPos.put(r[0], new double[] { Double.parseDouble(r[3]), Double.parseDouble(r[4]) }); }
                catch (NumberFormatException e) { return; }
                stopName.put(r[0], r[1]);
            });

            // ---- Stop times: group by trip ----
            Map<String, List<String[]>> times = new HashMap<>(); // trip -> [arr, dep, stop, seq] (strings)
            csv(zf, "stop_times.txt", r -> {
                if (r.length < 5 || !tripInfo.containsKey(r[0])) return;
                // These are kept as strings: arrival, departure, stop id, sequence.
                times.computeIfAbsent(r[0], k -> new ArrayList<>()).add(new String[] { r[1], r[2], r[3], r[4] });
            });

            // ---- Build the trips ----
            List<Trip> out = new ArrayList<>();
            for (var e : times.entrySet()) {
                List<String[]> st = e.getValue();
                // A single stop leaves nothing to travel between.
                if (st.size() < 2) continue;
                // This is a numeric sort by sequence. An unreadable sequence throws and fails the
                // whole load in ensureLoaded.
                st.sort(Comparator.comparingInt(a -> Integer.parseInt(a[3])));
                String[] info = tripInfo.get(e.getKey());
                Family fam = family(st.get(0)[2]); // the family is read from the first stop id, not the route
                if (fam == null) continue;          // bus replacements, navettes

                int n = st.size();
                String[] ids = new String[n], names = new String[n];
                double[] la = new double[n], lo = new double[n];
                int[] arrS = new int[n], depS = new int[n];
                boolean ok = true;
                for (int i = 0; i < n; i++) {
                    String[] s = st.get(i);
                    double[] pos = stopPos.get(s[2]);
                    // One stop without a position drops the whole trip.
                    if (pos == null) { ok = false; break; }
                    ids[i] = s[2];
                    names[i] = stopName.getOrDefault(s[2], "?");
                    la[i] = pos[0]; lo[i] = pos[1];
                    arrS[i] = secs(s[0]); depS[i] = secs(s[1]);
                }
                if (!ok) continue;

                // One Trip is built per running day. Yesterday's and today's copies share an id
                // but differ in date, which is why live updates are matched on both. The stop
                // arrays are shared between the copies.
                for (LocalDate day : services.get(info[2])) {
                    // Times are offsets from Paris midnight of the service day, so 25:10:00 lands
                    // at 01:10 the next day.
                    long base = day.atStartOfDay(PARIS).toEpochSecond();
                    long[] arr = new long[n], dep = new long[n];
                    for (int i = 0; i < n; i++) { arr[i] = base + arrS[i]; dep[i] = base + depS[i]; }
                    out.add(new Trip(e.getKey(), day.format(DateTimeFormatter.BASIC_ISO_DATE),
                            info[0], names[n - 1], fam, ids, names, la, lo, arr, dep));
                }
            }
            return out;
        }
    }

    /** Train family from keywords in a stop id; null for bus replacements
     *  (OCECAR / NAVETTE), Family.OTHER when nothing matches. */
    static Family family(String stopId) {
        // Order matters: INTERCITES contains TER, and the replacement keywords must win over any
        // other match.
        String s = stopId.toUpperCase(Locale.ROOT);
        if (s.contains("OCECAR") || s.contains("NAVETTE")) return null; // bus replacements
        if (s.contains("OUIGO")) return Family.OUIGO;
        if (s.contains("TGV") || s.contains("LYRIA") || s.contains("ICE")) return Family.TGV;
        if (s.contains("INTERCITES")) return Family.INTERCITES;
        if (s.contains("TER") || s.contains("TRAIN")) return Family.TER;
        return Family.OTHER;
    }

    private static int secs(String hms) {
        // This expects H:MM:SS, where hours may exceed 23; for example 25:10:00 gives 90600. Fewer
        // than three parts throws.
        String[] p = hms.split(":");
        // Some feeds write times past 24h for overnight continuation; keep them.
        return Integer.parseInt(p[0].trim()) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    /** Stream a CSV out of the feed zip row by row, never holding the whole file. */
    private static void csv(ZipFile zf, String name, Consumer<String[]> row) throws java.io.IOException {
        ZipEntry e = zf.getEntry(name);
        // A missing file yields no rows rather than an error.
        if (e == null) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(zf.getInputStream(e),
                StandardCharsets.UTF_8), 1 << 16)) {
            // The header row is dropped, and columns are taken by position, not by name.
            String line = r.readLine(); // header
            while ((line = r.readLine()) != null) row.accept(split(line));
        }
    }

    /** Minimal CSV splitter honouring quotes (stop names can carry commas). */
    static String[] split(String line) {
        // Without quotes a plain split is enough, and -1 keeps trailing empty fields.
        if (line.indexOf('"') < 0) return line.split(",", -1);
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean q = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (q) {
                // A doubled quote inside quotes is a literal quote. For example, a,"b,c",d gives a
                // | b,c | d.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { b.append('"'); i++; }
                else if (c == '"') q = false;
                else b.append(c);
            } else if (c == '"') q = true;
            else if (c == ',') { out.add(b.toString()); b.setLength(0); }
            else b.append(c);
        }
        // The last field has no trailing comma, so it is added here.
        out.add(b.toString());
        return out.toArray(new String[0]);
    }
}
