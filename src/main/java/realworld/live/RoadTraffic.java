package realworld.live;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import realworld.data.Osm;
import realworld.data.VectorTiles;
import realworld.gen.Signals;
import realworld.gen.WorldGenerator;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.UserError;

/**
 * Road traffic around the players, on two levels.
 *
 * <p>The <b>macroscopic</b> level lives in {@link #assignFlows}: every road edge
 * gets a flow (veh/h) and a speed from nearby count sites, scaled by the
 * hour/day profile. That flow sets how many vehicles are spawned on each edge.
 *
 * <p>The <b>microscopic</b> level moves every vehicle with the Intelligent
 * Driver Model along its route, with lane changes, junction reservations,
 * traffic lights, stop signs, obstacles and crossing pedestrians.
 *
 * <p>Vehicles exist only within {@link #VIEW} blocks of a player and are
 * spawned out of sight.
 */
public final class RoadTraffic {
    /** Radius around the players where vehicles are shown. */
    public static final double VIEW = 170;
    /**
     * Vehicles spawn only where the segment's far half lies at least this far from every player,
     * and any point this close counts as seen. That leaves a 30-block band inside VIEW where cars
     * may appear out of sight.
     */
    private static final double SPAWN_MIN = 140;
    /** Half-size of the road network area. */
    private static final double NET_HALF = 520;
    /**
     * Cap on the spawn target. It is multiplied by density, and density is capped at 1.5, so the
     * target never exceeds 210.
     */
    private static final double MAX_CARS = 140;
    /**
     * MERGE is the node-merging radius. SNAP and JOIN are the search radii for repairing dangling
     * ends, scaled by max(1, k). CAR_LEN is in meters and is multiplied by k at use.
     */
    private static final double MERGE = 1.5, SNAP = 6, JOIN = 12, CAR_LEN = 4.4;
    // IDM parameters, meters and seconds (scale applied at use).
    private static final double IDM_S0 = 2.0, IDM_T = 1.2, IDM_A = 1.5, IDM_B = 2.5;
    private static final double A_LAT = 2.5, R_TURN = 4.5, LOOK = 80.0;

    /** Max acceleration, m/s². */
    public static final double ACCEL = 1.5;
    /** Comfortable deceleration, m/s² (IDM's b). */
    public static final double COMFORT_BRAKE = 2.5;
    /** Hardest deceleration, m/s². */
    public static final double MAX_BRAKE = 9.0;
    /** Turning radius of a car, m. */
    public static final double TURN_RADIUS = 4.5;
    private static final double LANE_CHANGE_S = 2.5; // duration of a lane change, s

    private static final double T_GAP = 4.5; // time gap a yielding movement needs, s
    private static final double CONF_W = 2.5; // clearance between movement paths, m
    private static final long  MAX_WAIT = 8000; // wait before a car counts as patient, ms
    private static final long REROUTE = 20000; // wait before picking a different route, ms

    private static final String[] CLASS_NAMES = {
            "autoroute", "voie express", "route principale", "route secondaire",
            "route locale", "rue", "zone de rencontre", "bretelle"};
    /** Reference speeds per class, km/h, for measured speed ratios. */
    private static final double[] KMH = {110, 90, 50, 50, 45, 30, 20, 60};
    /** Peak-hour flow per direction by class, veh/h. */
    private static final double[] Q_PEAK = {1700, 950, 650, 420, 260, 110, 18, 320};

    /** Hourly traffic profiles as a fraction of the peak, hours 0..23. */
    private static final double[] WEEKDAY =
            {0.10, 0.06, 0.04, 0.04, 0.07, 0.20, 0.52, 0.88, 1.00, 0.74, 0.64, 0.68,
             0.74, 0.70, 0.70, 0.76, 0.88, 1.00, 0.94, 0.70, 0.50, 0.38, 0.27, 0.17};
    private static final double[] WEEKEND =
            {0.16, 0.11, 0.08, 0.06, 0.05, 0.07, 0.13, 0.22, 0.36, 0.50, 0.60, 0.66,
             0.66, 0.62, 0.58, 0.60, 0.64, 0.66, 0.62, 0.50, 0.40, 0.33, 0.26, 0.20};
    /** Body color indices, repeated by frequency. */
    private static final int[] COLORS = {0, 0, 0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 7, 8};

    private final Projection p;
    /**
     * Scale factor. Every length called "scaled" in this class is meters × k, and speeds in m/s
     * are multiplied by k the same way.
     */
    private final double k;
    private final Supplier<String> template;
    private final TrafficCounts counts = new TrafficCounts();
    /**
     * One worker thread, so a network build and a flow refresh never run at once. It is a daemon
     * thread, so it does not keep the JVM alive.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        var t = new Thread(r, "realworldmc-circulation");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    /**
     * Hand-off from the worker: built is published here and only swapped in on the update thread,
     * inside update.
     */
    private volatile Net built;
    private volatile boolean building;
    private volatile String netProblem;

    /**
     * The network the simulation uses; only update and the synchronized queries read it.
     */
    private Net net;
    private final List<Car> cars = new ArrayList<>();
    private final Random rnd = new Random();
    /**
     * last is the time of the previous update, and 0 means no previous frame. lastFlows and
     * lastSpawn throttle the periodic work.
     */
    private long last, nextId, lastFlows, lastSpawn;
    private volatile long lastFail;

    /** Global traffic-volume multiplier from the config. */
    public volatile double density = 1.0;
    /** Weather factor passed to the vehicle-type choice. */
    public volatile double weather = 1.0;
    /** Testing override ≥ 0: freeze the profile at one hour. */
    public static volatile int forcedHour = Integer.getInteger("realworldmc.heure", -1);

    /** Crossing pedestrians as {x, z}, seen by the drivers. */
    public volatile List<double[]> crossers = List.of();
    /** Obstacles as {x, z, half-width, blocking (> 0), vx, vz}; trailing entries optional. */
    public volatile List<double[]> obstacles = List.of();

    private int grants;
    /** Forced grants and patient grants (> 8 s), for the stats. */
    private int forcedGrants, patientGrants;
    /** Per-round index of cars headed for each node. */
    private Map<Integer, List<Car>> approachingNow;
    private static final double STATION_RANGE = 170;

    public RoadTraffic(Projection p, Supplier<String> template) {
        this.p = p;
        this.k = p.nominalScale();
        this.template = template;
    }

    public void shutdown() {
        exec.shutdownNow();
    }

    public synchronized void clear() {
        cars.clear();
    }

    public synchronized int carCount() {
        return cars.size();
    }

    public String problem() {
        return netProblem != null ? netProblem : counts.problem();
    }

    // ---------------------------------------------------------------- network

    private static final class Seg {
        /**
         * a and b are node ids into Net.nodeXZ. cls is the 0..7 class from roadClass.
         */
        int a, b, cls;
        String hw;
        boolean urban;
        /** Posted speed limit, km/h — the ceiling for this edge's speed. */
        double limit = 50;
        double ax, az, bx, bz, len, ux, uz; // a→b frame, scaled meters
        boolean fwd, back; // allowed travel a→b / b→a
        boolean ring; // part of a roundabout: entries yield
        boolean bridge; // on a bridge: reported in the vehicle snapshot
        int lanes = 1; // per direction
        double laneW = 3.2; // scaled meters
        double q = 0, kmh = 30; // macroscopic state, per assignFlows
        boolean measured; // covered by at least one real count site

        Seg copy() {
            Seg s = new Seg();
            s.a = a; s.b = b; s.cls = cls;
            s.hw = hw;
            s.urban = urban;
            s.limit = limit;
            s.fwd = fwd; s.back = back;
            s.ring = ring;
            s.bridge = bridge;
            s.lanes = lanes;
            s.laneW = laneW;
            s.q = q; s.kmh = kmh;
            return s;
        }
    }

    /**
     * Road graph of one square area of NET_HALF around a center. All per-node arrays are indexed
     * by node id, and all per-segment lists by the segment's position in segs.
     */
    private static final class Net {
        double x0, z0, x1, z1;
        final List<Seg> segs = new ArrayList<>();
        final List<List<Integer>> atNode = new ArrayList<>();
        /**
         * Cell keys pack floor(x/32) in the high 32 bits and floor(z/32) in the low 32 bits. The
         * low half is masked, so negative z does not spill into x.
         */
        final Map<Long, List<Integer>> grid = new HashMap<>(); // 32-block cell → segs
        final Map<Long, List<Integer>> nodeGrid = new HashMap<>(); // 4-block cell → nodes
        final Map<Long, Integer> pairs = new HashMap<>(); // min<<32|max → seg
        final List<double[]> nodeXZ = new ArrayList<>();
        final List<Long> nodeKey = new ArrayList<>(); // quantized coords, stable identity
        boolean[] edge = new boolean[0]; // true → dead-end leaving the modeled area
        final List<double[]> stations = new ArrayList<>(); // {x, z, 0=fire 1=police 2=hosp}
        // Junction logic, parallel to nodeXZ:
        Signals.Kind[] kind = new Signals.Kind[0];
        List<List<String>> branches = new ArrayList<>(); // highway tags meeting at the node
        double[][] axis = new double[0][]; // the main axis {ux, uz}
        double[] stopOff = new double[0]; // stop-line offset from the node
        double[] rJ = new double[0]; // junction radius
        boolean[] roundabout = new boolean[0];
        int rings;
        final Map<ConfKey, Boolean> conflicts = new HashMap<>();
        List<TrafficCounts.Site> sites = List.of();
        double[][] siteXZ = new double[0][];
        double[] siteRatio = new double[0]; // measured / modeled, at current hour
        double[] siteSpeed = new double[0]; // measured / reference speed

        /** Whether a point lies inside the area, at least {@code margin} from its border. */
        boolean covers(double x, double z, double margin) {
            // Strict inequalities, so a point exactly at the margin is not covered.
            return x > x0 + margin && x < x1 - margin && z > z0 + margin && z < z1 - margin;
        }

        private static long cell4(double x, double z) {
            // Same packing as the grid keys, with 4-block cells. For x = -1, z = 5 this gives
            // cells (-1, 1).
            return ((long) Math.floor(x / 4) << 32) ^ ((long) Math.floor(z / 4) & 0xffffffffL);
        }

        /** Node id for a point, merging with an existing node within {@link #MERGE}. */
        int node(double x, double z) {
            int best = -1;
            double bd = MERGE;
            // Searching the 3×3 neighbor cells is enough because MERGE (1.5) is smaller than the
            // 4-block cell.
            long cx = (long) Math.floor(x / 4), cz = (long) Math.floor(z / 4);
            for (long dx = -1; dx <= 1; dx++)
                for (long dz = -1; dz <= 1; dz++) {
                    var l = nodeGrid.get(((cx + dx) << 32) ^ ((cz + dz) & 0xffffffffL));
                    if (l == null) continue;
                    for (int i : l) {
                        double d = Math.hypot(nodeXZ.get(i)[0] - x, nodeXZ.get(i)[1] - z);
                        if (d < bd) { bd = d; best = i; }
                    }
                }
            if (best >= 0) return best;
            int id = atNode.size();
            atNode.add(new ArrayList<>());
            nodeXZ.add(new double[] {x, z});
            // Identity at quarter-block resolution, independent of node ids, so signal phases stay
            // stable across rebuilds. For example, x = 10.3 gives round(41.2) = 41.
            nodeKey.add(Math.round(x * 4) << 32 ^ (Math.round(z * 4) & 0xffffffffL));
            nodeGrid.computeIfAbsent(cell4(x, z), q -> new ArrayList<>()).add(id);
            return id;
        }

        /**
         * Fills the a→b frame from the node positions. A zero-length edge gets the unit vector (1,
         * 0) rather than NaN.
         */
        void shape(Seg s) {
            double[] a = nodeXZ.get(s.a), b = nodeXZ.get(s.b);
            s.ax = a[0]; s.az = a[1]; s.bx = b[0]; s.bz = b[1];
            s.len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            s.ux = s.len > 0 ? (b[0] - a[0]) / s.len : 1;
            s.uz = s.len > 0 ? (b[1] - a[1]) / s.len : 0;
        }

        /** Adds an edge, merging parallel OSM geometries for the same node pair. */
        int addSeg(Seg proto, int a, int b) {
            if (a == b) return -1;
            // The key is unordered: edges 3→7 and 7→3 map to the same entry.
            long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
            Integer ex = pairs.get(key);
            if (ex != null) {
                Seg e = segs.get(ex);
                // A duplicate edge only widens the allowed directions and raises the highway tag
                // by Signals.rank. Its geometry and lane data stay those of the first edge.
                if (e.a == a) { e.fwd |= proto.fwd; e.back |= proto.back; }
                else { // reversed duplicate: directions swap
                    e.fwd |= proto.back; e.back |= proto.fwd;
                }
                e.ring |= proto.ring;
                if (Signals.rank(proto.hw) > Signals.rank(e.hw)) {
                    e.hw = proto.hw; e.cls = proto.cls;
                }
                return ex;
            }
            Seg s = proto.copy();
            s.a = a; s.b = b;
            shape(s);
            // Edges shorter than 0.05 are dropped, and callers must accept -1 for them.
            if (s.len < 0.05) return -1;
            int si = segs.size();
            segs.add(s);
            pairs.put(key, si);
            atNode.get(a).add(si);
            atNode.get(b).add(si);
            index(si);
            return si;
        }

        /** Splits an existing edge at a point, returning the node there. */
        int split(int si, double x, double z) {
            Seg g = segs.get(si);
            int m = node(x, z);
            // The split point merged into an existing end node, so there is nothing to split.
            if (m == g.a || m == g.b) return m;
            Seg h = g.copy();
            h.a = m;
            shape(h);
            int hi = segs.size();
            segs.add(h);
            // g keeps a→m
            var atB = atNode.get(g.b);
            // Node b's incidence list must point at the new half h, which now ends at b.
            atB.set(atB.indexOf(si), hi);
            // The old pair key has to be removed before g.b changes, or it could no longer be
            // rebuilt.
            pairs.remove(((long) Math.min(g.a, g.b) << 32) | Math.max(g.a, g.b));
            g.b = m;
            shape(g);
            pairs.put(((long) Math.min(g.a, g.b) << 32) | Math.max(g.a, g.b), si);
            pairs.put(((long) Math.min(h.a, h.b) << 32) | Math.max(h.a, h.b), hi);
            atNode.get(m).add(si);
            atNode.get(m).add(hi);
            index(hi);
            return m;
        }

        /**
         * Registers the segment in every 32-block cell of its bounding box. Diagonal segments
         * therefore sit in some cells they never cross.
         */
        void index(int si) {
            Seg s = segs.get(si);
            int cx0 = (int) Math.floor(Math.min(s.ax, s.bx) / 32),
                    cx1 = (int) Math.floor(Math.max(s.ax, s.bx) / 32),
                    cz0 = (int) Math.floor(Math.min(s.az, s.bz) / 32),
                    cz1 = (int) Math.floor(Math.max(s.az, s.bz) / 32);
            for (int cx = cx0; cx <= cx1; cx++)
                for (int cz = cz0; cz <= cz1; cz++)
                    grid.computeIfAbsent(((long) cx << 32) ^ (cz & 0xffffffffL), q -> new ArrayList<>()).add(si);
        }

        /** Segments whose grid cells intersect a circle, deduplicated. */
        Set<Integer> near(double x, double z, double r) {
            Set<Integer> out = new LinkedHashSet<>();
            // The result is a superset: every cell the circle's bounding box touches. Callers must
            // still measure the real distance.
            int cx0 = (int) Math.floor((x - r) / 32), cx1 = (int) Math.floor((x + r) / 32),
                    cz0 = (int) Math.floor((z - r) / 32), cz1 = (int) Math.floor((z + r) / 32);
            for (int cx = cx0; cx <= cx1; cx++)
                for (int cz = cz0; cz <= cz1; cz++) {
                    var l = grid.get(((long) cx << 32) ^ (cz & 0xffffffffL));
                    if (l != null) out.addAll(l);
                }
            return out;
        }

        /** Nodes reachable within {@code max} meters of road, for same-network tests. */
        Set<Integer> reach(int from, double max) {
            Map<Integer, Double> best = new HashMap<>();
            PriorityQueue<double[]> q = new PriorityQueue<>(Comparator.comparingDouble(e -> e[1]));
            q.add(new double[] {from, 0});
            best.put(from, 0.0);
            while (!q.isEmpty()) {
                var e = q.poll();
                int n = (int) e[0];
                // Stale queue entry, already improved by a shorter path.
                if (e[1] > best.get(n)) continue;
                for (int si : atNode.get(n)) {
                    Seg g = segs.get(si);
                    int o = g.a == n ? g.b : g.a;
                    double d = e[1] + g.len;
                    // Strict bounds: a node exactly at max is included, but only if it improves on
                    // an earlier distance.
                    if (d> max || d >= best.getOrDefault(o, Double.MAX_VALUE)) continue;
                    best.put(o, d);
                    q.add(new double[] {o, d});
                }
            }
            return best.keySet();
        }

        /**
         * Direction pointing out of a dead end, away from its single edge. Only valid for nodes
         * with exactly one edge.
         */
        double[] outward(int i) {
            // When the edge ends at i, the a→b direction already points outward; otherwise it is
            // reversed.
            Seg g = segs.get(atNode.get(i).get(0));
            return g.b == i ? new double[] {g.ux, g.uz} : new double[] {-g.ux, -g.uz};
        }
    }

    /** Road classes encoded 0..7 as in {@link #CLASS_NAMES}, or -1 if not drivable. */
    private static int roadClass(String hw) {
        if (hw == null) return -1;
        return switch (hw) {
            case "motorway" -> 0;
            case "trunk" -> 1;
            case "primary" -> 2;
            case "secondary" -> 3;
            case "tertiary" -> 4;
            case "residential", "unclassified" -> 5;
            case "living_street" -> 6;
            case "motorway_link", "trunk_link", "primary_link", "secondary_link", "tertiary_link" -> 7;
            default -> -1;
        };
    }

    /**
     * The speed limit for an edge, km/h, from its highway type, whether it is
     * urban, and the built density around it.
     */
    static double speedLimit(String hw, boolean urban, int density) {
        // Unknown highway types fall back to 50 km/h.
        if (hw == null) return 50;
        if (hw.startsWith("motorway"))
            return hw.endsWith("_link") ? 70 : urban ? 90 : 130;
        if (hw.startsWith("trunk"))
            return hw.endsWith("_link") ? 70 : urban ? 70 : 110;
        if (hw.endsWith("_link")) return 50;
        if (hw.equals("living_street")) return 20;
        if (!urban) return switch (hw) { // rural defaults
            case "primary", "secondary" -> 80;
            case "tertiary" -> 70;
            default -> 50;
        };
        if (hw.equals("residential") || hw.equals("unclassified")) // 30 in dense areas
            return density >= 25 ? 30 : 50;
        return 50;
    }

    /** Classes that belong to the fast network rather than the city streets. */
    private static boolean fast(int cls) {
        return cls == 0 || cls == 1 || cls == 7;
    }

    /**
     * Width → integer lane count and real lane width (scaled meters). Two-way
     * edges split the drawn width between both directions; rings are one lane.
     */
    private void lanes(Seg s) {
        double w = WorldGenerator.roadWidthM(s.hw);
        // Worked example: a 7 m road gives 2 lanes in total. A two-way edge keeps 1 lane per
        // direction, 3.5 m wide (at k = 1).
        int total = Math.max(1, (int) Math.floor(w / 3.2));
        boolean twoWay = s.fwd && s.back;
        if (s.ring) total = 1;
        s.lanes = twoWay ? Math.max(1, total / 2) : total;
        // Lane width stays the drawn width divided among all lanes of both directions, so rounding
        // the lane count down widens the lanes rather than the road.
        s.laneW = w * k / (twoWay ? 2 * s.lanes : s.lanes);
    }

    /**
     * Fetches the area's features and turns them into the road graph. Order matters: building
     * counts, stations, edges, end repairs, ring detection, border flags, lanes, then junction
     * classes.
     */
    private Net build(double cx, double cz) throws UserError {
        var n = new Net();
        n.x0 = cx - NET_HALF;
        n.x1 = cx + NET_HALF;
        n.z0 = cz - NET_HALF;
        n.z1 = cz + NET_HALF;
        // z0 is passed as the north bound and z1 as the south bound.
        double north = p.lat(n.z0), south = p.lat(n.z1);
        double west = p.lon(n.x0), east = p.lon(n.x1);
        var feats = VectorTiles.fetchLines(template.get(), south, west, north, east, p);
        // Pass 1: building count on a 32-block grid.
        Map<Long, Integer> builtCells = new HashMap<>();
        for (var f : feats) {
            if (!f.has("building") || f.outers.isEmpty()) continue;
            double[] c = Raster.centroid(f.outers.get(0));
            builtCells.merge(((long) Math.floorDiv((int) c[0], 32) << 32)
                    ^ (Math.floorDiv((int) c[1], 32) & 0xffffffffL), 1, Integer::sum);
        }
        // Emergency stations inside the area, deduplicated within 40 m.
        for (var f : feats) {
            if (f.point == null) continue;
            int kind = f.is("amenity", "fire_station") ? 0
                    : f.is("amenity", "police") ? 1 : f.is("amenity", "hospital") ? 2 : -1;
            if (kind < 0 || f.point[0] < n.x0 || f.point[0] > n.x1 || f.point[1] < n.z0 || f.point[1] > n.z1)
                continue;
            boolean dup = false;
            for (double[] s : n.stations)
                if (s[2] == kind && Math.hypot(s[0] - f.point[0], s[1] - f.point[1]) < 40 * k) { dup = true; break; }
            if (!dup) n.stations.add(new double[] {f.point[0], f.point[1], kind});
        }
        for (var f : feats) {
            if (f.has("aeroway")) continue; // taxiways are not road traffic
            int cls = roadClass(f.tag("highway"));
            // Area-tagged highways and tunnels (any tunnel value except "no") are left out of the
            // graph.
            if (cls < 0 || "yes".equals(f.tag("area")) || (f.has("tunnel") && !"no".equals(f.tag("tunnel"))))
                continue;
            String ow = f.tag("traffic:oneway");
            boolean fwd = !"-1".equals(ow);
            // Any traffic:oneway value makes the way one-way, and "-1" reverses it. Motorways and
            // motorway links are always one-way here.
            boolean back = ow == null && cls != 0 && !(cls == 7 && "motorway_link".equals(f.tag("highway")));
            for (double[][] line : f.outers) {
                boolean ring = cls != 0 && isRing(line, true);
                boolean lf = fwd, lb = back;
                if (ring) { // one-way ring, direction from its orientation
                    // A closed ring is made one-way, and the sign of its signed area picks which
                    // direction of travel.
                    lf = ringArea(line) < 0;
                    lb = !lf;
                }
                int prev = -1;
                for (double[] pt : line) {
                    int nd = n.node(pt[0], pt[1]);
                    if (prev >= 0 && nd != prev) {
                        double[] a = n.nodeXZ.get(prev), b = n.nodeXZ.get(nd);
                        var s = new Seg();
                        s.cls = cls;
                        s.fwd = lf;
                        s.back = lb;
                        s.ring = ring;
                        s.hw = f.tag("highway");
                        s.bridge = "yes".equals(f.tag("bridge"));
                        // neighborhood built count, 3×3 cells around the midpoint
                        int bc = 0, cx0 = Math.floorDiv((int) ((a[0] + b[0]) / 2), 32),
                                cz0 = Math.floorDiv((int) ((a[1] + b[1]) / 2), 32);
                        for (int dx = -1; dx <= 1; dx++)
                            for (int dz = -1; dz <= 1; dz++)
                                bc += builtCells.getOrDefault(((long) (cx0 + dx) << 32)
                                        ^ ((cz0 + dz) & 0xffffffffL), 0);
                        // Urban means at least 10 buildings in the 3×3 window. At k > 1 the
                        // threshold grows with k², since the same area holds more blocks.
                        s.urban = bc >= 10 * Math.max(1, k * k);
                        s.limit = speedLimit(s.hw, s.urban, bc);
                        lanes(s);
                        n.addSeg(s, prev, nd);
                    }
                    prev = nd;
                }
            }
        }
        joinEnds(n);
        snapEnds(n);
        findRings(n);
        // Dead ends near the area border: traffic leaves the network there.
        int nn = n.atNode.size();
        n.edge = new boolean[nn];
        for (int i = 0; i < nn; i++) {
            double[] c = n.nodeXZ.get(i);
            // Only true dead ends (one edge) that lie within 60 blocks of the border let cars
            // leave the network.
            n.edge[i] = n.atNode.get(i).size() == 1 && !n.covers(c[0], c[1], 60);
        }
        // Re-derive lane geometry now that the ring and direction flags are final.
        for (Seg s : n.segs) lanes(s);
        signalize(n);
        return n;
    }

    // ----------------------------------------------- junction topology repair

    /** A copy of a node's single edge, with its directions seen from the node, for connectors. */
    private static Seg connector(Net n, int i) {
        Seg e = n.segs.get(n.atNode.get(i).get(0));
        Seg c = e.copy();
        // Seen from node i, "in" means travel toward i is allowed along e, and "out" means travel
        // away from it.
        boolean in = e.b == i ? e.fwd : e.back, out = e.b == i ? e.back : e.fwd;
        c.fwd = in;
        c.back = out;
        return c;
    }

    /**
     * Joins dangling ends that face each other, so broken roads become
     * continuous, unless they are already connected nearby.
     */
    private void joinEnds(Net n) {
        int nn = n.atNode.size();
        boolean[] used = new boolean[nn];
        for (int i = 0; i < nn; i++) {
            if (used[i] || n.atNode.get(i).size() != 1) continue;
            double[] c = n.nodeXZ.get(i);
            double[] dir = n.outward(i);
            int best = -1;
            double bd = JOIN * Math.max(1, k);
            long cx = (long) Math.floor(c[0] / 4), cz = (long) Math.floor(c[1] / 4);
            int r = (int) Math.ceil(bd / 4);
            for (long dx = -r; dx <= r; dx++)
                for (long dz = -r; dz <= r; dz++) {
                    var l = n.nodeGrid.get(((cx + dx) << 32) ^ ((cz + dz) & 0xffffffffL));
                    if (l == null) continue;
                    for (int j : l) {
                        if (j == i || used[j] || n.atNode.get(j).size() != 1) continue;
                        double[] o = n.nodeXZ.get(j), dj = n.outward(j);
                        double d = Math.hypot(o[0] - c[0], o[1] - c[1]);
                        // The candidate must lie ahead of the dead end, within about 37° of its
                        // outward direction (cos ≥ 0.8).
                        if (d >= bd || ((o[0] - c[0]) * dir[0] + (o[1] - c[1]) * dir[1]) < d * 0.8) continue;
                        // The two outward directions must face each other: at least 120° apart
                        // (dot ≤ -0.5).
                        if (dir[0] * dj[0] + dir[1] * dj[1] > -0.5) continue;
                        bd = d;
                        best = j;
                    }
                }
            if (best < 0) continue;
            // Ends already linked by at most 36 scaled meters of road are not joined again.
            if (n.reach(i, 36 * Math.max(1, k)).contains(best)) continue; // already connected
            if (n.addSeg(connector(n, i), i, best) < 0) continue;
            used[i] = true;
            used[best] = true;
        }
    }

    /**
     * Splices dangling ends into nearby edges of other parts of the network,
     * splitting the hit edge.
     */
    private void snapEnds(Net n) {
        double max = SNAP * Math.max(1, k);
        int nn = n.atNode.size();
        for (int i = 0; i < nn; i++) {
            if (n.atNode.get(i).size() != 1) continue;
            double[] c = n.nodeXZ.get(i);
            // Edges whose two ends are both reachable within 4 × SNAP are this end's own road, so
            // they are never snapped to.
            Set<Integer> own = n.reach(i, 4 * max);
            int best = -1;
            double bd = max;
            for (int si : n.near(c[0], c[1], max)) {
                Seg g = n.segs.get(si);
                if (g.a == i || g.b == i || (own.contains(g.a) && own.contains(g.b))) continue;
                double d = distToSeg(c[0], c[1], g);
                if (d < bd) { bd = d; best = si; }
            }
            if (best < 0) continue;
            Seg g = n.segs.get(best);
            double t = Math.max(0, Math.min(g.len, (c[0] - g.ax) * g.ux + (c[1] - g.az) * g.uz));
            // Hits within 1.5 of an edge end reuse that node instead of creating a sliver edge.
            int m = t < 1.5 ? g.a : g.len - t < 1.5 ? g.b
                    : n.split(best, g.ax + g.ux * t, g.az + g.uz * t);
            if (m == i || own.contains(m)) continue;
            n.addSeg(connector(n, i), i, m);
        }
    }

    /** A ring of roundabout size that is close to a circle. */
    private boolean isRing(double[][] l, boolean closedOnly) {
        int m = l.length;
        if (closedOnly) {
            // A closed ring needs at least 6 points and ends within 1.5 of each other. The
            // duplicated closing point is then left out of the perimeter.
            if (m < 6 || Math.hypot(l[0][0] - l[m - 1][0], l[0][1] - l[m - 1][1]) > 1.5) return false;
            m--;
        } else if (m < 5) return false;
        double per = 0;
        for (int i = 0; i < m; i++) per += Math.hypot(l[(i + 1) % m][0] - l[i][0], l[(i + 1) % m][1] - l[i][1]);
        // Perimeter between 12 and 350 scaled meters, i.e. a diameter of roughly 4 to 110.
        if (per < 12 * k || per > 350 * k) return false;
        // Isoperimetric quotient 4πA/P², which is 1 for a circle. A square gives π/4 ≈ 0.785, so
        // it fails the 0.8 test.
        return 4 * Math.PI * Math.abs(ringArea(l)) / (per * per) > 0.8;
    }

    /** Signed shoelace area: sign gives the orientation of a closed ring. */
    private static double ringArea(double[][] l) {
        double a = 0;
        for (int i = 0; i < l.length; i++) {
            double[] p0 = l[i], p1 = l[(i + 1) % l.length];
            a += p0[0] * p1[1] - p1[0] * p0[1];
        }
        return a / 2;
    }

    /**
     * Marks roundabout rings made of several one-way edges: from each one-way
     * edge, walk forward always turning to one side, within 40 edges and
     * 350 scaled meters, and check that the closed loop is a circle
     * ({@link #isRing}).
     */
    private void findRings(Net n) {
        for (int s0 = 0; s0 < n.segs.size(); s0++) {
            Seg g0 = n.segs.get(s0);
            // Motorway edges are never turned into rings.
            if (g0.ring || g0.fwd == g0.back || g0.cls == 0) continue; // two-way or already a ring
            for (int side = -1; side <= 1; side += 2) {
                int start = g0.fwd ? g0.a : g0.b, cur = g0.fwd ? g0.b : g0.a;
                double dx = g0.fwd ? g0.ux : -g0.ux, dz = g0.fwd ? g0.uz : -g0.uz;
                double len = g0.len;
                List<Integer> path = new ArrayList<>(List.of(s0));
                List<double[]> poly = new ArrayList<>(List.of(n.nodeXZ.get(start)));
                boolean closed = false;
                while (path.size() < 40 && len < 350 * k) {
                    if (cur == start) { closed = true; break; }
                    poly.add(n.nodeXZ.get(cur));
                    int best = -1;
                    double bc = -Double.MAX_VALUE;
                    double bx = 0, bz = 0;
                    for (int si : n.atNode.get(cur)) {
                        Seg g = n.segs.get(si);
                        if (path.contains(si) || g.fwd == g.back) continue;
                        boolean fromA = g.a == cur;
                        if (fromA ? !g.fwd : !g.back) continue; // not a usable exit
                        double ox = fromA ? g.ux : -g.ux, oz = fromA ? g.uz : -g.uz;
                        // Exits bending back by more than about 107° (dot < -0.3) are never taken.
                        if (dx * ox + dz * oz < -0.3) continue; // reversing is never the loop
                        // Cross product of the current and exit directions; the sign of side
                        // selects which way the walk keeps turning.
                        double cr = (dx * oz - dz * ox) * side; // + = turn toward this side
                        if (cr > bc) { bc = cr; best = si; bx = ox; bz = oz; }
                    }
                    if (best < 0) break;
                    Seg g = n.segs.get(best);
                    cur = g.a == cur ? g.b : g.a;
                    dx = bx; dz = bz;
                    len += g.len;
                    path.add(best);
                }
                if (closed && isRing(poly.toArray(new double[0][]), false)) {
                    for (int si : path) n.segs.get(si).ring = true;
                    break;
                }
            }
        }
    }

    /** Classifies every node once: branches, signal kind, axis, stop line, radius. */
    private void signalize(Net n) {
        int nn = n.atNode.size();
        n.kind = new Signals.Kind[nn];
        n.axis = new double[nn][];
        n.stopOff = new double[nn];
        n.rJ = new double[nn];
        n.roundabout = new boolean[nn];
        n.rings = 0;
        for (int i = 0; i < nn; i++) {
            var br = new ArrayList<String>();
            double wmax = 0, wall = 0;
            int bestRank = -2;
            double[] ax = {1, 0};
            for (int si : n.atNode.get(i)) {
                Seg g = n.segs.get(si);
                br.add(g.hw);
                if (Signals.rank(g.hw) >= 0) wmax = Math.max(wmax, WorldGenerator.roadWidthM(g.hw) * k);
                wall = Math.max(wall, WorldGenerator.roadWidthM(g.hw) * k);
                int r = Signals.rank(g.hw);
                if (r > bestRank) { bestRank = r; ax = new double[] {g.ux, g.uz}; }
                n.roundabout[i] |= g.ring;
            }
            n.branches.add(br);
            double[] nxz = n.nodeXZ.get(i);
            n.kind[i] = Signals.classify(br,
                    Signals.american(p.lat(nxz[1]), p.lon(nxz[0])));
            n.axis[i] = ax;
            // Stop line back from the widest ranked road's half-width, plus margins.
            n.stopOff[i] = wmax / 2 + LANE_CHANGE_S * k + Math.max(2, 2 * k) + 1.5;
            // The radius uses all roads, including unranked ones, plus half a scaled meter.
            n.rJ[i] = wall / 2 + 0.5 * k;
            if (n.roundabout[i] && n.atNode.get(i).size() >= 3) n.rings++;
        }
    }

    /** Right of way at a node when approached on {@code seg}: higher goes first. */
    private int prio(int node, int seg) {
        Seg g = net.segs.get(seg);
        // Three levels: 3 goes first, 1 yields, and 2 is for free branches at nodes that are
        // neither PRIORITY nor LIGHTS. Inside a roundabout the ring has 3 and the entries 1.
        if (net.roundabout[node]) return g.ring ? 3 : 1;
        if (Signals.rank(g.hw) < 0) return g.cls == 7 ? 1 : 3; // unranked roads: links yield
        return switch (Signals.branch(net.kind[node], net.branches.get(node), g.hw)) {
            case LIGHT -> 3;
            case STOP, GIVE_WAY -> 1;
            case FREE -> net.kind[node] == Signals.Kind.PRIORITY || net.kind[node] == Signals.Kind.LIGHTS
                    ? 3 : 2;
        };
    }

    private Signals.Branch branchOf(int node, int seg) {
        Seg g = net.segs.get(seg);
        if (net.roundabout[node]) return g.ring ? Signals.Branch.FREE : Signals.Branch.GIVE_WAY;
        return Signals.branch(net.kind[node], net.branches.get(node), g.hw);
    }

    /** Whether priority to the right applies at this node. */
    private boolean rightRule(int node) {
        return !net.roundabout[node]
                && (net.kind[node] == Signals.Kind.RIGHT || net.kind[node] == Signals.Kind.NONE);
    }

    /**
     * Approaches within 45° of the node's main axis (|dot| > 0.707) share one signal group, and
     * all others the second group.
     */
    private int lightPhase(int node, double hx, double hz, long now) {
        double[] ax = net.axis[node];
        int group = Math.abs(hx * ax[0] + hz * ax[1]) > 0.707 ? 0 : 1;
        return Signals.lightPhase(net.nodeKey.get(node), group, now);
    }

    /** Local time at a point: Paris time in France, else an offset from the longitude. */
    private static ZonedDateTime localTime(double lat, double lon) {
        if (TrafficCounts.inFrance(lat, lon)) return ZonedDateTime.now(ZoneId.of("Europe/Paris"));
        // Outside France the offset is the longitude divided by 15, rounded and clamped to
        // -12..+14 hours. Longitude 2.35 gives UTC+0.
        return ZonedDateTime.now(ZoneOffset.ofHours((int) Math.max(-12, Math.min(14, Math.round(lon / 15)))));
    }

    /** Interpolated hour/day profile; {@link #forcedHour} replaces it for testing. */
    static double profile(ZonedDateTime t) {
        int fh = forcedHour;
        // A forced hour always uses the weekday table and is not interpolated.
        if (fh >= 0 && fh < 24) return WEEKDAY[fh];
        var d = t.getDayOfWeek();
        double[] pr = d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY ? WEEKEND : WEEKDAY;
        int h = t.getHour();
        double f = t.getMinute() / 60.0;
        // Linear blend toward the next hour; weekday 07:30 gives 0.88×0.5 + 1.00×0.5 = 0.94. At
        // hour 23 the blend wraps to hour 0 of the same table.
        return pr[h] * (1 - f) + pr[(h + 1) % 24] * f;
    }

    // ------------------------------------------------------ macroscopic flows

    /**
     * Flow and speed of every edge: inverse-distance blend of the measured
     * ratios of count sites of the same kind (fast network or streets) within
     * 3 km. Speeds blend only sites within 1.5 km that measure them.
     */
    private void assignFlows(Net n) {
        double lat = p.lat((n.z0 + n.z1) / 2), lon = p.lon((n.x0 + n.x1) / 2);
        double prof = profile(localTime(lat, lon));
        // Count sites within 3 km of the area; none while the hour is forced.
        List<TrafficCounts.Site> sites = new ArrayList<>();
        // With a forced hour no sites are used, so every edge gets the plain profile flow.
        for (var s : forcedHour >= 0 ? List.<TrafficCounts.Site>of() : counts.sites()) {
            double x = p.x(s.lon()), z = p.z(s.lat());
            if (x > n.x0 - 3000 * k && x < n.x1 + 3000 * k && z > n.z0 - 3000 * k && z < n.z1 + 3000 * k)
                sites.add(s);
        }
        int m = sites.size();
        double[][] xz = new double[m][];
        double[] ratio = new double[m], speed = new double[m];
        for (int i = 0; i < m; i++) {
            var s = sites.get(i);
            xz[i] = new double[] {p.x(s.lon()), p.z(s.lat())};
            // Fallback class when no road of the matching kind lies within 45 scaled meters of the
            // site.
            int cls = s.fast() ? 0 : 2; // class of the nearest matching road, if any
            double best = 45 * k;
            for (int si : n.near(xz[i][0], xz[i][1], best)) {
                Seg g = n.segs.get(si);
                if (fast(g.cls) != s.fast()) continue;
                double d = distToSeg(xz[i][0], xz[i][1], g);
                if (d < best) { best = d; cls = g.cls; }
            }
            // Measured / modeled flow, clamped to 0.03..4. A site at 1300 veh/h on a primary road
            // at profile 1.0 gives 1300 / 650 = 2.0.
            ratio[i] = Math.max(0.03, Math.min(4, s.q() / Math.max(1, Q_PEAK[cls] * prof)));
            speed[i] = Double.isNaN(s.kmh()) ? Double.NaN
                    : Math.max(0.06, Math.min(1.25, s.kmh() / KMH[cls]));
        }
        for (var g : n.segs) {
            double mx = (g.ax + g.bx) / 2, mz = (g.az + g.bz) / 2;
            double wr = 0, sr = 0, ws = 0, ss = 0;
            for (int i = 0; i < m; i++) {
                if (sites.get(i).fast() != fast(g.cls)) continue;
                double d = Math.hypot(xz[i][0] - mx, xz[i][1] - mz);
                if (d > 3000 * k) continue;
                // The 120 m offset keeps weights finite at d = 0. A site 120 m away weighs a
                // quarter of one at the midpoint.
                double w = 1 / Math.pow(d + 120 * k, 2);
                wr += w;
                sr += w * ratio[i];
                // Speeds only from sites that measure them, within 1.5 km.
                if (!Double.isNaN(speed[i]) && d < 1500 * k) {
                    ws += w;
                    ss += w * speed[i];
                }
            }
            // Edges with no site of their kind within 3 km keep ratio 1, the plain profile flow.
            double r = wr > 0 ? sr / wr : 1;
            g.measured = wr > 0;
            g.q = Q_PEAK[g.cls] * prof * r;
            // Speed never exceeds 1.05 × the limit. Without speed sites it equals the limit.
            g.kmh = g.limit * Math.min(1.05, ws > 0 ? ss / ws : 1);
        }
        n.sites = sites;
        n.siteXZ = xz;
        n.siteRatio = ratio;
        n.siteSpeed = speed;
    }

    /**
     * Distance from a point to the segment, with the foot clamped to the segment's ends.
     */
    private static double distToSeg(double x, double z, Seg g) {
        double t = Math.max(0, Math.min(g.len, (x - g.ax) * g.ux + (z - g.az) * g.uz));
        return Math.hypot(x - (g.ax + g.ux * t), z - (g.az + g.uz * t));
    }

    /** Expected vehicle count on an edge: density (veh/km) × length. */
    private double expected(Seg g) {
        // Density = flow / speed, with speed floored at 5 km/h. For q = 650 veh/h at 50 km/h that
        // is 13 veh/km, so 2.6 vehicles on 200 m at k = 1.
        double perKm = g.q / Math.max(5, g.kmh);
        return perKm * (g.len / k) / 1000.0;
    }

    // ---------------------------------------------------------------- vehicles

    private static final class Step {
        /**
         * One edge of a car's route, oriented in the travel direction. start and end are positions
         * on the car's route-progress axis.
         */
        int seg, to; // to = node ahead; -1 on a ghost step outside the network
        boolean fwd;
        double ax, az, ux, uz, len;
        double start; // route-progress coordinate
        int lanes;
        double laneW, vmax;
        boolean twoWay;

        double end() { return start + len; }

        double laneOff(int lane) { // meters (scaled) from the centerline
            int l = Math.min(lane, lanes - 1);
            // Lane offsets on a two-way edge all lie on one side of the centerline, starting half
            // a lane out. On a one-way edge they are centered: with 3 lanes 3.5 wide, lanes 0..2
            // sit at -3.5, 0 and +3.5.
            return twoWay ? (l + 0.5) * laneW : (l - (lanes - 1) / 2.0) * laneW;
        }
    }

    /**
     * One simulated vehicle. prog is the progress of its center along the route, and x, z the
     * actual position, which may drift from the route while steering.
     */
    private static final class Car {
        long id;
        int color, flags;
        VehicleType type = VehicleType.CAR;
        double len = CAR_LEN;
        long blockedSince = -1;
        boolean honk;
        // route
        final ArrayList<Step> route = new ArrayList<>();
        int cur;
        double prog;
        // position
        double x, z, hx = 1, hz;
        double v, prevV, acc;
        int lane, laneFrom = -1; // laneFrom ≥ 0 while a lane change is in progress
        double lat; // meters (scaled) from the step centerline
        double headErr; // |wanted-actual| heading after the frame, rad
        long nextLaneTry;
        int waitNode = -1, passedNode = -1;
        long waitUntil; // end of the stop at a stop sign
        // current-edge tags (updated on every route extension)
        int seg;
        boolean fwd;
        double along; // meters from the start of the current step
        float yaw;
        // junction state
        final ArrayList<Pass> passes = new ArrayList<>(); // upcoming, route order
        final Map<Integer, Long> held = new HashMap<>();
        final Map<Integer, Double> heldAt = new HashMap<>(); // nodeS each grant was made under
        int reqNode = -1;
        long waitStart = -1; // for priority inversion
        // emergency mission
        boolean yielding, dispatched;
        double[] target; // destination of a dispatched vehicle

        /**
         * Dispatched vehicles are always on a mission. Other emergency vehicles are on one when id
         * mod 3 is 1 or 2, i.e. two of every three.
         */
        boolean mission() { return dispatched || (type.emergency() && Math.floorMod(id, 3) != 0); }

        Step step() {
            return route.get(cur);
        }

        Pass pass(int node) {
            for (var p : passes) if (p.node == node) return p;
            return null;
        }

        /** Nearest upcoming node not yet granted: what this car is waiting for now. */
        Pass firstUnheld() {
            for (var p : passes) if (!held.containsKey(p.node)) return p;
            return null;
        }
    }

    /** A movement through a junction node on the car's route. */
    private static final class Pass {
        int node, prio;
        long inKey, outKey, mov;
        double nodeS, r; // route progress at the node, junction radius
        double stopS; // progress of the stop line, pulled back behind a previous junction
        double ix, iz, turn; // inbound dir, turn sign (unit cross product)
        Signals.Branch br;
        boolean red, mustStop, cluster; // cluster: tight to the previous pass
    }

    /** Unordered pair of movements (lower first) for conflict-cache keys. */
    private record ConfKey(int node, long a, long b) {}

    /**
     * Advances traffic around the given player positions to {@code now} and
     * returns the vehicle snapshot. Rebuilds the network when a player nears an
     * edge of the modeled area, and re-assigns flows periodically.
     */
    public synchronized List<Vehicle> update(List<double[]> players, long now) {
        return update(players, now, true, false);
    }

    /**
     * withCars false drops all cars. withLights adds traffic-light markers to the snapshot.
     */
    public synchronized List<Vehicle> update(List<double[]> players, long now, boolean withCars, boolean withLights) {
        // The step is capped at 0.25 s so a long pause cannot jump cars through each other. The
        // first frame moves nothing.
        double dt = last == 0 ? 0 : Math.max(0, Math.min(0.25, (now - last) / 1000.0));
        last = now;
        if (players.isEmpty()) {
            cars.clear();
            return List.of();
        }
        boolean need = false;
        double gx = 0, gz = 0;
        for (var pl : players) {
            gx += pl[0] / players.size();
            gz += pl[1] / players.size();
            // A rebuild is needed once any player comes within 230 of the border of both the
            // current and the pending network. With NET_HALF 520 that is 290 from the center.
            if ((net != null && net.covers(pl[0], pl[1], 230))
                    || (built != null && built.covers(pl[0], pl[1], 230))) continue;
            need = true;
        }
        // After a failure no rebuild is tried for 30 s; the worker sets lastFail from its own
        // clock.
        if (!building && now - lastFail > 30000 && need) {
            building = true;
            double cx = gx, cz = gz;
            exec.execute(() -> {
                try {
                    counts.refresh(p.lat(cz), p.lon(cx));
                    var n = build(cx, cz);
                    assignFlows(n);
                    built = n;
                    netProblem = null;
                } catch (UserError | RuntimeException e) {
                    netProblem = "Routes indisponibles pour la circulation (" + e.getMessage() + ") : nouvel essai dans 30 s";
                    lastFail = System.currentTimeMillis();
                } finally {
                    building = false;
                }
            });
        }
        // Flow refresh every 120 s. It shares the building flag, so it never overlaps a rebuild,
        // and it updates the live network's segments from the worker thread.
        if (net != null && now - lastFlows > 120000 && !building) {
            lastFlows = now;
            var n = net;
            building = true;
            exec.execute(() -> {
                try {
                    counts.refresh(p.lat((n.z0 + n.z1) / 2), p.lon((n.x0 + n.x1) / 2));
                    assignFlows(n);
                } catch (RuntimeException e) {
                    // counts are best-effort; keep the current flows
                } finally {
                    building = false;
                }
            });
        }
        // The swap happens here, on the calling thread under the lock, never on the worker.
        if (built != null && built != net) swap(built, players);
        if (net == null) return List.of();

        List<Vehicle> out = new ArrayList<>(cars.size());
        if (withCars) {
            step(dt, now);
            cars.removeIf(c -> {
                double d = nearest(players, c.x, c.z);
                // Cars are dropped beyond VIEW + 90 of every player, or beyond 200 when no player
                // is looking toward them.
                return d > VIEW + 90 || (d > 200 && !seen(players, c.x, c.z));
            });
            // Dispatched vehicles vanish on reaching their target.
            cars.removeIf(c -> {
                // Arrival radius 25 scaled meters; arrivals counts the dispatched vehicles removed
                // this way.
                if (c.target == null || Math.hypot(c.x - c.target[0], c.z - c.target[1]) > 25 * k) return false;
                arrivals++;
                return true;
            });
            // Spawning and dispatch run at most every 400 ms.
            if (now - lastSpawn > 400) {
                lastSpawn = now;
                spawn(players);
                dispatch(players, now);
            }
            for (var c : cars) {
                // Flag bits: 1 braking, 2 and 4 blinkers, 8 honk, 16 mission. The second int holds
                // the bridge flag in bit 0 and the vehicle type ordinal from bit 4.
                out.add(new Vehicle("car:" + c.id, Vehicle.Kind.CAR, c.x, c.z, c.yaw, Double.NaN,
                        c.len, c.type.width * k, c.color,
                        c.flags | (c.honk ? 8 : 0) | (c.mission() ? 16 : 0),
                        (c.seg >= 0 && net.segs.get(c.seg).bridge ? 1 : 0) | (c.type.ordinal() << 4),
                        null, List.of()));
            }
        } else cars.clear();
        if (withLights) lights(players, now, out);
        return out;
    }

    // ---------------------------------------------------------------- network swap

    /** Switches to a freshly built network, re-homing the cars onto it. */
    private void swap(Net n, List<double[]> players) {
        // Delays the next periodic flow refresh by the full 120 s, since build already assigned
        // flows.
        lastFlows = System.currentTimeMillis(); // freshly built: skip the next refresh cycle
        var old = net;
        net = n;
        for (var it = cars.iterator(); it.hasNext(); ) {
            var c = it.next();
            // Re-home onto the new network: nearest segment in a compatible direction.
            int best = -1;
            double bd = 6 * Math.max(1, k);
            for (int si : n.near(c.x, c.z, bd)) {
                Seg g = n.segs.get(si);
                double dot = c.hx * g.ux + c.hz * g.uz;
                // The new segment must run within about 37° of the car's heading (|dot| ≥ 0.8),
                // and that direction must be allowed.
                if (Math.abs(dot) < 0.8 || !(dot > 0 ? g.fwd : g.back)) continue;
                // The car's lateral offset is subtracted, so a car in an outer lane still matches
                // its own edge rather than a closer parallel one.
                double d = Math.abs(distToSeg(c.x, c.z, g) - Math.abs(c.lat));
                if (d < bd) { bd = d; best = si; }
            }
            Step st;
            double along;
            if (best >= 0) {
                Seg g = n.segs.get(best);
                boolean fwd = c.hx * g.ux + c.hz * g.uz > 0;
                st = stepOf(n, best, fwd);
                along = Math.max(0, Math.min(st.len, (c.x - st.ax) * st.ux + (c.z - st.az) * st.uz));
            } else if (old == null || nearest(players, c.x, c.z) > VIEW) { it.remove(); continue; }
            else { // off the new network: drive straight on
                var from = c.step();
                // The ghost step starts on the centerline point beside the car (position minus the
                // lateral offset), so the car keeps its lane.
                st = ghost(c.x + c.hz * c.lat, c.z - c.hx * c.lat, c.hx, c.hz, from);
                along = 0;
            }
            c.route.clear();
            st.start = 0;
            c.route.add(st);
            c.cur = 0;
            c.prog = along;
            c.lane = Math.min(c.lane, st.lanes - 1);
            c.laneFrom = -1;
            c.reqNode = -1;
            c.passedNode = -1;
            c.waitNode = -1;
            c.waitStart = -1;
            c.held.clear();
            c.heldAt.clear();
            c.passes.clear();
            c.seg = st.seg;
            c.fwd = st.fwd;
            c.along = along;
        }
    }

    /**
     * Traffic-light markers for the lit approaches of junctions near the
     * players; the phase depends on the approach's street axis.
     */
    private void lights(List<double[]> players, long now, List<Vehicle> out) {
        var nodesNear = new LinkedHashSet<Integer>();
        for (var pl : players)
            for (int si : net.near(pl[0], pl[1], VIEW)) {
                Seg g = net.segs.get(si);
                nodesNear.add(g.a);
                nodesNear.add(g.b);
            }
        int count = 0;
        for (int node : nodesNear) {
            if (net.kind[node] != Signals.Kind.LIGHTS) continue;
            double[] nxz = net.nodeXZ.get(node);
            if (nearest(players, nxz[0], nxz[1]) > VIEW) continue;
            for (int si : net.atNode.get(node)) {
                Seg g = net.segs.get(si);
                if (Signals.branch(net.kind[node], net.branches.get(node), g.hw) != Signals.Branch.LIGHT)
                    continue;
                boolean atA = g.a == node;
                // Arriving at a needs b→a travel, so the back flag; arriving at b needs fwd.
                if (atA ? !g.back : !g.fwd) continue; // only incoming approaches
                double off = net.stopOff[node];
                double[] at = alongOut(node, si, off);
                double ox = at[2], oz = at[3];
                double hx = -ox, hz = -oz; // the driver's heading
                double rx = -hz, rz = hx; // side of the road for the pole
                double w = WorldGenerator.roadWidthM(g.hw) * k;
                double x = at[0] + rx * (w / 2 + 1.3 * k), z = at[1] + rz * (w / 2 + 1.3 * k);
                int phase = lightPhase(node, hx, hz, now);
                boolean us = Signals.american(p.lat(nxz[1]), p.lon(nxz[0]));
                out.add(new Vehicle("feu:" + net.nodeKey.get(node) + ":" + si, Vehicle.Kind.LIGHT,
                        x, z, Vehicle.yawOf(ox, oz), Double.NaN, us ? w + 1.3 * k : 0.5, 0.5, phase, 0,
                        us ? 1 : 0, null, List.of()));
                // At most 48 light markers per snapshot.
                if (++count >= 48) return; // cap on markers
            }
        }
    }

    /** A point {@code dist} along the road leaving a node, and the outbound unit vector. */
    private double[] alongOut(int node, int si, double dist) {
        int cur = node, seg = si;
        double left = dist;
        // Follows the road through at most 8 plain two-edge joints. After that it falls back to a
        // straight line along the first edge.
        for (int hop = 0; hop < 8; hop++) {
            Seg g = net.segs.get(seg);
            boolean fromA = g.a == cur;
            double ox = fromA ? g.ux : -g.ux, oz = fromA ? g.uz : -g.uz;
            double sx = fromA ? g.ax : g.bx, sz = fromA ? g.az : g.bz;
            if (left <= g.len) return new double[] {sx + ox * left, sz + oz * left, ox, oz};
            left -= g.len;
            int nd = fromA ? g.b : g.a;
            var at = net.atNode.get(nd);
            // A junction or dead end before dist is reached: extrapolate straight past it.
            if (at.size() != 2) return new double[] {sx + ox * (g.len + left), sz + oz * (g.len + left), ox, oz};
            seg = at.get(0) == seg ? at.get(1) : at.get(0); // straight on through plain joints
            cur = nd;
        }
        Seg g = net.segs.get(si);
        boolean fromA = g.a == node;
        double ox = fromA ? g.ux : -g.ux, oz = fromA ? g.uz : -g.uz;
        double[] n = net.nodeXZ.get(node);
        return new double[] {n[0] + ox * dist, n[1] + oz * dist, ox, oz};
    }

    /**
     * Route step for traveling edge si forward (a→b) or backward.
     */
    private Step stepOf(Net n, int si, boolean fwd) {
        Seg g = n.segs.get(si);
        var s = new Step();
        s.seg = si;
        s.fwd = fwd;
        s.to = fwd ? g.b : g.a;
        s.ax = fwd ? g.ax : g.bx;
        s.az = fwd ? g.az : g.bz;
        s.ux = fwd ? g.ux : -g.ux;
        s.uz = fwd ? g.uz : -g.uz;
        s.len = g.len;
        s.lanes = g.lanes;
        s.laneW = g.laneW;
        s.twoWay = g.fwd && g.back;
        // Free speed is floored at 2 scaled m/s, so a slow edge never stalls traffic.
        s.vmax = Math.max(2 * k, g.kmh / 3.6 * k);
        return s;
    }

    /** An off-network step: straight on along the given heading, lanes and speed of {@code like}. */
    private static Step ghost(double x, double z, double ux, double uz, Step like) {
        var s = new Step();
        s.seg = -1;
        s.to = -1;
        s.ax = x;
        s.az = z;
        s.ux = ux;
        s.uz = uz;
        // Ghost steps are 2000 long and end route extension, so a car leaving the network drives
        // straight until it is removed.
        s.len = 2000;
        s.lanes = like.lanes;
        s.laneW = like.laneW;
        s.twoWay = like.twoWay;
        s.vmax = like.vmax;
        return s;
    }

    /** Extends a car's route ahead, drops old steps and updates its current-edge tags. */
    private void extend(Car c) {
        while (true) {
            var last = c.route.get(c.route.size() - 1);
            // Extends until the route reaches 120 scaled meters past the car. A ghost step ends
            // extension for good.
            if (last.seg < 0 || last.end() - c.prog > 120 * k) break;
            int next = c.target != null
                    ? toward(last.seg, last.fwd, last.to, c.target)
                    : choose(last.seg, last.fwd, last.to);
            var s = next >= 0
                    ? stepOf(net, next, net.segs.get(next).a == last.to)
                    : ghost(last.ax + last.ux * last.len, last.az + last.uz * last.len,
                    last.ux, last.uz, last);
            s.start = last.end();
            c.route.add(s);
        }
        while (c.cur < c.route.size() - 1 && c.prog >= c.route.get(c.cur).end()) c.cur++;
        // Old steps are dropped only once they end 20 m behind, and two steps before cur are
        // always kept for the lookups that start at cur - 1.
        while (c.cur > 2 && c.route.get(1).end() < c.prog - 20 * k) {
            c.route.remove(0);
            c.cur--;
        }
        var st = c.step();
        c.seg = st.seg;
        c.fwd = st.fwd;
        c.along = c.prog - st.start;
    }

    /** Point at route progress {@code s}, and its step index. */
    private static double[] at(Car c, double s) {
        // Returns {x, z, step index}; s is clamped into the last step when it runs past the route.
        int j = c.cur;
        while (j < c.route.size() - 1 && s >= c.route.get(j).end()) j++;
        var st = c.route.get(j);
        double t = Math.max(0, Math.min(st.len, s - st.start));
        return new double[] {st.ax + st.ux * t, st.az + st.uz * t, j};
    }

    /**
     * Packs a directed edge as seg × 2 + direction: edge 5 forward is 11. Movement keys keep 24
     * bits for it, so seg must stay below 2²³.
     */
    private static long key(int seg, boolean fwd) {
        return ((long) seg << 1) | (fwd ? 1 : 0);
    }

    /** Builds the pass list for the next junctions on the route. */
    private void passes(Car c, long now) {
        c.passes.clear();
        double len = CAR_LEN * k;
        Pass prev = null;
        for (int j = 1; j < c.route.size(); j++) {
            Step a = c.route.get(j - 1), b = c.route.get(j);
            if (a.seg < 0 || b.seg < 0) break;
            int nd = a.to;
            // Only nodes with three or more edges count as junctions.
            if (net.atNode.get(nd).size() < 3) continue; // plain joints are not junctions
            double nodeS = b.start;
            double r = net.rJ[nd];
            // The junction is behind once the car's rear is past the node plus its radius.
            if (c.prog - len / 2 > nodeS + r) continue;
            if (nodeS - c.prog > LOOK * k) break;
            // Planning stops at the first repeated node, so a movement is never keyed twice under
            // one node.
            if (c.pass(nd) != null) break; // a ring's nodes come around twice
            var q = new Pass();
            q.node = nd;
            q.nodeS = nodeS;
            q.r = r;
            q.inKey = key(a.seg, a.fwd);
            q.outKey = key(b.seg, b.fwd);
            // The outbound key sits in the low 24 bits and the inbound key above it. movePaths,
            // turning and conflicts unpack it the same way.
            q.mov = (q.inKey << 24) | q.outKey;
            q.ix = a.ux;
            q.iz = a.uz;
            q.turn = a.ux * b.uz - a.uz * b.ux;
            q.br = branchOf(nd, a.seg);
            q.prio = prio(nd, a.seg);
            double line = nodeS - net.stopOff[nd];
            // The previous junction ends where a car clearing it would have its center: node +
            // radius + half a car length.
            double prevEnd = prev == null ? -Double.MAX_VALUE : prev.nodeS + prev.r + len / 2;
            q.cluster = prev != null && line < prevEnd + 2 * k;
            // A stop line that falls inside the previous junction is moved to its exit, so a car
            // never stops inside a junction.
            q.stopS = Math.max(line, prevEnd);
            double stopAt = q.stopS - c.prog;
            if (q.br == Signals.Branch.LIGHT && stopAt > -0.5) {
                int ph = lightPhase(nd, a.ux, a.uz, now);
                // Stopping distance at 4 m/s²: v²/(2×4). At 10 m/s that is 12.5 m.
                double brake = c.v * c.v / (8 * k); // stopping distance at 4 m/s²
                // Phase 0 always holds. Phase 1 holds only if the line is farther than 80 % of the
                // stopping distance, e.g. 10 m at 10 m/s.
                q.red = ph == 0 || (ph == 1 && stopAt > brake * 0.8);
            }
            // Stop signs: stop once, until this node has been passed.
            q.mustStop = q.br == Signals.Branch.STOP && c.passedNode != nd;
            c.passes.add(q);
            prev = q;
        }
        // In a cluster of close junctions, the stop moves to the first one.
        for (int i = c.passes.size() - 1; i > 0; i--) {
            // Walked backward, so a stop in a chain of clustered junctions moves all the way to
            // the first one.
            Pass q = c.passes.get(i), p = c.passes.get(i - 1);
            if (q.cluster && q.mustStop) {
                q.mustStop = false;
                // No stop is moved onto a junction already passed or already granted.
                p.mustStop |= c.passedNode != p.node && !c.held.containsKey(p.node);
            }
        }
    }

    /** Turn paths for both outer lanes, as polylines in world meters. */
    private double[][][] movePaths(int node, long mov) {
        // Turn paths for the innermost and outermost lanes, each a quadratic Bézier sampled at 13
        // points, starting and ending R before and after the node.
        long in = mov >>> 24, out = mov & 0xffffff;
        Step a = stepOf(net, (int) (in >> 1), (in & 1) == 1);
        Step b = stepOf(net, (int) (out >> 1), (out & 1) == 1);
        double[] nd = net.nodeXZ.get(node);
        double R = net.rJ[node] + 0.5 * k;
        double[][][] paths = new double[2][][];
        for (int side = 0; side < 2; side++) {
            double oa = a.laneOff(side == 0 ? 0 : a.lanes - 1);
            double ob = b.laneOff(side == 0 ? 0 : b.lanes - 1);
            double p0x = nd[0] - a.ux * R - a.uz * oa, p0z = nd[1] - a.uz * R + a.ux * oa;
            double p2x = nd[0] + b.ux * R - b.uz * ob, p2z = nd[1] + b.uz * R + b.ux * ob;
            // Control point: intersection of the two lane lines when it falls
            // near the node, else the midpoint.
            double cx = (p0x + p2x) / 2, cz = (p0z + p2z) / 2;
            // Cross product of the two directions. Below 0.15 (about 8.6°) the lines are nearly
            // parallel and their intersection is unreliable.
            double det = a.ux * (-b.uz) - a.uz * (-b.ux);
            if (Math.abs(det) > 0.15) {
                double t = ((p2x - p0x) * (-b.uz) - (p2z - p0z) * (-b.ux)) / det;
                double ix = p0x + a.ux * t, iz = p0z + a.uz * t;
                if (Math.hypot(ix - nd[0], iz - nd[1]) < 2 * R) {
                    cx = ix;
                    cz = iz;
                }
            }
            double[][] pts = new double[13][];
            for (int i = 0; i <= 12; i++) {
                double u = i / 12.0;
                double w0 = (1 - u) * (1 - u), w1 = 2 * u * (1 - u), w2 = u * u;
                pts[i] = new double[] {w0 * p0x + w1 * cx + w2 * p2x, w0 * p0z + w1 * cz + w2 * p2z};
            }
            paths[side] = pts;
        }
        return paths;
    }

    /** Whether two movements through a node conflict: their lane paths come within the clearance. Cached. */
    private boolean conflicts(int node, long m1, long m2) {
        long a = Math.min(m1, m2), b = Math.max(m1, m2);
        // The key is ordered, so (m1, m2) and (m2, m1) share one cached answer per network.
        return net.conflicts.computeIfAbsent(new ConfKey(node, a, b), q -> {
            // Unpacks the inbound and outbound segment ids; the direction bit is shifted out.
            long aIn = a >>> 24 >> 1, aOut = (a & 0xffffff) >> 1;
            long bIn = b >>> 24 >> 1, bOut = (b & 0xffffff) >> 1;
            // chained movements with a turn always conflict
            if ((aOut == bIn || aIn == bOut) && turning(a) + turning(b) > 0) return true;
            var pa = movePaths(node, a);
            var pb = movePaths(node, b);
            // Clearance is 2.5 scaled meters, widened by 0.6 per turning movement: 3.7 when both
            // turn.
            double w = CONF_W * k + 0.6 * k * (turning(a) + turning(b));
            for (var x : pa)
                for (var y : pb)
                    for (var p1 : x)
                        for (var p2 : y)
                            if (Math.hypot(p1[0] - p2[0], p1[1] - p2[1]) < w) return true;
            return false;
        });
    }

    /** 0 = straight through, 1 = turning. */
    private int turning(long mov) {
        long in = mov >>> 24, out = mov & 0xffffff;
        var a = net.segs.get((int) (in >> 1));
        var b = net.segs.get((int) (out >> 1));
        double ax = (in & 1) == 1 ? a.ux : -a.ux, az = (in & 1) == 1 ? a.uz : -a.uz;
        double bx = (out & 1) == 1 ? b.ux : -b.ux, bz = (out & 1) == 1 ? b.uz : -b.uz;
        // A movement counts as turning once its direction changes by more than about 26° (cos <
        // 0.9).
        return ax * bx + az * bz < 0.9 ? 1 : 0;
    }

    /** Does {@code q} have to wait for {@code o}? */
    private boolean yields(Pass q, Pass o) {
        // Priority decides first. On a tie under the right rule, q yields when o's inbound
        // direction lies between 30° and 150° to one fixed side of q's.
        if (o.prio != q.prio) return o.prio > q.prio;
        // Same priority: yield to the right where that rule applies, and a
        // turn across yields to oncoming traffic.
        if (rightRule(q.node) && o.ix * q.iz + o.iz * -q.ix > 0.5) return true;
        // A turn to the negative side (turn < -0.45) yields to oncoming traffic (inbound dot <
        // -0.7) that is not making that same turn.
        return q.turn < -0.45 && q.ix * o.ix + q.iz * o.iz < -0.7 && o.turn >= -0.45;
    }

    /** IDM acceleration for the obstacles ahead (lane shifted by {@code shift}). */
    private double obstacleAcc(Car c, double v0, double shift) {
        double acc = Double.MAX_VALUE;
        for (var q : obstacles) {
            double ddx = q[0] - c.x, ddz = q[1] - c.z;
            double along = ddx * c.hx + ddz * c.hz;
            double lat = Math.abs(-ddx * c.hz + ddz * c.hx - shift);
            double hw = q.length > 2 ? q[2] : 0.4;
            // Only obstacles ahead within 30 + 3 × speed scaled meters, and within their
            // half-width + 1.2 of the lane, are considered.
            if (along <= 0 || along >= 30 * k + 3 * c.v || lat >= hw + 1.2 * k) continue;
            // When velocity is given, an obstacle moving along our heading is followed like a
            // leader, never at negative speed.
            double vl = q.length > 5 ? Math.max(0, q[4] * c.hx + q[5] * c.hz) : 0;
            // Gap from our front to the obstacle's edge, minus a small margin.
            acc = Math.min(acc, idm(c.v, v0, along - hw - c.len / 2 - 0.2 * k, vl));
        }
        return acc;
    }

    // -------------------------------------------------------------------- IDM

    /** Intelligent Driver Model acceleration; {@code s} = gap, vl = leader speed. */
    private double idm(double v, double v0, double s, double vl) {
        double a = ACCEL * k, b = COMFORT_BRAKE * k, s0 = IDM_S0 * k;
        // v0 is floored at 0.2k, so a near-zero desired speed cannot divide by zero.
        double free = 1 - Math.pow(v / Math.max(0.2 * k, v0), 4);
        // Double.MAX_VALUE is the "no leader" value used by leader, obstacleAcc and follower.
        if (s == Double.MAX_VALUE) return a * free; // free road, no interaction
        double ss = s0 + Math.max(0, v * IDM_T + v * (v - vl) / (2 * Math.sqrt(a * b)));
        // The gap is floored at 0.05k. Overlapping cars get a very large braking value, which the
        // caller clamps to MAX_BRAKE.
        double r = ss / Math.max(0.05 * k, s);
        return a * (free - r * r);
    }

    /** Whether two cars share a lane, counting lane changes in progress. */
    private static boolean sameLane(int lane, int laneFrom, Car o, Step st) {
        // On single-lane steps every car shares the lane.
        if (st.lanes <= 1) return true;
        int n = st.lanes - 1, l = Math.min(lane, n), lo = Math.min(o.lane, n);
        if (l == lo) return true;
        if (laneFrom >= 0 && Math.min(laneFrom, n) == lo) return true;
        // A car changing lanes occupies both its old and new lane, on either side.
        return o.laneFrom >= 0 && Math.min(o.laneFrom, n) == l;
    }

    /**
     * Nearest leader in the lane along this car's upcoming route steps:
     * returns {gap, leader speed}. {@code onStep} / {@code coming} are this
     * round's indexes (step → cars on it / cars about to enter it).
     */
    private double[] leader(Car c, int lane, int laneFrom, Map<Long, List<Car>> onStep,
                            Map<Long, List<double[]>> coming) {
        double best = Double.MAX_VALUE, vl = 0;
        double len = CAR_LEN * k;
        for (int j = c.cur; j < c.route.size(); j++) {
            var st = c.route.get(j);
            double base = st.start - c.prog;
            // The search stops at ghost steps, at 80 scaled meters ahead, or once the step starts
            // beyond the best gap found.
            if (st.seg < 0 || base > LOOK * k || base > best) break;
            var l = onStep.get(key(st.seg, st.fwd));
            if (l != null) for (var o : l) {
                if (o == c) continue;
                double d = base + o.along;
                double ll = (c.len + o.len) / 2;
                if (d <= 0 || d - ll >= best) continue;
                // On the current step only cars ahead count.
                if (j == c.cur && o.along <= c.along) continue;
                if (sameLane(lane, laneFrom, o, st)) { best = d - ll; vl = o.v; }
            }
            // Cars about to enter this step from the junction before it, ahead
            // of us and granted no later than us.
            int n = j > c.cur ? c.route.get(j - 1).to : -1;
            if (n < 0 || net.atNode.get(n).size() < 3) continue;
            var cm = coming.get(key(st.seg, st.fwd));
            Long mine = c.held.get(n);
            if (cm != null) for (double[] e : cm) {
                // e[0] is an index into cars from this round's indexing, so cars must keep its
                // order until the round ends.
                var o = cars.get((int) e[0]);
                double dO = e[1];
                // Only cars that reach the step no later than us count, with ties broken by id so
                // exactly one of the two waits.
                if (o == c || dO > 40 * k || dO > base
                        || (dO == base && o.id > c.id)) continue;
                Long th = o.held.get(n);
                // Only cars granted that node no later than us count; a car with no grant is
                // ignored.
                if (th == null || (mine != null && mine < th)) continue;
                if (!sameLane(lane, laneFrom, o, st)) continue;
                double gap = base - dO - (c.len + o.len) / 2;
                if (gap < best) { best = gap; vl = o.v; }
            }
        }
        // Cars in the junctions ahead that the step indexes do not see.
        var appr = approachingNow;
        if (appr != null) for (var q : c.passes) {
            double cRel = c.prog - q.nodeS;
            if (-cRel > LOOK * k || -cRel - len > best) break;
            var l = appr.get(q.node);
            if (l == null) continue;
            Seg in = net.segs.get((int) (q.inKey >> 1));
            for (var o : l) {
                if (o == c) continue;
                Pass p = o.pass(q.node);
                if (p == null) continue;
                // Another movement from the same inbound lane, further along: follow it.
                if (p.inKey == q.inKey && p.outKey != q.outKey) {
                    double oRel = o.prog - p.nodeS;
                    if (oRel > cRel && oRel > -p.r
                            && (in.lanes <= 1 || o.lane == lane || o.laneFrom == lane
                            || (laneFrom >= 0 && o.lane == laneFrom))) {
                        double gap = oRel - cRel - (c.len + o.len) / 2;
                        if (gap < best) { best = gap; vl = o.v; }
                    }
                }
                // Any car body right ahead in our path, by its oriented extent.
                double rx = o.x - c.x, rz = o.z - c.z;
                double ahead = rx * c.hx + rz * c.hz;
                double cos = o.hx * c.hx + o.hz * c.hz;
                double sin = Math.sqrt(Math.max(0, 1 - cos * cos));
                double hw = 0.95 * k; // car half-width
                // Projects the other car's oriented box, using half-width hw, onto our heading and
                // its normal.
                double extAlong = o.len / 2 * Math.abs(cos) + hw * sin;   // longitudinal half-extent
                double extSide  = o.len / 2 * sin         + hw * Math.abs(cos); // lateral half-extent
                if (ahead <= 0 || ahead > 12 * k
                    || Math.abs(-rx * c.hz + rz * c.hx) > hw + extSide + 0.3 * k
                    || cos < -0.3) continue;
                // When we are also right ahead of o, only the later grant
                // (ties by id) waits, so the two never block each other.
                if (-rx * o.hx - rz * o.hz > 0 && Math.abs(rx * o.hz - rz * o.hx) < 2.2 * k) {
                    // When each car is right in front of the other, the later grant (or the higher
                    // id on equal grants) waits, so two cars never block each other.
                    Long gc = c.held.get(q.node), go = o.held.get(q.node);
                    if (go == null || (gc != null && gc < go)
                            || (gc != null && gc.equals(go) && c.id < o.id)) continue;
                }
                double gap = ahead - c.len / 2 - extAlong;
                // The leader speed counts only the part along our heading, never negative.
                if (gap < best) { best = gap; vl = Math.max(0, o.v * cos); }
            }
        }
        return new double[] {best, vl};
    }

    /** Gap to the nearest car behind in a lane of the current step, for lane changes. */
    private double follower(Car c, int lane, Map<Long, List<Car>> onStep) {
        double best = Double.MAX_VALUE;
        var st = c.step();
        if (st.seg < 0) return best;
        var l = onStep.get(key(st.seg, st.fwd));
        if (l != null) for (var o : l) {
            if (o == c || o.along >= c.along || !sameLane(lane, -1, o, st)) continue;
            best = Math.min(best, c.along - o.along - (c.len + o.len) / 2);
        }
        return best;
    }

    /** Desired free speed: the step's speed, capped for slower steps and bends ahead. */
    private double desiredSpeed(Car c) {
        double b = 2 * k;
        // The heading slowdown below allows 5 × cos(error), floored at 1: about 4.7 at 0.35 rad
        // and 1 at 1.5 rad.
        double v0 = Math.min(c.step().vmax, c.type.vmaxKmh / 3.6 * k);
        // Slow down while the heading is far off the target.
        if (c.headErr > 0.35)
            v0 = Math.min(v0, Math.max(1 * k, 5 * k * Math.cos(Math.min(1.5, c.headErr))));
        for (int j = Math.max(0, c.cur - 1); j < c.route.size(); j++) {
            var st = c.route.get(j);
            double dStart = st.start - c.prog;
            if (dStart > 70 * k) break;
            // Braking at b = 2k until one scaled meter before the step, e.g. vmax 5 with 20 m to
            // go allows sqrt(25 + 80) ≈ 10.2.
            if (j > c.cur) // reach the next step's speed by its start
                v0 = Math.min(v0, Math.sqrt(st.vmax * st.vmax + 2 * b * Math.max(0, dStart - k)));
            // the bend behind counts only while just past it
            if (j < c.cur && c.prog - st.end() > 8 * k) continue;
            if (j + 1 >= c.route.size()) continue;
            var nx = c.route.get(j + 1);
            double cos = Math.max(-1, Math.min(1, st.ux * nx.ux + st.uz * nx.uz));
            double th = Math.acos(cos);
            if (th <= 0.08) continue;
            double arc = Math.max(1.5 * k, Math.min(8 * k, (st.len + nx.len) / 2));
            // Curve speed for a lateral acceleration of 2.5 over radius arc / angle. A 90° bend
            // with an 8 m arc (r ≈ 5.1) gives about 3.6 m/s.
            double vc = Math.sqrt(A_LAT * k * arc / th);
            double dEnd = st.end() - c.prog;
            double dCurv = dEnd - arc / 2;
            v0 = Math.min(v0, Math.sqrt(vc * vc + 2 * b * Math.max(0, dCurv)));
        }
        return Math.max(0.5 * k, v0);
    }

    /**
     * One simulation round. The order matters: routes are extended, the shared indexes built,
     * junction grants reserved, accelerations chosen from that common state, then all cars move.
     */
    private void step(double dt, long now) {
        // Routes must reach far enough ahead before the indexes and pass lists read them.
        for (var c : cars) extend(c);
        // Indexes for this round: cars per step, cars about to enter each
        // step, and cars approaching each junction node.
        Map<Long, List<Car>> onStep = new HashMap<>();
        Map<Long, List<double[]>> coming = new HashMap<>();
        Map<Integer, List<Car>> approaching = new HashMap<>();
        for (int i = 0; i < cars.size(); i++) {
            var c = cars.get(i);
            if (c.seg >= 0) onStep.computeIfAbsent(key(c.seg, c.fwd), q -> new ArrayList<>()).add(c);
            for (int j = c.cur + 1; j < c.route.size(); j++) {
                var st = c.route.get(j);
                double d = st.start - c.prog;
                if (st.seg < 0 || d > 40 * k) break;
                // Entries hold {index in cars, distance to the step start}.
                coming.computeIfAbsent(key(st.seg, st.fwd), q -> new ArrayList<>()).add(new double[] {i, d});
            }
            passes(c, now);
            for (var q : c.passes) approaching.computeIfAbsent(q.node, x -> new ArrayList<>()).add(c);
        }
        // Published for leader, which looks up cars in the junctions ahead.
        approachingNow = approaching;
        // Grants are settled before accelerations, so a car granted this round drives on
        // immediately.
        reserve(now, approaching, onStep);
        List<Car> missions = new ArrayList<>();
        for (var c : cars) if (c.mission()) missions.add(c);
        for (var c : cars) {
            var cs = c.step();
            double v0 = desiredSpeed(c);
            // Mission vehicles may exceed the desired speed by 25 %, but never their type's
            // maximum.
            if (c.mission()) v0 = Math.min(v0 * 1.25, c.type.vmaxKmh / 3.6 * k);
            c.yielding = false;
            if (!c.mission())
            for (var e : missions) {
                double ddx = c.x - e.x, ddz = c.z - e.z;
                double along = ddx * e.hx + ddz * e.hz;
                // A car yields when a mission vehicle is up to 45 scaled meters behind it, within
                // 4 laterally, heading the same way within about 45°.
                if (along <= 0 || along >= 45 * k || Math.abs(-ddx * e.hz + ddz * e.hx) >= 4 * k) continue;
                if (c.hx * e.hx + c.hz * e.hz <= 0.7) continue;
                c.yielding = true;
                break;
            }
            // Slow down and pull aside for a mission vehicle coming up behind.
            if (c.yielding) v0 = Math.min(v0, Math.max(1 * k, 0.3 * v0));
            // Slow down approaching a give-way line.
            for (var q : c.passes) {
                double d = q.stopS - c.prog;
                // Within 25 scaled meters of a give-way line the desired speed drops to 45 %, but
                // not below 3k.
                if (q.br == Signals.Branch.GIVE_WAY && d > -0.5 && d < 25 * k)
                    v0 = Math.min(v0, Math.max(3 * k, 0.45 * v0));
            }
            var ld = leader(c, c.lane, c.laneFrom, onStep, coming);
            double acc = idm(c.v, v0, ld[0], ld[1]);
            boolean blocked = false;
            acc = Math.min(acc, obstacleAcc(c, v0, 0));
            // Blocked by an obstacle right ahead: honk after 3 s.
            for (var q : obstacles) {
                double ddx = q[0] - c.x, ddz = q[1] - c.z;
                double along = ddx * c.hx + ddz * c.hz;
                double lat = Math.abs(-ddx * c.hz + ddz * c.hx);
                // An obstacle counts as blocking unless its fourth value is given and not
                // positive.
                if (along > 0 && along < 12 * k && lat < (q.length > 2 ? q[2] : 0.4) + 1.2 * k
                        && (q.length < 4 || q[3] > 0)) blocked = true;
            }
            if (blocked && c.v < 0.3 * k) { if (c.blockedSince < 0) c.blockedSince = now; }
            else c.blockedSince = -1;
            // Honks for 700 ms out of every 4 s, once blocked for more than 3 s.
            c.honk = c.blockedSince >= 0 && now - c.blockedSince > 3000 && (now - c.blockedSince) % 4000 < 700;
            // Pedestrians crossing ahead: stop short of them.
            for (var q : crossers) {
                double ddx = q[0] - c.x, ddz = q[1] - c.z;
                double along = ddx * c.hx + ddz * c.hz;
                double lat = Math.abs(-ddx * c.hz + ddz * c.hx);
                if (along > 0 && along < 20 * k && lat < 4.5 * k)
                    acc = Math.min(acc, idm(c.v, v0, along - 3 * k, 0));
            }
            var q = c.firstUnheld();
            if (q != null) {
                // The hold below passes stopAt + 2k as the gap. IDM settles at its minimum gap s0
                // = 2k, so the car halts with its center at the line.
                double stopAt = q.stopS - c.prog;
                // Stop sign: a full stop of 1.5 s at the line, then the node counts as passed.
                if (q.mustStop && stopAt < 1.5 && c.v < 0.4 * k) {
                    // The stop timer starts on reaching the line nearly stopped. After 1.5 s the
                    // node is marked passed, which clears mustStop on the next round.
                    if (c.waitNode != q.node) { c.waitNode = q.node; c.waitUntil = now + 1500; }
                    else if (now >= c.waitUntil) c.passedNode = q.node;
                }
                // Hold at the stop line while red, at a stop, or waiting for a grant.
                if (q.red || q.mustStop || c.reqNode == q.node)
                    acc = Math.min(acc, idm(c.v, v0, stopAt + 2 * k, 0));
            }
            // Only acceleration is scaled by vehicle type; braking is not.
            if (acc > 0) acc *= c.type.accel / ACCEL;
            // Braking never exceeds MAX_BRAKE, even when IDM asks for more.
            c.acc = Math.max(-MAX_BRAKE * k, acc);
            // Lane change: safe gaps and enough gain.
            if (c.laneFrom < 0 && cs.lanes > 1 && cs.seg >= 0 && now >= c.nextLaneTry && c.v > 2 * k) {
                // Retries every 1.0 to 1.6 s depending on id, so neighboring cars do not change
                // lanes in step.
                c.nextLaneTry = now + 1000 + (c.id % 7) * 100;
                double accHere = Math.min(idm(c.v, v0, ld[0], ld[1]), obstacleAcc(c, v0, 0));
                int best = -1;
                // A change needs an acceleration gain above 0.3k. Moving to a higher lane index
                // gets a 0.2k bonus.
                double gain = 0.3 * k;
                for (int cand : new int[] {c.lane + 1, c.lane - 1}) {
                    if (cand < 0 || cand >= cs.lanes) continue;
                    // Trucks never move to a lower lane index.
                    if (c.type == VehicleType.TRUCK && cand < c.lane) continue;
                    double fb = follower(c, cand, onStep);
                    // Gap needed behind: 2 + 0.8 s of our speed. Gap needed ahead: 2 + 1.2 s.
                    if (fb < 2 * k + c.v * 0.8) continue; // room behind
                    var lc = leader(c, cand, -1, onStep, coming);
                    if (lc[0] < 2 * k + c.v * 1.2) continue;
                    double g = Math.min(idm(c.v, v0, lc[0], lc[1]), obstacleAcc(c, v0,
                            cs.laneOff(cand) - cs.laneOff(c.lane))) - accHere
                            + (cand > c.lane ? 0.2 * k : 0);
                    if (g > gain) { gain = g; best = cand; }
                }
                if (best >= 0) {
                    c.laneFrom = c.lane;
                    c.lane = best;
                }
            }
        }
        // Integrate: speed, steer toward a point ahead in the lane, move, re-project onto the route.
        for (var c : cars) {
            c.prevV = c.v;
            // Speed never goes negative.
            c.v = Math.max(0, c.v + c.acc * dt);
            // Steering look-ahead of 2.5 + 0.5 s of speed, within 3..10 scaled meters: 7.5 at 10
            // m/s and k = 1.
            double look = Math.max(3 * k, Math.min(10 * k, 2.5 * k + 0.5 * c.v));
            double[] tg = at(c, c.prog + look);
            var ts = c.route.get((int) tg[2]);
            double wantLat = ts.laneOff(c.lane) + (c.yielding ? 1.4 * k : 0); // pull aside when yielding
            // A lane change shifts one lane width over LANE_CHANGE_S; other lateral shifts move at
            // 1.8 scaled m/s.
            double rate = c.laneFrom >= 0 ? ts.laneW / LANE_CHANGE_S : 1.8 * k;
            c.lat += Math.max(-rate * dt, Math.min(rate * dt, wantLat - c.lat));
            // The lane change ends once the offset is within 0.05k of the new lane.
            if (c.laneFrom >= 0 && Math.abs(wantLat - c.lat) < 0.05 * k) c.laneFrom = -1;
            double tx = tg[0] - ts.uz * c.lat, tz = tg[1] + ts.ux * c.lat;
            double want = Math.atan2(tz - c.z, tx - c.x);
            double head = Math.atan2(c.hz, c.hx);
            // Wrapped to [-π, π], so the car always turns the short way.
            double diff = Math.IEEEremainder(want - head, 2 * Math.PI);
            c.headErr = Math.abs(diff);
            // Yaw-rate limit in rad/s: v / turning radius + 0.05, at least 1.2 × 4.5 / radius and
            // at most 4. A car with radius 4.5 at 10 m/s gets 2.27.
            double maxTurn = Math.min(4.0, Math.max(1.2 * TURN_RADIUS / c.type.turnRadius, c.v / (c.type.turnRadius * k) + 0.05)) * dt;
            head += Math.max(-maxTurn, Math.min(maxTurn, diff));
            c.hx = Math.cos(head);
            c.hz = Math.sin(head);
            c.x += c.hx * c.v * dt;
            c.z += c.hz * c.v * dt;
            c.yaw = Vehicle.yawOf(c.hx, c.hz);
            double bestD = Double.MAX_VALUE, bestS = -1;
            for (int j = Math.max(0, c.cur - 1); j < Math.min(c.route.size(), c.cur + 4); j++) {
                var st = c.route.get(j);
                double t = Math.max(0, Math.min(st.len, (c.x - st.ax) * st.ux + (c.z - st.az) * st.uz));
                double s = st.start + t;
                // Only projections from 1 behind to one frame's travel + 3 ahead are accepted, so
                // a car cannot snap onto an earlier or distant part of a looping route.
                if (s < c.prog - k || s > c.prog + c.v * dt + 3 * k) continue;
                double d = Math.hypot(c.x - st.ax - st.ux * t, c.z - st.az - st.uz * t);
                if (d < bestD) {
                    bestD = d;
                    bestS = s;
                }
            }
            // No close projection near the progress: search the steps ahead, up to 12 m past it.
            if (bestS < 0 || bestD > 3 * k) {
                for (int j = c.cur; j < c.route.size(); j++) {
                    var st = c.route.get(j);
                    double t = Math.max(0, Math.min(st.len, (c.x - st.ax) * st.ux + (c.z - st.az) * st.uz));
                    double d = Math.hypot(c.x - st.ax - st.ux * t, c.z - st.az - st.uz * t);
                    // The fallback still never places progress more than 12 scaled meters past the
                    // current value.
                    if (d < bestD && st.start + t <= c.prog + 12 * k) { bestD = d; bestS = st.start + t; }
                }
            }
            // Progress never decreases. With no projection at all, it advances by the distance
            // driven.
            c.prog = bestS >= 0 ? Math.max(c.prog, bestS) : c.prog + c.v * dt;
            while (c.cur < c.route.size() - 1 && c.prog >= c.route.get(c.cur).end()) c.cur++;
            // Brake lights on noticeable deceleration, or when held at a stop.
            boolean braking = dt > 0 && (c.prevV - c.v) / dt > 0.8 * k || c.v < 0.25 * k && c.acc < 0;
            int blink = 0;
            if (c.laneFrom < 0) {
                // Blink for the turn at the next junction within 30 m.
                for (int j = c.cur; j + 1 < c.route.size(); j++) {
                    Step st = c.route.get(j), nx = c.route.get(j + 1);
                    if (st.end() - c.prog > 30 * k || st.seg < 0 || nx.seg < 0) break;
                    if (net.atNode.get(st.to).size() >= 3) {
                        double cross = st.ux * nx.uz - st.uz * nx.ux;
                        // Blink 4 or 2 by the side of the turn. Turns under about 27° (|cross| ≤
                        // 0.45) do not blink.
                        blink = cross > 0.45 ? 4 : cross < -0.45 ? 2 : 0;
                        break;
                    }
                }
            } else blink = c.lane > c.laneFrom ? 4 : 2;
            // Bit 1 braking; bits 2 and 4 blinker.
            c.flags = (braking ? 1 : 0) | blink;
        }
    }

    // ---------------------------------------------------------------- junctions

    /**
     * One round of junction reservations: drops stale grants, then grants
     * waiting cars, longest waiting first, whose movements are free.
     */
    private void reserve(long now, Map<Integer, List<Car>> approaching, Map<Long, List<Car>> onStep) {
        double len = CAR_LEN * k;
        // Drop grants whose pass is gone, red or moved; release all grants of a
        // car stuck before the line for over 3 s.
        for (var c : cars) {
            if (c.held.isEmpty()) continue;
            c.held.keySet().removeIf(nd -> {
                var q = c.pass(nd);
                Double at = c.heldAt.get(nd);
                // A grant is dropped once its pass is gone, red, or planned at a different node
                // progress (the route changed).
                return q == null || q.red || at == null || Math.abs(at - q.nodeS) > 0.01;
            });
            c.heldAt.keySet().retainAll(c.held.keySet());
            boolean entered = false;
            long oldest = Long.MAX_VALUE;
            for (var q : c.passes) {
                Long g = c.held.get(q.node);
                if (g == null) continue;
                oldest = Math.min(oldest, g);
                if (c.prog > q.stopS) entered = true;
            }
            // A car holding grants but stopped before every line for over 3 s gives them all back,
            // which frees cars blocked by it.
            if (!entered && c.v < 0.3 * k && now - oldest > 3000) {
                c.held.clear();
                c.heldAt.clear();
            }
        }
        List<Car> cand = new ArrayList<>();
        for (var c : cars) {
            var q = c.firstUnheld();
            if (q == null) { c.reqNode = -1; c.waitStart = -1; continue; }
            if (c.reqNode != q.node) {
                // Request only once within reach of the stop line.
                double reach = c.v + c.v * c.v / (2 * COMFORT_BRAKE * k) + 4 * k;
                if (q.stopS - c.prog > reach) continue;
                c.reqNode = q.node;
                c.waitStart = -1;
            }
            // No grant while red or before a stop.
            if (q.red || q.mustStop) continue;
            // The wait starts only when nearly stopped within 4 scaled meters of the line.
            if (c.waitStart < 0 && c.v < 0.5 * k && q.stopS - c.prog < 4 * k) c.waitStart = now;
            // Waiting too long: drop the route from this junction on and pick a new one.
            if (c.waitStart >= 0 && now - c.waitStart > REROUTE
                    && c.prog + len / 2 < q.nodeS - q.r) {
                // Rerouting happens only before the car enters the junction zone, and only after
                // REROUTE ms of waiting. The route is cut at the step that starts at this node.
                for (int j = c.route.size() - 1; j > c.cur; j--)
                    if (Math.abs(c.route.get(j).start - q.nodeS) < 0.01) {
                        c.route.subList(j, c.route.size()).clear();
                        break;
                    }
                // The route is rebuilt from the cut, and the wait clock restarts.
                extend(c);
                c.waitStart = now;
                continue;
            }
            cand.add(c);
        }
        // Waiting cars first, longest wait first.
        cand.sort((x, y) -> {
            // Waiting cars first, oldest first, then higher priority, then nearest to the line.
            boolean wx = x.waitStart >= 0, wy = y.waitStart >= 0;
            if (wx != wy) return wx ? -1 : 1;
            if (wx && x.waitStart != y.waitStart) return Long.compare(x.waitStart, y.waitStart);
            // Then higher priority, then nearer the stop line.
            var px = x.firstUnheld(); var py = y.firstUnheld();
            if (px.prio != py.prio) return py.prio - px.prio;
            return Double.compare(px.stopS - x.prog, py.stopS - y.prog);
        });
        for (var c : cand) {
            var q0 = c.firstUnheld();
            // Clustered junctions right behind are granted together.
            List<Pass> group = new ArrayList<>(List.of(q0));
            for (int i = c.passes.indexOf(q0) + 1; i < c.passes.size() && c.passes.get(i).cluster; i++)
                group.add(c.passes.get(i));
            // A car whose front is already past the junction entry is granted regardless of
            // conflicts.
            boolean forced = c.prog + len / 2 > q0.nodeS - q0.r;
            boolean patient = c.waitStart >= 0 && now - c.waitStart > MAX_WAIT;
            boolean ok = true;
            // A car already in the junction gets the grant regardless.
            if (!forced) {
                for (var q : group) {
                    if (q.red || q.mustStop
                            || !free(c, q, patient, approaching.get(q.node), now, onStep)) {
                        ok = false; break;
                    }
                }
                // Only the exit of the last clustered junction must have room.
                ok = ok && exitFree(c, group.get(group.size() - 1), onStep);
            }
            if (!ok) continue;
            for (var q : group) { c.held.put(q.node, now); c.heldAt.put(q.node, q.nodeS); }
            c.reqNode = -1;
            c.waitStart = -1;
            grants++;
            if (forced) forcedGrants++;
            else if (patient) patientGrants++;
        }
    }

    /**
     * Whether {@code q} can be granted now: no conflicting holder, no patient
     * conflicting car, no one it must yield to close by, and no pedestrian in the way.
     */
    private boolean free(Car c, Pass q, boolean patient, List<Car> others, long now,
                         Map<Long, List<Car>> onStep) {
        double len = CAR_LEN * k;
        // canStop: the line is farther than 1 s of travel + comfortable stopping distance + 2.
        boolean canStop = q.stopS - c.prog > c.v + c.v * c.v
                / (2 * COMFORT_BRAKE * k) + 2 * k;
        if (others != null) for (var o : others) {
            if (o == c) continue;
            Pass p = o.pass(q.node);
            // Cars on the same inbound lane are handled by following in leader, not by conflicts.
            if (p == null || p.inKey == q.inKey || !conflicts(q.node, q.mov, p.mov)) continue;
            if (o.held.containsKey(q.node)) return false; // it got there first
            // A conflicting car waiting longer than MAX_WAIT goes first while we can still stop.
            if (!patient && canStop && o.waitStart >= 0 && now - o.waitStart > MAX_WAIT && o.reqNode == q.node
                    && exitFree(o, p, onStep))
                return false;
            // Conflicting cars that are red, still owe a stop, or have no right of way over q are
            // skipped.
            if (p.red || p.mustStop || !yields(q, p)) continue;
            // A patient car ignores those still able to stop.
            if (patient && p.stopS - o.prog > o.v + o.v * o.v
                    / (2 * COMFORT_BRAKE * k) + 2 * k) continue;
            // Distance from o's front to the edge of the junction zone.
            double toZone = p.nodeS - p.r - len / 2 - o.prog;
            // A stopped car counts only at its line or already in the junction.
            if (o.v < 0.5 * k) {
                // A stopped car with right of way blocks only when within 4 of its line or already
                // inside.
                if (p.stopS - o.prog < 4 * k || toZone < 0) return false;
                continue;
            }
            // A moving car with right of way blocks when it reaches the zone within T_GAP: 30 m at
            // 10 m/s takes 3 s, which is under 4.5, so it blocks.
            if (Math.max(0, toZone) / o.v < T_GAP) return false;
        }
        // Pedestrians on the inbound or outbound road at the junction.
        double[] nd = net.nodeXZ.get(q.node);
        double reach = net.stopOff[q.node] + 1.5 * k;
        long out = q.outKey;
        Step b = stepOf(net, (int) (out >> 1), (out & 1) == 1);
        for (var w : crossers) {
            double dx = w[0] - nd[0], dz = w[1] - nd[1];
            if (Math.hypot(dx, dz) > reach) continue;
            double tIn = -(dx * q.ix + dz * q.iz);
            double tOut = dx * b.ux + dz * b.uz;
            // A pedestrian within reach of the node and within 3.5 scaled meters of the inbound or
            // outbound axis blocks, unless more than 1 behind the node on that side.
            if (tIn > -1.0 && Math.abs(dx * q.iz - dz * q.ix) < 3.5 * k) return false;
            if (tOut > -1.0 && Math.abs(dx * b.uz - dz * b.ux) < 3.5 * k) return false;
        }
        return true;
    }

    /** Whether the exit of {@code q} has room: no slow car just past the junction. */
    private boolean exitFree(Car c, Pass q, Map<Long, List<Car>> onStep) {
        var l = onStep.get(q.outKey);
        if (l == null) return true;
        double len = CAR_LEN * k;
        for (var o : l) {
            if (o == c || o.v >= 1.5 * k) continue;
            // The exit is blocked by a car slower than 1.5k within radius + 1.5 car lengths + 2 of
            // the exit start.
            if (o.along < q.r + 1.5 * len + 2 * k) return false;
        }
        return true;
    }

    /** {grants, forced grants, patient grants, roundabout nodes}. */
    public synchronized int[] junctionStats() {
        return new int[] {grants, forcedGrants, patientGrants, net == null ? 0 : net.rings};
    }

    /** The junction node whose radius contains {@code (x,z)}, or -1. */
    public synchronized int junctionAt(double x, double z) {
        var n = net;
        if (n == null) return -1;
        // Searches ±4 cells of 4 blocks, i.e. about 16 blocks; junction radii larger than that are
        // not found.
        long cx = (long) Math.floor(x / 4), cz = (long) Math.floor(z / 4);
        for (long dx = -4; dx <= 4; dx++)
            for (long dz = -4; dz <= 4; dz++) {
                var l = n.nodeGrid.get(((cx + dx) << 32) ^ ((cz + dz) & 0xffffffffL));
                if (l == null) continue;
                for (int i : l) {
                    if (n.atNode.get(i).size() < 3) continue;
                    double[] c = n.nodeXZ.get(i);
                    if (Math.hypot(c[0] - x, c[1] - z) < n.rJ[i]) return i;
                }
            }
        return -1;
    }

    // ---------------------------------------------------------------- queries

    /**
     * Whether a vehicle will be on the segment {@code (ax,az)-(bx,bz)} within
     * {@code seconds}, following its route. A stopped vehicle only counts
     * where it stands.
     */
    public synchronized boolean carComing(double ax, double az, double bx, double bz, double seconds) {
        if (net == null) return false;
        double mx = (ax + bx) / 2, mz = (az + bz) / 2;
        double half = Math.hypot(bx - ax, bz - az) / 2;
        double len = CAR_LEN * k;
        for (var c : cars) {
            boolean still = c.v < 0.5 * k;
            // A stopped car covers only its own body, slightly shrunk. A moving car covers its
            // path for the given seconds plus half its length.
            double reach = still ? len / 2 - 0.3 * k : c.v * seconds + len / 2;
            if (Math.hypot(c.x - mx, c.z - mz) > reach + half + 4 * k) continue;
            double w = still ? 0.8 * k : 1.5 * k;
            // Sample spacing is at most 1 scaled meter and at least 0.25, and at most half the
            // reach.
            for (double s = 0; s <= reach + 1e-6; s += Math.min(1.0 * k, Math.max(0.25, reach / 2))) {
                var pt = at(c, c.prog + s);
                var st = c.route.get((int) pt[2]);
                // The first sample uses the actual position; later ones use the route point offset
                // by the current lateral offset.
                double x = s == 0 ? c.x : pt[0] - st.uz * c.lat;
                double z = s == 0 ? c.z : pt[1] + st.ux * c.lat;
                if (distSeg(x, z, ax, az, bx, bz) < w) return true;
            }
        }
        return false;
    }

    /**
     * Distance from a point to segment a-b. A zero-length segment measures to a.
     */
    private static double distSeg(double x, double z, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double l2 = dx * dx + dz * dz;
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l2));
        return Math.hypot(x - ax - t * dx, z - az - t * dz);
    }

    /** Picks the next edge at a node: weighted by flow, favoring straight on, avoiding U-turns. */
    private int choose(int fromSeg, boolean fromFwd, int node) {
        Seg from = net.segs.get(fromSeg);
        double dx = fromFwd ? from.ux : -from.ux, dz = fromFwd ? from.uz : -from.uz;
        var opts = net.atNode.get(node);
        double total = 0;
        double[] w = new double[opts.size()];
        int back = -1, sharp = -1;
        for (int i = 0; i < opts.size(); i++) {
            int si = opts.get(i);
            Seg g = net.segs.get(si);
            boolean leavesFwd = g.a == node;
            if (!(leavesFwd ? g.fwd : g.back)) continue;
            if (si == fromSeg) { back = si; continue; }
            double ox = leavesFwd ? g.ux : -g.ux, oz = leavesFwd ? g.uz : -g.uz;
            double cos = dx * ox + dz * oz; // 1 = straight on, -1 = U-turn
            // Exits within about 32° of reversing (cos < -0.85) are kept only as fallbacks.
            if (cos < -0.85) { sharp = si; continue; }
            // Weight = (0.15 + flow) × 4 straight on, × 1 for turns, × 0.3 for sharper turns. The
            // 0.15 keeps zero-flow exits possible.
            w[i] = (0.15 + g.q) * (cos > 0.7 ? 4 : cos > -0.2 ? 1 : 0.3);
            total += w[i];
        }
        if (total > 0) {
            double r = rnd.nextDouble() * total;
            for (int i = 0; i < w.length; i++) {
                r -= w[i];
                if (w[i] > 0 && r <= 0) return opts.get(i);
            }
        }
        // Dead end at the area border: leave the network.
        if (net.edge[node]) return -1;
        // Otherwise a sharp turn, else a U-turn.
        if (sharp >= 0) return sharp;
        // A U-turn is the last resort; -1 means no allowed exit at all, and extend then adds a
        // ghost step.
        return back;
    }

    /** Next edge toward a target: the exit whose far end is closest to it, U-turns last. */
    private int toward(int fromSeg, boolean fromFwd, int node, double[] target) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int si : net.atNode.get(node)) {
            Seg g = net.segs.get(si);
            boolean leavesFwd = g.a == node;
            if (!(leavesFwd ? g.fwd : g.back)) continue;
            double ex = leavesFwd ? g.bx : g.ax, ez = leavesFwd ? g.bz : g.az;
            // U-turn only as the last resort.
            double d = Math.hypot(ex - target[0], ez - target[1]) + (si == fromSeg ? 1e6 : 0);
            // Far-end distance to the target; the entry edge carries a 10⁶ penalty, so bd ≥ 10⁶
            // means only a U-turn was left.
            if (d < bd) { bd = d; best = si; }
        }
        // No exit, or only a U-turn at the area border: use the ordinary choice.
        if (best < 0 || (bd >= 1e6 && net.edge[node]))
            return choose(fromSeg, fromFwd, node);
        // At the border, an only-U-turn choice goes to choose, which lets the car leave the
        // network.
        return best;
    }

    /** Next call time per station, keyed by station position. */
    private final Map<Long, Long> nextCall = new HashMap<>();
    public static int dispatches, arrivals;

    /** Sends out emergency vehicles from the stations near the players when their call is due. */
    private void dispatch(List<double[]> players, long now) {
        for (var s : net.stations) {
            if (nearest(players, s[0], s[1]) > VIEW) continue;
            // Stations are keyed by their rounded position, so a rebuilt network keeps their
            // schedules.
            long key = (Math.round(s[0]) << 32) ^ (Math.round(s[1]) & 0xffffffffL);
            Long due = nextCall.get(key);
            // Phase the stations apart so their calls don't come together.
            if (due == null) { nextCall.put(key, now + 20000 + (long) (rnd.nextDouble() * 100000)); continue; }
            // The first call comes 20–120 s after the station is first seen, later calls every 3–9
            // min.
            if (now < due) continue;
            nextCall.put(key, now + 180000 + (long) (rnd.nextDouble() * 360000));
            int kind = (int) s[2];
            if (kind == 2) { // hospital: an ambulance driving to it
                if (ambulanceTo(players, s)) dispatches++;
                continue;
            }
            int bestSeg = -1;
            double bd = 60 * k;
            for (int si : net.near(s[0], s[1], 60 * k)) {
                Seg g = net.segs.get(si);
                double d = segDistance(g, s[0], s[1]);
                // Motorway edges are excluded, and the edge midpoint must be within VIEW of a
                // player.
                if (d < bd && g.cls > 0 && nearest(players, (g.ax + g.bx) / 2, (g.az + g.bz) / 2) < VIEW) {
                    bd = d;
                    bestSeg = si;
                }
            }
            if (bestSeg < 0) continue;
            Seg g = net.segs.get(bestSeg);
            if (place(bestSeg, g.fwd, kind == 0 ? VehicleType.POMPIERS : VehicleType.POLICE, null, 0.5))
                dispatches++;
        }
    }

    /** Places an ambulance on an unseen road 120–170 blocks from the hospital, heading to it; false if none. */
    private boolean ambulanceTo(List<double[]> players, double[] h) {
        List<Integer> far = new ArrayList<>();
        for (int si : net.near(h[0], h[1], VIEW)) {
            Seg g = net.segs.get(si);
            double mx = (g.ax + g.bx) / 2, mz = (g.az + g.bz) / 2;
            double d = Math.hypot(mx - h[0], mz - h[1]);
            if (d > 120 && d < VIEW && g.cls > 0 && nearest(players, mx, mz) < VIEW && !seen(players, mx, mz))
                far.add(si);
        }
        if (far.isEmpty()) return false;
        int si = far.get(rnd.nextInt(far.size()));
        Seg g = net.segs.get(si);
        boolean fwd = Math.hypot(g.bx - h[0], g.bz - h[1]) < Math.hypot(g.ax - h[0], g.az - h[1])
                ? g.fwd : !g.back;
        return place(si, fwd, VehicleType.AMBULANCE, new double[] {h[0], h[1]}, rnd.nextDouble());
    }

    /**
     * Same as distSeg, for a segment's endpoints.
     */
    private static double segDistance(Seg g, double x, double z) {
        double dx = g.bx - g.ax, dz = g.bz - g.az;
        double l2 = dx * dx + dz * dz;
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - g.ax) * dx + (z - g.az) * dz) / l2));
        return Math.hypot(x - g.ax - t * dx, z - g.az - t * dz);
    }

    /**
     * Places a dispatched vehicle on segment si at fraction at of its length. Returns false, and
     * adds nothing, when another car is within 10 scaled meters.
     */
    private boolean place(int si, boolean fwd, VehicleType type, double[] target, double at) {
        Step st = stepOf(net, si, fwd);
        var c = new Car();
        c.id = nextId++;
        st.start = 0;
        c.route.add(st);
        c.type = type;
        c.len = type.length * k;
        // Progress is clamped to one vehicle length from either end. A step shorter than two
        // lengths ends at st.len - len.
        c.prog = Math.max(c.len, Math.min(st.len - c.len, st.len * at));
        c.lane = st.lanes - 1;
        c.lat = st.laneOff(c.lane);
        c.x = st.ax + st.ux * c.prog - st.uz * c.lat;
        c.z = st.az + st.uz * c.prog + st.ux * c.lat;
        c.hx = st.ux;
        c.hz = st.uz;
        c.yaw = Vehicle.yawOf(c.hx, c.hz);
        c.color = 0;
        // Ambulances start at 80 % of their free speed, other dispatched vehicles at 2 scaled m/s.
        c.v = target == null ? 2 * k : Math.min(st.vmax, type.vmaxKmh / 3.6 * k) * 0.8;
        c.seg = st.seg;
        c.fwd = st.fwd;
        c.along = c.prog;
        c.dispatched = true;
        c.target = target;
        for (var o : cars) if (Math.hypot(o.x - c.x, o.z - c.z) < 10 * k) return false;
        extend(c);
        cars.add(c);
        return true;
    }

    /**
     * Tops up cars to the expected count in view. New cars go on edges in the outer band, out of
     * sight, clear of other cars and of junctions.
     */
    private void spawn(List<double[]> players) {
        Set<Integer> cand = new LinkedHashSet<>();
        for (var pl : players) cand.addAll(net.near(pl[0], pl[1], VIEW));
        double expectedTotal = 0;
        List<int[]> choices = new ArrayList<>(); // seg, dir(0=fwd)
        List<Double> weights = new ArrayList<>();
        for (int si : cand) {
            Seg g = net.segs.get(si);
            double mx = (g.ax + g.bx) / 2, mz = (g.az + g.bz) / 2;
            double d = nearest(players, mx, mz);
            if (d > VIEW) continue;
            double e = expected(g);
            for (int dir = 0; dir < 2; dir++) {
                if (!(dir == 0 ? g.fwd : g.back)) continue;
                // The expected total counts every allowed direction in view, while choices hold
                // only those in the outer band.
                expectedTotal += e;
                // Spawn only in the outer band of the view circle, or anywhere
                // while there are no cars yet (initial fill).
                if (d + g.len / 2 >= SPAWN_MIN || cars.isEmpty()) { choices.add(new int[] {si, dir}); weights.add(e); }
            }
        }
        expectedTotal *= density;
        // Below 0.25 expected cars none are spawned; otherwise at least one, e.g. 37.6 → 38,
        // capped at MAX_CARS × min(1.5, density).
        int target = (int) Math.min(MAX_CARS * Math.min(1.5, density),
            expectedTotal < 0.25 ? 0 : Math.max(1, Math.round(expectedTotal)));
        long inView = cars.stream().filter(c -> nearest(players, c.x, c.z) <= VIEW).count();
        int missing = (int) (target - inView);
        if (missing <= 0 || choices.isEmpty()) return;
        double sum = 0;
        for (double w : weights) sum += w;
        if (sum <= 0) return;
        boolean first = cars.isEmpty();
        // At most 3 per call once cars exist; the initial fill spawns all that are missing at
        // once.
        int n = first ? missing : Math.min(missing, 3);
        for (int i = 0; i < n; i++) {
            // Weighted pick by expected count; the last choice absorbs rounding leftovers.
            double r = rnd.nextDouble() * sum;
            int pick = 0;
            while (pick < weights.size() - 1 && (r -= weights.get(pick)) > 0) pick++;
            var ch = choices.get(pick);
            Step st = stepOf(net, ch[0], ch[1] == 0);
            var c = new Car();
            c.id = nextId++;
            st.start = 0;
            c.route.add(st);
            c.prog = rnd.nextDouble() * st.len;
            c.lane = rnd.nextInt(st.lanes);
            c.lat = st.laneOff(c.lane);
            c.x = st.ax + st.ux * c.prog - st.uz * c.lat;
            c.z = st.az + st.uz * c.prog + st.ux * c.lat;
            c.hx = st.ux;
            c.hz = st.uz;
            c.yaw = Vehicle.yawOf(c.hx, c.hz);
            c.color = COLORS[rnd.nextInt(COLORS.length)];
            c.v = st.vmax * (0.8 + 0.2 * rnd.nextDouble());
            c.seg = st.seg;
            c.fwd = st.fwd;
            c.along = c.prog;
            // Never spawn in view, except for the initial fill.
            if (!first && seen(players, c.x, c.z)) continue;
            // Rejected candidates still use up an id.
            var sg = net.segs.get(st.seg);
            c.type = VehicleType.traffic(rnd, p.lat(c.z), p.lon(c.x), localTime(p.lat(c.z), p.lon(c.x)), sg.cls,
                    sg.urban, weather);
            c.len = c.type.length * k;
            c.v = Math.min(c.v, c.type.vmaxKmh / 3.6 * k);
            if (c.type == VehicleType.TAXI)
                c.color = VehicleType.america(p.lon(c.x)) ? 7 : rnd.nextInt(2);
            else if (c.type == VehicleType.VAN && rnd.nextDouble() < 0.7)
                c.color = 0;
            if (c.type == VehicleType.TRUCK && st.lanes > 1) {
                c.lane = st.lanes - 1;
                c.lat = st.laneOff(c.lane);
            }
            // Not inside a junction, nor too close to stop before the next one.
            int from = st.fwd ? sg.a : sg.b;
            // Not within a junction radius plus one car length of the node behind.
            if (net.atNode.get(from).size() >= 3 && c.prog < net.rJ[from] + c.len) continue;
            // There must be room to stop before the next junction's line from the spawn speed.
            if (net.atNode.get(st.to).size() >= 3
                    && st.len - c.prog < net.stopOff[st.to] + c.v * c.v / (2 * COMFORT_BRAKE * k)) continue;
            // No spawn on top of another car; behind a car, start slow enough to follow it.
            boolean clash = false;
            double len = CAR_LEN * k;
            double b = COMFORT_BRAKE * k;
            extend(c);
            for (var o : cars) {
                if (Math.hypot(o.x - c.x, o.z - c.z) < 8 * k) { clash = true; break; }
                for (var st2 : c.route) {
                    if (st2.seg < 0) break;
                    if (o.seg != st2.seg || o.fwd != st2.fwd) continue;
                    double d = st2.start + o.along - c.prog;
                    if (d <= 0) continue;
                    double gap = d - (c.len + o.len) / 2 - 2 * k;
                    if (gap < 0) { clash = true; break; }
                    // Behind another car, speed is limited so it can brake at b to the leader's
                    // speed within the gap beyond one time headway.
                    c.v = Math.min(c.v, Math.sqrt(o.v * o.v + 2 * b * Math.max(0, gap - c.v * IDM_T)));
                }
                if (clash) break;
            }
            if (clash) continue;
            // Nor just ahead of a car that could not brake for it.
            for (var o : cars) {
                for (int j = o.cur; j < o.route.size(); j++) {
                    var st2 = o.route.get(j);
                    if (st2.seg < 0 || st2.start - o.prog > 120 * k) break;
                    if (st2.seg != st.seg || st2.fwd != st.fwd) continue;
                    double d = st2.start + c.prog - o.prog;
                    if (d <= 0) continue;
                    double gap = d - (c.len + o.len) / 2 - 2 * k;
                    // Ahead of another car, the gap must cover that car's headway plus its braking
                    // difference; otherwise the spawn is rejected.
                    if (gap < o.v * IDM_T + (o.v * o.v - c.v * c.v) / (2 * b))
                        clash = true;
                    break;
                }
                if (clash) break;
            }
            if (!clash) cars.add(c);
        }
    }

    /**
     * Whether a point is within SPAWN_MIN of a player, or within VIEW + 90 and in their view
     * direction.
     */
    private static boolean seen(List<double[]> players, double x, double z) {
        for (var pl : players) {
            double dx = x - pl[0], dz = z - pl[1];
            double d = Math.hypot(dx, dz);
            // Anything closer than SPAWN_MIN counts as seen, whatever the player faces.
            if (d < SPAWN_MIN) return true; // close enough to be seen anyway
            if (pl.length < 3 || d > VIEW + 90) continue; // pl[2] = look yaw, degrees
            double yaw = Math.toRadians(pl[2]);
            // Facing direction from the yaw in degrees, as (-sin, cos).
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            // The view cone is 80° to each side of the facing direction.
            if ((dx * fx + dz * fz) / Math.max(1e-6, d) > Math.cos(Math.toRadians(80))) return true;
        }
        return false;
    }

    /**
     * Distance to the closest player; Double.MAX_VALUE when the list is empty.
     */
    private static double nearest(List<double[]> players, double x, double z) {
        double best = Double.MAX_VALUE;
        for (var pl : players) best = Math.min(best, Math.hypot(pl[0] - x, pl[1] - z));
        return best;
    }

    /** The traffic report near a point: car count, hour profile and the nearest count site. */
    public synchronized String summary(double x, double z) {
        var n = net;
        if (n == null)
            return building ? "Circulation : chargement des routes…" : "Circulation : aucune route chargée ici.";
        double lat = p.lat(z), lon = p.lon(x);
        double prof = profile(localTime(lat, lon));
        var sb = new StringBuilder(String.format(Locale.FRANCE,
                "Circulation : %d voitures autour de vous ; heure locale %s (%.0f %% de la pointe habituelle).",
                cars.size(), localTime(lat, lon).toLocalTime().withSecond(0).withNano(0), prof * 100));
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < n.sites.size(); i++) {
            double d = Math.hypot(n.siteXZ[i][0] - x, n.siteXZ[i][1] - z);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        if (best >= 0 && bd < 3000 * k) {
            var s = n.sites.get(best);
            // The load level uses the site's ratio at the last flow assignment: above 1.25 busier,
            // below 0.75 calmer.
            String lvl = n.siteRatio[best] > 1.25 ? "plus chargé que d'habitude"
                    : n.siteRatio[best] < 0.75 ? "plus calme que d'habitude" : "normal pour l'heure";
            sb.append(String.format(Locale.FRANCE,
                    " Capteur le plus proche : %s à %.1f km, %.0f véh/h%s, %s%s.",
                    s.label(), bd / k / 1000, s.q(),
                    Double.isNaN(s.kmh()) ? ""
                            : String.format(Locale.FRANCE, " à %.0f km/h", s.kmh()),
                    lvl,
                    s.fast() ? " (Bison Futé, temps réel)" : " (Ville de Paris, mesure d'hier à la même heure)"));
        } else {
            sb.append(" Aucun capteur à proximité : nombre de voitures d'après l'heure de la journée.");
        }
        return sb.toString();
    }

    /** {segments, sites, measured segments}. */
    public int[] stats() {
        var n = net;
        if (n == null) return new int[] {0, 0, 0};
        int m = 0;
        for (var g : n.segs) if (g.measured) m++;
        return new int[] {n.segs.size(), n.sites.size(), m};
    }

    /** Junction inventory: counts by kind and the most common branch combinations. */
    public synchronized String signalStats() {
        var n = net;
        if (n == null) return "pas de réseau";
        int[] c = new int[Signals.Kind.values().length];
        var combos = new TreeMap<String, Integer>();
        for (int i = 0; i < n.kind.length; i++) {
            c[n.kind[i].ordinal()]++;
            if (n.atNode.get(i).size() >= 3) {
                var b = new ArrayList<>(n.branches.get(i));
                Collections.sort(b);
                combos.merge(String.join("+", b), 1, Integer::sum);
            }
        }
        // Nearest lights are measured from the origin (0, 0) of the world.
        double near = Double.MAX_VALUE;
        for (int i = 0; i < n.kind.length; i++)
            if (n.kind[i] == Signals.Kind.LIGHTS)
                near = Math.min(near, Math.hypot(n.nodeXZ.get(i)[0], n.nodeXZ.get(i)[1]));
        var sb = new StringBuilder("aucun " + c[0] + ", feux " + c[1] + ", priorité " + c[2]
                + ", priorité à droite " + c[3] + ", ronds-points (nœuds) " + n.rings + " ; feux les plus proches de l'origine à "
                + Math.round(near) + " blocs" + System.lineSeparator());
        // The 12 most common branch combinations, by count.
        combos.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(12)
                .forEach(e -> sb.append("  ").append(e.getValue()).append(" × ").append(e.getKey()).append(System.lineSeparator()));
        return sb.toString();
    }

    static String className(int cls) {
        return CLASS_NAMES[cls];
    }
}
