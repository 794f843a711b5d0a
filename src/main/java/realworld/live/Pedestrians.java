package realworld.live;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import realworld.data.Osm;
import realworld.data.VectorTiles;
import realworld.gen.Signals;
import realworld.gen.WorldGenerator;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.UserError;

/**
 * People walking near the players on a pavement network derived from map data.
 *
 * <p>The network ({@link Net}: roadside pavements, corners, crossings and footways) is derived once
 * from the fetched features, then walkers follow that graph with destinations, per-person speed,
 * lateral avoidance around each other and the players, crossing gaps, and a day profile. The
 * network is built on a background thread and swapped in when ready; until then the old one (or
 * nothing) is used.
 *
 * <p>Coordinates are game metres.
 */
public final class Pedestrians {
  public static final double VIEW = 96;
  private static final double SPAWN_MIN = 64; // closer than this always counts as seen
  private static final double NET_HALF = 360; // pavement fetched this far around the players
  private static final double MAX = 60;       // walker cap at density 1
  private static final double MERGE = 1.5;    // corner fillet radius (scaled by k)
  private static final double TURN = 3.5;     // rad/s heading turn rate

  /** Fraction of peak footfall per hour, weekday vs weekend. */
  private static final double[] WEEKDAY = {0.05, 0.03, 0.02, 0.02, 0.03, 0.08, 0.22, 0.55, 0.70, 0.55, 0.60, 0.80,
    1.00, 0.90, 0.70, 0.70, 0.80, 0.95, 0.90, 0.70, 0.50, 0.35, 0.20, 0.10};
  private static final double[] WEEKEND = {0.10, 0.06, 0.04, 0.03, 0.03, 0.04, 0.08, 0.18, 0.35, 0.55, 0.75, 0.90,
    1.00, 0.95, 0.90, 0.95, 1.00, 0.95, 0.85, 0.70, 0.55, 0.40, 0.25, 0.15};

  private static final Set<String> STREETS = Set.of("primary", "secondary", "tertiary", "residential",
    "unclassified", "living_street");
  private static final Set<String> CUTS = Set.of("trunk", "motorway", "trunk_link", "motorway_link",
    "primary_link", "secondary_link", "tertiary_link");
  private static final Set<String> WALKS = Set.of("pedestrian", "footway", "path", "steps");

  private final Projection p;
  private final double k;
  private final Supplier<String> template;
  /**
   * Daemon thread, so a pending build never keeps the JVM alive. shutdownNow interrupts it.
   */
  private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "realworldmc-passants");
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY); // background builds at the lowest priority
    return t;
  });

  // ---------------------------------------------------------------------------------------------
  // Data model
  // ---------------------------------------------------------------------------------------------

  /** One walkable piece: roadside side, corner, crossing, footway or link. */
  private static final class Line {
    double[][] pts;
    double[] cum;
    double len;
    double activity;
    int a, b;          // node ids
    int roadSide;      // -1 left, +1 right, 0 walk/crossing (free lane)
    boolean crossing;  // carriageway crossing — walkers wait for a gap or green here
    boolean lights;    // signals phase this crossing (instead of gaps)
    long nodeKey;      // signalled node key
    int carGroup;      // signal group of the traffic this crossing cuts
    int spots;         // bit0 = cafe, bit1 = market, bit2 = station nearby
  }

  /** The pavement graph: shared nodes so walkers can route across junctions. */
  private static final class Net {
    double x0, z0, x1, z1; // box this network covers
    final List<Line> lines = new ArrayList<>();
    final List<double[]> nodes = new ArrayList<>();
    final List<List<Integer>> at = new ArrayList<>(); // node → incident line ids
    final Map<Long, List<Integer>> grid = new HashMap<>(); // 32 m cells → lines
    final List<double[]> doors = new ArrayList<>();      // {line, s, kind, door x,z, building x,z, family}
    final List<double[]> spots = new ArrayList<>();      // {x, z, kind}: cafe / market / station
    final List<double[]> schools = new ArrayList<>();    // {x, z}

    boolean covers(double x, double z, double m) {
      return x > x0 + m && x < x1 - m && z > z0 + m && z < z1 - m;
    }

    int node(double x, double z) {
      nodes.add(new double[] {x, z});
      at.add(new ArrayList<>());
      return nodes.size() - 1;
    }
  }

  /** Destination kinds near a line (bit flags in {@code Line.spots}). */
  private static final int SPOT_CAFE = 1, SPOT_MARKET = 2, SPOT_STATION = 4;
  /** Door kinds (index into {@link #DOOR_WEIGHT}). */
  private static final int DOOR_HOME = 0, DOOR_SHOP = 1, DOOR_BUS = 2, DOOR_STATION = 3;
  private static final double[] DOOR_WEIGHT = {1.0, 3.0, 4.0, 6.0};

  private volatile Net built;     // finished, handed over
  private volatile boolean building;
  private Net net;                // on the game thread

  private static final class Walker {
    long id;
    int door = -1;          // door being headed to (destination), or -1: just strolling
    long waitUntil;         // standing until this time (a bus stop wait)
    boolean entered;        // went indoors: removed on the next update
    int line;
    int variant;        // appearance variant
    boolean fwd;        // travel along the line from a to b
    double s;           // metres from the current start end
    int next = -1;      // pre-picked next line (set when approaching the end)
    boolean nextFwd;    // direction on that next line
    double x, z, hx = 1, hz; // position + unit heading
    double v;           // current speed (eased)
    double speed;       // target speed (per person)
    double lat;         // current lateral offset from the line
    double obst;        // extra lateral push around detected terrain blocks
    long pauseUntil;    // stopped until this time (windowshopping / chatting)
    long waitSince = -1; // holding at a crossing since
    int avoid = -1;     // line to not be offered next (gave up on its crossing)
    float yaw;          // render yaw
    long enterAt;       // time the walk into a building started, 0 if not entering
    double ex, ez;      // straight-line target while entering
    double faceX, faceZ; // facing while waiting at a stop
  }

  private final List<Walker> walkers = new ArrayList<>();
  private final Random rnd = new Random();
  private long last;
  private long nextId;
  private long lastSpawn;
  private volatile long lastFail;     // build failures back off before retrying
  /** Spawn density multiplier. */
  public volatile double density = 1.0;

  /** Counters: walkers that went indoors, came out of doors, were placed waiting at stops. */
  public static volatile int entered, exited, waitingPlaced;
  /** Road traffic used to check for cars at uncontrolled crossings. */
  public volatile RoadTraffic traffic;
  private static final double GAP_S = 4;            // seconds of clear road needed to cross
  private static final long GIVE_UP = 15_000;       // wait this long at a crossing before rerouting

  public Pedestrians(Projection p, Supplier<String> template) {
    this.p = p;
    this.k = p.nominalScale();
    this.template = template;
  }

  public void shutdown() {
    exec.shutdownNow();
  }

  public synchronized void clear() {
    walkers.clear();
  }

  public synchronized int count() {
    return walkers.size();
  }

  // ---------------------------------------------------------------------------------------------
  // Network build (background thread)
  // ---------------------------------------------------------------------------------------------

  private static long cell(double x, double z, int size) {
    // floorDiv keeps negative coordinates in the right cell (x = −1 with size 32 → cell −1). The
    // low word is masked so a negative z can't flip the high bits.
    return ((long) Math.floorDiv((int) Math.floor(x), size) << 32) ^ (Math.floorDiv((int) Math.floor(z), size) & 0xffffffffL);
  }

  private static long nodeKey(double x, double z) {
    // quarter-metre key of a junction position
    return (Math.round(x * 4) << 32) ^ (Math.round(z * 4) & 0xffffffffL);
  }

  /** Street centre-line graph; nodes closer than 1.5 m are merged. */
  private static final class Streets {
    final List<double[]> xz = new ArrayList<>();
    final List<List<Integer>> adj = new ArrayList<>();
    final Map<Long, List<Integer>> grid = new HashMap<>();
    final Map<Long, Integer> pairs = new HashMap<>();
    final List<int[]> edges = new ArrayList<>();
    final List<String> hw = new ArrayList<>();
    final List<Double> act = new ArrayList<>();

    int node(double x, double z) {
      // Cells are 4 m and the merge radius is 1.5 m, so the 3×3 neighbourhood holds every
      // candidate. A new node is filed only in its own cell.
      long cx = (long) Math.floor(x / 4), cz = (long) Math.floor(z / 4);
      int best = -1;
      double bd = 1.5;
      for (long dx = -1; dx <= 1; dx++) {
        for (long dz = -1; dz <= 1; dz++) {
          for (int i : grid.getOrDefault(((cx + dx) << 32) ^ ((cz + dz) & 0xffffffffL), List.of())) {
            double d = Math.hypot(xz.get(i)[0] - x, xz.get(i)[1] - z);
            if (d < bd) {
              bd = d;
              best = i;
            }
          }
        }
      }
      if (best >= 0) {
        return best;
      }
      xz.add(new double[] {x, z});
      adj.add(new ArrayList<>());
      grid.computeIfAbsent((cx << 32) ^ (cz & 0xffffffffL), q -> new ArrayList<>()).add(xz.size() - 1);
      return xz.size() - 1;
    }

    void edge(int a, int b, String h, double activity) {
      if (a == b) {
        return;
      }
      // Both ids are non-negative, so min << 32 | max is a unique, order-free key for the pair.
      long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
      if (pairs.containsKey(key)) {
        return; // one edge per node pair
      }
      pairs.put(key, edges.size());
      adj.get(a).add(edges.size());
      adj.get(b).add(edges.size());
      edges.add(new int[] {a, b});
      hw.add(h);
      act.add(activity);
    }

    int other(int e, int n) {
      int[] g = edges.get(e);
      return g[0] == n ? g[1] : g[0];
    }

    /** Split edge {@code e} at its point nearest (x, z) and return that node (or the existing end
     * node if it lands on one). */
    int split(int e, double x, double z) {
      int[] g = edges.get(e);
      // t is clamped to [0, 1], so the split point never leaves the segment.
      double[] a = xz.get(g[0]), b = xz.get(g[1]);
      double dx = b[0] - a[0], dz = b[1] - a[1];
      double l2 = dx * dx + dz * dz;
      double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (z - a[1]) * dz) / l2));
      // node() merges with any node within 1.5 m, so a split close to an end returns that end and
      // the edge is left unchanged.
      int m = node(a[0] + t * dx, a[1] + t * dz);
      if (m == g[0] || m == g[1]) {
        return m;
      }
      // re-hang the tail through the new node
      int b0 = g[1];
      // Edge e keeps its index and now ends at m, and the tail m→b0 is appended with the same
      // class and activity. Existing edge indices stay valid for the caller's loops.
      pairs.remove(((long) Math.min(g[0], g[1]) << 32) | Math.max(g[0], g[1]));
      g[1] = m;
      pairs.put(((long) Math.min(g[0], m) << 32) | Math.max(g[0], m), e);
      adj.get(b0).remove(Integer.valueOf(e));
      adj.get(m).add(e);
      edge(m, b0, hw.get(e), act.get(e));
      return m;
    }

    /** Nodes reachable from {@code from} within {@code max} metres along the graph. */
    Set<Integer> reach(int from, double max) {
      // Label-correcting search: a node is queued again whenever a shorter distance to it turns
      // up, so best ends with shortest distances within max.
      Map<Integer, Double> best = new HashMap<>(Map.of(from, 0.0));
      Deque<Integer> q = new ArrayDeque<>(List.of(from));
      while (!q.isEmpty()) {
        int n = q.poll();
        for (int e : adj.get(n)) {
          int o = other(e, n);
          double[] a = xz.get(n), b = xz.get(o);
          double d = best.get(n) + Math.hypot(a[0] - b[0], a[1] - b[1]);
          if (d > max || d >= best.getOrDefault(o, Double.MAX_VALUE)) {
            continue;
          }
          best.put(o, d);
          q.add(o);
        }
      }
      return best.keySet();
    }
  }

  /** A chain end meeting other chains: direction and roadside lane they hang off. */
  private record Branch(int chain, boolean atStart, double dx, double dz, double off, boolean sidewalk, String hw) {}

  /** One roadside side of a chain, keyed by arc length so splits line up. */
  private static final class Side {
    double[][] pts;
    double[] cum;
    double sStart;           // arc-length start (after trimming for corner fillets)
    double sEnd;
    int nodeStart = -1, nodeEnd = -1;
    final TreeMap<Double, Integer> splits = new TreeMap<>(); // s → net node
    int roadSide;
    double activity;
  }

  /**
   * Covers a 720 m square around (cx, cz). Runs on the background thread and touches no walker
   * state.
   */
  private Net build(double cx, double cz) throws UserError {
    Net n = new Net();
    n.x0 = cx - NET_HALF;
    n.x1 = cx + NET_HALF;
    n.z0 = cz - NET_HALF;
    n.z1 = cz + NET_HALF;
    var feats = VectorTiles.fetchLines(template.get(), p.lat(n.z1), p.lon(n.x0), p.lat(n.z0), p.lon(n.x1), p);

    // Activity contributors from the same fetch: buildings, shops, transit and bus stops.
    Map<Long, Integer> built = new HashMap<>();
    Map<Long, Integer> busy = new HashMap<>();
    for (var f : feats) {
      if (f.has("building") && !f.outers.isEmpty()) {
        double[] c = Raster.centroid(f.outers.get(0));
        built.merge(cell(c[0], c[1], 32), 1, Integer::sum);
      } else if (f.point != null && (f.has("shop") || f.has("amenity") || f.has("railway") || f.is("highway", "bus_stop"))) {
        busy.merge(cell(f.point[0], f.point[1], 32), f.has("railway") ? 4 : 1, Integer::sum);
      }
    }
    BiFunction<double[], String, Double> activityAt = (mid, hwAt) -> {
      int bNear = 0, sNear = 0;
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          long c = cell(mid[0] + dx * 32, mid[1] + dz * 32, 32);
          bNear += built.getOrDefault(c, 0);
          sNear += busy.getOrDefault(c, 0);
        }
      }
      double act = 0.5 * Math.min(1.5, bNear / 20.0) + 0.6 * Math.min(4.0, sNear / 3.0);
      if (hwAt.equals("pedestrian") || hwAt.equals("living_street")) {
        act *= 2.2; // pedestrian precincts: the busiest streets
      }
      if (hwAt.equals("path")) {
        act *= 0.3; // paths stay quiet
      }
      return act;
    };

    Streets st = new Streets();
    List<Osm.Feature> walks = new ArrayList<>();
    List<Osm.Feature> crossNodes = new ArrayList<>();
    for (var f : feats) {
      String hw = f.tag("highway");
      if (hw == null) {
        continue;
      }
      if (f.point != null) {
        if (hw.equals("crossing") && !f.is("crossing", "unmarked")) {
          crossNodes.add(f); // marked crossings
        }
        continue;
      }
      if (f.outers.isEmpty() || "yes".equals(f.tag("area"))) {
        continue;
      }
      if (f.has("tunnel") && !"no".equals(f.tag("tunnel"))) {
        continue;
      }
      if (WALKS.contains(hw)) {
        if (!f.has("bridge")) {
          walks.add(f);
        }
        continue;
      }
      // only streets and through-roads feed the street graph
      if (!STREETS.contains(hw) && !CUTS.contains(hw)) {
        continue;
      }
      if (f.has("bridge") && !"no".equals(f.tag("bridge"))) {
        continue; // bridges are left out
      }
      for (double[][] l : f.outers) {
        if (l.length < 2) {
          continue;
        }
        double act = STREETS.contains(hw) ? activityAt.apply(l[l.length / 2], hw) : 0;
        int prev = -1;
        for (double[] q : l) {
          int nd = st.node(q[0], q[1]);
          if (prev >= 0) {
            st.edge(prev, nd, hw, act);
          }
          prev = nd;
        }
      }
    }

    // Dead ends that stop just short of another street: split that street at the nearest point
    // and join the dead end to it.
    {
      // Snapshot of the node count, so nodes created by the splits below are not treated as dead
      // ends in this pass.
      int origNodes = st.xz.size();
      for (int i = 0; i < origNodes; i++) {
        if (st.adj.get(i).size() != 1) continue; // only dead ends
        double[] c = st.xz.get(i);
        // edges within the dead end's own neighbourhood don't count
        Set<Integer> own = st.reach(i, 12.0 * Math.max(1, k));
        int best = -1;
        double bd = 3.0 * Math.max(1, k);
        // nearest other edge within radius
        for (int e = 0; e < st.edges.size(); e++) {
          int[] g = st.edges.get(e);
          if (g[0] == i || g[1] == i || own.contains(g[0]) && own.contains(g[1])) continue;
          double d = Raster.distSeg(c[0], c[1], st.xz.get(g[0]), st.xz.get(g[1]));
          if (d < bd) {
            bd = d;
            best = e;
          }
        }
        if (best >= 0) {
          // split the found edge at its nearest point so we land on a real node
          int e0 = st.adj.get(i).get(0);
          int m = st.split(best, c[0], c[1]);
          if (m != i && !own.contains(m)) {
            st.edge(i, m, st.hw.get(e0), st.act.get(e0));
          }
        }
      }
    }

    // Dead ends facing another dead end within 8 m: join them.
    {
      for (int i = 0; i < st.xz.size(); i++) {
        if (st.adj.get(i).size() != 1) continue;
        int e = st.adj.get(i).get(0);
        // direction the street runs into the dead end
        int o1 = st.other(e, i);
        double[] c = st.xz.get(i), q = st.xz.get(o1);
        double dl = Math.max(1e-6, Math.hypot(c[0] - q[0], c[1] - q[1]));
        double dx = (c[0] - q[0]) / dl, dz = (c[1] - q[1]) / dl;
        int best = -1;
        double bd = 8.0;
        for (int j = 0; j < st.xz.size(); j++) {
          if (j == i || st.adj.get(j).size() != 1) continue; // to dead ends only
          double[] d = st.xz.get(j);
          double dd = Math.hypot(d[0] - c[0], d[1] - c[1]);
          // only ends lying ahead of this dead end
          if (dd >= bd || ((d[0] - c[0]) * dx + (d[1] - c[1]) * dz) < 0.7 * dd) continue;
          bd = dd;
          best = j;
        }
        if (best >= 0) st.edge(i, best, st.hw.get(e), st.act.get(e));
      }
    }

    // Chain runs of same-class edges between junctions and dead ends; the second pass picks up
    // closed loops.
    int ne = st.edges.size();
    boolean[] used = new boolean[ne];
    List<int[]> chainNodes = new ArrayList<>();
    List<Integer> chainEdge = new ArrayList<>();
    IntPredicate stop = nd -> {
      List<Integer> adj = st.adj.get(nd);
      // A node ends a chain when it is not a plain pass-through: degree other than 2, or its two
      // edges differ in highway class.
      return adj.size() != 2 || !st.hw.get(adj.get(0)).equals(st.hw.get(adj.get(1)));
    };
    // Pass 0 starts only at chain-end nodes. Edges still unused in pass 1 belong to closed loops
    // with no end node, so pass 1 starts anywhere and runs until it returns to its start.
    for (int pass = 0; pass < 2; pass++) {
      for (int e0 = 0; e0 < ne; e0++) {
        if (used[e0]) {
          continue;
        }
        int start = st.edges.get(e0)[0];
        if (pass == 0 && !stop.test(start)) {
          start = st.edges.get(e0)[1];
          if (!stop.test(start)) {
            continue;
          }
        }
        List<Integer> nodes = new ArrayList<>(List.of(start));
        int cur = start, e = e0;
        while (true) {
          used[e] = true;
          int nx = st.other(e, cur);
          nodes.add(nx);
          if (nx == start || stop.test(nx)) {
            break;
          }
          // At a pass-through node (degree 2), take the edge that isn't the one just walked.
          int nextE = st.adj.get(nx).get(0) == e ? st.adj.get(nx).get(1) : st.adj.get(nx).get(0);
          if (used[nextE]) {
            break;
          }
          cur = nx;
          e = nextE;
        }
        // Every chain has at least two nodes, so ax[1] and ax[length − 2] below always exist.
        chainNodes.add(nodes.stream().mapToInt(Integer::intValue).toArray());
        chainEdge.add(e0);
      }
    }
    int nc = chainNodes.size();

    // Per chain: sides (pavements) + heading branches at its ends (for fillets).
    Side[][] sides = new Side[nc][];
    double[][][] axes = new double[nc][][];
    Map<Integer, List<Branch>> branches = new HashMap<>();
    for (int c = 0; c < nc; c++) {
      int[] nodes = chainNodes.get(c);
      String hw = st.hw.get(chainEdge.get(c));
      double[][] ax = new double[nodes.length][];
      for (int i = 0; i < nodes.length; i++) {
        ax[i] = st.xz.get(nodes[i]);
      }
      axes[c] = ax;
      // Only STREETS classes with activity ≥ 0.05 get pavements. CUTS roads were given activity 0,
      // so they never do.
      boolean sw = STREETS.contains(hw) && st.act.get(chainEdge.get(c)) >= 0.05;
      // Example: a 6 m wide road at k = 1 puts each pavement 4 m from the centre line.
      double off = (WorldGenerator.roadWidthM(hw) / 2 + 1.0) * k; // kerb, not the centre line
      if (sw) {
        sides[c] = new Side[2];
        for (int sd = 0; sd < 2; sd++) {
          Side s = new Side();
          // Side 0 is offset along the left normal of the chain direction and becomes roadSide −1.
          s.pts = offset(ax, sd == 0 ? off : -off);
          s.cum = cum(s.pts);
          s.sStart = 0;
          s.sEnd = s.cum[s.cum.length - 1];
          s.roadSide = sd == 0 ? -1 : 1;
          s.activity = st.act.get(chainEdge.get(c));
          sides[c][sd] = s;
        }
      }
      double[] a0 = ax[0], a1 = ax[1], b0 = ax[ax.length - 1], b1 = ax[ax.length - 2];
      double l0 = Math.max(1e-6, Math.hypot(a1[0] - a0[0], a1[1] - a0[1]));
      double l1 = Math.max(1e-6, Math.hypot(b1[0] - b0[0], b1[1] - b0[1]));
      branches.computeIfAbsent(nodes[0], q -> new ArrayList<>())
        .add(new Branch(c, true, (a1[0] - a0[0]) / l0, (a1[1] - a0[1]) / l0, off, sw, hw));
      branches.computeIfAbsent(nodes[nodes.length - 1], q -> new ArrayList<>())
        .add(new Branch(c, false, (b1[0] - b0[0]) / l1, (b1[1] - b0[1]) / l1, off, sw, hw));
    }

    // Corner fillets: join the pavement sides of neighbouring branches around every junction,
    // trimming the sides to where the arc starts.
    List<double[][]> corners = new ArrayList<>();
    List<int[]> cornerEnds = new ArrayList<>(); // {chainA, sideA, endA, chainB, sideB, endB}
    List<Double> cornerAct = new ArrayList<>();
    for (var en : branches.entrySet()) {
      double[] junction = st.xz.get(en.getKey());
      List<Branch> br = new ArrayList<>(en.getValue());
      br.sort(Comparator.comparingDouble(b -> Math.atan2(b.dz(), b.dx())));
      int m = br.size();
      for (int i = 0; i < m; i++) {
        Branch A = br.get(i), B = br.get((i + 1) % m);
        if (!A.sidewalk() && !B.sidewalk()) {
          continue; // no pavement on either side of this corner
        }
        // Angle swept counter-clockwise from A to B, the branches being sorted by atan2. A single
        // branch (dead end) or a wrap-around pair gets a full turn added, so a dead end's cap
        // sweeps 2π − π = π in the arc branch below.
        double wedge = Math.atan2(B.dz(), B.dx()) - Math.atan2(A.dz(), A.dx());
        if (m == 1 || wedge <= 1e-9) {
          wedge += 2 * Math.PI; // dead end or wrap-around: cover the rest of the revolution
        }
        // nA is A's direction turned +90° and nB is B's turned −90°, so both offsets land in the
        // same wedge between A and B. This is why sideA is 0 at a chain start and 1 at a chain
        // end, with the opposite for sideB: a branch at a chain end points against the chain's own
        // direction.
        double[] nA = new double[] {-A.dz(), A.dx()};   // points outward from A
        double[] nB = new double[] {B.dz(), -B.dx()};   // points outward from B
        int sideA = A.atStart() ? 0 : 1;
        int sideB = B.atStart() ? 1 : 0;
        Side sa = A.sidewalk() ? sides[A.chain()][sideA] : null;
        Side sb = B.sidewalk() ? sides[B.chain()][sideB] : null;
        List<double[]> arc = new ArrayList<>();
        double[] pa, pb;
        // Wedges narrower than just under π get a quadratic Bézier fillet. Wider, nearly straight
        // or reflex wedges get a circular arc around the junction, because the two offset lines
        // would meet far away or behind it.
        if (wedge < 2.991592653589793) {
          double ox = junction[0] + nA[0] * A.off(), oz = junction[1] + nA[1] * A.off();
          double qx = junction[0] + nB[0] * B.off(), qz = junction[1] + nB[1] * B.off();
          // intersect the two offset lane lines: pavement edges extended
          double det = A.dx() * (-B.dz()) - A.dz() * (-B.dx());
          if (Math.abs(det) < 1e-6) {
            continue; // parallel lanes: skip the fillet
          }
          // Solves ox + A·t = qx + B·u for t. The centre is where the two pavement edges meet, and
          // it becomes the Bézier control point. pa and pb sit MERGE·k along each branch from that
          // point.
          double t = ((qx - ox) * (-B.dz()) - (qz - oz) * (-B.dx())) / det;
          double[] center = {ox + A.dx() * t, oz + A.dz() * t};
          double radius = MERGE * k;
          pa = new double[] {center[0] + A.dx() * radius, center[1] + A.dz() * radius};
          pb = new double[] {center[0] + B.dx() * radius, center[1] + B.dz() * radius};
          for (int q = 0; q <= 4; q++) {
            double u = q / 4.0;
            arc.add(new double[] {
              (1 - u) * (1 - u) * pa[0] + 2 * u * (1 - u) * center[0] + u * u * pb[0],
              (1 - u) * (1 - u) * pa[1] + 2 * u * (1 - u) * center[1] + u * u * pb[1]});
          }
        } else {
          double a0 = Math.atan2(nA[1], nA[0]);
          // Example: a right-angle reflex wedge of 3π/2 sweeps π/2, which gives ceil(1.571 / 0.4)
          // = 4 steps and 5 arc points.
          double sweep = wedge - Math.PI;
          int steps = Math.max(1, (int) Math.ceil(sweep / 0.4));
          for (int q = 0; q <= steps; q++) {
            double u = q / (double) steps;
            double ang = a0 + sweep * u;
            // The radius blends from A's kerb offset to B's, so the arc ends on both pavements
            // even when the roads differ in width.
            double rr = A.off() + (B.off() - A.off()) * u; // interpolate between the two lane offsets
            arc.add(new double[] {junction[0] + Math.cos(ang) * rr, junction[1] + Math.sin(ang) * rr});
          }
          pa = arc.get(0);
          pb = arc.get(arc.size() - 1);
        }
        // Trim chain ends to the arc span (project arc ends onto their chain)
        if (sa != null) {
          trim(sa, pa, A.atStart());
        }
        if (sb != null) {
          trim(sb, pb, B.atStart());
        }
        if (sa != null && sb != null) {
          corners.add(arc.toArray(new double[0][]));
          // Recorded only when both sides have pavement. Trimming above still applies when just
          // one side does.
          cornerEnds.add(new int[] {A.chain(), sideA, A.atStart() ? 0 : 1, B.chain(), sideB, B.atStart() ? 0 : 1});
          cornerAct.add((sa.activity + sb.activity) / 2);
        }
      }
    }

    // Nodes at the trimmed ends of every side.
    for (Side[] ss : sides) {
      if (ss == null) {
        continue;
      }
      for (Side s : ss) {
        // Sides shorter than 0.5·k after trimming are collapsed. Their nodeStart and nodeEnd stay
        // −1, so corners touching them are skipped further down.
        if (s.sEnd - s.sStart < 0.5 * k) {
          s.sEnd = s.sStart; // too short after trimming: dropped
          continue;
        }
        double[] a = at(s, s.sStart), b = at(s, s.sEnd);
        s.nodeStart = n.node(a[0], a[1]);
        s.nodeEnd = n.node(b[0], b[1]);
        s.splits.put(s.sStart, s.nodeStart);
        s.splits.put(s.sEnd, s.nodeEnd);
      }
    }

    // Crossings on each pavemented approach of a junction with three or more branches; signalled
    // ones remember the junction key and which signal group they cut.
    List<int[]> crossEdges = new ArrayList<>();
    List<long[]> crossInfo = new ArrayList<>();
    List<Double> crossAct = new ArrayList<>();
    for (var en : branches.entrySet()) {
      List<Branch> br = en.getValue();
      if (br.size() < 3) {
        continue;
      }
      double[] junction = st.xz.get(en.getKey());
      List<String> hws = new ArrayList<>();
      double wmax = 0;
      double bestRank = -2;
      double[] axis = {1, 0};
      for (Branch b : br) {
        hws.add(b.hw());
        wmax = Math.max(wmax, WorldGenerator.roadWidthM(b.hw()) * k);
        if (Signals.rank(b.hw()) > bestRank) {
          bestRank = Signals.rank(b.hw());
          axis = new double[] {b.dx(), b.dz()};
        }
      }
      Signals.Kind kind = Signals.classify(hws, Signals.american(p.lat(junction[1]), p.lon(junction[0])));
      for (Branch b : br) {
        // sidewalk() is checked first, so sides[b.chain()] is non-null when its activity is read.
        if (!b.sidewalk() || sides[b.chain()][0].activity < 0.3) {
          continue; // no pavement, or too quiet for a crossing
        }
        // Set back half the widest road in the junction plus 2.5·k + 1 m, so the crossing clears
        // the corner fillets.
        double d = wmax / 2 + 2.5 * k + 1.0; // set back from the junction
        int[] r = crossAt(sides, axes, b.chain(), b.atStart(), d, n);
        if (r == null) {
          continue;
        }
        boolean lights = kind == Signals.Kind.LIGHTS && Signals.branch(kind, hws, b.hw()) == Signals.Branch.LIGHT;
        crossEdges.add(r);
        // Layout is {junction key, 1 if signalled, car group}. The group is 0 when this branch
        // lies within 45° of the highest-ranked branch's axis (|cos| > 0.707), and 1 otherwise.
        crossInfo.add(new long[] {
          nodeKey(junction[0], junction[1]), lights ? 1 : 0,
          Math.abs(b.dx() * axis[0] + b.dz() * axis[1]) > 0.707 ? 0 : 1});
        crossAct.add(sides[b.chain()][0].activity);
      }
    }
    // Mapped crossing nodes cross the nearest pavemented street.
    for (Osm.Feature f : crossNodes) {
      int bc = -1;
      double bd = 3.0 * k;
      double bs = 0;
      for (int c = 0; c < nc; c++) {
        if (sides[c] == null) {
          continue;
        }
        var pr = project(axes[c], f.point[0], f.point[1]);
        if (pr[1] < bd) {
          bd = pr[1];
          bc = c;
          bs = pr[0];
        }
      }
      if (bc < 0) {
        continue;
      }
      // bs is the arc length from the chain start, hence fromStart = true.
      int[] r = crossAt(sides, axes, bc, true, bs, n);
      if (r == null) {
        continue;
      }
      crossEdges.add(r);
      // All zeros: not signalled, so walkers wait for a traffic gap here.
      crossInfo.add(new long[] {0, 0, 0});
      crossAct.add(sides[bc][0].activity);
    }

    // Footways: cut out the parts running over a carriageway; consecutive pieces close enough
    // get a crossing between them.
    List<double[][]> walkLines = new ArrayList<>();
    List<Double> walkAct = new ArrayList<>();
    List<int[]> walkEnds = new ArrayList<>();
    for (Osm.Feature f : walks) {
      String hw = f.tag("highway");
      for (double[][] l : f.outers) {
        if (l.length < 2) {
          continue;
        }
        double act = activityAt.apply(l[l.length / 2], hw);
        if (act < 0.05) {
          continue;
        }
        List<List<double[]>> pieces = new ArrayList<>();
        List<double[]> cur = null;
        boolean prevIn = false;
        double[] lastOut = null;
        List<double[]> buf = new ArrayList<>();
        for (int i = 0; i + 1 < l.length; i++) {
          double dl = Math.hypot(l[i + 1][0] - l[i][0], l[i + 1][1] - l[i][1]);
          int steps = Math.max(1, (int) Math.ceil(dl / 0.5));
          // Every segment after the first starts at q = 1, so the vertex shared with the previous
          // segment is not sampled twice.
          for (int q = (i == 0 ? 0 : 1); q <= steps; q++) {
            double u = q / (double) steps;
            double[] pt = {l[i][0] + (l[i + 1][0] - l[i][0]) * u, l[i][1] + (l[i + 1][1] - l[i][1]) * u};
            boolean in = onCarriageway(st, pt[0], pt[1]);
            if (!in) {
              if (cur == null) {
                cur = new ArrayList<>();
                pieces.add(cur);
              }
              // Thinning keeps the first point of a piece, segment end samples and the first
              // sample after leaving a carriageway. Other samples are kept only when more than 4 m
              // from the last kept point.
              if (!cur.isEmpty() && q != steps && q != 0 && !prevIn) {
                // thin out interior samples: keep one every 4 m
                if (cur.size() >= 1) {
                  double[] lp = cur.get(cur.size() - 1);
                  if (Math.hypot(lp[0] - pt[0], lp[1] - pt[1]) > 4.0) cur.add(pt);
                }
              } else {
                cur.add(pt);
              }
              lastOut = pt;
            } else if (!prevIn && cur != null) {
              // When entering a carriageway, the piece is closed on the last outside sample, even
              // if thinning had dropped it.
              if (lastOut != null && cur.get(cur.size() - 1) != lastOut) cur.add(lastOut);
              cur = null;
            }
            prevIn = in;
          }
        }
        List<double[][]> arr = new ArrayList<>();
        for (List<double[]> pc : pieces) {
          double[][] a = pc.toArray(new double[0][]);
          // Pieces shorter than 1 m are discarded.
          if (a.length >= 2 && cum(a)[a.length - 1] >= 1.0) arr.add(a);
        }
        int[] sN = new int[arr.size()];
        int[] eN = new int[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
          double[][] a = arr.get(i);
          sN[i] = n.node(a[0][0], a[0][1]);
          eN[i] = n.node(a[a.length - 1][0], a[a.length - 1][1]);
          walkLines.add(a); walkAct.add(act); walkEnds.add(new int[] {sN[i], eN[i]});
        }
        for (int i = 0; i + 1 < arr.size(); i++) {
          double[] e = arr.get(i)[arr.get(i).length - 1]; double[] s2 = arr.get(i + 1)[0];
          // Gaps of less than 25·k between consecutive pieces become gap-controlled crossings
          // (info all zero).
          if (Math.hypot(e[0] - s2[0], e[1] - s2[1]) >= 25.0 * k) continue;
          crossEdges.add(new int[] {eN[i], sN[i + 1]});
          crossInfo.add(new long[] {0, 0, 0}); crossAct.add(act);
        }
      }
    }

    // Link each footway end to the nearest pavement side within reach.
    List<int[]> links = new ArrayList<>();
    for (int i = 0; i < walkLines.size(); i++) {
      double[][] a = walkLines.get(i); int[] ends = walkEnds.get(i);
      for (int e = 0; e < 2; e++) {
        double[] q = e == 0 ? a[0] : a[a.length - 1];
        int bestSide = -1, bestC = -1; double bd = 3.5 * k, bs = 0;
        for (int c = 0; c < nc; c++) {
          if (sides[c] == null) continue;
          for (int sd = 0; sd < 2; sd++) {
            // The span must lie inside the trimmed part of the side, so links never attach to a
            // portion cut away for a corner.
            Side s2 = sides[c][sd]; if (s2.sEnd - s2.sStart < 0.5) continue;
            var pr = project(s2.pts, q[0], q[1]);
            if (pr[0] < s2.sStart || pr[0] > s2.sEnd || pr[1] >= bd) continue;
            bd = pr[1]; bestC = c; bestSide = sd; bs = pr[0];
          }
        }
        if (bestC >= 0) links.add(new int[] {ends[e], split(sides[bestC][bestSide], bs, n)});
      }
    }

    // Sides become lines between consecutive split points.
    for (int c = 0; c < nc; c++) {
      if (sides[c] == null) {
        continue;
      }
      for (Side s : sides[c]) {
        if (s.sEnd - s.sStart < 0.5 * k) {
          continue;
        }
        Map.Entry<Double, Integer> prev = null;
        for (var e : s.splits.entrySet()) {
          // Splits are sorted by arc length. Consecutive split nodes more than 5 cm apart bound
          // one line, and the shared node ids join crossings and links to the pavement.
          if (prev != null && e.getKey() - prev.getKey() > 0.05) {
            Line ln = line(sub(s, prev.getKey(), e.getKey()), s.activity, s.roadSide);
            addLine(n, ln, prev.getValue(), e.getValue());
          }
          prev = e;
        }
      }
    }
    // Corners, snapped exactly onto the side end nodes.
    for (int i = 0; i < corners.size(); i++) {
      int[] ce = cornerEnds.get(i);
      Side sa = sides[ce[0]][ce[1]], sb = sides[ce[3]][ce[4]];
      int na = ce[2] == 0 ? sa.nodeStart : sa.nodeEnd;
      int nb = ce[5] == 0 ? sb.nodeStart : sb.nodeEnd;
      if (na < 0 || nb < 0) {
        continue;
      }
      double[][] arc = corners.get(i);
      // Corner arc ends are replaced with the exact node positions, so the rendered arc meets the
      // trimmed side ends.
      arc[0] = n.nodes.get(na).clone();
      arc[arc.length - 1] = n.nodes.get(nb).clone();
      addLine(n, line(arc, cornerAct.get(i), 0), na, nb);
    }
    // Crossings.
    for (int i = 0; i < crossEdges.size(); i++) {
      int[] ce = crossEdges.get(i);
      double[] a = n.nodes.get(ce[0]), b = n.nodes.get(ce[1]);
      Line ln = line(new double[][] {a.clone(), b.clone()}, crossAct.get(i), 0);
      ln.crossing = true;
      long[] info = crossInfo.get(i);
      ln.nodeKey = info[0];
      ln.lights = info[1] == 1;
      ln.carGroup = (int) info[2];
      addLine(n, ln, ce[0], ce[1]);
    }
    // Footways.
    for (int i = 0; i < walkLines.size(); i++) {
      double[][] a = walkLines.get(i);
      int[] ends = walkEnds.get(i);
      a[0] = n.nodes.get(ends[0]).clone();
      a[a.length - 1] = n.nodes.get(ends[1]).clone();
      addLine(n, line(a, walkAct.get(i), 0), ends[0], ends[1]);
    }
    // Links; coincident ends get a tiny offset so the line keeps a length.
    for (int[] lk : links) {
      double[] a = n.nodes.get(lk[0]), b = n.nodes.get(lk[1]);
      if (Math.hypot(a[0] - b[0], a[1] - b[1]) < 0.05) {
        // addLine drops lines under 0.05 m, so a 6 cm offset keeps the link.
        addLine(n, line(new double[][] {a.clone(), {b[0] + 0.06, b[1]}}, 0.2, 0), lk[0], lk[1]);
        continue;
      }
      addLine(n, line(new double[][] {a.clone(), b.clone()}, 0.2, 0), lk[0], lk[1]);
    }

    findDoors(n, feats);
    return n;
  }

  /** Doors: buildings and local destinations (shops, stops, stations), plus schools and spots. */
  private void findDoors(Net n, List<Osm.Feature> feats) {
    for (var f : feats) {
      if (f.is("amenity", "school") || f.is("amenity", "kindergarten")) {
        double[] c = f.point != null ? f.point : f.outers.isEmpty() ? null : Raster.centroid(f.outers.get(0));
        if (c != null) {
          n.schools.add(c);
        }
      }
      int kind;
      double[] c;
      double reach;
      int family = -1;
      if (f.point != null) {
        kind = f.is("highway", "bus_stop") ? DOOR_BUS : f.has("railway") ? DOOR_STATION : (f.has("shop") || f.has("amenity")) ? DOOR_SHOP : -1;
        c = f.point;
        // Shops search for a line within 24·k, stops and stations within 14·k.
        reach = (kind == DOOR_SHOP ? 24 : 14) * k;
        if (kind == DOOR_SHOP) {
          family = NightLights.shopFamily(f.has("shop") ? f.tag("shop") : f.tag("amenity"));
          if (family == NightLights.CAFE || family == NightLights.RESTAURANT) {
            n.spots.add(new double[] {c[0], c[1], SPOT_CAFE});
          }
          if (f.is("market", "yes") || f.is("amenity", "marketplace")) {
            n.spots.add(new double[] {c[0], c[1], SPOT_MARKET});
          }
        }
        if (kind == DOOR_STATION) {
          n.spots.add(new double[] {c[0], c[1], SPOT_STATION});
        }
      } else {
        if (!f.has("building") || f.outers.isEmpty()) {
          continue;
        }
        // Only outlines whose area over k² lies between 30 and 2500 count as homes.
        double area = Math.abs(Raster.area(f.outers.get(0))) / (k * k);
        if (area < 30 || area > 2500) {
          continue;
        }
        kind = DOOR_HOME;
        c = Raster.centroid(f.outers.get(0));
        // Example: an area of 400 gives a reach of (10 + 8)·k = 18·k.
        reach = (Math.sqrt(area) / 2 + 8) * k;
      }
      if (kind < 0) {
        continue;
      }
      int best = -1;
      double bd = reach, bs = 0;
      // Only lines filed in the 3×3 block of 32 m cells around the point are searched.
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          for (int id : n.grid.getOrDefault(cell(c[0] + dx * 32, c[1] + dz * 32, 32), List.of())) {
            Line ln = n.lines.get(id);
            if (ln.crossing || ln.len < 2) {
              continue;
            }
            var pr = project(ln.pts, c[0], c[1]);
            if (pr[1] < bd) {
              bd = pr[1];
              best = id;
              bs = pr[0];
            }
          }
        }
      }
      if (best < 0) {
        continue;
      }
      Line ln = n.lines.get(best);
      // Kept at least 0.5 m from either line end.
      bs = Math.max(0.5, Math.min(ln.len - 0.5, bs));
      double[] q = pointAt(ln.pts, ln.cum, bs);
      // Layout: {line, arc length, kind, door x, z, building x, z, family}. Family is −1 when not
      // a shop.
      n.doors.add(new double[] {best, bs, kind, q[0], q[1], c[0], c[1], family});
    }
    // mark lines near spots
    for (Line ln : n.lines) {
      double[] mid = ln.pts[ln.pts.length / 2];
      for (double[] sp : n.spots) {
        // Lines whose middle point lies within 60·k of a spot get that spot's bit.
        if (Math.hypot(sp[0] - mid[0], sp[1] - mid[1]) < 60 * k) {
          ln.spots |= (int) sp[2];
        }
      }
    }
  }

  private boolean doorOpen(int i, long now) {
    double[] d = net.doors.get(i);
    int kind = (int) d[2];
    if (kind == DOOR_SHOP && d[7] >= 0) {
      // i & 3 gives each door one of four per-door variants.
      return NightLights.shopOpen((int) d[7], i & 3, p.lat(d[4]), p.lon(d[3]), now);
    }
    if (kind == DOOR_STATION) {
      ZonedDateTime t = NightLights.local(p.lat(d[4]), p.lon(d[3]), now);
      double h = t.getHour() + t.getMinute() / 60.0;
      // Stations are closed from 01:30 to 05:00 local time.
      return h < 1.5 || h >= 5.0; // closed in the small hours
    }
    return true;
  }

  private double doorWeight(int i, long now) {
    double[] d = net.doors.get(i);
    double w = DOOR_WEIGHT[(int) d[2]];
    if ((int) d[2] == DOOR_SHOP && d[7] >= 0) {
      int fam = (int) d[7];
      ZonedDateTime t = NightLights.local(p.lat(d[4]), p.lon(d[3]), now);
      int h = t.getHour();
      if (fam == NightLights.CAFE && (h >= 18 || h < 2)) {
        w *= 3.0;
      }
      if (fam == NightLights.RESTAURANT && ((h >= 12 && h < 14) || (h >= 19 && h < 22))) {
        w *= 2.5;
      }
      if ((fam == NightLights.GROCERY || fam == NightLights.RETAIL) && t.getDayOfWeek() == DayOfWeek.SATURDAY && h >= 10 && h < 19) {
        w *= 2.0;
      }
    }
    return w;
  }

  /** Weighted pick among open doors between {@code min} and {@code max} metres away, or -1. */
  private int pickDoor(double x, double z, double min, double max) {
    List<Integer> ids = new ArrayList<>();
    List<Double> ws = new ArrayList<>();
    double sum = 0;
    long now = System.currentTimeMillis();
    for (int i = 0; i < net.doors.size(); i++) {
      double[] d = net.doors.get(i);
      double dist = Math.hypot(d[3] - x, d[4] - z);
      if (dist < min || dist > max || !doorOpen(i, now)) {
        continue;
      }
      double w = doorWeight(i, now);
      ids.add(i);
      ws.add(w);
      sum += w;
    }
    if (ids.isEmpty()) {
      return -1;
    }
    double r = rnd.nextDouble() * sum;
    for (int j = 0; j < ids.size(); j++) {
      r -= ws.get(j);
      if (r <= 0) {
        return ids.get(j);
      }
    }
    // Reached only through floating-point rounding in the running sum.
    return ids.get(ids.size() - 1);
  }

  /** Is (x, z) on a street carriageway? */
  private boolean onCarriageway(Streets st, double x, double z) {
    long cx = (long) Math.floor(x / 4), cz = (long) Math.floor(z / 4);
    // Only edges with an end node in the 9×9 block of 4 m cells around the point are tested. The
    // margin is half the road width plus 0.3 m.
    for (long dx = -4; dx <= 4; dx++) {
      for (long dz = -4; dz <= 4; dz++) {
        for (int i : st.grid.getOrDefault(((cx + dx) << 32) ^ ((cz + dz) & 0xffffffffL), List.of())) {
          for (int e : st.adj.get(i)) {
            int[] g = st.edges.get(e);
            double[] a = st.xz.get(g[0]), b = st.xz.get(g[1]);
            double half = WorldGenerator.roadWidthM(st.hw.get(e)) * k / 2 + 0.3;
            if (Raster.distSeg(x, z, a, b) < half) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /** Crossing between both sides of chain {@code c}, {@code d} metres from one end; null if it
   * doesn't fit on the trimmed sides. */
  private int[] crossAt(Side[][] sides, double[][][] axes, int c, boolean fromStart, double d, Net n) {
    double[][] ax = axes[c];
    double[] cu = cum(ax);
    double len = cu[cu.length - 1];
    double s = fromStart ? d : len - d;
    // The crossing point must sit at least 1 m inside the centre line.
    if (s < 1 || s > len - 1) {
      return null;
    }
    double[] q = pointAt(ax, cu, s);
    Side l = sides[c][0], r = sides[c][1];
    double[] pl = project(l.pts, q[0], q[1]);
    double[] pr = project(r.pts, q[0], q[1]);
    // Both projections must land 0.3 m inside the trimmed side spans. Otherwise the crossing would
    // attach to a piece removed for a corner.
    if (pl[0] < l.sStart + 0.3 || pl[0] > l.sEnd - 0.3 || pr[0] < r.sStart + 0.3 || pr[0] > r.sEnd - 0.3) {
      return null;
    }
    return new int[] {split(l, pl[0], n), split(r, pr[0], n)};
  }

  /** Node on side {@code s} at arc length {@code at}, reusing a split within 0.6 m. */
  private static int split(Side s, double at, Net n) {
    Map.Entry<Double, Integer> lo = s.splits.floorEntry(at), hi = s.splits.ceilingEntry(at);
    // Existing splits within 0.6 m are reused, so a crossing and a link at almost the same point
    // share one node and no sliver line is made.
    if (lo != null && at - lo.getKey() < 0.6) {
      return lo.getValue();
    }
    if (hi != null && hi.getKey() - at < 0.6) {
      return hi.getValue();
    }
    double[] q = at(s, at);
    int id = n.node(q[0], q[1]);
    s.splits.put(at, id);
    return id;
  }

  /** Trim a side's start or end to the projection of {@code pt}, never past its middle. */
  private static void trim(Side s, double[] pt, boolean atStart) {
    double len = s.cum[s.cum.length - 1];
    double sp = project(s.pts, pt[0], pt[1])[0];
    if (atStart) {
      // Clamped at half length, so trims at both ends can never pass each other.
      s.sStart = Math.max(s.sStart, Math.min(sp, len / 2));
    } else {
      s.sEnd = Math.min(s.sEnd, Math.max(sp, len / 2));
    }
  }

  /** Polyline offset sideways by {@code off}; sharp bends get two points instead of a mitre. */
  private static double[][] offset(double[][] l, double off) {
    List<double[]> out = new ArrayList<>();
    for (int i = 0; i < l.length; i++) {
      double[] n1 = null, n2 = null;
      if (i > 0) {
        n1 = normal(l[i - 1], l[i]);
      }
      if (i + 1 < l.length) {
        n2 = normal(l[i], l[i + 1]);
      }
      if (n1 == null) {
        out.add(new double[] {l[i][0] + n2[0] * off, l[i][1] + n2[1] * off});
      } else if (n2 == null) {
        out.add(new double[] {l[i][0] + n1[0] * off, l[i][1] + n1[1] * off});
      } else {
        double mx = n1[0] + n2[0], mz = n1[1] + n2[1];
        double ml = Math.hypot(mx, mz);
        double cosHalf = ml / 2;
        // cosHalf < 0.5 means the bend is sharper than 120°. A mitre there would spike to more
        // than twice the offset, so both segment offsets are emitted instead.
        if (ml < 1e-6 || cosHalf < 0.5) {
          out.add(new double[] {l[i][0] + n1[0] * off, l[i][1] + n1[1] * off});
          out.add(new double[] {l[i][0] + n2[0] * off, l[i][1] + n2[1] * off});
        } else {
          // Mitre length: off / cos(half angle). Example: at a 90° bend cosHalf ≈ 0.707, so a 4 m
          // offset places the corner 5.66 m out.
          double sc = off / cosHalf;
          out.add(new double[] {l[i][0] + mx / ml * sc, l[i][1] + mz / ml * sc});
        }
      }
    }
    return out.toArray(new double[0][]);
  }

  private static double[] normal(double[] a, double[] b) {
    double dx = b[0] - a[0], dz = b[1] - a[1];
    double len = Math.max(1e-6, Math.hypot(dx, dz));
    return new double[] {-dz / len, dx / len};
  }

  private static double[] cum(double[][] pts) {
    double[] c = new double[pts.length];
    for (int i = 1; i < pts.length; i++) {
      c[i] = c[i - 1] + Math.hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1]);
    }
    return c;
  }

  private static double[] pointAt(double[][] pts, double[] cum, double s) {
    s = Math.max(0, Math.min(cum[cum.length - 1], s));
    int i = 1;
    while (i < pts.length - 1 && cum[i] < s) {
      i++;
    }
    double seg = Math.max(1e-9, cum[i] - cum[i - 1]);
    double t = (s - cum[i - 1]) / seg;
    return new double[] {pts[i - 1][0] + (pts[i][0] - pts[i - 1][0]) * t,
      pts[i - 1][1] + (pts[i][1] - pts[i - 1][1]) * t};
  }

  private static double[] at(Side s, double at) {
    return pointAt(s.pts, s.cum, at);
  }

  /** {arc length, distance} of the point on {@code pts} nearest (x, z). */
  private static double[] project(double[][] pts, double x, double z) {
    double best = Double.MAX_VALUE, bs = 0, acc = 0;
    for (int i = 0; i + 1 < pts.length; i++) {
      double dx = pts[i + 1][0] - pts[i][0], dz = pts[i + 1][1] - pts[i][1];
      double l2 = dx * dx + dz * dz;
      double l = Math.sqrt(l2);
      double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - pts[i][0]) * dx + (z - pts[i][1]) * dz) / l2));
      double d = Math.hypot(x - pts[i][0] - t * dx, z - pts[i][1] - t * dz);
      if (d < best) {
        best = d;
        bs = acc + t * l;
      }
      acc += l;
    }
    return new double[] {bs, best};
  }

  /** The part of a side between arc lengths {@code a} and {@code b}. */
  private static double[][] sub(Side s, double a, double b) {
    List<double[]> out = new ArrayList<>();
    out.add(at(s, a));
    for (int i = 0; i < s.pts.length; i++) {
      if (s.cum[i] > a + 1e-6 && s.cum[i] < b - 1e-6) {
        out.add(s.pts[i]);
      }
    }
    out.add(at(s, b));
    return out.toArray(new double[0][]);
  }

  private static Line line(double[][] pts, double activity, int roadSide) {
    Line ln = new Line();
    ln.pts = pts;
    ln.cum = cum(pts);
    ln.len = ln.cum[pts.length - 1];
    ln.activity = activity;
    ln.roadSide = roadSide;
    return ln;
  }

  private static void addLine(Net n, Line ln, int a, int b) {
    // Zero-length lines and self-loops are never added, so every line has two distinct nodes.
    if (ln.len < 0.05 || a == b) {
      return;
    }
    ln.a = a;
    ln.b = b;
    int id = n.lines.size();
    n.lines.add(ln);
    n.at.get(a).add(id);
    n.at.get(b).add(id);
    // The line is filed only under 32 m cells that contain one of its vertices.
    Set<Long> cells = new HashSet<>();
    for (double[] q : ln.pts) {
      cells.add(cell(q[0], q[1], 32));
    }
    for (long c : cells) {
      n.grid.computeIfAbsent(c, q -> new ArrayList<>()).add(id);
    }
  }

  /** Current footfall fraction from the day profile (interpolated between hours). */
  private static double profile(double lat, double lon) {
    int fh = RoadTraffic.forcedHour;
    if (fh >= 0 && fh < 24) {
      // A forced hour uses the weekday table with no minute blend.
      return WEEKDAY[fh];
    }
    ZonedDateTime t = TrafficCounts.inFrance(lat, lon)
      ? ZonedDateTime.now(ZoneId.of("Europe/Paris"))
      : ZonedDateTime.now(ZoneOffset.ofHours((int) Math.max(-12, Math.min(14, Math.round(lon / 15)))));
    // Example: 07:30 on a weekday → 0.22 × 0.5 + 0.55 × 0.5 = 0.385. Hour 23 blends toward hour 0.
    double[] pr = t.getDayOfWeek() != DayOfWeek.SATURDAY && t.getDayOfWeek() != DayOfWeek.SUNDAY ? WEEKDAY : WEEKEND;
    double f = t.getMinute() / 60.0;
    return pr[t.getHour()] * (1 - f) + pr[(t.getHour() + 1) % 24] * f;
  }

  public synchronized List<Vehicle> update(List<double[]> players, long now) { return update(players, now, null); }

  /** Advance the walkers; {@code blocked} (may be null) tests for terrain at (x, z). */
  public synchronized List<Vehicle> update(List<double[]> players, long now, BiPredicate<Double, Double> blocked) {
    // The first call gives dt = 0, and steps are capped at 0.25 s, so a stall can't fling walkers
    // across the map.
    double dt = last == 0 ? 0 : Math.max(0, Math.min(0.25, (now - last) / 1000.0));
    last = now;
    if (players.isEmpty()) {
      walkers.clear();
      return List.of();
    }
    // build a new network when a player nears the edge of both the current and the pending one
    boolean need = false;
    double gx = 0, gz = 0;
    for (double[] pl : players) {
      gx += pl[0] / players.size();
      gz += pl[1] / players.size();
      // A new build starts only when some player is within 136 m of the edge of both the live and
      // the pending network. A fresh network reaches 360 m, so the group's centre can move about
      // 224 m before the next rebuild.
      if ((net != null && net.covers(pl[0], pl[1], 136))
        || (built != null && built.covers(pl[0], pl[1], 136))) {
        continue;
      }
      need = true;
    }
    // building is set before submitting, so at most one build runs. After a failure, rebuilds wait
    // 30 s.
    if (!building && now - lastFail > 30_000 && need) {
      building = true;
      double cx = gx, cz = gz;
      exec.execute(() -> {
        try {
          // built is handed over through the volatile field. net is only replaced on the update
          // thread, under this object's lock.
          built = build(cx, cz);
        } catch (UserError | RuntimeException e) {
          lastFail = System.currentTimeMillis();
        } finally {
          building = false;
        }
      });
    }
    if (built != null && built != net) {
      swap(built);
    }
    if (net == null) {
      return List.of();
    }

    step(players, dt, now, blocked);
    // drop walkers that went indoors, and waiting ones whose bus is at the stop
    List<double[]> bs = buses;
    walkers.removeIf(w -> w.entered || (w.waitUntil > now && nearBus(bs, w.x, w.z, 9 * k)));
    // drop walkers far from every player, sooner when out of sight
    walkers.removeIf(w -> {
      double d = nearest(players, w.x, w.z);
      // Always dropped beyond 156 m (VIEW × 1.625). Dropped beyond 116 m when no player can see
      // them.
      return d > VIEW * 1.625 || (d > 116 && !seen(players, w.x, w.z));
    });
    alight(players, bs, now); // buses let their passengers out at stops
    if (now - lastSpawn > 500) { // spawn every half second
      lastSpawn = now;
      spawn(players);
    }
    var out = new ArrayList<Vehicle>(walkers.size());
    for (var w : walkers) {
      out.add(new Vehicle("pas:" + w.id, Vehicle.Kind.PEDESTRIAN, w.x, w.z, w.yaw, Double.NaN, 0.6, 0.6, 0,
        0, w.variant, null, List.of()));
    }
    return out;
  }

  /**
   * Switch to a freshly built network: keep the walkers that lie close to one of its lines, drop
   * the rest.
   */
  private void swap(Net n) {
    net = n;
    Iterator<Walker> it = walkers.iterator();
    while (it.hasNext()) {
      Walker w = it.next();
      // re-attach to a nearby line
      int best = -1;
      // Only lines filed in the walker's own 32 m cell and within 3 m are tried. Other walkers are
      // removed.
      double bd = 3.0;
      double bs = 0;
      for (int id : n.grid.getOrDefault(cell(w.x, w.z, 32), List.of())) {
        var pr = project(n.lines.get(id).pts, w.x, w.z);
        if (pr[1] < bd) {
          bd = pr[1];
          best = id;
          bs = pr[0];
        }
      }
      if (best < 0) {
        it.remove();
        continue;
      }
      Line ln = n.lines.get(best);
      double[] q = pointAt(ln.pts, ln.cum, bs);
      double[] q2 = pointAt(ln.pts, ln.cum, Math.min(ln.len, bs + 0.5));
      w.line = best;
      // Direction is taken from the walker's current heading.
      w.fwd = (q2[0] - q[0]) * w.hx + (q2[1] - q[1]) * w.hz >= 0;
      w.s = w.fwd ? bs : ln.len - bs;
      w.next = -1;
      w.door = -1; // re-pick: door indices changed
    }
  }

  /** Positions of the walkers currently on a crossing. */
  public synchronized List<double[]> crossers() {
    if (net == null) {
      return List.of();
    }
    List<double[]> out = new ArrayList<>();
    for (Walker w : walkers) {
      if (net.lines.get(w.line).crossing) {
        out.add(new double[] {w.x, w.z});
      }
    }
    return out;
  }

  // ---------------------------------------------------------------------------------------------
  // Walker physics
  // ---------------------------------------------------------------------------------------------

  /** (position, tangent, lateral) on a line at arc-length {@code s} from the {@code fwd} end. */
  private double[] along(int id, boolean fwd, double s) {
    Line ln = net.lines.get(id);
    double a = Math.max(0, Math.min(ln.len, fwd ? s : ln.len - s));
    int i = 1;
    while (i < ln.pts.length - 1 && ln.cum[i] < a) {
      i++;
    }
    double[] p0 = ln.pts[i - 1], p1 = ln.pts[i];
    double seg = Math.max(1e-9, ln.cum[i] - ln.cum[i - 1]);
    double t = (a - ln.cum[i - 1]) / seg;
    double ux = (p1[0] - p0[0]) / seg, uz = (p1[1] - p0[1]) / seg;
    // The lateral is the left normal of the line's own a→b direction, so it does not flip with
    // fwd.
    return new double[] {p0[0] + (p1[0] - p0[0]) * t, p0[1] + (p1[1] - p0[1]) * t, fwd ? ux : -ux, fwd ? uz : -uz,
      -uz, ux}; // lateral = tangent rotated
  }

  /**
   * Lateral direction and band walkers stay in: narrow and centred on footways/crossings, wider
   * and shifted on roadside lanes.
   */
  private static double[] away(Line ln, double[] q) {
    // Free lanes use rs = −1, so their lateral is the line's left normal. On roadside lanes the
    // sign makes positive lateral point away from the carriageway.
    int rs = ln.roadSide == 0 ? -1 : ln.roadSide;
    double lx = q[4] * -rs, lz = q[5] * -rs;
    // Band in metres. Free lanes get ±0.35. Roadside lanes get 0.6 toward the road and 0.8 away
    // from it.
    double near = ln.roadSide == 0 ? -0.35 : -0.6, far = ln.roadSide == 0 ? 0.35 : 0.8;
    return new double[] {lx, lz, near, far};
  }

  private void plan(Walker w) {
    Line ln = net.lines.get(w.line);
    int node = w.fwd ? ln.b : ln.a;
    List<Integer> opts = net.at.get(node);
    double total = 0;
    double[] wt = new double[opts.size()];
    for (int i = 0; i < opts.size(); i++) {
      int id = opts.get(i);
      if (id == w.line || id == w.avoid) {
        continue; // not straight back down the line, nor the crossing we gave up on
      }
      Line o = net.lines.get(id);
      // Weight 0.2 + activity keeps quiet lines selectable. Crossings are damped to 0.35, or to
      // 0.05 when already on a crossing.
      wt[i] = (0.2 + o.activity) * (o.crossing ? (ln.crossing ? 0.05 : 0.35) : 1); // don't chain crossings
      if (w.door >= 0) {
        double[] d = net.doors.get(w.door);
        // bearing between the outgoing line and the target picks the exit
        double[] nd = net.nodes.get(node);
        boolean leavesA = o.a == node;
        double[] far = leavesA ? o.pts[Math.min(o.pts.length - 1, 1)] : o.pts[Math.max(0, o.pts.length - 2)];
        double ox = far[0] - nd[0], oz = far[1] - nd[1], ol = Math.max(1e-6, Math.hypot(ox, oz));
        double tx = d[3] - nd[0], tz = d[4] - nd[1], tl = Math.max(1e-6, Math.hypot(tx, tz));
        double cos = (ox * tx + oz * tz) / (ol * tl);
        // The door's own line gets ×40. Other exits get 6^cos of the angle to the door: ×6
        // straight at it, ×1/6 straight away.
        wt[i] *= id == (int) d[0] ? 40 : Math.pow(6, cos);
      }
      total += wt[i];
    }
    w.next = -1;
    // With no option left, next stays −1, and the walker turns round at the line's end.
    if (total <= 0) {
      return;
    }
    double r = rnd.nextDouble() * total;
    for (int i = 0; i < wt.length; i++) {
      r -= wt[i];
      if (wt[i] > 0 && r <= 0) {
        w.next = opts.get(i);
        // Travel is forward when the walker leaves the next line from its a end.
        w.nextFwd = net.lines.get(w.next).a == node;
        return;
      }
    }
  }

  private void step(List<double[]> players, double dt, long now, BiPredicate<Double, Double> blocked) {
    // neighbour grid for avoidance (rebuilt every tick)
    Map<Long, List<Walker>> grid = new HashMap<>();
    for (Walker w : walkers) {
      grid.computeIfAbsent(cell(w.x, w.z, 2), q -> new ArrayList<>()).add(w);
    }
    for (Walker w : walkers) {
      if (w.enterAt > 0) {
        // walking into a building: steer straight at the door point, off the lines
        double head = Math.atan2(w.hz, w.hx);
        // IEEEremainder wraps the heading error into [−π, π], so the turn always takes the short
        // way.
        double diff = Math.IEEEremainder(Math.atan2(w.ez - w.z, w.ex - w.x) - head, Math.PI * 2);
        head += Math.max(-TURN * dt, Math.min(TURN * dt, diff));
        w.hx = Math.cos(head);
        w.hz = Math.sin(head);
        double want = 0.7 * w.speed * (Math.abs(diff) > 0.6 ? 0.4 : 1);
        w.v += Math.max(-3.0 * k * dt, Math.min(1.5 * k * dt, want - w.v));
        continue;
      }
      Line ln = net.lines.get(w.line);
      // pick the next line shortly before reaching the end
      if (w.next < 0 && ln.len - w.s < 3.0) {
        plan(w);
      }
      // steer toward a look-ahead point, continuing onto the next line if needed
      double look = 1.2 * k;
      double ts = w.s + look;
      int te = w.line;
      boolean tf = w.fwd;
      if (ts > ln.len) {
        if (w.next >= 0) {
          ts = Math.min(ts - ln.len, net.lines.get(w.next).len); // through the corner
          te = w.next;
          tf = w.nextFwd;
        } else {
          // With no next line, the look-ahead point folds back along this line, so the walker
          // starts turning before the end.
          ts = ln.len - (ts - ln.len);
          tf = !w.fwd;
        }
      }
      double[] q = along(te, tf, ts);
      var aw = away(net.lines.get(te), q);
      double want = now < w.pauseUntil ? 0 : w.speed;
      if (w.waitUntil > now) {
        want = 0; // held at a bus stop
      } else if (w.waitUntil != 0) {
        w.waitUntil = 0; // wait over: walk on
        w.door = -1;
      }
      // windowshopping / chatting: rare stops on roadside pavements
      if (!ln.crossing && ln.roadSide != 0 && now >= w.pauseUntil && rnd.nextDouble() < 0.012 * dt) {
        w.pauseUntil = now + 2000 + rnd.nextInt(4000);
      }
      // arriving at a carriageway crossing: wait for green or a gap
      if (w.next >= 0 && !ln.crossing && ln.len - w.s < 1.0 * k && net.lines.get(w.next).crossing) {
        Line nx = net.lines.get(w.next);
        boolean go;
        if (nx.lights) {
          // signalled: cross only with enough green left to get across
          go = Signals.lightPhase(nx.nodeKey, nx.carGroup, now) == 0
            && Signals.phaseRemaining(nx.nodeKey, nx.carGroup, now) > (nx.len / Math.max(0.5, w.speed) + 1.5) * 1000;
        } else {
          RoadTraffic t = traffic;
          double[] a = nx.pts[0], b = nx.pts[nx.pts.length - 1];
          go = t == null || !t.carComing(a[0], a[1], b[0], b[1], GAP_S);
        }
        if (go) {
          w.waitSince = -1;
        } else {
          want = 0;
          if (w.waitSince < 0) {
            w.waitSince = now;
          } else if (!nx.lights && now - w.waitSince > GIVE_UP) {
            // give up on this crossing: pick another way
            w.avoid = w.next;
            w.waitSince = -1;
            plan(w);
          }
        }
      }
      // still on a signalled crossing when the phase changed: hurry across
      if (ln.crossing && ln.lights && Signals.lightPhase(ln.nodeKey, ln.carGroup, now) != 0) {
        want = Math.max(want, 1.6 * w.speed);
      }

      // lateral forces: step aside for others close ahead
      double push = 0;
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          for (Walker o : grid.getOrDefault(cell(w.x + dx * 2, w.z + dz * 2, 2), List.of())) {
            if (o == w) {
              continue;
            }
            double rx = o.x - w.x, rz = o.z - w.z;
            double ahead = rx * w.hx + rz * w.hz, la = rx * aw[0] + rz * aw[1];
            if (ahead < -0.3 || ahead > 2.5 || Math.abs(la) > 0.9) {
              continue;
            }
            // Neighbours straight ahead are split by id, so two walkers meeting head-on step to
            // opposite sides.
            double dir = la > 0.05 ? -1 : la < -0.05 ? 1 : (w.id < o.id ? 1 : -1);
            // Example: a neighbour 1.5 m ahead and 0.2 m to the positive side gives −0.7 × 0.5 =
            // −0.35.
            push += dir * (0.9 - Math.abs(la)) * (1 - Math.max(0, ahead) / 3.0);
            // slow down behind a walker right ahead
            boolean same = o.hx * w.hx + o.hz * w.hz > 0.3;
            if (ahead > 0 && ahead < 1.0 && Math.abs(la) < 0.55) {
              want = Math.min(want, same ? Math.max(0, o.v * 0.9) : 0.3 * w.speed);
            }
          }
        }
      }
      // players: step aside, slow down
      for (double[] pl : players) {
        double rx = pl[0] - w.x, rz = pl[1] - w.z;
        double ahead = rx * w.hx + rz * w.hz, la = rx * aw[0] + rz * aw[1];
        if (ahead < -0.3 || ahead > 3.0 || Math.abs(la) > 1.2) {
          continue;
        }
        push += (la > 0 ? -1 : 1) * (1.2 - Math.abs(la));
        if (ahead > 0 && ahead < 1.2 && Math.abs(la) < 0.7) {
          want = Math.min(want, 0.2 * w.speed);
        }
      }
      // terrain in the path pushes people sideways; blocked there too: turn back
      if (blocked != null && !ln.crossing) {
        // Probe 0.7 m ahead. The push grows 0.25 per blocked tick, up to 1.4 m, and decays 0.3 m/s
        // when clear.
        double fx = w.x + w.hx * 0.7, fz = w.z + w.hz * 0.7;
        if (blocked.test(fx, fz)) {
          w.obst = Math.min(1.4, w.obst + 0.25);
          // Already at the outer band edge with that side blocked too: reverse along the line.
          if (w.lat >= aw[3] - 0.05 && blocked.test(fx + aw[0] * 0.3, fz + aw[1] * 0.3)) {
            w.fwd = !w.fwd;
            w.s = ln.len - w.s;
            w.next = -1;
            w.obst = 0;
          }
        } else {
          w.obst = Math.max(0, w.obst - 0.3 * dt);
        }
      }
      double latWant = Math.max(aw[2], Math.min(aw[3], push * 1.2 + w.obst));
      if (w.waitUntil > now) {
        latWant = aw[3]; // wait at the far edge of the band...
        w.faceX = -aw[0]; // ...facing the other way
        w.faceZ = -aw[1];
      }
      // Lateral offset moves at most 1 m/s.
      w.lat += Math.max(-1.0 * dt, Math.min(1.0 * dt, latWant - w.lat));

      // turn toward the target point (look-ahead + lateral offset)
      double tx = q[0] + aw[0] * w.lat, tz = q[1] + aw[1] * w.lat;
      double head = Math.atan2(w.hz, w.hx);
      double diff = Math.IEEEremainder(Math.atan2(tz - w.z, tx - w.x) - head, Math.PI * 2);
      double turn = Math.max(-TURN * dt, Math.min(TURN * dt, diff));
      head += turn;
      w.hx = Math.cos(head);
      w.hz = Math.sin(head);
      // slow into sharp turns
      if (Math.abs(diff) > 0.5) {
        // The speed factor is cos of the heading error, floored at 0.15, once the error exceeds
        // 0.5 rad.
        want *= Math.max(0.15, Math.cos(diff));
      }

      // eased speed toward target (accelerate gentler than brake)
      w.v += Math.max(-3.0 * k * dt, Math.min(1.5 * k * dt, want - w.v));
      w.v = Math.max(0, w.v);
    }
    // integrate, along-line progress, edge handling
    for (Walker w : walkers) {
      w.x += w.hx * w.v * dt;
      w.z += w.hz * w.v * dt;
      w.yaw = Vehicle.yawOf(w.hx, w.hz);
      if (w.enterAt > 0) { // gone once at the door point, after 4 s, or when blocked
        // The entering walker is removed on reaching the door point, after 4 s, or when terrain is
        // right ahead.
        if (Math.hypot(w.ex - w.x, w.ez - w.z) < 0.35 || now - w.enterAt > 4000
          || (blocked != null && blocked.test(w.x + w.hx * 0.45, w.z + w.hz * 0.45))) {
          w.entered = true;
          entered++;
        }
        continue;
      }
      if (w.waitUntil > now && w.v < 0.05 && (w.faceX != 0 || w.faceZ != 0)) {
        w.yaw = Vehicle.yawOf(w.faceX, w.faceZ); // standing: keep the waiting facing
      }
      Line ln = net.lines.get(w.line);
      double base = w.fwd ? w.s : ln.len - w.s;
      // Projection is limited to a window around the current arc length, so a line that bends back
      // near itself can't make the walker jump along it.
      var pr = projectNear(ln, w.x, w.z, base, w.v * dt + 0.6);
      double s = w.fwd ? pr[0] : ln.len - pr[0];
      w.s = Math.max(w.s, s); // never slide backwards along the line
      // destination on this line?
      if (w.door >= 0 && (int) net.doors.get(w.door)[0] == w.line) {
        double ds = net.doors.get(w.door)[1];
        double here = w.fwd ? w.s : ln.len - w.s;
        boolean bus = (int) net.doors.get(w.door)[2] == DOOR_BUS;
        // reached a bus stop: wait there, unless someone is standing right here
        if (bus && w.waitUntil == 0 && Math.abs(here - ds) < 5 * k) {
          boolean room = true;
          for (Walker o : walkers) {
            if (o != w && Math.hypot(o.x - w.x, o.z - w.z) < 1.1) {
              room = false;
              break;
            }
          }
          if (room) {
            // Waits up to 8 minutes. The walker is removed earlier when a bus comes within 9·k of
            // it.
            w.waitUntil = now + 480_000;
          }
        } else if (!bus && Math.abs(here - ds) < 1.0 * k) {
          double[] dd = net.doors.get(w.door);
          if (!doorOpen(w.door, now)) {
            w.door = -1; // closed: back to strolling
            continue;
          }
          double bx = dd[5] - w.x, bz = dd[6] - w.z, bl = Math.hypot(bx, bz);
          // Within 0.8 m of the building centroid the walker goes straight in. Otherwise it walks
          // at most 2.5·k toward it and is removed per the entering rule.
          if (bl < 0.8) {
            w.entered = true; // already at the building
          } else {
            double reach = Math.min(2.5 * k, bl); // walk toward the building
            w.ex = w.x + bx / bl * reach;
            w.ez = w.z + bz / bl * reach;
            w.enterAt = now;
          }
          continue;
        } else if (w.waitUntil == 0 && (ds - here) * (w.fwd ? 1 : -1) < -(bus ? 5.0 : 1.0) * k) {
          // walked past the door: turn back toward it
          w.fwd = !w.fwd;
          w.s = ln.len - w.s;
          w.next = -1;
        }
      }
      if (w.s >= ln.len - 0.15 * k) {
        if (w.next >= 0) {
          double over = Math.max(0, w.s - ln.len);
          w.line = w.next;
          w.fwd = w.nextFwd;
          w.next = -1;
          Line nl = net.lines.get(w.line);
          // continue on the next line from its junction end
          var p2 = projectNear(nl, w.x, w.z, w.fwd ? 0 : nl.len, 1.5);
          w.s = Math.max(over * 0.0, w.fwd ? p2[0] : nl.len - p2[0]);
        } else {
          w.fwd = !w.fwd; // dead-end: turn around
          w.s = Math.max(0, ln.len - w.s);
        }
      }
    }
    // soft separation: overlapping walkers nudge apart
    grid.clear();
    for (Walker w : walkers) {
      grid.computeIfAbsent(cell(w.x, w.z, 2), q -> new ArrayList<>()).add(w);
    }
    for (Walker w : walkers) {
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          for (Walker o : grid.getOrDefault(cell(w.x + dx * 2, w.z + dz * 2, 2), List.of())) {
            // Ids are unique and increasing, so each pair is handled once.
            if (o.id <= w.id) {
              continue;
            }
            double rx = o.x - w.x, rz = o.z - w.z, d = Math.hypot(rx, rz);
            if (d >= 0.62) {
              continue;
            }
            if (d < 1e-6) { // coincident: pick a direction rather than divide by zero
              rx = w.id % 2 == 0 ? 1 : -1;
              rz = 0.3;
              d = Math.hypot(rx, rz);
            }
            // small gentle push
            double m = Math.min(d < 0.55 ? 0.10 : 0.04, (0.62 - d) / 2.0);
            w.x -= rx / d * m;
            w.z -= rz / d * m;
            o.x += rx / d * m;
            o.z += rz / d * m;
          }
        }
      }
    }
  }

  /** Like {@link #project} but only over segments within ±{@code ahead} of {@code base}. */
  private static double[] projectNear(Line ln, double x, double z, double base, double ahead) {
    // Window: ±ahead plus 0.5 m around base. With no segment in range the result is base clamped
    // to the line and distance MAX_VALUE.
    double lo = base - 0.5 - ahead, hi = base + ahead + 0.5;
    double best = Double.MAX_VALUE, bs = Math.max(0, Math.min(ln.len, base));
    for (int i = 0; i + 1 < ln.pts.length; i++) {
      if (ln.cum[i + 1] < lo || ln.cum[i] > hi) {
        continue;
      }
      double dx = ln.pts[i + 1][0] - ln.pts[i][0], dz = ln.pts[i + 1][1] - ln.pts[i][1];
      double l2 = dx * dx + dz * dz;
      double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ln.pts[i][0]) * dx + (z - ln.pts[i][1]) * dz) / l2));
      double s = ln.cum[i] + t * Math.sqrt(l2);
      double d = Math.hypot(x - ln.pts[i][0] - t * dx, z - ln.pts[i][1] - t * dz);
      if (d < best) {
        best = d;
        bs = s;
      }
    }
    return new double[] {bs, best};
  }

  // ---------------------------------------------------------------------------------------------
  // Spawning
  // ---------------------------------------------------------------------------------------------

  private void spawn(List<double[]> players) {
    double[] p0 = players.get(0);
    double prof = profile(p.lat(p0[1]), p.lon(p0[0]));
    // candidate lines within three 32 m cells of any player
    Set<Integer> cand = new LinkedHashSet<>();
    for (double[] pl : players) {
      for (int dx = -3; dx <= 3; dx++) {
        for (int dz = -3; dz <= 3; dz++) {
          List<Integer> l = net.grid.get(cell(pl[0] + dx * 32, pl[1] + dz * 32, 32));
          if (l != null) {
            cand.addAll(l);
          }
        }
      }
    }
    double expected = 0;
    List<Integer> ids = new ArrayList<>();
    List<Double> weights = new ArrayList<>();
    double school = net.schools.isEmpty() ? 1
      : schoolBoost(p.lat(p0[1]), p.lon(p0[0]));
    double[] spotF = spotFactors(p.lat(p0[1]), p.lon(p0[0]), last);
    for (int id : cand) {
      Line ln = net.lines.get(id);
      if (ln.crossing) {
        continue;
      }
      double[] mid = ln.pts[ln.pts.length / 2];
      if (nearest(players, mid[0], mid[1]) > VIEW) {
        continue;
      }
      // Expected walkers on this line. Example: activity 1, profile 1, weather 1, a 50 m line at k
      // = 1 → 0.5.
      double e = ln.activity * prof * weather * (ln.len / k) / 100.0;
      if (ln.spots != 0) { // near a destination: more people at its busy hours
        double f = 1;
        if ((ln.spots & SPOT_CAFE) != 0) f = Math.max(f, spotF[0]);
        if ((ln.spots & SPOT_MARKET) != 0) f = Math.max(f, spotF[1]);
        if ((ln.spots & SPOT_STATION) != 0) f = Math.max(f, spotF[2]);
        e *= f;
      }
      if (school > 1) {
        // more people near a school at its rush times
        for (double[] sc : net.schools) {
          if (Math.hypot(sc[0] - mid[0], sc[1] - mid[1]) < 70 * k) {
            e *= school;
            break;
          }
        }
      }
      expected += e;
      ids.add(id);
      weights.add(e);
    }
    // target count from the expected footfall, capped
    int target = (int) Math.min(MAX * Math.min(1.5, density), Math.round(expected * density));
    int missing = target - walkers.size();
    if (missing <= 0 || ids.isEmpty()) {
      return;
    }
    double sum = 0;
    for (double w : weights) {
      sum += w;
    }
    boolean first = walkers.isEmpty();
    waitAtStops(players, prof, first);
    // first fill populates the whole area; afterwards trickle at ≤2/tick
    int n = first ? missing : Math.min(missing, 2);
    for (int i = 0; i < n && sum > 0; i++) {
      // after the first fill, sometimes come out of a door (never a bus stop)
      int door;
      // One in three spawns after the first fill comes out of a door within VIEW of the first
      // player. Bus stops are excluded.
      if (!first && !net.doors.isEmpty() && rnd.nextInt(3) == 0
        && (door = pickDoor(p0[0], p0[1], 0, VIEW)) >= 0
        && (int) net.doors.get(door)[2] != DOOR_BUS) {
        Walker w = atDoor(door);
        if (free(w.x, w.z)) {
          walkers.add(w);
        }
        continue;
      }
      double r = rnd.nextDouble() * sum;
      int pick = 0;
      // Roulette pick. The bound keeps the last index if rounding leaves r above zero.
      while (pick < weights.size() - 1 && (r -= weights.get(pick)) > 0) {
        pick++;
      }
      Line ln = net.lines.get(ids.get(pick));
      Walker w = new Walker();
      w.id = nextId++;
      w.line = ids.get(pick);
      w.fwd = rnd.nextBoolean();
      w.s = rnd.nextDouble() * ln.len;
      w.speed = (1.15 + rnd.nextDouble() * 0.45) * k;
      w.v = w.speed;
      w.variant = rnd.nextInt(65536);
      double[] q = along(w.line, w.fwd, w.s);
      w.x = q[0];
      w.z = q[1];
      w.hx = q[2];
      w.hz = q[3];
      w.yaw = Vehicle.yawOf(w.hx, w.hz);
      // Checked after the position is set, so the draw is simply skipped this time.
      if (!first && seen(players, w.x, w.z)) {
        continue; // never pop into a player's view after the first fill
      }
      // Door targets lie 30·k to 160·k from the spawn point.
      if (!net.doors.isEmpty() && rnd.nextInt(10) < 6) { // 60% head for a door
        w.door = pickDoor(w.x, w.z, 30 * k, 160 * k);
      }
      // skip an occupied spot (next tick tries again)
      boolean clash = false;
      // A spawn within 1.2 m of another walker is skipped, and the next call tries again.
      for (Walker o : walkers) {
        if (Math.hypot(o.x - w.x, o.z - w.z) < 1.2) {
          clash = true;
          break;
        }
      }
      if (!clash) {
        walkers.add(w);
      }
    }
  }

  // --- bus service ---------------------------------------------------------------------------

  /** Bus positions, refreshed by the caller. */
  public volatile List<double[]> buses = List.of();
  /** Weather multiplier on footfall, set by the caller. */
  public volatile double weather = 1;
  private final Map<Integer, Long> lastAlight = new HashMap<>();

  private static boolean nearBus(List<double[]> buses, double x, double z, double r) {
    for (double[] b : buses) {
      if (Math.hypot(b[0] - x, b[1] - z) < r) {
        return true;
      }
    }
    return false;
  }

  /** When a bus is at a stop near a player, one or two riders get off there. */
  private void alight(List<double[]> players, List<double[]> bs, long now) {
    // No riders are added once the walker cap is reached.
    if (bs.isEmpty() || walkers.size() >= MAX * Math.min(1.5, density)) {
      return;
    }
    for (int i = 0; i < net.doors.size(); i++) {
      double[] d = net.doors.get(i);
      if ((int) d[2] != DOOR_BUS || nearest(players, d[3], d[4]) > VIEW) {
        continue;
      }
      // Fires when a bus is within 8·k of a stop within VIEW of a player, at most once per stop
      // per minute.
      if (nearBus(bs, d[3], d[4], 8 * k) && now - lastAlight.getOrDefault(i, 0L) >= 60_000) {
        lastAlight.put(i, now); // at most one group per stop per minute
        int n = 1 + rnd.nextInt(2);
        for (int j = 0; j < n; j++) {
          Walker w = atDoor(i);
          if (free(w.x, w.z)) {
            walkers.add(w);
          }
        }
      }
    }
  }

  private boolean free(double x, double z) {
    for (Walker o : walkers) {
      if (Math.hypot(o.x - x, o.z - z) < 1.2) {
        return false;
      }
    }
    return true;
  }

  /** A walker starting at {@code door} (building, shop, stop...), heading for another door. */
  private Walker atDoor(int door) {
    double[] d = net.doors.get(door);
    Line ln = net.lines.get((int) d[0]);
    Walker w = new Walker();
    w.id = nextId++;
    w.line = (int) d[0];
    w.fwd = rnd.nextBoolean();
    w.s = w.fwd ? d[1] : ln.len - d[1];
    w.speed = (1.15 + rnd.nextDouble() * 0.45) * k;
    w.v = w.speed * 0.5;
    w.variant = rnd.nextInt(65536);
    w.door = pickDoor(d[3], d[4], 30 * k, 160 * k);
    double[] q = along(w.line, w.fwd, w.s);
    w.x = q[0];
    w.z = q[1];
    w.hx = q[2];
    w.hz = q[3];
    // coming out of a building: start a little toward it, facing away from it
    if ((int) d[2] != DOOR_BUS) {
      double bx = d[5] - q[0], bz = d[6] - q[1], bl = Math.hypot(bx, bz);
      if (bl > 0.8) {
        double off = Math.min(1.4 * k, bl - 0.5);
        w.x = q[0] + bx / bl * off;
        w.z = q[1] + bz / bl * off;
        w.hx = -bx / bl;
        w.hz = -bz / bl;
        w.lat = 0.8;
        exited++;
      }
    }
    w.yaw = Vehicle.yawOf(w.hx, w.hz);
    return w;
  }

  /** Is the spot close to, or in the view cone of, any player? */
  private static boolean seen(List<double[]> players, double x, double z) {
    for (double[] pl : players) {
      double dx = x - pl[0], dz = z - pl[1], d = Math.hypot(dx, dz);
      if (d < SPAWN_MIN) {
        return true; // close by always counts as seen
      }
      // Players without a yaw in pl[2] count as seeing only within SPAWN_MIN.
      if (pl.length < 3 || d > VIEW * 1.625) {
        continue;
      }
      double yaw = Math.toRadians(pl[2]), fx = -Math.sin(yaw), fz = Math.cos(yaw);
      // cos 80° ≈ 0.174, so the cone is 160° wide and reaches 156 m.
      if ((dx * fx + dz * fz) / Math.max(1e-6, d) > Math.cos(Math.toRadians(80))) {
        return true; // within 80° of where the player looks
      }
    }
    return false;
  }

  /** Current multipliers for cafe, market and station spots. */
  private static double[] spotFactors(double lat, double lon, long now) {
    // now is 0 before the first update, so the wall clock is used instead.
    ZonedDateTime t = NightLights.local(lat, lon, now == 0 ? System.currentTimeMillis() : now);
    double h = t.getHour() + t.getMinute() / 60.0;
    DayOfWeek d = t.getDayOfWeek();
    boolean weekday = d != DayOfWeek.SATURDAY && d != DayOfWeek.SUNDAY;
    double cafe = h >= 18 ? 2.5 : h < 2 ? 2.0 : (h >= 12 && h < 14) ? 1.6 : 1.0;
    double market = (d == DayOfWeek.WEDNESDAY || d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY)
      && h >= 8 && h < 13 ? 3.0 : 1.0;
    double station = weekday && ((h >= 7 && h < 9.5) || (h >= 17 && h < 19.5)) ? 2.2
      : h >= 6 && h < 23 ? 1.2 : 0.6;
    return new double[] {cafe, market, station};
  }

  /** Place a few people waiting at nearby bus stops, up to a profile-dependent queue per stop. */
  private void waitAtStops(List<double[]> players, double prof, boolean first) {
    long now = last;
    // queue length follows the day profile and the weather
    int want = (int) Math.round(prof * 3 * weather);
    if (want <= 0) {
      return;
    }
    for (int i = 0; i < net.doors.size(); i++) {
      double[] d = net.doors.get(i);
      if ((int) d[2] != DOOR_BUS || nearest(players, d[3], d[4]) > VIEW) {
        continue;
      }
      if (!first && seen(players, d[3], d[4])) {
        continue;
      }
      int waiting = 0;
      for (Walker o : walkers) {
        if (o.waitUntil > now && Math.hypot(o.x - d[3], o.z - d[4]) < 6 * k) {
          waiting++;
        }
      }
      // Each stop is topped up with a 1-in-4 chance per call, and by one walker at a time.
      if (waiting >= want || rnd.nextInt(4) != 0) {
        continue; // stagger the seeding so stops don't all fill in one tick
      }
      Walker w = atDoor(i);
      w.door = i; // already at the stop
      w.v = 0;
      // Each waiter stays 2 to 8 minutes.
      w.waitUntil = now + 120_000 + rnd.nextInt(360_000);
      // Waiters line up at offsets of (waiting − 1.5) × 1.1 m from the stop: −1.65, −0.55, +0.55
      // m.
      double[] q = along(w.line, w.fwd, Math.max(0, Math.min(net.lines.get(w.line).len, w.s + (waiting - 1.5) * 1.1)));
      w.x = q[0];
      w.z = q[1]; // line up next to the ones already waiting
      if (free(w.x, w.z)) {
        walkers.add(w);
        waitingPlaced++;
      }
    }
  }

  /**
   * Factor for footfall near schools: 3 at the start and end times of the school day, 1 otherwise
   * (and at weekends and on Wednesday afternoons).
   */
  private static double schoolBoost(double lat, double lon) {
    int fh = RoadTraffic.forcedHour;
    ZonedDateTime t = TrafficCounts.inFrance(lat, lon)
      ? ZonedDateTime.now(ZoneId.of("Europe/Paris"))
      : ZonedDateTime.now(ZoneOffset.ofHours((int) Math.max(-12, Math.min(14, Math.round(lon / 15)))));
    int m = fh >= 0 ? fh * 60 : t.getHour() * 60 + t.getMinute();
    var d = t.getDayOfWeek();
    // A forced hour skips the weekend and Wednesday-afternoon check.
    if (fh < 0 && (d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY
      || (d == DayOfWeek.WEDNESDAY && m > 780))) {
      return 1; // weekend or Wednesday afternoon
    }
    // Minutes of the day: 08:00–08:45, 11:45–12:15 and 16:15–17:00.
    boolean rush = (m >= 480 && m <= 525) || (m >= 705 && m <= 735) || (m >= 975 && m <= 1020);
    return rush ? 3.0 : 1.0;
  }

  private static double nearest(List<double[]> players, double x, double z) {
    double best = Double.MAX_VALUE;
    for (double[] pl : players) {
      best = Math.min(best, Math.hypot(pl[0] - x, pl[1] - z));
    }
    return best;
  }
}
