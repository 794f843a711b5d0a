package realworld.gen;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.live.NightLights;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private final Job job;

    private Projection p;
    private BlockWorld world = new BlockWorld();
    private int[] ground;        // standing-surface y per column
    /**
     * Negative where no building stands.
     */
    private int[] occupant;
    private byte[] roadMask;

    private final List<double[]> zebras = new ArrayList<>(); // cx, cz, axisX, axisZ, widthScaled
    private boolean realBins;
    private boolean realBikes;

    /**
     * The four axis neighbours, used for chair positions and wall checks.
     */
    private static final int[][] N4W = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Café and restaurant terraces: tables and chairs along the facade facing the road,
     *  or a small cluster of tables when no facade spot is found. Returns how many were placed. */
    private int terraces(List<Osm.Feature> feats) {
        int n = 0;
        // [candidates, in built area, facade spot found, chain built, rows placed, too narrow, table clusters]
        int[] dbg = new int[10];
        long now = System.currentTimeMillis();
        List<double[]> seen = new ArrayList<>();
        for (Osm.Feature f : feats) {
            double[] tk = terraceOf(f);
            // tk[1] is a threshold on this feature's draw, and tk[0] is used as the locale.
            if (tk == null || Architecture.rnd(f.id, 71) >= tk[1]) continue;

            // dedupe features at the same place
            if (duplicate(seen, f.point, 2.0)) continue;
            dbg[0]++;
            int x0 = (int) Math.floor(f.point[0]), z0 = (int) Math.floor(f.point[1]);
            if (!inGrid(x0, z0) || builtAround(x0, z0) < 4) continue;
            dbg[1]++;
            // floorMod keeps frame in 0..3 even when the mixed value is negative.
            int locale = (int) tk[0], frame = (int) Math.floorMod(Architecture.mix(f.id + 3L), 4L);
            boolean out = NightLights.terraceOut(locale == 1 ? 2 : 3, frame, false,
                    p.lat(z0), p.lon(x0), now);
            boolean umbrella = Architecture.rnd(f.id, 72) < (locale == 1 ? 0.6 : 0.35);
            int hue = (int) Math.floorMod(Architecture.mix(f.id + 9L), 4L);
            // Every table, chair and parasol of one terrace carries this same state.
            String pane = "kind=" + locale + ",var=" + frame + ",out=" + out;

            // nearest free sidewalk cell facing the road with a building wall behind it
            int[] at = null;
            int atD = Integer.MAX_VALUE;
            // The search square grows with scale; scale 1.5 gives reach 12.
            int reach = (int) Math.ceil(8 * s.scale);
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                int x = x0 + dx, z = z0 + dz;
                // Only cells strictly closer than the best so far are tested, so a tie keeps the
                // first cell in scan order.
                if (dx * dx + dz * dz >= atD || !sidewalkFree(x, z, 1)
                        || roadMask[idx(x, z)] != 1 && towardRoad(x, z) == null) continue;
                int[] step = towardRoad(x, z);
                if (step == null) continue;
                // The cell one step away from the road must hold a building (occupant not
                // negative).
                int wx = x - step[0], wz = z - step[1];
                if (!inGrid(wx, wz) || occupant[idx(wx, wz)] < 0) continue; // not a facade
                atD = dx * dx + dz * dz;
                // Holds the cell and the direction from the road toward the wall.
                at = new int[]{x, z, -step[0], -step[1]};
            }
            if (at == null) {
                if (bistroTables(x0, z0, pane, umbrella ? hue : -1)) { n++; dbg[6]++; }
                continue;
            }
            dbg[2]++;
            int ox = -at[2], oz = -at[3]; // direction toward the road
            int depth = 0;
            while (depth < 7 && sidewalkFree(at[0] + ox * depth, at[1] + oz * depth, 1)) depth++;
            // A one-cell sidewalk with locale 1 gets neither a terrace nor the fallback tables.
            if (depth == 1 && tk[0] == 1) { dbg[5]++; continue; }
            // Five or more free cells allow a second row, one cell nearer the road.
            boolean twoRows = depth >= 5;
            dbg[3]++;
            // (-oz, ox) is the road direction turned a quarter, so the chain runs along the wall.
            List<int[]> row = facadeChain(at[0], at[1], -oz, ox);
            // keep the window of cells whose middle lies closest to the feature
            int maxRow = depth == 1 ? 3 : 9;
            if (row.size() > maxRow) {
                int bi = 0; double bd = Double.MAX_VALUE;
                // The middle of a window starting at i is i + maxRow/2, for example i + 4 with 9
                // cells. Ties keep the earliest window.
                for (int i = 0; i + maxRow <= row.size(); i++) {
                    double dd = Math.hypot(row.get(i + maxRow / 2)[0] - x0, row.get(i + maxRow / 2)[1] - z0);
                    if (dd < bd) { bd = dd; bi = i; }
                }
                row = new ArrayList<>(row.subList(bi, bi + maxRow));
            }
            // groups of three cells: chair, table, chair, centered on the chain
            int usable = row.size() / 3 * 3;
            if (usable < 3) {
                if (bistroTables(x0, z0, pane, umbrella ? hue : -1)) { n++; dbg[6]++; }
                continue;
            }
            dbg[4]++;
            int start = (row.size() - usable) / 2;
            for (int i = 0; i < usable; i++) {
                int[] c = row.get(start + i);
                int slot = i % 3;
                // Slot 1 is the table (nb null). Slots 0 and 2 are chairs whose neighbour is that
                // table.
                int[] nb = slot == 0 ? row.get(start + i + 1) : slot == 2 ? row.get(start + i - 1) : null;
                for (int r = 0; r < (twoRows ? 2 : 1); r++) {
                    int xx = c[0] + ox * r, zz = c[1] + oz * r;
                    if (r > 0 && !sidewalkFree(xx, zz, 1)) continue;
                    int g = ground[idx(xx, zz)];
                    clearPlants(xx, g + 1, g + 3, zz);
                    if (nb == null) {
                        world.set(xx, g + 1, zz, "realworldmc:terrasse_table[" + pane + "]");
                        // parasol only where there is room above the table
                        if (umbrella && world.isAir(xx, g + 2, zz) && world.isAir(xx, g + 3, zz)
                                && world.isAir(xx, g + 4, zz)) {
                            world.set(xx, g + 2, zz, "realworldmc:parasol[color=" + hue + ","
                                    + pane + "]");
                        }
                    } else {
                        // chair faces its table
                        int ddx = nb[0] - c[0], ddz = nb[1] - c[1];
                        // Chain neighbours can be diagonal, so the larger offset decides the
                        // facing. A tie goes to the x axis.
                        String face = Math.abs(ddx) >= Math.abs(ddz)
                                ? BuildingGenerator.facing(Integer.signum(ddx), 0)
                                : BuildingGenerator.facing(0, Integer.signum(ddz));
                        world.set(xx, g + 1, zz, "realworldmc:terrasse_chaise[facing=" + face
                                + "," + pane + "]");
                    }
                }
            }
            n++;
            if (Boolean.getBoolean("realworld.debugStreetLife")) System.out.printf(Locale.ROOT,
                    "[terrasse ici] %s %.6f,%.6f vers %d,%d (%d tables)%n", f.tag("name"),
                    p.lat(at[1]), p.lon(at[0]), ox, oz, usable / 3);
        }
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.println("[terrasses] " + Arrays.toString(dbg) + " -> " + n);
        return n;
    }

    /** Up to two tables, each with four chairs around it, on the free spots closest to
     *  (cx, cz); a parasol is added when hue is not negative. */
    private boolean bistroTables(int cx, int cz, String state, int hue) {
        List<int[]> good = new ArrayList<>();
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++) {
            int x = cx + dx, z = cz + dz;
            // 49 is 7 squared, so candidates lie in a disc of radius 7. The third entry is the
            // squared distance used for sorting.
            if (dx * dx + dz * dz > 49 || !inGrid(x, z) || !clusterFree(x, z)) continue;
            good.add(new int[]{x, z, dx * dx + dz * dz});
        }
        good.sort(Comparator.comparingInt(c -> c[2]));
        int seats = 0; List<int[]> at = new ArrayList<>();
        for (int[] c : good) {
            if (seats == 2) break;
            boolean far = true;
            // Tables must be at least 3 apart on some axis, so their chairs, one cell out, never
            // share a cell.
            for (int[] a : at)
                if (Math.abs(a[0] - c[0]) < 3 && Math.abs(a[1] - c[1]) < 3) far = false;
            // the second table stays within 4.5 blocks of the first
            if (!far || seats == 1 && Math.hypot(c[0] - at.get(0)[0], c[1] - at.get(0)[1]) > 4.5
                    || !clusterFree(c[0], c[1])) continue;
            int g = ground[idx(c[0], c[1])];
            world.set(c[0], g + 1, c[1], "realworldmc:terrasse_table[" + state + "]");
            if (hue >= 0 && world.isAir(c[0], g + 2, c[1]) && world.isAir(c[0], g + 3, c[1])
                    && world.isAir(c[0], g + 4, c[1])) {
                world.set(c[0], g + 2, c[1], "realworldmc:parasol[color=" + hue
                        + "," + state + "]");
            }
            // one chair on each side, facing the table
            for (int[] d : N4W) {
                int xx = c[0] + d[0], zz = c[1] + d[1];
                clearPlants(xx, ground[idx(xx, zz)] + 1, ground[idx(xx, zz)] + 3, zz);
                world.set(xx, ground[idx(xx, zz)] + 1, zz, "realworldmc:terrasse_chaise[facing="
                        + BuildingGenerator.facing(-d[0], -d[1]) + "," + state + "]");
            }
            at.add(c);
            seats++;
        }
        // True when at least one table was placed.
        return seats > 0;
    }

    /** Whether a table with four chairs fits at (x, z): free sidewalk near a road, level
     *  neighbours, and the ring around the chairs free of buildings and obstacles. */
    private boolean clusterFree(int x, int z) {
        if (!sidewalkFree(x, z, 2) || towardRoad(x, z) == null) return false;
        int g0 = ground[idx(x, z)];
        for (int[] dir : N4W) {
            int nx = x + dir[0], nz = z + dir[1];
            // The four chair cells must be free and on the same ground as the table.
            if (!sidewalkFree(nx, nz, 1) || ground[idx(nx, nz)] != g0) return false;
        }
        // cells at distance 2: diagonals and two steps along an axis
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // Keeps the eight cells at Manhattan distance 2: (±2, 0), (0, ±2) and the four
            // diagonals.
            if (Math.abs(dx) + Math.abs(dz) != 2 && !(Math.abs(dx) == 1 && Math.abs(dz) == 1)) continue;
            int xx = x + dx, zz = z + dz;
            // Each ring cell must be on the grid and outside buildings, with air or a small plant
            // one block above its own ground.
            if (!inGrid(xx, zz) || occupant[idx(xx, zz)] >= 0 || !world.isAir(xx, ground[idx(xx, zz)] + 1, zz)
                    && !isSmallPlant(world.getState(xx, ground[idx(xx, zz)] + 1, zz))) return false;
        }
        return true;
    }

    /**
     * A free sidewalk cell by the road with a building on at least one side. A door in such a
     * wall, one to three blocks above this cell's ground, rules the cell out.
     */
    private boolean facadeCell(int x, int z) {
        if (!sidewalkFree(x, z, 1) || roadMask[idx(x, z)] != 1 && towardRoad(x, z) == null) return false;
        boolean wall = false;
        int g = ground[idx(x, z)];
        for (int[] d : N4W) {
            int xx = x + d[0], zz = z + d[1];
            if (!inGrid(xx, zz) || occupant[idx(xx, zz)] < 0) continue;
            wall = true;
            for (int y = g + 1; y <= g + 3; y++) if (world.getState(xx, y, zz).contains("_door")) return false;
        }
        return wall;
    }

    /** Facade cells connected to (x0, z0) through their eight neighbours, at most 7 away
     *  along (tx, tz) and at most 24 of them, ordered along (tx, tz) with one cell per position. */
    private List<int[]> facadeChain(int x0, int z0, int tx, int tz) {
        List<int[]> out = new ArrayList<>();
        // Returns an empty list when the start cell is not a facade cell.
        if (!facadeCell(x0, z0)) return out;
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        todo.add(new int[]{x0, z0});
        // Cells are marked seen before queuing, also when they fail facadeCell, so each is tested
        // at most once.
        seen.add(cell32(x0, z0));
        // The 24-cell cap stops the search early and keeps the cells reached first, fewest steps
        // from the start.
        while (!todo.isEmpty() && out.size() < 24) {
            int[] c = todo.poll();
            out.add(c);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int x = c[0] + dx, z = c[1] + dz;
                // Cells more than 7 from the start along (tx, tz) are never queued, which keeps
                // the chain within a band around the start cell.
                if ((dx != 0 || dz != 0) && Math.abs((x - x0) * tx + (z - z0) * tz) <= 7
                        && inGrid(x, z) && seen.add(cell32(x, z)) && facadeCell(x, z)) todo.add(new int[]{x, z});
            }
        }
        // Sorting by projection orders the cells along the facade. The list begins at the most
        // negative position, not at the start cell.
        out.sort(Comparator.comparingInt(c -> (c[0] - x0) * tx + (c[1] - z0) * tz));
        // skip cells at the same position as the previous one or too far from it
        List<int[]> line = new ArrayList<>();
        for (int[] c : out) {
            // Each cell is compared with the last kept one and skipped when it shares that
            // projection or lies more than 2 away in Manhattan distance.
            if (!line.isEmpty() && (Math.abs(c[0] - line.get(line.size() - 1)[0])
                    + Math.abs(c[1] - line.get(line.size() - 1)[1]) > 2
                    || (c[0] - x0) * tx + (c[1] - z0) * tz == (line.get(line.size() - 1)[0] - x0) * tx
                    + (line.get(line.size() - 1)[1] - z0) * tz)) continue;
            line.add(c);
        }
        return line;
    }

    /** Road signs (crossings, no entry, town entry and exit, speed limit) and street
     *  furniture (bollards, bins, planters, hydrants, bicycle racks). */
    private void streetSignsAndDecor(List<Osm.Feature> feats) {
        double sc = s.scale;
        int signs = 0, props = 0;
        // zebra crossings: crossing sign on wide roads, bollards at both ends on each side
        for (double[] z : zebras) {
            double zx = z[0], zz = z[1], axx = z[2], axz = z[3], wid = z[4];
            if (!urbanAt(zx, zz)) continue;
            for (int side = -1; side <= 1; side += 2) {
                double pnx = -axz * side, pnz = axx * side; // perpendicular to the carriageway
                // u is the zebra axis times side, so the signs on the two sides face opposite
                // ways.
                double ux = pnz, uz = -pnx;                  // along the carriageway
                if (wid >= 6.5 * sc) {
                    double px = zx + pnx * (wid / 2 + 1.3 * sc) - ux * 2;
                    double pz = zz + pnz * (wid / 2 + 1.3 * sc) - uz * 2;
                    int sx = (int) Math.floor(px), sz = (int) Math.floor(pz);
                    if (sidewalkFree(sx, sz, 3)) {
                        signPost(sx, sz, "panneau_passage_pieton", -ux, -uz, null);
                        signs++;
                    }
                }
                for (int e = -1; e <= 1; e += 2) {
                    // With scale 1 the bollards sit 2.9 from the crossing centre along its axis;
                    // with scale 2 they sit at 4.9.
                    double off = Math.max(2, 2 * sc) + 0.9;
                    int bx = (int) Math.floor(zx + pnx * (wid / 2 + 0.6) + axx * off * e);
                    int bz = (int) Math.floor(zz + pnz * (wid / 2 + 0.6) + axz * off * e);
                    if (sidewalkFree(bx, bz, 1)) {
                        world.set(bx, ground[idx(bx, bz)] + 1, bz, "realworldmc:potelet");
                        props++;
                    }
                }
            }
        }
        for (Osm.Feature f : feats) {
            if (!"way".equals(f.kind) || f.outers.isEmpty() || f.has("tunnel") || f.has("bridge")) continue;
            String hw = f.tag("highway");
            if (hw == null || "yes".equals(f.tag("area"))) continue;
            double rw = roadWidthM(hw) * sc;
            double[][] line = f.outers.get(0);
            if (line.length < 2) continue;
            // one-way streets: no-entry sign at the end the traffic leaves by
            String oneway = f.tag("oneway") != null ? f.tag("oneway") : f.tag("traffic:oneway");
            if (("yes".equals(oneway) || "-1".equals(oneway)) && Signals.rank(hw) >= 0
                    && urbanAt(line[0][0], line[0][1])) {
                // With oneway=yes the sign goes at the last node, and with -1 at the first. b is
                // the neighbouring node, so t points back into the way.
                boolean g = "yes".equals(oneway);
                double[] a = g ? line[line.length - 1] : line[0];
                double[] b = g ? line[line.length - 2] : line[1];
                double tx = b[0] - a[0], tz = b[1] - a[1], len = Math.hypot(tx, tz);
                // The end segment must exceed 6*scale, so the sign 3*scale in from the end stays
                // on it.
                if (len > 6 * sc) {
                    tx /= len; tz /= len;
                    double nx = -tz, nz = tx; // lateral
                    double px = a[0] + tx * (3 * sc) + nx * (rw / 2 + 1.3 * sc);
                    double pz = a[1] + tz * (3 * sc) + nz * (rw / 2 + 1.3 * sc);
                    int sx = (int) Math.floor(px), sz = (int) Math.floor(pz);
                    if (sidewalkFree(sx, sz, 3)) {
                        signPost(sx, sz, "panneau_sens_interdit", -tx, -tz, null);
                        signs++;
                    }
                }
            }
            // town entry and exit signs: sample the way and mark each point as built-up or not
            if (Signals.rank(hw) >= 1 || hw.equals("unclassified")) {
                double step = 8 * sc, run = 0; List<double[]> pts = new ArrayList<>();
                for (int k = 0; k + 1 < line.length; k++) {
                    double segLen = Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
                    if (segLen < 1e-6) continue;
                    double ux = (line[k + 1][0] - line[k][0]) / segLen, uz = (line[k + 1][1] - line[k][1]) / segLen;
                    // Starting at the distance left to the next multiple of step keeps the spacing
                    // even across vertices. With step 8 and run 13, the first sample in this
                    // segment sits at 3.
                    for (double tt = (step - (run % step)) % step; tt < segLen; tt += step) {
                        double sx0 = line[k][0] + ux * tt, sz0 = line[k][1] + uz * tt;
                        pts.add(new double[]{sx0, sz0, ux, uz, builtAround(sx0, sz0) >= 10 ? 1 : 0});
                    }
                    run += segLen;
                }
                if (Boolean.getBoolean("realworld.debugSignals")) {
                    int nTown = 0; for (double[] tp : pts) nTown += (int) tp[4];
                    System.out.println("[agglom\u00e9ration] route " + hw + " : " + (pts.size() * 8) + " m, dont "
                            + (nTown * 8) + " m en ville");
                }
                // two smoothing passes: short inner runs take the state of their neighbours
                for (int pass = 0; pass < 2; pass++) {
                    // Only inner runs can flip; the first and last runs keep their state. A town
                    // run shorter than 150 becomes rural, and a rural run shorter than 500 becomes
                    // town. The second pass re-checks runs after the first pass has merged
                    // neighbours.
                    for (int a = 0; a < pts.size(); ) {
                        int b = a; while (b + 1 < pts.size() && pts.get(b + 1)[4] == pts.get(a)[4]) b++;
                        // Lengths count 8 per sample whatever the scale.
                        double len = (b - a + 1) * 8; boolean tw = pts.get(a)[4] == 1;
                        if (a > 0 && b < pts.size() - 1 && len < (tw ? 150 : 500))
                            for (int g = a; g <= b; g++) pts.get(g)[4] = tw ? 0 : 1;
                        a = b + 1;
                    }
                }
                for (int k = 1; k < pts.size(); k++) {
                    if (pts.get(k)[4] == pts.get(k - 1)[4]) continue;
                    int before = 0, after = 0;
                    for (int g = k - 1; g >= 0 && pts.get(g)[4] == pts.get(k - 1)[4]; g--) before++;
                    for (int g = k; g < pts.size() && pts.get(g)[4] == pts.get(k)[4]; g++) after++;
                    boolean beforeRural = pts.get(k - 1)[4] == 0;
                    if (Boolean.getBoolean("realworld.debugSignals"))
                        System.out.println("[agglom\u00e9ration] transition " + hw + " : avant "
                            + before * 8 + " m, apr\u00e8s " + after * 8 + " m, "
                            + (beforeRural ? "campagne\u2192ville" : "ville\u2192campagne"));
                    // at least 400 m of countryside and 60 m of town around the change
                    boolean long3 = (beforeRural ? before : after) * 8 >= 400
                            && (beforeRural ? after : before) * 8 >= 60;
                    if (!long3) continue;
                    double[] pk = pts.get(k);
                    int bgx = (int) pk[0], bgz = (int) pk[1];
                    if (!inGrid(bgx, bgz)) continue;
                    boolean enter = pk[4] == 1;
                    String town = townAt(feats, pk[0], pk[1]);
                    if (Boolean.getBoolean("realworld.debugSignals"))
                        System.out.println("[agglom\u00e9ration] " + hw + " " + f.tag("name") + " en " + (int) pk[0]
                            + " " + (int) pk[1] + " : " + (enter ? "entr\u00e9e" : "sortie")
                            + " (" + town + "), " + pts.size() + " points");
                    // one sign for each direction of travel
                    for (int dir = -1; dir <= 1; dir += 2) {
                        double txx = pk[2] * dir, tzz = pk[3] * dir;
                        // Samples point along the way's node order. With dir 1, traffic moves from
                        // point k-1 into point k, so it enters town exactly when point k is
                        // built-up; dir -1 reverses this.
                        boolean towardTown = enter == (dir == 1);
                        double nx2 = -tzz, nz2 = txx; // lateral
                        int sx = (int) Math.floor(pk[0] + nx2 * (rw / 2 + 1.5 * sc));
                        int sz = (int) Math.floor(pk[1] + nz2 * (rw / 2 + 1.5 * sc));
                        if (sidewalkFree(sx, sz, 3)) {
                            signPost(sx, sz, towardTown ? "panneau_entree" : "panneau_sortie", -txx, -tzz, town);
                            signs++;
                            // speed limit further on when leaving town on a major road
                            if (!towardTown && Signals.rank(hw) >= 2) {
                                // Placed 30*scale further on in the same direction of travel, on
                                // the same side.
                                int sx2 = (int) Math.floor(pk[0] + txx * (30 * sc) + nx2 * (rw / 2 + 1.5 * sc));
                                int sz2 = (int) Math.floor(pk[1] + tzz * (30 * sc) + nz2 * (rw / 2 + 1.5 * sc));
                                if (sidewalkFree(sx2, sz2, 3)) {
                                    signPost(sx2, sz2, "panneau_80", -txx, -tzz, null);
                                    signs++;
                                }
                            }
                        }
                    }
                }
            }

            // sidewalk furniture at a regular spacing, alternating sides
            if (!sidewalkRoad(hw) && !hw.equals("pedestrian")) continue;
            // Pedestrian ways put furniture inside the way, at least 1.5 from the centre line;
            // other roads place it 0.6 beyond the carriageway edge.
            double off = "pedestrian".equals(hw) ? Math.max(1.5, rw / 2 - 1) : rw / 2 + 0.6;
            double along = 0;
            int parity = 0;
            for (int k = 0; k + 1 < line.length; k++) {
                double segLen = Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
                // The double modulo keeps the first offset in [0, 45*scale) even once along passes
                // 17*scale. With scale 1 and along 30 this segment starts at t = 32 and then steps
                // by 22.5.
                for (double t = ((17 * sc - along) % (45 * sc) + 45 * sc) % (45 * sc); t < segLen;
                     t += 22.5 * sc) {
                    // Parity counts every sample, including rural and blocked ones, so the side
                    // and the furniture pattern stay fixed along the way.
                    parity++;
                    double mx2 = line[k][0] + (line[k + 1][0] - line[k][0]) * t / segLen;
                    double mz2 = line[k][1] + (line[k + 1][1] - line[k][1]) * t / segLen;
                    if (!urbanAt(mx2, mz2)) continue;
                    int side = parity % 2 == 0 ? 1 : -1;
                    int[] c = roadside(line[k], line[k + 1], t, off, side);
                    if (c == null || !sidewalkFree(c[0], c[1], 2)) continue;
                    // On roads, parity 1 to 10 gives: nothing, hydrant, nothing, bin, nothing,
                    // bin, hydrant, bin, nothing, bin. Pedestrian ways get a bin every third
                    // sample and a planter otherwise.
                    String state = "pedestrian".equals(hw) ? (parity % 3 == 0 ? "poubelle" : "jardiniere")
                            : (parity % 5 == 2 ? "borne_incendie" : (parity % 2 == 0 ? "poubelle" : null));
                    if (state == null) continue;
                    // mapped bins replace the generated ones
                    if (realBins && state.equals("poubelle")) continue;
                    int g = ground[idx(c[0], c[1])];
                    world.set(c[0], g + 1, c[1], "realworldmc:" + state);
                    props++;
                }
                // along carries the distance covered into the next segment's start offset.
                along += segLen;
            }
        }

        // bicycle rack on the nearest roadside cell for a share of shops and amenities,
        // unless racks come from the map
        l3:
        for (Osm.Feature f : feats) {
            if (f.point == null || !(f.has("shop") || f.has("amenity"))) continue;
            if (Architecture.rnd(f.id, 43) >= 0.25) continue;
            if (realBikes) continue;
            int fx = (int) Math.floor(f.point[0]), fz = (int) Math.floor(f.point[1]);
            // Searches rings of growing radius from 1 to 6. The first matching cell takes the
            // rack, and the loop moves on to the next feature.
            for (int r = 1; r <= 6; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring by ring
                int x = fx + dx, z = fz + dz;
                if (!sidewalkFree(x, z, 2) || roadMask[idx(x, z)] != 1) continue;
                // Faces north when the offset lies mostly along x, and east otherwise.
                String facing = Math.abs(dx) >= Math.abs(dz) ? "north" : "east";
                world.set(x, ground[idx(x, z)] + 1, z, "realworldmc:arceau_velo[facing=" + facing + "]");
                props++;
                continue l3;
            }
        }
        job.log(signs + " panneaux de signalisation, " + props + " \u00e9l\u00e9ments de mobilier urbain");
    }

}
