package realworld.live;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;

import realworld.data.Osm;
import realworld.data.VectorTiles;
import realworld.geo.Projection;
import realworld.geo.Raster;

/** Simulated ships (river boats, canal barges, Seine bateaux-mouches) that cruise along the OSM
 * waterways near the player, and occasional aeroplanes taking off/landing on the OSM runways.
 *
 * <p>Travel routes are the flattened OSM polylines; canals are always used, rivers only when their
 * midpoint lies inside a large water area (natural=water or waterway=riverbank). */
public final class SimTraffic {
    private record Net(double cx, double cz, List<double[][]> canals, List<double[][]> rivers,
                       List<double[][]> runways) {}

    private final Projection p;
    private final Supplier<String> template;
    private final IntBinaryOperator surface;     // ground height at a block column (x, z)
    private final double k;
    /**
     * The thread is a daemon so it does not keep the JVM alive.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "trueearth-sim"); t.setDaemon(true); return t;
    });
    /**
     * This is written by the loader thread and read by update.
     */
    private volatile Net net;
    private volatile boolean loading;
    private long lastMs;

    private static final class Boat {
        int line;            // index into canals + rivers combined list
        boolean canal;
        boolean mouche;      // Seine bateau-mouche
        double s;            // distance along the line's polyline
        double speed;        // m/s (model scale)
        double len;          // length along travel (model scale)
        double wid;
        int dir = 1;
        String id;
    }

    private static final class Flight {
        double[][] rw;       // the runway: start[x,z], end[x,z], {ground y}
        boolean takeoff;
        double t0;           // start time (seconds)
        String id;
        int livery;
    }

    private final List<Boat> boats = new ArrayList<>();
    private final List<Flight> flights = new ArrayList<>();
    /**
     * The fixed seed repeats the same spawn choices for the same sequence of updates.
     */
    private final Random rnd = new Random(7);
    private int serial;

    /** How full the surroundings feel — scales how many simulated vehicles spawn. 0 = none. */
    public double density = 1.0;

    public SimTraffic(Projection p, Supplier<String> template, IntBinaryOperator surface) {
        this.p = p;
        this.template = template;
        this.surface = surface;
        this.k = p.nominalScale();
    }

    /** Reset entity state without stopping the loader. */
    public synchronized void clear() { boats.clear(); flights.clear(); }

    public void shutdown() { loader.shutdownNow(); }

    /** Advance the simulation and build this frame's ship/plane vehicles. */
    public synchronized List<Vehicle> update(List<double[]> players, long now, boolean ships,
                                             boolean planes) {
        if (players.isEmpty()) return List.of();
        // On the first update dt is 0. It is capped at 1 s so a long pause does not make boats
        // jump.
        double dt = lastMs == 0 ? 0 : Math.min(1.0, (now - lastMs) / 1000.0);   // cap at 1 s
        lastMs = now;
        double[] c = players.get(0);
        Net n = net;
        // The network is reloaded once the first player is more than 1500*k from its centre. A
        // load covers ±3000*k, so this happens well before the edge. The loading flag keeps only
        // one load queued, and the old net stays in use until the new one arrives.
        if ((n == null || Math.hypot(n.cx - c[0], n.cz - c[1]) > 1500 * k) && !loading) {
            loading = true;
            double cx = c[0], cz = c[1];
            loader.submit(() -> {
                // On failure the previous net is kept, and clearing the flag lets the next update
                // try again.
                try { net = load(cx, cz); } catch (Exception ignored) { } finally { loading = false; }
            });
        }
        if (n == null) return List.of();
        List<Vehicle> out = new ArrayList<>();
        // Turning a kind off discards its state, so re-enabling it spawns fresh vehicles.
        if (ships) boats(n, out, dt, players); else boats.clear();
        if (planes) flights(n, out, now, players); else flights.clear();
        return out;
    }

    private void boats(Net n, List<Vehicle> out, double dt, List<double[]> players) {
        // Canals come first, so an index below canals.size() means a canal.
        List<double[][]> all = new ArrayList<>(n.canals); all.addAll(n.rivers);
        if (all.isEmpty()) return;
        // Keep a boat on a line that passes within 150 m of *some* player.
        List<double[]> near = new ArrayList<>();  // {lineIndex, sAlong}
        for (int i = 0; i < all.size(); i++) {
            double[][] l = all.get(i);
            double bd = Double.MAX_VALUE, bs = 0, acc = 0;
            for (int j = 0; j + 1 < l.length; j++) {
                double dx = l[j + 1][0] - l[j][0], dz = l[j + 1][1] - l[j][1]; double len = Math.hypot(dx, dz);
                if (len > 1e-9) for (double[] pl : players) {
                    // This projects the player onto the segment, with u clamped to the segment. bs
                    // ends up as the along-line distance of the closest point.
                    double u = Math.max(0, Math.min(len, ((pl[0] - l[j][0]) * dx + (pl[1] - l[j][1]) * dz) / len));
                    double d = Math.hypot(l[j][0] + dx * u / len - pl[0], l[j][1] + dz * u / len - pl[1]);
                    if (d < bd) { bd = d; bs = acc + u; }
                }
                acc += len;
            }
            if (bd < 150 * k) near.add(new double[]{i, bs});
        }
        // Boats whose line is no longer near any player are dropped.
        boats.removeIf(b -> near.stream().noneMatch(q -> (int) q[0] == b.line));
        // For example, two nearby lines at density 1 give min(5, 3) = 3 boats, and at density 0.5
        // give round(1.5) = 2.
        int want = near.isEmpty() ? 0 : (int) Math.round(Math.min(5, 1 + near.size()) * density);
        while (boats.size() < want) {
            Boat b = new Boat();
            double[] q = near.get(rnd.nextInt(near.size()));
            b.line = (int) q[0]; b.canal = b.line < n.canals.size();
            double[][] l = all.get(b.line);
            // Rivers around Paris get bateaux-mouches most of the time.
            double[] mid = l[l.length / 2];
            double lat = p.lat(mid[1]), lon = p.lon(mid[0]);
            b.mouche = !b.canal && lat > 48.81 && lat < 48.91 && lon > 2.24 && lon < 2.42 && rnd.nextDouble() < .70;
            b.len = (b.canal ? 38.5 : b.mouche ? 34.0 : 80 + rnd.nextInt(30)) * k;
            b.wid = (b.canal ? 5.05 : b.mouche ? 7.5 : 9.5) * k;
            b.speed = (b.mouche ? 3.5 : b.canal ? 2.2 : 3.0) * k;   // bateaux-mouches run faster than barges
            double s0 = q[1]; double L = length(l);
            // A boat spawns within ±80*k of the closest point, clamped to the line.
            b.s = Math.max(0, Math.min(L, s0 + (rnd.nextDouble() - .5) * 160 * k));
            b.dir = rnd.nextBoolean() ? 1 : -1;
            b.id = "bateau:" + (serial++);
            boats.add(b);
        }
        while (boats.size() > want) boats.remove(boats.size() - 1);
        for (Boat b : boats) {
            // After a reload the line list can shrink, so a stale index falls back to the first
            // line.
            if (b.line >= all.size()) { b.line = 0; }
            double[][] l = all.get(b.line); double L = length(l);
            b.s += b.dir * b.speed * dt;
            // Boats bounce at the ends, keeping half the hull length inside the line. This relies
            // on lines being at least 400*k long, which exceeds every hull length.
            if (b.s < b.len / 2) { b.s = b.len / 2; b.dir = 1; }
            if (b.s > L - b.len / 2) { b.s = L - b.len / 2; b.dir = -1; }
            // The heading is taken from a point 2 units ahead in the travel direction.
            double[] at = at(l, b.s), ah = at(l, b.s + b.dir * 2);
            float yaw = Vehicle.yawOf(ah[0] - at[0], ah[1] - at[1]);
            int variant = b.mouche ? 60 : 79;   // model variant
            out.add(new Vehicle(b.id, Vehicle.Kind.SHIP, at[0], at[1], yaw, Double.NaN, b.len, b.wid,
                b.mouche ? 0xFFF2F2F2 : 0xFF2D2F33, 0xFFF2F2F2, variant, null, List.of()));
        }
    }

    private void flights(Net n, List<Vehicle> out, long now, List<double[]> players) {
        double t = now / 1000.0;
        if (n.runways.isEmpty()) return;
        flights.removeIf(f -> t - f.t0 > 95);
        for (double[][] rw : n.runways) {
            // Runways are compared by reference, so after a reload old flights no longer block the
            // new runway arrays.
            boolean busy = flights.stream().anyMatch(f -> f.rw == rw);
            boolean close = false;
            for (double[] pl : players) close |= Raster.distSeg(pl[0], pl[1], rw[0], rw[1]) < 250 * k;
            if (!close || busy) continue;
            // Small chance per update to start a take-off or landing on a free runway nearby.
            if (rnd.nextDouble() > 0.01 * density) continue;
            Flight f = new Flight(); f.rw = rw; f.takeoff = rnd.nextBoolean(); f.t0 = t;
            f.id = "vol:" + (serial++);
            f.livery = new int[]{0xFF1D4E9E, 0xFFB22234, 0xFF1F7A4D, 0xFFE07B00, 0xFF5B2A86}[rnd.nextInt(5)];
            flights.add(f);
        }
        for (Flight f : flights) {
            double[] a = f.rw[0], b = f.rw[1];
            double L = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (L < 300 * k) continue;
            double ux = (b[0] - a[0]) / L, uz = (b[1] - a[1]) / L;   // unit vector along the runway
            double e = t - f.t0;                                      // elapsed seconds
            double s /* m along runway */, alt /* m above ground */;
            if (f.takeoff) {
                double vr = 75;                                       // rotate speed, m/s
                // Rotation comes after 30 s of ground roll, covering 1.25 * 30² = 1125 m, since
                // 1.25e² is ½·2.5·e².
                double tr = vr / 2.5;                                 // ground-roll time at accel 2.5
                double sr = 1.25 * tr * tr;                           // distance covered during roll
                if (e < tr) { s = 1.25 * e * e; alt = 0; }
                else { s = sr + vr * (e - tr); alt = (s - sr) * 0.07; } // climb at ~4° (1:14 ratio)
            } else {
                // Approach takes 4000/70 ≈ 57 s from about 210 m up, which is 4000·tan 3°. After
                // touchdown the speed falls linearly to zero in 40 s over 1400 m, but flights are
                // dropped at 95 s.
                double v = 70, d0 = 4000;                             // on approach 4 km out at ~3°
                double ta = d0 / v;
                if (e < ta) { s = -d0 + v * e; alt = (d0 - v * e) * Math.tan(Math.toRadians(3)); }
                else { double tt = e - ta; if (tt > 40) continue; s = v * tt - .5 * (v / 40) * tt * tt; alt = 0; } // touchdown + decelerate
            }
            if (alt > 600) continue;                                 // past ~600 m up, skip drawing it
            // Trajectory values are in metres and are scaled to blocks by k here.
            double x = a[0] + ux * s * k, z = a[1] + uz * s * k;
            int gy = (int) f.rw[2][0];                               // ground block y under the runway
            double y = gy + 1 + alt * k;                            // fly just above the ground
            out.add(new Vehicle(f.id, Vehicle.Kind.PLANE, x, z, Vehicle.yawOf(ux, uz), y,
                38.0 * k, 36.0 * k, 0xFFF5F6F8, f.livery, 0, null, List.of()));
        }
    }

    // --- network loading ------------------------------------------------------------------------

    private Net load(double cx, double cz) throws Exception {
        double half = 3000 * k;
        // The box spans ±3000*k around the centre.
        double north = p.lat(cz - half), south = p.lat(cz + half);
        double west = p.lon(cx - half), east = p.lon(cx + half);
        List<Osm.Feature> feats = VectorTiles.fetch(template.get(), south, west, north, east, p);
        // Large water areas; only rivers whose midpoint lies in one of them get boats.
        List<double[][]> water = new ArrayList<>();
        for (Osm.Feature f : feats) {
            // Signed area depends on winding, hence abs. The threshold is 20000 m² at model scale.
            if (f.isClosed() && (f.is("natural", "water") || f.is("waterway", "riverbank")) && !f.outers.isEmpty()
                && Math.abs(Raster.area(f.outers.get(0))) > 20000 * k * k) water.add(f.outers.get(0));
        }
        List<double[][]> canals = new ArrayList<>(), rivers = new ArrayList<>(), runways = new ArrayList<>();
        for (Osm.Feature f : feats) {
            // Only open polylines are used here. Closed runways and waterways are skipped.
            if (f.outers.isEmpty() || f.isClosed()) continue;
            double[][] l = f.outers.get(0);
            if (f.is("aeroway", "runway")) {
                // Only the first and last vertices are kept. Ground height is sampled once, at the
                // start point.
                runways.add(new double[][]{l[0], l[l.length - 1],
                    {surface.applyAsInt((int) Math.floor(l[0][0]), (int) Math.floor(l[0][1]))}});
                continue;
            }
            String ww = f.tag("waterway");
            if (ww == null || length(l) < 400 * k) continue;   // ignore waterways too short to run a boat
            if (ww.equals("canal")) canals.add(l);
            else if (ww.equals("river")) {
                double[] m = l[l.length / 2];
                // The midpoint is the middle vertex by index, not by length.
                for (double[][] w : water) if (Raster.inside(m[0], m[1], w)) { rivers.add(l); break; }
            }
        }
        return new Net(cx, cz, canals, rivers, runways);
    }

    // --- polyline helpers -----------------------------------------------------------------------

    private static double length(double[][] l) {
        double s = 0;
        for (int i = 0; i + 1 < l.length; i++) s += Math.hypot(l[i + 1][0] - l[i][0], l[i + 1][1] - l[i][1]);
        return s;
    }

    /** Point at distance s along a polyline (clamped to its ends). */
    private static double[] at(double[][] l, double s) {
        for (int i = 0; i + 1 < l.length; i++) {
            double d = Math.hypot(l[i + 1][0] - l[i][0], l[i + 1][1] - l[i][1]);
            // On the last segment, t is clamped to 1, so distances past the end return the
            // endpoint. Negative distances return the start.
            if (s <= d || i + 2 == l.length) {
                double t = d <= 0 ? 0 : Math.max(0, Math.min(1, s / d));
                return new double[]{l[i][0] + (l[i + 1][0] - l[i][0]) * t, l[i][1] + (l[i + 1][1] - l[i][1]) * t};
            }
            s -= d;
        }
        // This is reached only for lines with fewer than two points.
        return l[l.length - 1];
    }
}
