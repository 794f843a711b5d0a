/*
 * Builds drive routes and "where am I" read-outs from road lines fetched out of vector tiles
 * around projected map coordinates, where dividing a distance by the projection's nominal scale
 * gives meters. here() snaps to the nearest drivable road, picks a street name and a speed limit,
 * and prefers a nearby Overture posted limit over a class estimate. route() builds a hashed vertex
 * graph inside a corridor, runs A* from a snapped start, and retries from other start nodes when
 * the first search stays tiny. locate() and next() then walk a returned Route to give the matched
 * segment and the upcoming turn.
 */
package realworld.live;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import realworld.data.Osm;
import realworld.data.Overture;
import realworld.data.VectorTiles;
import realworld.geo.Countries;
import realworld.geo.Projection;
import realworld.util.UserError;

/**
 * Drive-road routing from OpenStreetMap vector tiles: snap, one-way-aware
 * highway-class-speed routing, speed limits (real ones from Overture
 * segments where present), named-street read-out, and a route the GPS + map can draw.
 * Partial routes stop after one leg when the destination is further away.
 */
public final class RoadNav {

    /**
     * Converts between projected x/z and lat/lon, and supplies nominalScale(), the map units per
     * meter used throughout.
     */
    private final Projection p;
    /**
     * Tile source template handed unchanged to VectorTiles.fetchLines.
     */
    private final String template;
    /**
     * Longest straight-line leg in meters that route() searches in one call; anything further
     * becomes a partial route.
     */
    static final double LEG_M = 12_000;

    public RoadNav(Projection p, String template) {
        this.p = p;
        this.template = template;
    }

    /**
     * Spoken "you are here": street name, road speed limit (real Overture speed if present and
     * the highway segment is nearby, else a class-based estimate), and whether it is in mph.
     * limit is in local units (mph or km/h per Countries). real=false means class estimate.
     */
        public record Here(String street, int limit, boolean mph, String highway, boolean real) {}

    /**
     * pts are projected vertices from start to end; meters is the summed path length and seconds
     * the A* travel-time cost.
     */
    public record Route(List<double[]> pts, double meters, double seconds, boolean partial) {}

    private static final Set<String> DRIVABLE = Set.of("motorway", "motorway_link", "trunk", "trunk_link",
            "primary", "primary_link", "secondary", "secondary_link", "tertiary", "tertiary_link",
            "unclassified", "residential", "living_street", "service");

    /* class → speed km/h */
    private static double speed(String hw) {
        // Km/h per highway class; route() divides by 3.6 to get m/s edge costs, and any class not
        // listed, such as service, gets 15.
        return switch (hw) {
            case "motorway" -> 115;
            case "motorway_link", "trunk_link" -> 60;
            case "trunk" -> 90;
            case "primary", "primary_link" -> 55;
            case "secondary", "secondary_link" -> 45;
            case "tertiary", "tertiary_link" -> 38;
            case "unclassified" -> 35;
            case "residential" -> 28;
            case "living_street" -> 12;
            default -> 15;
        };
    }

    private List<Osm.Feature> lines(double x0, double z0, double x1, double z1) throws UserError {
        // Smaller z gives the northern latitude, so z grows southward; corners are sorted so any
        // two opposite corners give the same box.
        double latN = p.lat(Math.min(z0, z1)), latS = p.lat(Math.max(z0, z1));
        double lonW = p.lon(Math.min(x0, x1)), lonE = p.lon(Math.max(x0, x1));
        return VectorTiles.fetchLines(template, latS, lonW, latN, lonE, p);
    }

    private static double segDist(double[] a, double[] b, double x, double z) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double l2 = dx * dx + dz * dz;
        // t is the projection of (x,z) onto the segment, clamped to [0,1] so the nearest point
        // stays between a and b; a zero-length segment falls back to a.
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (z - a[1]) * dz) / l2));
        return Math.hypot(x - a[0] - t * dx, z - a[1] - t * dz);
    }

    public Here here(double x, double z) throws UserError {
        double k = p.nominalScale();
        // Fetch an 80 m box each way; roads and street names only count within 30 m, and buildings
        // within 120 m.
        double r = 80 * k;
        List<Osm.Feature> fs = lines(x - r, z - r, x + r, z + r);
        String hw = null, name = null;
        double bd = 30 * k, nd = 30 * k;
        int buildings = 0;
        for (Osm.Feature f : fs) {
            // A building counts by the first vertex of its first outer ring and is never also
            // tested as a road.
            if (f.has("building") && !f.outers.isEmpty()) {
                double[] c = f.outers.get(0)[0];
                if (Math.hypot(c[0] - x, c[1] - z) < 120 * k) {
                    buildings++;
                }
                continue;
            }
            String h = f.tag("highway"), sn = f.tag("street:name");
            for (double[][] l : f.outers) {
                for (int i = 0; i + 1 < l.length; i++) {
                    double d = segDist(l[i], l[i + 1], x, z);
                    // Only drivable highways move hw; the way's name is kept only if it has one,
                    // so a nearer unnamed road keeps the previous name.
                    if (h != null && DRIVABLE.contains(h) && d < bd) {
                        bd = d;
                        hw = h;
                        if (f.tag("name") != null) {
                            name = f.tag("name");
                        }
                    }
                    // A street:name tag within 30 m overrides the road name whenever it is nearer
                    // than earlier street:name hits, even on non-drivable lines.
                    if (sn != null && d < nd) {
                        nd = d;
                        name = sn;
                    }
                }
            }
        }
        String c = Countries.of(p.lat(z), p.lon(x));
        boolean mph = "USA".equals(c) || "GBR".equals(c);
        // Twenty or more nearby buildings switch limit() to its urban table.
        boolean urban = buildings >= 20;
        int lim = hw == null ? 0 : limit(hw, urban, mph);
        boolean real = false;
        if (hw != null) { // only trust a real posted limit when the highway segment is also close
            // Overture segments must lie within 12 m, and the search box is 40 m each way.
            double rr = 40 * k, sd = 12 * k;
            String best = null, unit = null;
            for (Osm.Feature f : Overture.speedLimits(p.lat(z + rr), p.lon(x - rr), p.lat(z - rr),
                    p.lon(x + rr), p)) {
                for (double[][] l : f.outers) {
                    for (int i = 0; i + 1 < l.length; i++) {
                        double d = segDist(l[i], l[i + 1], x, z);
                        if (d < sd) {
                            sd = d;
                            best = f.tag("maxspeed");
                            unit = f.tag("maxspeed:unit");
                        }
                    }
                }
            }
            if (best != null) {
                double v = Double.parseDouble(best);
                if (mph && !"mph".equals(unit)) {
                    // Km/h shown in mph rounds to 5 mph: 100 km/h gives 62.14, /5 = 12.43, rounded
                    // 12, so 60.
                    v = Math.round(v / 1.609344 / 5) * 5;
                } else if (!mph && "mph".equals(unit)) {
                    // Mph shown in km/h rounds to 10 km/h: 50 mph gives 80.47, /10 = 8.05, so 80.
                    v = Math.round(v * 1.609344 / 10) * 10;
                }
                lim = (int) v;
                real = true;
            }
        }
        return new Here(name, lim, mph, hw, real);
    }

    /** Road-class speed limit estimate. */
    static int limit(String hw, boolean urban, boolean mph) {
        // Urban comes from here()'s building count; unlisted classes take the default row, for
        // example residential outside towns gets 40 mph or 80 km/h.
        if (mph) {
            return urban ? switch (hw) {
                case "motorway", "motorway_link" -> 55;
                case "trunk", "trunk_link" -> 45;
                case "primary", "secondary", "primary_link", "secondary_link" -> 35;
                case "living_street", "service" -> 15;
                default -> 25;
            } : switch (hw) {
                case "motorway", "motorway_link" -> 65;
                case "trunk", "trunk_link" -> 55;
                case "primary", "secondary", "primary_link", "secondary_link" -> 50;
                case "living_street", "service" -> 15;
                default -> 40;
            };
        }
        return urban ? switch (hw) {
            case "motorway" -> 110;
            case "motorway_link" -> 90;
            case "trunk", "trunk_link" -> 70;
            case "primary", "secondary", "tertiary", "primary_link", "secondary_link", "tertiary_link" -> 50;
            case "living_street" -> 20;
            case "service" -> 30;
            default -> 30;
        } : switch (hw) {
            case "motorway" -> 130;
            case "motorway_link" -> 90;
            case "trunk", "trunk_link" -> 110;
            case "primary", "secondary", "tertiary", "primary_link", "secondary_link", "tertiary_link" -> 80;
            case "living_street" -> 20;
            case "service" -> 30;
            default -> 80;
        };
    }

    private static long key(double x, double z) {
        // Snaps a vertex to a 1.5-unit grid and packs x into the high 32 bits and z into the low
        // 32, so vertices of different ways that land in one cell (x 3.0 and 3.7 both round to 2)
        // merge into a single graph node.
        return (Math.round(x / 1.5) << 32) ^ (Math.round(z / 1.5) & 0xffffffffL);
    }

    public Route route(double x0, double z0, double x1, double z1) throws UserError {
        double k = p.nominalScale();
        // far is in meters; a 30,000 m request moves the target 12,000 m along the straight line
        // and marks the result partial.
        double far = Math.hypot(x1 - x0, z1 - z0) / k;
        boolean partial = far > LEG_M;
        if (partial) { // step to the edge: fetch only around the first leg
            x1 = x0 + (x1 - x0) * LEG_M / far;
            z1 = z0 + (z1 - z0) * LEG_M / far;
        }
        // corridor: start-to-dest line plus margin
        double m = Math.max(600 * k, Math.min(2500 * k, Math.hypot(x1 - x0, z1 - z0) * 0.25));
        List<Osm.Feature> fs = lines(Math.min(x0, x1) - m, Math.min(z0, z1) - m,
                Math.max(x0, x1) + m, Math.max(z0, z1) + m);

        Map<Long, double[]> nodes = new HashMap<>(); // hashed vertex → coord
        Map<Long, List<double[]>> adj = new HashMap<>(); // hashed vertex → {nbr, secs, meters}
        for (Osm.Feature f : fs) {
            String hw = f.tag("highway");
            // Parking aisles are skipped even though service roads are otherwise drivable.
            if (hw == null || !DRIVABLE.contains(hw) || "parking_aisle".equals(f.tag("service"))) {
                continue;
            }
            String ow = f.tag("traffic:oneway"); // "yes" one-way, "-1" reversed
            // "yes" keeps only the drawn direction, "-1" only the reverse; motorway classes never
            // get a reverse edge whatever the tag says.
            boolean fwd = !"-1".equals(ow), bwd = !"yes".equals(ow) && !hw.startsWith("motorway");
            double v = speed(hw) / 3.6;
            for (double[][] l : f.outers) {
                for (int i = 0; i + 1 < l.length; i++) {
                    long a = key(l[i][0], l[i][1]), b = key(l[i + 1][0], l[i + 1][1]);
                    // Both ends fell into the same grid cell, so the segment would be a self-loop.
                    if (a == b) {
                        continue;
                    }
                    // The first coordinate seen for a cell stays its position for distances and
                    // the drawn path.
                    nodes.putIfAbsent(a, l[i]);
                    nodes.putIfAbsent(b, l[i + 1]);
                    double len = Math.hypot(l[i + 1][0] - l[i][0], l[i + 1][1] - l[i][1]) / k;
                    if (fwd) {
                        adj.computeIfAbsent(a, q -> new ArrayList<>()).add(new double[] { b, len / v, len });
                    }
                    if (bwd) {
                        adj.computeIfAbsent(b, q -> new ArrayList<>()).add(new double[] { a, len / v, len });
                    }
                }
            }
        }
        // The target snaps to the nearest graph node; Long.MIN_VALUE means no drivable road was
        // loaded.
        long t = nearestNode(nodes, x1, z1, Set.of());
        if (t == Long.MIN_VALUE) {
            return null;
        }
        double[] tp = nodes.get(t);

        // start may sit on an island (parking-lot connector) — if the search from it is tiny,
        // re-snap from another nearby node and route again
        Map<Long, Double> g = new HashMap<>();
        Map<Long, Long> prev = new HashMap<>();
        Set<Long> islands = new HashSet<>();
        int tries = 0;
        // Each failed try excludes every node the last search reached; a search reaching 300 nodes
        // is accepted without the target, and after six retries, seven searches in all, the last
        // one is kept.
        while (true) {
            long s = nearestNode(nodes, x0, z0, islands);
            if (s == Long.MIN_VALUE) {
                return null;
            }
            // Cleared on every try so prev only holds the tree of the final search.
            g.clear();
            prev.clear();
            astar(s, t, tp, k, nodes, adj, g, prev);
            if (g.containsKey(t) || g.size() >= 300 || tries >= 6) {
                break;
            }
            islands.addAll(g.keySet());
            tries++;
        }
        if (!g.containsKey(t)) {
            if (g.size() < 300) {
                // genuinely unreachable (different road network, or an island) and nothing usable:
                // return no route rather than a tiny
                // jump-the-wall "partial"
                return null;
            }
            // big sub-network reached: settle for its node nearest the crow-flies target
            long best = Long.MIN_VALUE;
            double bd = Double.MAX_VALUE;
            // Picks the reached node closest to the snapped target and treats it as the end of a
            // partial route.
            for (long u : g.keySet()) {
                double[] q = nodes.get(u);
                double d = Math.hypot(q[0] - tp[0], q[1] - tp[1]);
                if (d < bd) {
                    bd = d;
                    best = u;
                }
            }
            t = best;
            partial = true;
        }
        LinkedList<double[]> pts = new LinkedList<>();
        double meters = 0;
        // Follows prev back from the target until the start, which has no predecessor, prepending
        // points so the list runs start to end and adding each step's meters.
        for (long u = t;;) {
            double[] q = nodes.get(u);
            if (!pts.isEmpty()) {
                meters += Math.hypot(q[0] - pts.getFirst()[0], q[1] - pts.getFirst()[1]) / k;
            }
            pts.addFirst(q);
            Long pu = prev.get(u);
            if (pu == null) {
                break;
            }
            u = pu;
        }
        // seconds is the A* cost g of the chosen end node.
        return new Route(new ArrayList<>(pts), meters, g.get(t), partial);
    }

    private static void astar(long s, long t, double[] tp, double k,
            Map<Long, double[]> nodes, Map<Long, List<double[]>> adj,
            Map<Long, Double> g, Map<Long, Long> prev) {
        // Entries are {node key, g + h}; a node may be queued several times and older entries are
        // skipped by the stale test.
        PriorityQueue<double[]> open = new PriorityQueue<>(Comparator.comparingDouble(e -> e[1]));
        g.put(s, 0.0);
        open.add(new double[] { s, 0 });
        int guard = 0;
        // Stops when the target is polled, the queue empties, or after 400,000 polls; g then also
        // holds nodes reached but never settled, which route() counts as search size.
        while (!open.isEmpty() && guard++ < 400_000) {
            double[] e = open.poll();
            long u = (long) e[0];
            if (u == t) {
                break;
            }
            double gu = g.get(u);
            // Entry priority above the node's current best g + h means a cheaper path was already
            // found.
            if (e[1] > gu + h(nodes.get(u), tp, k) + 1e-6) {
                continue; // stale
            }
            for (double[] ed : adj.getOrDefault(u, List.of())) {
                long w = (long) ed[0];
                double ng = gu + ed[1];
                if (ng < g.getOrDefault(w, Double.MAX_VALUE)) {
                    g.put(w, ng);
                    prev.put(w, u);
                    open.add(new double[] { w, ng + h(nodes.get(w), tp, k) });
                }
            }
        }
    }

    private static double h(double[] a, double[] b, double k) {
        // Straight-line meters over 36 m/s; the fastest class, 115 km/h, is about 32 m/s, so the
        // estimate never exceeds real cost.
        return Math.hypot(a[0] - b[0], a[1] - b[1]) / k / 36.0; // optimistic: 130 km/h = 36 m/s max
    }

    private static long nearestNode(Map<Long, double[]> nodes, double x, double z, Set<Long> skip) {
        // Stays Long.MIN_VALUE when nodes is empty or every node is in skip.
        long best = Long.MIN_VALUE;
        double bd = Double.MAX_VALUE;
        for (Map.Entry<Long, double[]> e : nodes.entrySet()) {
            if (skip.contains(e.getKey())) {
                continue;
            }
            double d = Math.hypot(e.getValue()[0] - x, e.getValue()[1] - z);
            if (d < bd) {
                bd = d;
                best = e.getKey();
            }
        }
        return best;
    }

    /**
     * Distance d(m) to the next manoeuvre ahead on a route, and its direction:
     * the next non-trivial turn if it comes first, else an "arrive" at route's end.
     */
        public record Turn(int dir, double meters, boolean slight) {} // dir: 1 right, -1 left, 0 continue, 2 arrive, -2 u-turn

    /** Nearest point on the route to (x,z): lateral distance, segment index. */
    public static double[] locate(Route r, double x, double z) {
        // Linear scan over every segment; a route with fewer than two points returns
        // {Double.MAX_VALUE, 0}, and the distance is in map units, not meters.
        double bd = Double.MAX_VALUE;
        int bi = 0;
        for (int i = 0; i + 1 < r.pts().size(); i++) {
            double d = segDist(r.pts().get(i), r.pts().get(i + 1), x, z);
            if (d < bd) {
                bd = d;
                bi = i;
            }
        }
        return new double[] { bd, bi };
    }

    public static Turn next(Route r, int seg, double x, double z, double k) {
        List<double[]> pts = r.pts();
        // Starts with the meters from (x,z) to the end of the current segment, clamped to the last
        // point.
        double dist = Math.hypot(pts.get(Math.min(seg + 1, pts.size() - 1))[0] - x,
                pts.get(Math.min(seg + 1, pts.size() - 1))[1] - z) / k;
        for (int i = seg + 1; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i), c = pts.get(i + 1);
            double h1 = Math.atan2(b[1] - a[1], b[0] - a[0]), h2 = Math.atan2(c[1] - b[1], c[0] - b[0]);
            // IEEEremainder wraps the heading change into [-180,180]; going from heading 0 to
            // heading 90 gives +90, so dir 1, not slight.
            double turn = Math.toDegrees(Math.IEEEremainder(h2 - h1, Math.PI * 2));
            double seglen = Math.hypot(c[0] - b[0], c[1] - b[1]) / k;
            // Turns under 35 degrees, or whose outgoing segment is 2 m or shorter, are passed over
            // and their length added to the distance.
            if (Math.abs(turn) > 35 && seglen > 2) {
                return new Turn(Math.abs(turn) > 150 ? -2 : (turn > 0 ? 1 : -1),
                        dist, Math.abs(turn) < 60);
            }
            dist += seglen;
        }
        // No turn found: a partial route reports continue at its end, a full one reports arrive.
        return new Turn(r.partial() ? 0 : 2, dist, false);
    }
}
