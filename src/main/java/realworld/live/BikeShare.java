package realworld.live;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import realworld.util.Http;

/**
 * Remplissage des stations de vélos en libre-service. Les systèmes se décrivent dans le
 * standard ouvert GBFS (General Bikeshare Feed Specification) : un catalogue (MobilityData/gbfs,
 * systems.csv), puis, pour chaque système, une page d'auto-description JSON qui pointe vers
 * « station_information » (où, combien de places) et « station_status » (combien de vélos maintenant).
 *
 * <p>On charge pays par pays, à la demande, en arrière-plan.
 */
public final class BikeShare {

    private static final String SYSTEMS = "https://raw.githubusercontent.com/MobilityData/gbfs/master/systems.csv";

    // Un seul thread de fond, basse priorité.
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread: it does not hold the JVM open. Loads and refreshes run one after another.
        Thread t = new Thread(r, "realworldmc-velos"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
    });

    private static final class Station {
        final double lat, lon; final int capacity;
        /**
         * Stays -1 until a first status arrives.
         */
        volatile int bikes = -1;        // -1 : inconnu
        Station(double lat, double lon, int capacity) { this.lat = lat; this.lon = lon; this.capacity = capacity; }
    }

    /** Un système de vélos partagés : ses stations, leur emprise et son flux live « combien maintenant ». */
    private static final class Sys {
        String statusUrl;
        final Map<String, Station> stations = new java.util.HashMap<>();
        /**
         * Inverted bounds, so the first station sets all four.
         */
        double s = 90, w = 180, n = -90, e = -180;
        /**
         * 0 at creation: the first fill() that finds a station triggers a refresh.
         */
        volatile long statusAt;
        /**
         * Prevents queueing several refreshes of the same system.
         */
        volatile boolean refreshing;
    }

    /**
     * fill() iterates while the background thread adds systems.
     */
    private static final List<Sys> systems = new CopyOnWriteArrayList<>();
    /**
     * add() is true only the first time, so each country is queued only once.
     */
    private static final Set<String> countries = ConcurrentHashMap.newKeySet();
    /** Nombre de systèmes et de stations chargés. */
    public static volatile int systemsLoaded, stationsLoaded;

    private BikeShare() { }

    /**
     * Taux de remplissage en vélos (0 vide, 1 plein) de la station la plus proche à 60 m au plus,
     * ou NaN (rien d'assez proche / pas encore de données). Non bloquant.
     */
    public static double fill(double lat, double lon) {
        // A country absent from ISO2 gives null, and nothing is loaded for it.
        String c = ISO2.get(realworld.geo.Countries.of(lat, lon));
        if (c != null && countries.add(c)) EXEC.execute(() -> loadCountry(c));

        for (Sys sys : systems) {
            // A 0.01° margin (about 1.1 km in latitude) around the system's stations.
            if (lat < sys.s - 0.01 || lat > sys.n + 0.01 || lon < sys.w - 0.01 || lon > sys.e + 0.01) continue;
            Station best = null; double bd = 60;                       // 60 m au plus
            for (Station st : sys.stations.values()) {
                // Flat approximation: 0.0005° of latitude ≈ 56 m.
                double d = Math.hypot((st.lat - lat) * 111_320, (st.lon - lon) * 111_320 * Math.cos(Math.toRadians(lat)));
                if (d < bd) { bd = d; best = st; }
            }
            if (best == null) continue;
            if (System.currentTimeMillis() - sys.statusAt > 120_000 && !sys.refreshing) {
                sys.refreshing = true; EXEC.execute(() -> refresh(sys));
            }
            // The first system with a station within 60 m answers, not the nearest across all
            // systems. For example, 5 bikes out of 10 places gives 0.5. With no capacity, any bike
            // gives 0.6.
            return best.bikes < 0 ? Double.NaN : best.capacity > 0 ? Math.min(1.0, (double) best.bikes / best.capacity) : best.bikes > 0 ? 0.6 : 0.0;
        }
        return Double.NaN;
    }

    private static void loadCountry(String cc) {
        try {
            // CSV des systèmes : colonne 0 = code pays, colonne 5 = URL de départ GBFS.
            String csv = new String(Http.getFresh(SYSTEMS, "MobilityData (réseaux GBFS)", 168), StandardCharsets.UTF_8);
            // On CRLF lines, the trim of the URL drops the trailing \r.
            for (String line : csv.split("\n")) {
                List<String> f = splitCsv(line);
                if (f.size() < 6 || !f.get(0).equals(cc) || f.get(5).isBlank()) continue;
                try { loadSystem(f.get(5).trim()); } catch (Exception ignored) { /* réseau illisible : ignoré */ }
            }
        } catch (Exception ignored) {
            // Removing the country lets a later fill() queue it again.
            countries.remove(cc);                              // on réessaiera plus tard
        }
    }

    private static void loadSystem(String discovery) throws Exception {
        Map<String, Object> root = realworld.util.Json.obj(realworld.util.Json.parse(new String(Http.getFresh(discovery, "GBFS", 24), StandardCharsets.UTF_8)));
        Map<String, Object> data = realworld.util.Json.obj(root.get("data"));
        // Certaines pages GBFS rangent les feeds sous un objet de langue.
        List<Object> feeds = realworld.util.Json.arr(data.get("feeds"));
        // Takes the first language object that has feeds.
        if (feeds.isEmpty()) for (Object v : data.values()) { feeds = realworld.util.Json.arr(realworld.util.Json.obj(v).get("feeds")); if (!feeds.isEmpty()) break; }

        String info = null, status = null;
        for (Object o : feeds) {
            Map<String, Object> fd = realworld.util.Json.obj(o);
            String name = realworld.util.Json.str(fd.get("name"), "");
            String url = realworld.util.Json.str(fd.get("url"), null);
            if (name.equals("station_information")) info = url;
            if (name.equals("station_status")) status = url;
        }
        if (info == null || status == null) return;            // réseau sans vélos live : on ne le compte même pas

        Sys sys = new Sys(); sys.statusUrl = status;
        Map<String, Object> d = realworld.util.Json.obj(realworld.util.Json.obj(realworld.util.Json.parse(new String(Http.getFresh(info, "GBFS", 24), StandardCharsets.UTF_8))).get("data"));
        for (Object o : realworld.util.Json.arr(d.get("stations"))) {
            Map<String, Object> st = realworld.util.Json.obj(o);
            // refresh converts station_id the same way, so the keys match.
            String id = String.valueOf(st.get("station_id"));
            double la = realworld.util.Json.num(st.get("lat"), Double.NaN), lo = realworld.util.Json.num(st.get("lon"), Double.NaN);
            if (Double.isNaN(la) || Double.isNaN(lo)) continue;
            // A missing capacity gives 0, handled in fill().
            sys.stations.put(id, new Station(la, lo, (int) realworld.util.Json.num(st.get("capacity"), 0)));
            sys.s = Math.min(sys.s, la); sys.n = Math.max(sys.n, la); sys.w = Math.min(sys.w, lo); sys.e = Math.max(sys.e, lo);
        }
        if (sys.stations.isEmpty()) return;
        // Added only once complete, so fill() never sees a system still being loaded.
        systems.add(sys);
        systemsLoaded++; stationsLoaded += sys.stations.size();
    }

    private static void refresh(Sys sys) {
        try {
            Map<String, Object> d = realworld.util.Json.obj(realworld.util.Json.obj(realworld.util.Json.parse(new String(Http.live(sys.statusUrl, "GBFS"), StandardCharsets.UTF_8))).get("data"));
            for (Object o : realworld.util.Json.arr(d.get("stations"))) {
                Map<String, Object> st = realworld.util.Json.obj(o);
                Station s = sys.stations.get(String.valueOf(st.get("station_id")));
                if (s == null) continue;
                // num_vehicles_available serves when num_bikes_available is absent.
                Object n = st.get("num_bikes_available") != null ? st.get("num_bikes_available") : st.get("num_vehicles_available");
                // A missing count gives -1, which fill() turns into NaN.
                s.bikes = (int) realworld.util.Json.num(n, -1);
            }
            sys.statusAt = System.currentTimeMillis();
        } catch (Exception ignored) {
            // With the 120 s threshold in fill(), the next try comes 60 s later.
            sys.statusAt = System.currentTimeMillis() - 60_000;    // réessai dans la minute, pas dans l'instant
        } finally {
            // In every case, otherwise the system would never be refreshed again.
            sys.refreshing = false;
        }
    }

    private static List<String> splitCsv(String line) {
        List<String> out = new ArrayList<>(); StringBuilder cur = new StringBuilder(); boolean q = false;
        for (char ch : line.toCharArray()) {
            // A quote toggles the state and is not kept. A comma inside quotes stays in the field.
            if (ch == '"') q = !q;
            else if (ch == ',' && !q) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }

    private static final java.util.Map<String, String> ISO2 = java.util.Map.ofEntries(
            java.util.Map.entry("FRA", "FR"), java.util.Map.entry("BEL", "BE"), java.util.Map.entry("NLD", "NL"),
            java.util.Map.entry("DEU", "DE"), java.util.Map.entry("CHE", "CH"), java.util.Map.entry("ESP", "ES"),
            java.util.Map.entry("ITA", "IT"), java.util.Map.entry("GBR", "GB"), java.util.Map.entry("USA", "US"),
            java.util.Map.entry("CAN", "CA"), java.util.Map.entry("LUX", "LU"), java.util.Map.entry("AUT", "AT"),
            java.util.Map.entry("PRT", "PT"));
}
