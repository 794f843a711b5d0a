package realworld.live;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Real-time aircraft around the player, via the OpenSky Network REST API.
 *
 * <p>{@code https://opensky-network.org/api/states/all?lamin=&lomin=&lamax=&lomax=} returns
 * the live state vectors of every aircraft in a bounding box — callsign, position,
 * barometric and geometric altitude, speed, track and vertical rate.</p>
 *
 * <p>Aircraft without a position are skipped. Each aircraft's
 * {@linkplain Plane#at(long) position now} is extrapolated from its last fix and its velocity,
 * so a plane between polls moves continuously instead of teleporting.</p>
 */
public final class OpenSky {

    /** State vectors endpoint. */
    private static final String API = "https://opensky-network.org/api/states/all";

    /** One aircraft, positions free-floating between fixes. */
    public static final class Plane {
        public final String icao;
        public String callsign, country;
        /** Last fix, WGS-84, metres, m/s, degrees. */
        double lat, lon, alt, vel, track, vrate;
        public boolean onGround;
        long t;
        /** ground elevation under it */
        public double groundM;

        Plane(String icao) { this.icao = icao; }

        /**
         * Where the aircraft is at {@code nowMs}, dead-reckoned from its last fix.
         * Extrapolation is capped at ten minutes, climb or descent at two.
         */
        public double[] at(long nowMs) {
            // Elapsed seconds are clamped to 0..600, so a fix stamped after nowMs does not move
            // backwards.
            double dt = Math.max(0, Math.min(600, (nowMs - t) / 1000.0));
            double d = vel * dt;                                     // metres travelled
            // Flat-earth step: 111,320 m per degree of latitude.
            double lat2 = lat + d * Math.cos(Math.toRadians(track)) / 111_320.0;
            // Longitude degrees shrink with cos(latitude). Near the poles this divisor approaches
            // zero.
            double lon2 = lon + d * Math.sin(Math.toRadians(track))
                    / (111_320.0 * Math.cos(Math.toRadians(lat)));
            // Altitude never drops below 0, and climb is applied for at most 120 s. At -5 m/s over
            // 300 s, it falls 600 m, not 1,500 m.
            double altNow = onGround ? alt : Math.max(0, alt + vrate * Math.min(dt, 120));
            return new double[]{lat2, lon2, altNow};
        }

        public double track() { return track; }
        public double speedKmh() { return vel * 3.6; }
    }

    /**
     * The values view of a concurrent map can be iterated while poll() updates it, without
     * ConcurrentModificationException.
     */
    private final Map<String, Plane> planes = new ConcurrentHashMap<>();
    /** No real call before this instant. */
    private volatile long nextAllowed;
    private volatile String problem;

    public String problem() { return problem; }
    public java.util.Collection<Plane> planes() { return planes.values(); }

    /**
     * Poll the box, at most once per back-off period.
     *
     * @param s south bound, degrees
     * @param w west bound, degrees
     * @param n north bound, degrees
     * @param e east bound, degrees
     */
    public void poll(double s, double w, double n, double e) {
        long now = System.currentTimeMillis();
        // Nothing is requested until the back-off set by the last outcome has passed.
        if (now < nextAllowed) return;                  // respect the limit, don't hammer
        // Locale.ROOT keeps '.' as the decimal separator in the query.
        String url = String.format(java.util.Locale.ROOT, "%s?lamin=%.3f&lomin=%.3f&lamax=%.3f&lomax=%.3f",
                API, s, w, n, e);
        try {
            Object doc = Json.parse(new String(Http.live(url, "OpenSky Network"), StandardCharsets.UTF_8));
            Map<String, Object> root = Json.obj(doc);
            // Server time in whole seconds, then milliseconds. If it is missing, the local clock
            // is used.
            long time = (long) Json.num(root.get("time"), now / 1000.0) * 1000L;
            Set<String> seen = new java.util.HashSet<>();
            for (Object o : Json.arr(root.get("states"))) {
                List<Object> st = Json.arr(o);
                // Skip state vectors without a position.
                if (st.size() < 14 || st.get(5) == null || st.get(6) == null) continue;
                String icao = Json.str(st.get(0), "?");
                // Planes persist between polls by address. Every vector without one shares the "?"
                // entry.
                Plane p = planes.computeIfAbsent(icao, Plane::new);
                p.callsign = Json.str(st.get(1), "").trim();
                p.country = Json.str(st.get(2), "");
                p.lon = Json.num(st.get(5), 0);
                p.lat = Json.num(st.get(6), 0);
                // Geometric altitude (index 13) when present, else barometric (index 7).
                double geo = st.size() > 13 ? Json.num(st.get(13), Double.NaN) : Double.NaN;
                p.alt = !Double.isNaN(geo) ? geo : Json.num(st.get(7), 0);
                // Only a JSON true marks the aircraft as on the ground.
                p.onGround = Boolean.TRUE.equals(st.get(8));
                p.vel = Json.num(st.get(9), 0);
                p.track = Json.num(st.get(10), 0);
                p.vrate = Json.num(st.get(11), 0);
                // Last contact (index 4), falling back to the server time.
                long last = (long) (Json.num(st.get(4), time / 1000.0) * 1000.0);
                p.t = Math.min(now, last);            // never dead-reckon from a future fix
                seen.add(icao);
            }
            // This only runs after a successful parse. On an error, the previous planes remain.
            planes.keySet().retainAll(seen);           // aircraft out of the box are gone
            problem = null;
            // After success, the next call waits 2.5 minutes.
            nextAllowed = now + 150_000;
        } catch (UserError bad) {
            problem = "OpenSky : " + bad.getMessage();
            nextAllowed = now + 600_000;               // longer back-off after a fetch error
        } catch (RuntimeException bad) {
            problem = "OpenSky : réponse illisible";
            // An unparsable reply waits 5 minutes.
            nextAllowed = now + 300_000;
        }
    }
}
