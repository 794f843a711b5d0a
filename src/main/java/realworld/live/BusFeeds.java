/*
 * Loads a catalogue of transit datasets once and keeps every GTFS-RT vehicle-position feed of a
 * bus or tram network, then learns each feed's bounding box by reading it in waves of at most four
 * parallel reads. The boxes are cached in a tab-separated file in the user's home directory. poll
 * reads only the feeds whose box, padded, covers one of the requested places, keeps the vehicles
 * near those places, and updates Track objects that are interpolated between polls. Call
 * ensureLoaded first, since explore and poll only iterate the feed list it fills, and poll ignores
 * every feed until explore has learnt its box.
 */
package realworld.live;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Les bus et tramways en direct : le flux GTFS-RT de chaque réseau
 * (transport.data.gouv.fr) donne la position de chaque véhicule.
 *
 * On n'interroge que les flux dont l'emprise, apprise après une lecture,
 * couvre l'un des lieux demandés.
 */
public final class BusFeeds {

    private static final String CATALOG = "https://transport.data.gouv.fr/api/datasets";
    /**
     * One line per feed, in catalogue order: url, s, w, n, e and checked, separated by tabs;
     * writeBoxes writes it and readBoxes matches lines back by url.
     */
    private static final Path FILE = Path.of(System.getProperty("user.home"), ".realworldmc", "live", "flux-bus.txt");

    /** Un flux GTFS-RT de véhicules. */
    public static final class Feed {
        final String url;
        final String title;
        final boolean tram;               // tramway seulement (pas de « bus »)
        /**
         * A NaN s means the box is unknown, and covers, explore and explored test only s; w, n and
         * e are meaningful only once s is set.
         */
        double s = Double.NaN, w, n, e;   // emprise, apprise à la première lecture
        /**
         * Epoch milliseconds; on a failed read it is backdated so that the retry delay in explore
         * is shortened.
         */
        long checked;                     // dernière tentative d'emprise

        Feed(String url, String title, boolean tram) {
            this.url = url;
            this.title = title;
            this.tram = tram;
        }

        /** Ce flux voit-il ce point ? */
        boolean covers(double lat, double lon, double pad) {
            // pad widens the box in degrees on every side: with s = 45.0, n = 45.2 and pad 0.06, a
            // latitude of 44.95 is accepted. An unknown box never covers anything.
            return !Double.isNaN(s) && lat >= s - pad && lat <= n + pad && lon >= w - pad && lon <= e + pad;
        }
    }

    /** Un véhicule suivi, avec son mouvement (interpolé entre deux sondages). */
    public static final class Track {
        public final String id;
        public final String label;   // « Bus C6 », « Tram T2 »…
        public final boolean tram;
        public final int color;
        double lat0, lon0, lat1, lon1;
        long t0, t1;                  // entre ces deux instants
        float bearing;
        long seen;                    // dernier sondage l'ayant vu

        Track(String id, String label, boolean tram, int color) {
            this.id = id;
            this.label = label;
            this.tram = tram;
            this.color = color;
        }

        /** Sa place à l'instant « now » (interpolation linéaire). */
        public double[] at(long now) {
            // f is the elapsed share of [t0, t1], clamped to 0..1: with t0 = 0, t1 = 10000 and now
            // = 2500, f = 0.25. After t1 the vehicle stays at its last reported point rather than
            // moving on, and t1 <= t0 yields the end point directly.
            double f = t1 <= t0 ? 1 : Math.max(0, Math.min(1, (now - t0) / (double) (t1 - t0)));
            return new double[] { lat0 + (lat1 - lat0) * f, lon0 + (lon1 - lon0) * f };
        }

        public float bearing() {
            return bearing;
        }
    }

    /**
     * Filled only by ensureLoaded and emptied again if loading fails; explore, explored, poll and
     * writeBoxes all walk it in this order.
     */
    private final List<Feed> feeds = new ArrayList<>();        // dans l'ordre du catalogue
    /**
     * tracks() hands out the live values view of this concurrent map, so callers see poll's
     * additions and removals as they happen.
     */
    private final Map<String, Track> tracks = new ConcurrentHashMap<>();
    private volatile boolean loaded;
    private volatile String problem;

    public String problem() {
        return problem;
    }

    public Collection<Track> tracks() {
        return tracks.values();
    }

    /** Charge le catalogue (une fois). */
    public synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        try {
            byte[] b = Http.getFresh(CATALOG, "transport.data.gouv.fr", 168);
            for (Object o : Json.arr(Json.parse(new String(b, StandardCharsets.UTF_8)))) {
                Map<String, Object> ds = Json.obj(o);
                Set<String> modes = new HashSet<>();
                List<String> rts = new ArrayList<>();
                for (Object ro : Json.arr(ds.get("resources"))) {
                    Map<String, Object> r = Json.obj(ro);
                    // Modes come from the static GTFS resources of the same dataset and then
                    // decide whether its realtime feeds are kept.
                    if ("GTFS".equals(r.get("format"))) {
                        for (Object m : Json.arr(Json.obj(r.get("metadata")).get("modes"))) {
                            modes.add(String.valueOf(m));
                        }
                    }
                    // Only realtime resources that advertise vehicle_positions are used.
                    if ("gtfs-rt".equals(r.get("format")) && Json.arr(r.get("features")).contains("vehicle_positions")) {
                        // original_url d'abord, sinon url
                        String u = Json.str(r.get("original_url"), null);
                        if (u == null || u.isBlank()) {
                            u = Json.str(r.get("url"), null);
                        }
                        // Duplicate urls are dropped within one dataset only.
                        if (u != null && !rts.contains(u)) {
                            rts.add(u);
                        }
                    }
                }
                // A dataset is dropped if it has no realtime url, or if it declares modes and none
                // of them is bus or tram; a dataset with no declared modes is kept.
                if (rts.isEmpty() || (!modes.isEmpty() && !modes.contains("bus") && !modes.contains("tramway")
                        && !modes.contains("tram"))) {
                    continue;
                }
                // A network that mixes bus and tram is labelled as bus.
                boolean tram = (modes.contains("tramway") || modes.contains("tram")) && !modes.contains("bus");
                for (String rt : rts) {
                    feeds.add(new Feed(rt, Json.str(ds.get("title"), "?"), tram));
                }
            }
            // Must run after the list is built, because readBoxes matches cached lines against the
            // urls of feeds.
            readBoxes();
            loaded = true;
        } catch (UserError | RuntimeException e) {
            // Clearing the list keeps a half-read catalogue from being used; problem carries the
            // message shown to the user.
            feeds.clear();
            problem = "Catalogue des transports indisponible : " + e.getMessage();
        }
    }

    /** Apprend l'emprise des flux à (re)lire, au plus « budget » à la fois. */
    public void explore(int budget) {
        long now = System.currentTimeMillis();
        List<Feed> todo = new ArrayList<>();
        for (Feed f : feeds) {
            if (todo.size() >= budget) {
                break;
            }
            // Seven days is 604,800,000 ms.
            if (!Double.isNaN(f.s) && now - f.checked < 7L * 24 * 3_600_000L) {
                continue;   // emprise connue, vérifiée il y a moins d'une semaine
            }
            // A box that is still unknown means the last attempt failed or was rejected; six hours
            // is 21,600,000 ms.
            if (Double.isNaN(f.s) && now - f.checked < 6L * 3_600_000L) {
                continue;   // ce flux a échoué : on n'insiste pas tout de suite
            }
            todo.add(f);
        }
        if (todo.isEmpty()) {
            return;
        }
        // quatre lectures à la fois ; le cache n'est écrit qu'une fois la
        // vague terminée
        List<CompletableFuture<Void>> jobs = new ArrayList<>();
        for (Feed f : todo) {
            jobs.add(CompletableFuture.runAsync(() -> {
                // Set before reading, so an empty or rejected result also counts as an attempt and
                // waits six hours.
                f.checked = now;
                try {
                    List<GtfsRt.Position> ps = GtfsRt.positions(Http.live(f.url, f.title));
                    if (ps.isEmpty()) {
                        return;
                    }
                    // The bounds start inverted so that the first position sets all four of them.
                    double s = 90, w = 180, n = -90, e = -180;
                    for (GtfsRt.Position p : ps) {
                        s = Math.min(s, p.lat());
                        n = Math.max(n, p.lat());
                        w = Math.min(w, p.lon());
                        e = Math.max(e, p.lon());
                    }
                    // A span above 6° of latitude or 9° of longitude leaves the box unknown, so
                    // poll never reads this feed.
                    if (n - s > 6 || e - w > 9) {
                        return;   // emprise trop vaste : ignorée
                    }
                    f.s = s;
                    f.w = w;
                    f.n = n;
                    f.e = e;
                } catch (UserError | RuntimeException e) {
                    // Backdates the attempt to 6 h − 10 min ago (21,600,000 − 600,000 ms), so the
                    // six-hour test in explore lets this feed through again after ten minutes.
                    f.checked = now - 21_600_000L + 10 * 60_000L;   // une nouvelle tentative dans dix minutes
                }
            }, EXPLORE));
        }
        // join blocks the caller until the whole wave is done; writeBoxes then runs once for the
        // wave.
        for (CompletableFuture<Void> j : jobs) {
            j.join();
        }
        writeBoxes();
    }

    /**
     * Four daemon threads, so pending reads never keep the JVM alive.
     */
    private static final ExecutorService EXPLORE =
            Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "realworldmc-flux-bus");
                t.setDaemon(true);
                return t;
            });

    /** Tous les flux sont-ils appris ou retentés récemment ? (sinon il reste du travail) */
    public boolean explored() {
        long now = System.currentTimeMillis();
        for (Feed f : feeds) {
            // Only unknown boxes whose retry delay has run out count as remaining work; known
            // boxes older than a week are not considered here.
            if (Double.isNaN(f.s) && now - f.checked >= 6L * 3_600_000L) {
                return false;
            }
        }
        return true;
    }

    /** Interroge les flux susceptibles de voir ces lieux, puis range les véhicules suivis. */
    public void poll(List<double[]> where, long intervalMs) {
        long now = System.currentTimeMillis();
        Set<String> alive = new HashSet<>();
        Map<String, String> cells = new HashMap<>();   // une case du plan : un véhicule
        for (Feed f : feeds) {
            boolean near = false;
            for (double[] ll : where) {
                if (f.covers(ll[0], ll[1], 0.06)) {
                    near = true;
                    break;
                }
            }
            if (!near) {
                continue;
            }
            List<GtfsRt.Position> ps;
            try {
                ps = GtfsRt.positions(Http.live(f.url, f.title));
            } catch (UserError | RuntimeException e) {
                // Keeps only the latest failure, and a later success does not clear it.
                problem = f.title + " : " + e.getMessage();
                continue;
            }
            for (GtfsRt.Position p : ps) {
                boolean close = false;
                for (double[] ll : where) {
                    // A vehicle is kept only within ±0.05° of latitude and ±0.075° of longitude of
                    // a requested place.
                    if (Math.abs(p.lat() - ll[0]) < 0.05 && Math.abs(p.lon() - ll[1]) < 0.075) {
                        close = true;
                        break;
                    }
                }
                if (!close) {
                    continue;
                }
                // The url hash keeps the same vehicle id from two different feeds apart.
                String id = f.url.hashCode() + ":" + p.vehicleId();
                // « EITB:Line:11-E:LOC » → « 11 » ; « MTM:LOC:3-A » → « 3 »
                String line = p.routeId() == null ? "" : p.routeId()
                        .replaceAll(":LOC$", "").replaceAll("^.*:", "").replaceAll("-[A-Z]$", "");
                // Un véhicule par case du plan (même ligne, position arrondie) :
                // le premier arrivé garde la case.
                String cell = line + "@" + Math.round(p.lat() * 3000) + "," + Math.round(p.lon() * 2000);
                // The cell rounds latitude to 1/3000° and longitude to 1/2000°, so 48.8566 gives
                // 146570. A second vehicle of the same line in an occupied cell is skipped, while
                // the same id seen again passes.
                String owner = cells.putIfAbsent(cell, id);
                if (owner != null && !owner.equals(id)) {
                    continue;
                }
                alive.add(id);
                // The label and colour are fixed when the track is created and are never updated
                // afterwards.
                Track t = tracks.computeIfAbsent(id, k ->
                        new Track(k, (f.tram ? "Tram " : "Bus ") + line, f.tram, color(f.url, line)));
                // A new track starts at its reported point. An existing one starts from where it
                // is currently drawn, so the vehicle glides to the new fix instead of jumping.
                double[] cur = t.seen == 0 ? new double[] { p.lat(), p.lon() } : t.at(now);
                double dLat = p.lat() - cur[0], dLon = p.lon() - cur[1];
                t.lat0 = cur[0];
                t.lon0 = cur[1];
                t.lat1 = p.lat();
                t.lon1 = p.lon();
                t.t0 = now;
                t.t1 = now + intervalMs;
                // The reported bearing is used unless it is NaN or 0. Otherwise the bearing comes
                // from the displacement, once it exceeds 0.00002°: atan2(east, north), with
                // longitude scaled by cos(lat), gives degrees clockwise from north, so a move due
                // east gives 90.
                if (!Float.isNaN(p.bearing()) && p.bearing() != 0) {
                    t.bearing = p.bearing();
                } else if (Math.abs(dLat) + Math.abs(dLon) > 0.00002) {
                    t.bearing = (float) Math.toDegrees(Math.atan2(dLon * Math.cos(Math.toRadians(p.lat())), dLat));
                }
                t.seen = now;
            }
        }
        // les véhicules s'éteignent au bout de quelques minutes sans donnée
        tracks.values().removeIf(t -> now - t.seen > 180_000
                || (!alive.contains(t.id) && now - t.seen > 90_000));
    }

    /** Une couleur stable pour chaque ligne d'un flux. */
    private static int color(String feed, String line) {
        int[] pal = { 0xFF1F6FB5, 0xFFD6402B, 0xFF2E9D4E, 0xFFF0A202,
                0xFF7B3FA0, 0xFF00A0A8, 0xFFE4458C, 0xFF5A6B7B };
        // floorMod keeps the index within 0..7 even for negative hash codes. String.hashCode is
        // fixed by the language, so a line keeps its colour across runs.
        return pal[Math.floorMod((feed + line).hashCode(), pal.length)];
    }

    /**
     * Lines with fewer than six fields and unknown urls are ignored, and a stored "NaN" keeps the
     * box unknown. A parse error stops the loop, so the feeds after it keep their defaults.
     */
    private void readBoxes() {
        try {
            if (!Files.exists(FILE)) {
                return;
            }
            Map<String, String[]> m = new HashMap<>();
            for (String l : Files.readAllLines(FILE)) {
                String[] p = l.split("\t");
                if (p.length >= 6) {
                    m.put(p[0], p);
                }
            }
            for (Feed f : feeds) {
                String[] p = m.get(f.url);
                if (p != null) {
                    f.checked = Long.parseLong(p[5]);
                    if (!p[1].equals("NaN")) {
                        f.s = Double.parseDouble(p[1]);
                        f.w = Double.parseDouble(p[2]);
                        f.n = Double.parseDouble(p[3]);
                        f.e = Double.parseDouble(p[4]);
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // nota : un flux non lu garde checked=0 → retenté tout de suite
        }
    }

    /**
     * Rewrites the whole file from memory. An unknown box is written as "NaN" by Double's string
     * form, which is exactly what readBoxes checks for, and write errors are ignored.
     */
    private synchronized void writeBoxes() {
        StringBuilder b = new StringBuilder();
        for (Feed f : feeds) {
            b.append(f.url).append('\t').append(f.s).append('\t').append(f.w).append('\t')
                    .append(f.n).append('\t').append(f.e).append('\t').append(f.checked).append('\n');
        }
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, b);
        } catch (IOException ignored) {
        }
    }
}
