/*
 * Routes trains along mapped track and does the work off the caller's thread. `path` caches one
 * future per rounded coordinate pair and runs `route` on a single low-priority daemon thread,
 * returning null until that future completes. `route` fetches railway features in a padded box,
 * turns each consecutive point pair into an edge of a per-call `Graph`, and patches gaps with
 * `snapEnds` and then `joinEnds`. It then gathers nearby start and end nodes with entry costs,
 * runs a multi-source, multi-target shortest search, and keeps the result only if it is not too
 * long compared with the straight line. Only `cache` and `pool` are shared between calls.
 */
package realworld.live;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import realworld.data.Osm;
import realworld.data.VectorTiles;
import realworld.geo.Projection;
import realworld.util.UserError;

/**
 * Suit les vraies voies pour un train : récupère les tracés de voie dans l'emprise du
 * segment, les relie, et renvoie le plus court chemin entre deux points du terrain.
 * Sans données, retombe sur la ligne droite (chemin vide pour le métro). Le calcul part
 * en tâche de fond, l'appel de tracé ne bloque jamais.
 */
public final class RailRouter {

    /** Au-delà de cette distance, pas de calcul de parcours. */
    private static final double MAX_ROUTED_M = 45_000;

    /**
     * Read once from the system property when the class loads; it gates every stderr diagnostic in
     * this class.
     */
    public static boolean DEBUG = Boolean.getBoolean("realworld.debugRails");

    private final Projection p;
    private final Supplier<String> template;
    /**
     * One future per rounded key, kept for the router's lifetime, so repeated calls for the same
     * pair reuse the finished result, straight-line fallbacks included.
     */
    private final Map<String, CompletableFuture<double[][]>> cache = new ConcurrentHashMap<>();
    /**
     * A single worker computes routes one at a time in submission order; the daemon flag keeps it
     * from holding the JVM open.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor(
            r -> {
                Thread t = new Thread(r, "realworldmc-voies");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    /**
     * Switches the feature filter, the gap and snap radii, and the fallback from a straight
     * segment to `NONE`.
     */
    private final boolean subway;

    /** Chemin vide, renvoyé pour le métro quand aucun tracé n'est retenu. */
    public static final double[][] NONE = new double[0][];

    /**
     * Defaults to surface rail routing.
     */
    public RailRouter(Projection p, Supplier<String> template) {
        this(p, template, false);
    }

    public RailRouter(Projection p, Supplier<String> template, boolean subway) {
        this.p = p;
        this.template = template;
        this.subway = subway;
    }

    /**
     * Points entre deux positions géographiques, dans l'ordre, ou null tant que le calcul
     * tourne. Renvoie la ligne droite si rien n'est trouvé ou si le chemin dépasse 1,8 fois
     * la droite plus une marge.
     */
    public double[][] path(double latA, double lonA, double latB, double lonB) {
        // Rounds to five decimals, so 48.856614 and 48.856611 share the key 48.85661; A to B and B
        // to A are separate keys, and `Locale.ROOT` keeps a dot as the decimal separator.
        String key = String.format(Locale.ROOT, "%.5f,%.5f>%.5f,%.5f", latA, lonA, latB, lonB);
        // `computeIfAbsent` makes concurrent callers with the same key share one task instead of
        // starting several.
        CompletableFuture<double[][]> f = cache.computeIfAbsent(key,
                k -> CompletableFuture.supplyAsync(() -> route(latA, lonA, latB, lonB), pool));
        // Yields null while the route is pending, so callers must ask again on a later tick.
        return f.getNow(null);
    }

    /**
     * Interrupts the running route and drops queued ones; futures of dropped tasks never complete,
     * so `path` keeps returning null for those keys.
     */
    public void shutdown() {
        pool.shutdownNow();
    }

    private double[][] route(double latA, double lonA, double latB, double lonB) {
        // All geometry from here on is in projected coordinates, not degrees.
        double ax = p.x(lonA), az = p.z(latA), bx = p.x(lonB), bz = p.z(latB);
        double[][] straight = subway ? NONE : new double[][]{{ax, az}, {bx, bz}};
        // Dividing the projected length by `nominalScale` turns it into metres.
        double distM = Math.hypot(bx - ax, bz - az) / p.nominalScale();
        // Pairs closer than 30 m or farther than 45 km skip the fetch and get the fallback.
        if (distM > MAX_ROUTED_M || distM < 30) return straight;

        // The margin grows with distance: 10 km gives 700 + 1500 = 2200 m, about 0.0198 degrees of
        // latitude at 111320 m per degree; longitude padding is widened by 1/cos(latA).
        double marginM = 700 + distM * 0.15, latPad = marginM / 111_320, lonPad = marginM / (111_320 * Math.cos(Math.toRadians(latA)));
        List<Osm.Feature> feats;
        try {
            // Any fetch failure, including a `UserError`, falls back to the straight result
            // instead of propagating.
            feats = VectorTiles.fetch(template.get(),
                    Math.min(latA, latB) - latPad, Math.min(lonA, lonB) - lonPad,
                    Math.max(latA, latB) + latPad, Math.max(lonA, lonB) + lonPad, p);
        } catch (UserError | RuntimeException e) {
            if (DEBUG) System.err.println("voies : " + e);
            return straight;
        }

        // Points within 3 projected units per scale step (at least 3) are merged into one node.
        Graph g = new Graph(3 * Math.max(1, p.nominalScale()));
        for (Osm.Feature f : feats) {
            // Subway mode keeps `railway=subway` ways without a `tunnel` tag; otherwise only
            // `railway=rail` is kept.
            if (subway ? !"subway".equals(f.tag("railway")) || f.has("tunnel")
                    : !"rail".equals(f.tag("railway"))) continue;
            for (double[][] line : f.outers)
                for (int i = 0; i + 1 < line.length; i++) g.edge(line[i], line[i + 1]);
        }
        // With fewer than two nodes there is no edge to route on.
        if (g.size() < 2) return straight;
        /* Les fins de voie proches d'un autre tronçon y sont raccrochées. */
        g.snapEnds(25 * Math.max(1, p.nominalScale()));
        /* Les fins de voie sont prolongées au-dessus des trous étroits de la donnée. */
        g.joinEnds((subway ? 25 : 150) * Math.max(1, p.nominalScale()));

        /* Départs et arrivées : tous les nœuds proches, avec un coût selon la distance.
         * Rayon plus court pour le métro. */
        double snap = (subway ? 120 : 400) * p.nominalScale();
        // Entry cost is distance × 300, three times the edge rate of 100 per unit, so reaching the
        // track from far off costs more than riding along it.
        Map<Integer, Long> from = g.around(ax, az, snap), to = g.around(bx, bz, snap);
        if (DEBUG) System.err.println("voies : " + g.size() + " nœuds, " + from.size() + " départs, "
                + to.size() + " arrivées");
        // No track node within reach of either end means no route.
        if (from.isEmpty() || to.isEmpty()) return straight;

        double[][] path = g.shortest(from, to);
        if (DEBUG) System.err.println("voies : chemin " + (path == null ? "introuvable" : path.length + " points"));
        // Diagnoses only the first start and first end node, whichever the map iterates first.
        if (DEBUG && path == null) g.gap(from.keySet().iterator().next(), to.keySet().iterator().next());
        if (path == null) return straight;

        // Sums the polyline length in projected units.
        double len = 0;
        for (int i = 0; i + 1 < path.length; i++)
            len += Math.hypot(path[i + 1][0] - path[i][0], path[i + 1][1] - path[i][1]);
        // Example at scale 1: a straight distance of 10000 allows at most 18000 + 2000 = 20000
        // units of path.
        if (len > 1.8 * Math.hypot(bx - ax, bz - az) + 2000 * p.nominalScale()) return straight;
        return path;
    }

    /** Graphe des voies, nœuds rangés en grille pour fusionner les points proches. */
    private static final class Graph {
        /**
         * Serves both as the merge distance and as the grid cell size.
         */
        final double merge;
        final List<double[]> nodes = new ArrayList<>();
        /**
         * Each adjacency entry is {neighbour id, weight}, with weight being the length × 100,
         * rounded and at least 1.
         */
        final List<List<int[]>> adj = new ArrayList<>();
        /**
         * Keys pack the cell x in the high 32 bits and the cell z in the low 32 bits.
         */
        final Map<Long, List<Integer>> grid = new HashMap<>();
        Graph(double merge) { this.merge = merge; }
        int size() { return nodes.size(); }
        /**
         * Builds a key with the same packing as `node` and `joinEnds`.
         */
        long cell(double x, double z) {
            return ((long) Math.floor(x / merge) << 32) ^ (Math.floorDiv((long) Math.floor(z / merge), 1) & 0xFFFFFFFFL);
        }
        /**
         * Because cells are `merge` wide, any node within `merge` lies in the 3×3 cells around the
         * point; the first match found is returned, not necessarily the nearest.
         */
        int node(double[] c) {
            long cx = (long) Math.floor(c[0] / merge), cz = (long) Math.floor(c[1] / merge);
            for (long dx = -1; dx <= 1; dx++)
                for (long dz = -1; dz <= 1; dz++)
                    for (int id : grid.getOrDefault(((cx + dx) << 32) ^ ((cz + dz) & 0xFFFFFFFFL), List.of())) {
                        double[] n = nodes.get(id);
                        if (Math.hypot(n[0] - c[0], n[1] - c[1]) <= merge) return id;
                    }
            int id = nodes.size();
            // Stores a copy, so later changes to the caller's array do not move the node.
            nodes.add(new double[]{c[0], c[1]});
            adj.add(new ArrayList<>());
            grid.computeIfAbsent((cx << 32) ^ (cz & 0xFFFFFFFFL), k -> new ArrayList<>()).add(id);
            return id;
        }
        /** Tronçons d'origine, relus par snapEnds. */
        final List<int[]> segs = new ArrayList<>();
        /**
         * Both ends go through `node`, so points shared by different ways become one junction; an
         * edge whose ends merge into one node is dropped.
         */
        void edge(double[] a, double[] b) {
            int i = node(a), j = node(b);
            if (i == j) return;
            segs.add(new int[]{i, j});
            // Example: a length of 2.5 gives weight 250; a repeated pair adds a parallel entry.
            int w = (int) Math.max(1, Math.round(Math.hypot(a[0] - b[0], a[1] - b[1]) * 100));
            adj.get(i).add(new int[]{j, w});
            adj.get(j).add(new int[]{i, w});
        }
        /**
         * Une fin de voie proche du corps d'un autre tronçon y est raccrochée, là où aucun
         * nœud partagé ne la relie.
         */
        void snapEnds(double max) {
            double cs = 32;
            Map<Long, List<int[]>> sg = new HashMap<>();
            // Each segment is registered in every 32-unit cell of its bounding box widened by
            // `max`, so looking up only the end's own cell finds every segment near enough.
            for (int[] e : segs) {
                double[] a = nodes.get(e[0]), b = nodes.get(e[1]);
                long x0 = (long) Math.floor((Math.min(a[0], b[0]) - max) / cs), x1 = (long) Math.floor((Math.max(a[0], b[0]) + max) / cs);
                long z0 = (long) Math.floor((Math.min(a[1], b[1]) - max) / cs), z1 = (long) Math.floor((Math.max(a[1], b[1]) + max) / cs);
                // A segment covering more than 4000 cells is left out of the index.
                if ((x1 - x0 + 1) * (z1 - z0 + 1) > 4000) continue; /* tronçon trop étendu, ignoré */
                for (long x = x0; x <= x1; x++)
                    for (long z = z0; z <= z1; z++)
                        sg.computeIfAbsent((x << 32) ^ (z & 0xFFFFFFFFL), k -> new ArrayList<>()).add(e);
            }
            // Nodes created during the loop are beyond `n` and are not treated as ends themselves.
            int n = nodes.size();
            for (int i = 0; i < n; i++) {
                if (adj.get(i).size() != 1) continue;
                double[] c = nodes.get(i);
                int nb = adj.get(i).get(0)[0];
                List<int[]> cand = sg.get((((long) Math.floor(c[0] / cs)) << 32) ^ ((long) Math.floor(c[1] / cs) & 0xFFFFFFFFL));
                if (cand == null) continue;
                int[] best = null; double bd = max, bf = 0;
                for (int[] e : cand) {
                    if (e[0] == i || e[1] == i || e[0] == nb || e[1] == nb) continue;
                    double[] a = nodes.get(e[0]), b = nodes.get(e[1]);
                    double dx = b[0] - a[0], dz = b[1] - a[1], l2 = dx * dx + dz * dz;
                    if (l2 < 1e-9) continue;
                    // `f` is the clamped projection factor: with a=(0,0), b=(10,0) and c=(4,3),
                    // f=0.4 and d=3.
                    double f = Math.max(0, Math.min(1, ((c[0] - a[0]) * dx + (c[1] - a[1]) * dz) / l2));
                    double d = Math.hypot(c[0] - a[0] - f * dx, c[1] - a[1] - f * dz);
                    if (d < bd) { bd = d; best = e; bf = f; }
                }
                if (best == null) continue;
                double[] a = nodes.get(best[0]), b = nodes.get(best[1]);
                /* Le point le plus proche sur le tronçon devient un nœud, relié aux deux
                 * bouts du tronçon et à la fin de voie. */
                int q = node(new double[]{a[0] + bf * (b[0] - a[0]), a[1] + bf * (b[1] - a[1])});
                link(q, best[0]);
                link(q, best[1]);
                link(q, i);
            }
        }
        /**
         * Same weight rule as `edge`, but the link is not added to `segs`, so it is never a snap
         * target.
         */
        private void link(int i, int j) {
            if (i == j) return;
            double[] a = nodes.get(i), b = nodes.get(j);
            int w = (int) Math.max(1, Math.round(Math.hypot(a[0] - b[0], a[1] - b[1]) * 100));
            adj.get(i).add(new int[]{j, w});
            adj.get(j).add(new int[]{i, w});
        }

        /** Une fin de voie est reliée aux nœuds proches situés devant elle. */
        void joinEnds(double max) {
            int n = nodes.size();
            List<int[]> add = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (adj.get(i).size() != 1) continue;
                double[] c = nodes.get(i);
                int nb = adj.get(i).get(0)[0];
                // The direction points from the neighbour towards the end, that is, the way the
                // track was heading.
                double[] dir = {c[0] - nodes.get(nb)[0], c[1] - nodes.get(nb)[1]};
                double dl = Math.max(1e-6, Math.hypot(dir[0], dir[1]));
                long cx = (long) Math.floor(c[0] / merge), cz = (long) Math.floor(c[1] / merge);
                // Example: merge 3 and max 150 give r=50, a 101×101 block of cells.
                int r = (int) Math.ceil(max / merge);
                for (long dx = -r; dx <= r; dx++)
                    for (long dz = -r; dz <= r; dz++) {
                        List<Integer> cell = grid.get(((cx + dx) << 32) ^ ((cz + dz) & 0xFFFFFFFFL));
                        if (cell == null) continue;
                        for (int j : cell) {
                            if (j == i || j == nb) continue;
                            double[] o = nodes.get(j);
                            double d = Math.hypot(o[0] - c[0], o[1] - c[1]);
                            /* Le point doit être devant la fin de voie, jamais derrière. */
                            if (d > max || (o[0] - c[0]) * dir[0] + (o[1] - c[1]) * dir[1] <= 0.5 * d * dl) continue;
                            // Gaps under 8 units cost like track (×100); longer ones cost triple
                            // (×300), so real track wins when both exist.
                            add.add(new int[]{i, j, (int) Math.max(1, Math.round(d * (d < 8 ? 100 : 300)))});
                        }
                    }
            }
            for (int[] e : add) {
                adj.get(e[0]).add(new int[]{e[1], e[2]});
                adj.get(e[1]).add(new int[]{e[0], e[2]});
            }
        }

        /** Le trou le plus serré entre les composantes de s et de t, pour voir ce qui manque. */
        void gap(int s, int t) {
            BitSet a = comp(s), b = comp(t);
            double bd = 1e18; int bi = -1, bj = -1;
            for (int i = a.nextSetBit(0); i >= 0; i = a.nextSetBit(i + 1))
                for (int j = b.nextSetBit(0); j >= 0; j = b.nextSetBit(j + 1)) {
                    double d = Math.hypot(nodes.get(i)[0] - nodes.get(j)[0], nodes.get(i)[1] - nodes.get(j)[1]);
                    if (d < bd) { bd = d; bi = i; bj = j; }
                }
            System.err.printf("voies : composantes %d et %d, écart %.1f entre (%.0f,%.0f) deg %d et (%.0f,%.0f) deg %d%n",
                    a.cardinality(), b.cardinality(), bd,
                    nodes.get(bi)[0], nodes.get(bi)[1], adj.get(bi).size(),
                    nodes.get(bj)[0], nodes.get(bj)[1], adj.get(bj).size());
        }
        /** Nœuds atteignables depuis s. */
        BitSet comp(int s) {
            BitSet seen = new BitSet();
            Deque<Integer> st = new ArrayDeque<>();
            st.push(s); seen.set(s);
            while (!st.isEmpty()) { int u = st.pop(); for (int[] e : adj.get(u)) if (!seen.get(e[0])) { seen.set(e[0]); st.push(e[0]); } }
            return seen;
        }
        /**
         * Same traversal as `comp`, but returns the count of reachable nodes, start included.
         */
        int reach(int s) {
            BitSet seen = new BitSet();
            Deque<Integer> st = new ArrayDeque<>();
            st.push(s); seen.set(s); int n = 0;
            while (!st.isEmpty()) { int u = st.pop(); n++; for (int[] e : adj.get(u)) if (!seen.get(e[0])) { seen.set(e[0]); st.push(e[0]); } }
            return n;
        }
        /**
         * Linear scan; nodes without edges are ignored, and -1 means no node is strictly closer
         * than `max`.
         */
        int nearest(double x, double z, double max) {
            int best = -1; double bd = max;
            for (int i = 0; i < nodes.size(); i++) {
                double d = Math.hypot(nodes.get(i)[0] - x, nodes.get(i)[1] - z);
                if (d < bd && !adj.get(i).isEmpty()) { bd = d; best = i; }
            }
            return best;
        }
        /**
         * Every connected node strictly within `max` becomes a candidate, with cost d × 300.
         */
        Map<Integer, Long> around(double x, double z, double max) {
            Map<Integer, Long> m = new HashMap<>();
            for (int i = 0; i < nodes.size(); i++) {
                double d = Math.hypot(nodes.get(i)[0] - x, nodes.get(i)[1] - z);
                if (d < max && !adj.get(i).isEmpty()) m.put(i, (long) (d * 300));
            }
            return m;
        }
        /**
         * Dijkstra seeded from all starts at their entry costs; reaching a target adds its exit
         * cost, and the best total so far sets `end`.
         */
        double[][] shortest(Map<Integer, Long> from, Map<Integer, Long> to) {
            int n = nodes.size();
            long[] dist = new long[n];
            int[] prev = new int[n];
            Arrays.fill(dist, Long.MAX_VALUE);
            Arrays.fill(prev, -1);
            PriorityQueue<long[]> q = new PriorityQueue<>(Comparator.comparingLong(a -> a[0]));
            for (var e : from.entrySet()) { dist[e.getKey()] = e.getValue(); q.add(new long[]{e.getValue(), e.getKey()}); }
            long best = Long.MAX_VALUE; int end = -1;
            while (!q.isEmpty()) {
                long[] cur = q.poll();
                int u = (int) cur[1];
                // Skips stale queue entries superseded by a shorter distance.
                if (cur[0] > dist[u]) continue;
                // Exit costs are non-negative, so once the smallest queued distance reaches
                // `best`, no later target can beat it.
                if (cur[0] >= best) break;
                Long extra = to.get(u);
                if (extra != null && dist[u] + extra < best) { best = dist[u] + extra; end = u; }
                for (int[] e : adj.get(u)) {
                    long nd = dist[u] + e[1];
                    if (nd < dist[e[0]]) { dist[e[0]] = nd; prev[e[0]] = u; q.add(new long[]{nd, e[0]}); }
                }
            }
            if (end < 0) return null;
            List<double[]> out = new ArrayList<>();
            // Walks `prev` back to a start, whose `prev` stays -1; the arrays returned are the
            // graph's own node arrays.
            for (int v = end; v >= 0; v = prev[v]) out.add(nodes.get(v));
            Collections.reverse(out);
            return out.toArray(new double[0][]);
        }

        /**
         * Euclidean distance × 100, the same scale as edge weights.
         */
        private long h(int i, double[] goal) {
            double[] n = nodes.get(i);
            return (long) (Math.hypot(n[0] - goal[0], n[1] - goal[1]) * 100);
        }
    }
}
