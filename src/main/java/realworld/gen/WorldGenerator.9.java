package realworld.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.world.BlockWorld;

public final class WorldGenerator {
    private final Settings s;
    private final Job job;
    private Projection p;
    private BlockWorld world = new BlockWorld();
    private int gx0;
    private int gz0;
    private int[] ground;
    private int[] waterTop;
    private String[] surface;
    private boolean[] paved;
    private byte[] cover;

    /** Types de voies dont les tronçons en surface marquent les extrémités reliées à la surface. */
    private static final java.util.Set<String> METRO_KINDS =
            java.util.Set.of("subway", "light_rail", "tram");

    /** Hauteur du sol aux nœuds d'une grille de 16 blocs, mise en cache. */
    private final Map<Long, Integer> metroLattice = new HashMap<>();

    /** Niveau du sol du tunnel en (x, z) : sol interpolé entre les nœuds, moins la profondeur du métro. */
    private int metroFloor(double x, double z) {
        // The tunnel floor is interpolated between cached ground heights on a 16-block lattice, so
        // it follows the terrain smoothly instead of every bump. For x = 24, ix = 1 and fx = 0.5.
        // Math.floor keeps fx in [0, 1) for negative coordinates too.
        int ix = (int) Math.floor(x / 16), iz = (int) Math.floor(z / 16);
        double fx = x / 16 - ix, fz = z / 16 - iz;
        double a = latticeY(ix, iz) * (1 - fx) + latticeY(ix + 1, iz) * fx;
        double b = latticeY(ix, iz + 1) * (1 - fx) + latticeY(ix + 1, iz + 1) * fx;
        return (int) Math.floor(a * (1 - fz) + b * fz) - metroDepth();
    }

    private int latticeY(int ix, int iz) {
        // The cache key is built from lattice indices, not block coordinates, so each node is
        // sampled only once for all lines.
        return metroLattice.computeIfAbsent(ck(ix, iz),
                k -> groundAny(new double[] {ix * 16.0, iz * 16.0}));
    }

    /** Point (x, z) et tangente unitaire à l'abscisse s le long d'une polyligne. */
    private static double[] pointAt(double[][] line, double s) {
        double acc = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double dx = b[0] - a[0], dz = b[1] - a[1], len = Math.hypot(dx, dz);
            if (len < 1e-9) continue;
            // The last segment always answers, with t clamped, so an s past the end returns the
            // end point and a negative s returns the start of the first non-degenerate segment.
            if (acc + len >= s || k + 2 == line.length) {
                double t = Math.max(0, Math.min(1, (s - acc) / len));
                return new double[] {a[0] + dx * t, a[1] + dz * t, dx / len, dz / len};
            }
            acc += len;
        }
        // This is reached only when every segment has zero length.
        return new double[] {line[0][0], line[0][1], 1, 0};
    }

    /** Une colonne du vide métro : niveau du sol, haut du vide, type et appartenance à une station. */
    private static final class MetroCell {
        int floor, top;
        byte kind; // 0 = voie, 1 = quai, 2 = bord de quai
        boolean station;
        MetroCell(int floor, int top, byte kind, boolean station) {
            this.floor = floor; this.top = top; this.kind = kind; this.station = station;
        }
    }

    /**
     * Creuse le réseau de métro souterrain : tunnels, quais des stations, lampes, panneaux
     * et bouches de métro. Retourne, par ligne, le niveau de la voie pour chaque colonne.
     */
    private Map<Osm.Feature, Map<Long, Integer>> buildMetroNetwork(List<Osm.Feature> feats) {
        List<Osm.Feature> lines = new ArrayList<>(), stations = new ArrayList<>(),
                entrances = new ArrayList<>();
        List<double[]> surfaceEnds = new ArrayList<>(); // extrémités des tronçons en surface
        for (Osm.Feature f : feats) {
            String rw = f.tag("railway");
            if (rw == null) continue;
            if (f.point != null) {
                Double lv = Building.meters(f.tag("level"));
                // && binds tighter than ||, so any named station is kept, while a named tram_stop
                // is kept only with no level or a negative one. Unnamed points and named
                // tram_stops at level 0 or above fall through to the entrance test.
                if (f.tag("name") != null
                        && (rw.equals("station") || rw.equals("tram_stop") && (lv == null || lv < 0))) {
                    stations.add(f);
                } else if (rw.equals("subway_entrance")) entrances.add(f);
            } else if (isMetro(f)) lines.add(f);
            else if (METRO_KINDS.contains(rw) && "way".equals(f.kind) && !f.isClosed()
                    && !f.outers.isEmpty()) {
                double[][] l = f.outers.get(0);
                surfaceEnds.add(l[0]);
                surfaceEnds.add(l[l.length - 1]);
            }
        }
        // Boolean.getBoolean reads a system property and is true only when it equals "true",
        // ignoring case.
        if (Boolean.getBoolean("realworld.debugMetro")) {
            for (Osm.Feature f : feats) {
                if (f.point != null && f.tag("railway") != null)
                    System.out.println("[métro] nœud " + f.tags + " en "
                            + Math.round(f.point[0]) + " " + Math.round(f.point[1]));
            }
        }
        if (lines.isEmpty()) return Map.of();

        Map<Long, MetroCell> inner = new HashMap<>();
        Map<Long, int[]> walls = new HashMap<>(); // parois : bas, haut, station
        Map<Osm.Feature, Map<Long, Integer>> decks = new HashMap<>();
        Map<Osm.Feature, double[]> geom = new HashMap<>(); // demi-largeur des voies, largeur et longueur de quai
        Map<Osm.Feature, List<double[]>> lineStations = new HashMap<>(); // (abscisse, idx gare)
        Set<Integer> usedStations = new HashSet<>();
        for (Osm.Feature f : lines) {
            double[][] line = f.outers.get(0);
            double total = 0;
            for (int k = 0; k + 1 < line.length; k++)
                total += Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
            double len = total;
            double[] a = line[0], b = line[line.length - 1];
            boolean pa = nearAny(surfaceEnds, a, 3), pb = nearAny(surfaceEnds, b, 3);
            int ya = groundAny(a), yb = groundAny(b);
            List<double[]> st = new ArrayList<>(); // (abscisse, idx gare dans stations)
            for (int k = 0; k < stations.size(); k++) {
                Osm.Feature n = stations.get(k);
                double[] al = along(line, n.point[0], n.point[1]);
                // Stations more than 40·scale blocks from the axis are ignored.
                if (al[2] > 40.0 * s.scale) continue; // gare trop loin de ce tronçon
                Double lv = Building.meters(n.tag("level"));
                // arrêt de tram sans niveau près d'une extrémité reliée à la surface : arrêt en surface
                double ramp = metroDepth() * 4 + 20.0 * s.scale;
                if ("tram_stop".equals(n.tag("railway")) && lv == null
                        && ((pa && al[0] < ramp) || (pb && len - al[0] < ramp))) continue;
                boolean dup = false;
                // A station with the same name within 60·scale along the line is a duplicate, and
                // only the first one is kept. usedStations counts indices, so a station shared by
                // two lines is counted once.
                for (double[] o : st) if (Math.abs(o[0] - al[0]) < 60.0 * s.scale
                        && n.tag("name").equals(stations.get((int) o[1]).tag("name"))) { dup = true; break; }
                if (!dup) {
                    st.add(new double[] {al[0], k});
                    usedStations.add(k);
                }
            }
            lineStations.put(f, st);
            // Tracks are 4·scale apart plus 3.5·scale of clearance. Two tracks at scale 1 give
            // half = (4 + 3.5) / 2 = 3.75.
            double half = ((metroTracks(f) - 1) * 4.0 * s.scale + 3.5 * s.scale) / 2;
            double pw = Math.max(3, 4.0 * s.scale); // largeur du quai
            double lp = Math.max(30, 75.0 * s.scale); // longueur de quai
            geom.put(f, new double[] {half, pw, lp});
            Map<Long, Integer> deck = new HashMap<>();
            decks.put(f, deck);
            final double half_ = half;
            // The band covers the platforms on both sides plus a ring for the walls. Cells between
            // h + 0.01 and h + 1.2 become walls, and cells farther out are dropped.
            Raster.thickLine(line, 2 * (half + pw) + 3, (x, z) -> {
                if (!inGrid(x, z)) return;
                double[] al = along(line, x + 0.5, z + 0.5);
                boolean station = false;
                for (double[] q : st) if (Math.abs(al[0] - q[0]) <= lp / 2) { station = true; break; }
                double h = half_ + (station ? pw : 0);
                if (al[2] > h + 1.2) return;
                // rampe d'un bloc sur quatre vers les extrémités reliées à la surface
                int fl = metroFloor(x + 0.5, z + 0.5);
                // The ramp rises one block for every four along the line from a surface-linked
                // end, and max keeps the higher floor. With ya = 70 and al[0] = 8, the floor is at
                // least 68.
                if (pa) fl = Math.max(fl, ya - (int) Math.floor(al[0] / 4));
                if (pb) fl = Math.max(fl, yb - (int) Math.floor((len - al[0]) / 4));
                // Skipped when the bedding block under the floor would sit at or below the world's
                // lowest layer.
                if (fl - 1 <= world.minY) return;
                int top = fl + (station ? 6 : 5); // plafond plus haut en station
                long key = ck(x, z);
                if (al[2] <= h + 0.01) {
                    // Track lies within half of the axis, the platform edge in the next block, and
                    // the platform beyond it.
                    byte kind = al[2] <= half_ + 0.01 ? 0 : al[2] <= half_ + 1.01 ? (byte) 2 : 1;
                    MetroCell c = inner.get(key);
                    if (c == null) inner.put(key, new MetroCell(fl, top, kind, station));
                    else {
                        c.floor = Math.min(c.floor, fl);
                        c.top = Math.max(c.top, top);
                        // Where lines overlap, track beats any platform, edge (2) beats platform
                        // (1), the floor takes the lowest value and the top the highest. The
                        // result does not depend on the order the lines are drawn.
                        c.kind = c.kind == 0 || kind == 0 ? 0 : (byte) Math.max(c.kind, kind);
                        c.station |= station;
                    }
                    if (kind == 0) deck.put(key, fl);
                } else {
                    walls.merge(key, new int[] {fl - 1, top + 1, station ? 1 : 0},
                            (o, n) -> new int[] {Math.min(o[0], n[0]), Math.max(o[1], n[1]),
                                    o[2] | n[2]});
                }
            });
        }
        // parois des tunnels, carrelées en station
        short lining = world.id("minecraft:stone_bricks");
        short tile = world.id("minecraft:smooth_quartz");
        short cave = world.id("minecraft:cave_air");
        short gravel = world.id("minecraft:gravel");
        short plat = world.id("minecraft:polished_andesite"); // quai
        short edge = world.id("minecraft:white_concrete"); // bord de quai
        for (Map.Entry<Long, int[]> e : walls.entrySet()) {
            // A column that is inside the tunnel for any line never gets a wall, even when another
            // line's wall ring covers it.
            if (inner.containsKey(e.getKey())) continue;
            // The key holds x in the high 32 bits and z in the low 32.
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            int g = ground[idx(x, z)];
            int[] w = e.getValue();
            for (int y = w[0]; y <= Math.min(w[1], g); y++)
                world.set(x, y, z, w[2] == 1 ? tile : lining);
        }
        // colonnes du tunnel : assise, ballast ou quai, vide et plafond
        for (Map.Entry<Long, MetroCell> e : inner.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            int i = idx(x, z), g = ground[i];
            MetroCell c = e.getValue();
            // At a ramp end the floor reaches the terrain, so nothing is carved. Track columns
            // only get surface gravel, and only when the column has no water.
            if (c.floor >= g) {
                // tunnel au niveau du sol : ballast en surface, hors de l'eau
                if (c.kind == 0 && waterTop[i] == Integer.MIN_VALUE) {
                    world.set(x, g, z, gravel); paved[i] = true; cover[i] = 0; surface[i] = "minecraft:gravel";
                }
                continue;
            }
            world.set(x, c.floor - 1, z, lining);
            if (c.kind == 0) {
                world.set(x, c.floor, z, gravel); // ballast sous le rail
            } else {
                // The platform surface is one block above the track gravel, so air starts one
                // block higher on platforms.
                world.set(x, c.floor, z, lining);
                world.set(x, c.floor + 1, z, c.kind == 2 ? edge : plat); // bord de quai / quai
            }
            // A roof needs at least one block of ground above it. Otherwise the void is opened up
            // to the terrain and the column becomes an open cut.
            boolean roofed = g >= c.top + 2; // plafond si le sol le couvre
            for (int y = c.kind == 0 ? c.floor + 1 : c.floor + 2; y <= (roofed ? c.top : g); y++)
                world.set(x, y, z, cave);
            if (roofed) world.set(x, c.top + 1, z, c.station ? tile : lining);
            else { paved[i] = true; cover[i] = 0; } // percée à ciel ouvert
        }
        // niveau de la voie pour chaque colonne du tablier
        for (Map<Long, Integer> deck : decks.values())
            for (Map.Entry<Long, Integer> e : deck.entrySet()) {
                MetroCell c = inner.get(e.getKey());
                int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
                int g = ground[idx(x, z)];
                // This uses the merged cell, so crossing lines share the lowest floor. Where the
                // tunnel comes out at the surface, the track level is the terrain height instead.
                e.setValue(c.floor >= g ? g : c.floor);
            }
        // équipement : lampes le long des tronçons et des quais, panneaux des stations
        for (Osm.Feature f : lines) {
            double[][] line = f.outers.get(0);
            double[] gm = geom.get(f);
            double half = gm[0], pw = gm[1], lp = gm[2];
            double total = 0;
            for (int k = 0; k + 1 < line.length; k++)
                total += Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
            // Axis lamps are 8 blocks apart, starting at 4. Platform lamps are 6 apart over the
            // platform minus 3 at each end, centred on each platform.
            for (double sp = 4; sp < total; sp += 8)
                lamp(inner, pointAt(line, sp), 0);
            for (double[] st : lineStations.get(f)) {
                for (double sp = st[0] - lp / 2 + 3; sp <= st[0] + lp / 2 - 3; sp += 6) {
                    if (sp < 0 || sp > total) continue;
                    double[] q = pointAt(line, sp);
                    lamp(inner, q, half + pw / 2);
                    lamp(inner, q, -(half + pw / 2));
                }
                if (!s.signs) continue;
                String name = stations.get((int) st[1]).tag("name");
                for (double off : new double[] {-lp / 3, 0, lp / 3}) {
                    double sp = st[0] + off;
                    if (sp < 0 || sp > total) continue;
                    double[] q = pointAt(line, sp);
                    for (int side = -1; side <= 1; side += 2) {
                        // panneau au bord extérieur du quai, de chaque côté
                        double nx = -q[3] * side, nz = q[2] * side;
                        int x = (int) Math.floor(q[0] + nx * (half + pw - 0.5));
                        int z = (int) Math.floor(q[1] + nz * (half + pw - 0.5));
                        MetroCell c = inner.get(ck(x, z));
                        if (c == null || c.kind == 0 || !inGrid(x, z)
                                || ground[idx(x, z)] < c.top + 2) continue;
                        // sens vers la voie
                        int ox = Math.abs(nx) >= Math.abs(nz) ? (int) -Math.signum(nx) : 0;
                        int oz = ox == 0 ? (int) -Math.signum(nz) : 0;
                        // recule jusqu'à la paroi, de 4 blocs au plus
                        int t = 0;
                        // Stepping outward moves the sign until the next cell out is no longer
                        // inside the tunnel, so it hangs on the wall. The sign is dropped if that
                        // wall is more than 4 steps away, if the cell is no longer platform, or if
                        // the wall lies outside the grid.
                        while (t < 4 && inner.containsKey(ck(x - ox, z - oz))) { x -= ox; z -= oz; t++; }
                        MetroCell c2 = inner.get(ck(x, z));
                        if (c2 == null || c2.kind == 0 || inner.containsKey(ck(x - ox, z - oz))
                                || !inGrid(x - ox, z - oz)) continue;
                        world.sign(x, c.floor + 3, z, "minecraft:dark_oak_wall_sign[facing="
                                        + BuildingGenerator.facing(ox, oz) + ",waterlogged=false]",
                                signLines(name), "white");
                    }
                }
            }
        }
        int n = 0;
        for (Osm.Feature e : entrances) if (buildMetroEntrance(e, lines, inner, geom)) n++;
        job.log(lines.size() + " tronçons de métro souterrains, " + usedStations.size()
                + " stations, " + n + " bouches de métro");
        if (Boolean.getBoolean("realworld.debugMetro"))
            System.out.println("[métro] région " + gx0 + " " + gz0 + " : " + lines.size()
                    + " tronçons, gares " + stations.size() + " (" + usedStations.size()
                    + " sur une ligne), bouches " + entrances.size() + " (" + n + " creusées)");
        return decks;
    }

    private static boolean nearAny(List<double[]> pts, double[] p, double r) {
        // The test is a square of side 2r, not a circle.
        for (double[] q : pts) if (Math.abs(q[0] - p[0]) <= r && Math.abs(q[1] - p[1]) <= r)
            return true;
        return false;
    }

    /** Lampe au plafond, décalée de lat par rapport à l'axe, si la colonne est couverte. */
    private void lamp(Map<Long, MetroCell> inner, double[] q, double lat) {
        // The lateral offset is along the normal (-tz, tx). Lamps go only into roofed columns,
        // using the same test as the roof.
        int x = (int) Math.floor(q[0] - q[3] * lat), z = (int) Math.floor(q[1] + q[2] * lat);
        MetroCell c = inner.get(ck(x, z));
        if (c == null || !inGrid(x, z) || ground[idx(x, z)] < c.top + 2) return;
        world.set(x, c.top + 1, z, "minecraft:sea_lantern");
    }

    /**
     * Bouche de métro : escalier droit depuis la surface, descendant d'un bloc par pas,
     * puis couloir horizontal jusqu'à l'axe du tunnel le plus proche.
     * Vrai si quelque chose a été creusé.
     */
    private boolean buildMetroEntrance(Osm.Feature e, List<Osm.Feature> lines,
            Map<Long, MetroCell> inner, Map<Osm.Feature, double[]> geom) {
        double ex = e.point[0], ez = e.point[1];
        Osm.Feature best = null;
        double[] bal = null; // abscisse en 0, écart à l'axe en 2
        for (Osm.Feature f : lines) {
            double[] al = along(f.outers.get(0), ex, ez);
            if (bal == null || al[2] < bal[2]) { best = f; bal = al; }
        }
        // The entrance connects to the line whose axis is closest. It is rejected beyond 120·scale
        // blocks.
        if (best == null || bal[2] > 120.0 * s.scale) return false;
        double[][] line = best.outers.get(0);
        double half = geom.get(best)[0];
        int sx = (int) Math.floor(ex), sz = (int) Math.floor(ez);
        int gS = groundAny(e.point);
        double[] p = pointAt(line, bal[0]);
        int yT = metroFloor(p[0], p[1]) + 1;
        int vx = 0, vz = 0, steps = 0, bx = sx, bz = sz;
        // The first pass takes the floor at the point nearest the entrance. If the floor nearest
        // the stair foot differs, the stair length is recomputed once. A third mismatch is kept as
        // it is.
        for (int pass = 0; pass < 2; pass++) { // 2e passe : pente ajustée au niveau du pied de l'escalier
            steps = gS - yT;
            if (steps < 3) return false; // trop peu profond
            double dx = p[0] - ex, dz = p[1] - ez;
            // A straight approach would put the stair foot inside the tunnel, so the stair follows
            // the line's tangent instead.
            if (Math.hypot(dx, dz) < steps + half + 4) { dx = p[2]; dz = p[3]; } // trop près : suivre la tangente
            if (Math.abs(dx) >= Math.abs(dz)) { vx = (int) Math.signum(dx); vz = 0; }
            else { vx = 0; vz = (int) Math.signum(dz); }
            // A zero direction falls back to +x.
            if (vx == 0 && vz == 0) vx = 1;
            // pied de l'escalier
            bx = sx + vx * steps; bz = sz + vz * steps;
            double[] q = pointAt(line, along(line, bx + 0.5, bz + 0.5)[0]);
            int y2 = metroFloor(q[0], q[1]) + 1;
            if (y2 == yT) break;
            yT = y2;
        }
        short lining = world.id("minecraft:stone_bricks");
        short cave = world.id("minecraft:cave_air");
        short floorB = world.id("minecraft:polished_andesite");
        short bars = world.id("minecraft:iron_bars");
        String stair = "minecraft:stone_brick_stairs[facing=" + BuildingGenerator.facing(-vx, -vz)
                + ",half=bottom,shape=straight,waterlogged=false]";
        int wx = -vz, wz = vx; // latéral
        // escalier de 3 de large, descendant d'un bloc par pas
        Set<Long> dug = new HashSet<>();
        boolean any = false;
        for (int k = 0; k < steps; k++) {
            int y = gS - 1 - k;
            for (int u = -1; u <= 1; u++) {
                int x = sx + vx * k + wx * u, z = sz + vz * k + wz * u;
                // Cells already inside the tunnel are left untouched.
                if (!inGrid(x, z) || inner.containsKey(ck(x, z))) continue;
                int i = idx(x, z), g = ground[i];
                world.set(x, y - 1, z, lining); // assise
                world.set(x, y, z, stair);
                for (int yy = y + 1; yy <= Math.max(y + 4, g); yy++)
                    world.set(x, yy, z, yy <= g ? cave : 0);
                // The stair is roofed only while at least one block of ground stays above the
                // roof. Higher up it is open to the sky.
                if (y + 5 < g) world.set(x, y + 5, z, lining);
                else { paved[i] = true; cover[i] = 0; }
                dug.add(ck(x, z));
                any = true;
            }
        }
        // parois de l'escalier, barreaux autour de l'ouverture
        for (int k = -1; k < steps; k++) {
            // Row k = -1 closes the wall behind the top step at the same height as step 0.
            int y = gS - 1 - Math.max(k, 0);
            for (int u = -2; u <= 2; u++) {
                if (k >= 0 && Math.abs(u) <= 1) continue;
                int x = sx + vx * k + wx * u, z = sz + vz * k + wz * u;
                if (!inGrid(x, z) || inner.containsKey(ck(x, z)) || dug.contains(ck(x, z))) continue;
                int g = ground[idx(x, z)];
                for (int yy = y - 1; yy <= Math.min(y + 5, g); yy++) world.set(x, yy, z, lining);
                // Where the stair comes within 4 blocks of the surface, iron bars replace the wall
                // top so the opening is fenced.
                if (y + 4 >= g) { // près de la surface : barreaux
                    world.set(x, g + 1, z, bars);
                    // retire les petites plantes au-dessus des barreaux
                    for (int yy = g + 2; yy <= g + 3; yy++) {
                        if (!world.isAir(x, yy, z) && isSmallPlant(world.getState(x, yy, z)))
                            world.set(x, yy, z, "minecraft:air");
                    }
                }
            }
        }
        // couloir horizontal jusqu'à l'axe du tunnel
        double[] q = pointAt(line, along(line, bx + 0.5, bz + 0.5)[0]);
        double[][] hall = {{bx + 0.5, bz + 0.5}, {q[0], q[1]}};
        final int fy = yT;
        Set<Long> hallIn = new HashSet<>();
        Raster.thickLine(hall, 3, (x, z) -> {
            if (!inGrid(x, z) || inner.containsKey(ck(x, z)) || dug.contains(ck(x, z))) return;
            int g = ground[idx(x, z)];
            // Corridor cells whose roof would reach the terrain are not dug.
            if (fy + 5 >= g) return; // trop près de la surface
            world.set(x, fy, z, floorB);
            for (int y = fy + 1; y <= fy + 4; y++) world.set(x, y, z, cave);
            world.set(x, fy + 5, z, lining);
            hallIn.add(ck(x, z));
        });
        Raster.thickLine(hall, 5, (x, z) -> { // enceinte du couloir
            long k = ck(x, z);
            if (!inGrid(x, z) || inner.containsKey(k) || dug.contains(k) || hallIn.contains(k)) return;
            int g = ground[idx(x, z)];
            for (int y = fy; y <= Math.min(fy + 5, g); y++) world.set(x, y, z, lining);
        });
        double hl = Math.hypot(q[0] - bx - 0.5, q[1] - bz - 0.5);
        for (double t = 3; t < hl; t += 6) {
            int x = (int) Math.floor(bx + 0.5 + (q[0] - bx - 0.5) * t / hl);
            int z = (int) Math.floor(bz + 0.5 + (q[1] - bz - 0.5) * t / hl);
            if (hallIn.contains(ck(x, z))) world.set(x, fy + 5, z, "minecraft:sea_lantern");
        }
        // The result is true if at least one stair or corridor cell was dug.
        return any || !hallIn.isEmpty();
    }

}
