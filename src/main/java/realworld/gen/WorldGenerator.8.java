package realworld.gen;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleToIntFunction;
import java.util.function.IntBinaryOperator;
import realworld.data.Osm;
import realworld.geo.Raster;
import realworld.live.VehicleType;
import realworld.world.BlockWorld;

/** Turns a {@link Settings} into a {@link BlockWorld}. */
public final class WorldGenerator {

    private final Settings s;
    private BlockWorld world = new BlockWorld();

    // ---- canvas / working grid ----
    private int gx0, gz0;            // MC coords of grid (0,0)
    private int W, H;

    // ---- per-cell model (canvas coords = mcX - gx0) ----
    private int[] ground;            // surface top y
    private int[] waterTop;          // Integer.MIN_VALUE if land
    private boolean[] paved;         // paved surface
    private int[] occupant;          // what occupies a cell, negative if free
    private final List<long[]> connectables = new ArrayList<>();
    private byte[] roadMask;         // road marking per cell, 2 = road

    /** When set, ground heights come from {@code rawGround} rather than {@code groundAt}. */
    private boolean earth = false;

    /** Entrances that already got a ramp down to an underground parking level. */
    private final Set<double[]> usedEntrances = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Marked-bay underground parking level below a parking polygon, with up to two ramps
     * down from the given entrances.
     *
     * <p>The bays are laid out in the polygon's own frame, so a bent or rotated lot gets
     * its rows along its main axis.</p>
     *
     * @param lowMax upper bound for the reference height the level is dug below
     */
    private void undergroundParkingAt(Osm.Feature f, List<double[]> entrances, int lowMax) {
        double[][] ring = f.outers.get(0);
        // Area in real square metres.
        double sc = s.scale;
        // Lots under 150 square metres get no parking level.
        if (Math.abs(Raster.area(ring)) / (sc * sc) < 150) return;
        IntBinaryOperator G = (x, z) -> earth ? rawGround(x, z) : groundAt(x, z);
        double[] c = Raster.centroid(ring);
        int lowest = G.applyAsInt((int) Math.floor(c[0]), (int) Math.floor(c[1]));
        // Only about 24 ring points are sampled: a 100-vertex ring steps by 4. The centroid counts
        // as one sample.
        for (int i = 0; i < ring.length; i += Math.max(1, ring.length / 24))
            lowest = Math.min(lowest, G.applyAsInt((int) Math.floor(ring[i][0]), (int) Math.floor(ring[i][1])));
        lowest = Math.min(lowest, lowMax);
        // The floor sits 7 below the lowest sampled ground, with the room at F+1..F+3 and the
        // ceiling at F+4.
        int F = lowest - 7;

        double[] fr = frame(ring);
        // The main axis is snapped to the nearest of x or z. Exactly one of ax and az is nonzero,
        // so the bay rows run along the block grid.
        double ax = Math.abs(fr[2]) >= Math.abs(fr[3]) ? Math.signum(fr[2]) : 0;
        double az = ax == 0 ? Math.signum(fr[3]) : 0;

        // Bay width, bay depth and aisle width in real metres.
        int stallW = Math.max(3, (int) Math.round(2.5 * sc));
        int depth  = Math.max(4, (int) Math.round(5.0 * sc));
        int aisle  = Math.max(5, (int) Math.round(6.0 * sc));
        int period = 2 * depth + aisle;
        short white = world.id("minecraft:white_concrete");

        Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
            if (!inGrid(x, z)) return;
            int i = idx(x, z);
            // Unsampled cells may lie lower than the samples. Cells with ground below F+6, or with
            // water, are skipped so that at least one block stays above the ceiling.
            if (waterTop[i] != Integer.MIN_VALUE || ground[i] < F + 6) return;

            world.set(x, F - 1, z, "minecraft:stone");
            world.set(x, F, z, "minecraft:gray_concrete");
            // Cells near the ring become wall; the rest is a three-high room under a lit ceiling.
            boolean wall = Raster.distToRing(x + 0.5, z + 0.5, ring) < 1.2;
            for (int y = F + 1; y <= F + 3; y++)
                world.set(x, y, z, wall ? "minecraft:light_gray_concrete" : "minecraft:air");
            world.set(x, F + 4, z, Math.floorMod(x, 6) == 3 && Math.floorMod(z, 6) == 3
                    ? "minecraft:sea_lantern" : "minecraft:light_gray_concrete");
            if (wall) return;

            // Position in the polygon's frame: u along the rows, v across them.
            double px = x + 0.5 - c[0], pz = z + 0.5 - c[1];
            // The 1000 offset only shifts the phase of the bay pattern; floor and floorMod keep
            // the pattern continuous across negative values.
            int u = (int) Math.floor(px * ax + pz * az + 1000);
            int v = (int) Math.floor(-px * az + pz * ax + 1000);
            // v is split into periods of two back-to-back bay rows around one aisle. At scale 1
            // the stall is 3, the depth 5 and the aisle 6, so the period is 16: q 0..4 is row A,
            // 5..10 is the aisle and 11..15 is row B.
            int q = Math.floorMod(v, period);
            int stall = Math.floorDiv(u, stallW);
            int inStall = Math.floorMod(u, stallW);
            boolean rowA = q < depth, rowB = q >= depth + aisle;
            if (!(rowA || rowB)) return;
            // k is the depth into the bay counted from the shared back line, so rows A and B are
            // mirrored and both open onto the aisle.
            int k = rowA ? q : period - 1 - q;

            // The first column of every stall is painted white as the bay divider.
            if (inStall == 0) { world.set(x, F, z, white); return; }
            if (s.detail == Settings.Detail.LOW || !s.furniture || !s.modBlocks) return;
            long kt = f.id * 31L + stall * 1000003L + Math.floorDiv(v, period) * 15485863L + (rowA ? 0 : 7);
            // One car per bay at most, in the middle column at a fixed depth. It is kept only
            // where rnd(kt,1) is at most 0.6. kt mixes feature id, stall, period index and row, so
            // each bay gets the same result on every run.
            if (inStall != 1 || k != Math.max(0, (depth - 4) / 2) || Architecture.rnd(kt, 1) > 0.6) return;
            // (bx,bz) points towards increasing v. It is flipped for row B, so d always points
            // from the back line towards the aisle.
            double bx = -az, bz = ax, dx = rowA ? bx : -bx, dz = rowA ? bz : -bz;
            world.mob("realworldmc:car", x + 0.5 + ax * 0.5 + dx * 1.5, F + 1, z + 0.5 + az * 0.5 + dz * 1.5,
                    (float) Math.toDegrees(Math.atan2(dx, -dz)),
                    VehicleType.parked(Architecture.rnd(kt, 7), urbanAt(x, z), true).spawnData());
        });

        // Up to two ramps, from entrances inside or near the ring.
        int ramps = 0;
        for (double[] e : entrances) {
            if (ramps >= 2) break;
            // Entrances inside the ring count as distance 0. Outside ones may be up to 25 real
            // metres away.
            double d = Raster.inside(e[0], e[1], ring) ? 0 : Raster.distToRing(e[0], e[1], ring);
            if (d > 25 * sc) continue;
            double dx = c[0] - e[0], dz = c[1] - e[1];
            // The ramp runs along the dominant axis towards the centroid.
            int ox = Math.abs(dx) >= Math.abs(dz) ? (int) Math.signum(dx) : 0, oz = ox == 0 ? (int) Math.signum(dz) : 0;
            if (ox == 0 && oz == 0) continue;
            int sx = (int) Math.floor(e[0]), sz = (int) Math.floor(e[1]);
            // Two steps per block of descent; no ramp where there is nothing to descend or too much.
            int gs = G.applyAsInt(sx, sz);
            // Each step descends half a block. Entrance ground at F+7 gives 14 steps, and the cap
            // of 60 allows at most 30 blocks of descent.
            int steps = 2 * (gs - F);
            if (steps <= 0 || steps > 60) continue;
            ramps++;
            // The set compares arrays by identity, so only this exact entrance array counts as
            // used, not another array with equal coordinates.
            usedEntrances.add(e);

            // Half a block down per step, until the floor is reached inside the ring.
            for (int k = 0; k < steps + 60; k++) {
                double top = Math.max(F + 1, gs + 1 - (k + 1) * 0.5);
                int bx = sx + ox * k, bz = sz + oz * k;
                boolean in = Raster.inside(bx + 0.5, bz + 0.5, ring)
                        && Raster.distToRing(bx + 0.5, bz + 0.5, ring) > 2.0;
                for (int w = -2; w <= 2; w++) {
                    // (oz,-ox) is perpendicular to the ramp. The ramp is 5 wide and the outer two
                    // columns are walls.
                    int x = bx + oz * w, z = bz - ox * w;
                    if (!inGrid(x, z)) continue;
                    int i = idx(x, z), g = ground[i];
                    // Subtracting 0.01 makes a whole top such as F+3.0 use base F+2 with a full
                    // block. A top of F+2.5 also uses base F+2, but with a bottom slab.
                    int base = (int) Math.floor(top - 0.01);
                    if (Math.abs(w) == 2) {
                        // Side walls, outside the ring only.
                        if (!Raster.inside(x + 0.5, z + 0.5, ring))
                            for (int y = base - 1; y <= Math.max(g, base + 3); y++)
                                world.set(x, y, z, "minecraft:light_gray_concrete");
                        continue;
                    }
                    world.set(x, base - 1, z, "minecraft:stone");
                    world.set(x, base, z, top - base > .75 ? "minecraft:gray_concrete"
                            : "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
                    // Near the mouth the air is cleared up to g+2, so the ramp cuts open through
                    // the surface.
                    for (int y = base + 1; y <= Math.max(base + 3, top >= g - 1 ? g + 2 : base + 3); y++)
                        world.set(x, y, z, "minecraft:air");
                    // Ceiling over the ramp where the ground is above it.
                    if (base + 4 < g) world.set(x, base + 4, z,
                            top <= F + 1 ? "minecraft:light_gray_concrete" : "minecraft:light_gray_concrete");
                }
                if (top <= F + 1 && in) break;
            }
            // Parking sign beside the ramp entrance.
            if (s.modBlocks) {
                // The sign stands 3 blocks to the side and one step back from the entrance. It is
                // placed only off the road, on a free cell, with air above the ground.
                int px = sx - oz * 3 - ox, pz = sz + ox * 3 - oz;
                if (inGrid(px, pz) && roadMask[idx(px, pz)] != 2 && occupant[idx(px, pz)] < 0
                        && world.isAir(px, ground[idx(px, pz)] + 1, pz))
                    signPost(px, pz, "panneau_parking", -ox, -oz, null);
            }
        }
    }

    private static boolean sidewalkRoad(String hw) {
        // A null highway tag gets no sidewalk.
        if (hw == null) return false;
        return switch (hw) {
            case "primary", "secondary", "tertiary", "residential", "unclassified" -> true;
            default -> false;
        };
    }

    /**
     * Dashed central lane line.
     *
     * <p>The phase is carried along the whole line, including across segment joins.</p>
     */
    private void centerLine(double[][] line) {
        short white = world.id("minecraft:white_concrete");
        double acc = 0, dash = 3.0 * s.scale, gap = 3.0 * s.scale;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Sampling every half block keeps diagonal dashes without holes.
            for (double t = 0; t < len; t += 0.5) {
                // The phase carries acc across vertices. At scale 1, dash and gap are 3 each, so
                // phase 0..3 of every 6 is painted.
                double phase = (acc + t) % (dash + gap);
                if (phase >= dash) continue;
                int x = (int) Math.floor(a[0] + (b[0] - a[0]) * t / len);
                int z = (int) Math.floor(a[1] + (b[1] - a[1]) * t / len);
                if (inGrid(x, z) && waterTop[idx(x, z)] == Integer.MIN_VALUE)
                    world.set(x, ground[idx(x, z)], z, white);
            }
            acc += len;
        }
    }

    /**
     * The station along a line where {@code (px,pz)} is closest to it, the line's length,
     * and the distance to it.
     */
    private static double[] along(double[][] line, double px, double pz) {
        double acc = 0, bd = Double.MAX_VALUE, bs = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double dx = b[0] - a[0], dz = b[1] - a[1], len = Math.hypot(dx, dz);
            if (len < 1e-9) continue;
            // The projection is clamped to the segment. Zero-length segments are skipped, and on
            // ties the earlier segment wins. A line with fewer than two points returns {0, 0,
            // Double.MAX_VALUE}.
            double t = Math.max(0, Math.min(len, ((px - a[0]) * dx + (pz - a[1]) * dz) / len));
            double qx = a[0] + dx * t / len, qz = a[1] + dz * t / len;
            double d = Math.hypot(px - qx, pz - qz);
            if (d < bd) { bd = d; bs = acc + t; }
            acc += len;
        }
        return new double[]{bs, acc, bd};
    }

    /** Ground height under a point. */
    private int groundAny(double[] pt) {
        int x = (int) Math.floor(pt[0]), z = (int) Math.floor(pt[1]);
        return earth ? rawGround(x, z) : groundAt(x, z);
    }

    /**
     * Catenary masts with transverse arms along a rail line; with mod blocks on the
     * {@code earth} pass, overhead wires are spanned between consecutive masts.
     */
    private void catenaryMasts(double[][] line, double width, int tracks, double gauge, boolean tram) {
        List<double[]> masts = new ArrayList<>();   // posts actually set, in track order
        double step = Math.max(16.0, 30.0 * s.scale);
        double acc = 0; int armH = Math.max(5, (int) Math.round(6.0 * s.scale));
        double out = width / 2.0 + 1.5;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k], b = line[k + 1];
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            if (len < 1e-6) continue;
            double ux = (b[0] - a[0]) / len, uz = (b[1] - a[1]) / len;
            double nx = -uz, nz = ux;
            // Continues the spacing across vertices. With step 30 and acc 50, the first mast on
            // this segment is at t=10, which is 60 along the line.
            for (double t = (step - acc % step) % step; t < len; t += step) {
                double px = a[0] + ux * t, pz = a[1] + uz * t;
                int mx = (int) Math.floor(px + nx * out), mz = (int) Math.floor(pz + nz * out);
                // Masts are not set on water or occupied cells. Those gaps leave missing entries
                // in masts.
                if (!inGrid(mx, mz) || waterTop[idx(mx, mz)] != Integer.MIN_VALUE
                        || occupant[idx(mx, mz)] >= 0) continue;
                int g = ground[idx(mx, mz)], top = g + armH;
                masts.add(new double[]{px, pz, nx, nz, g + 1});
                for (int y = g + 1; y <= top; y++) world.set(mx, y, mz, "minecraft:iron_bars");
                // The arm reaches across the track, only through air.
                for (double d = out - 1.0; d >= -width / 2.0; d -= 0.7) {
                    int ax = (int) Math.floor(px + nx * d), az = (int) Math.floor(pz + nz * d);
                    if (inGrid(ax, az) && world.isAir(ax, top, az))
                        world.set(ax, top, az, "minecraft:iron_bars");
                }
            }
            acc += len;
        }
        // Wires are only added on the earth pass with mod blocks.
        if (!earth || !s.modBlocks) return;
        int wireH = Math.max(4, (int) Math.round(5.0 * s.scale));
        for (int i = 0; i + 1 < masts.size(); i++) {
            double[] a = masts.get(i), b = masts.get(i + 1);
            // Spans longer than three mast steps, left by skipped masts, get no wire.
            if (Math.hypot(b[0] - a[0], b[1] - a[1]) > 3 * Math.max(16.0, 30.0 * s.scale)) continue;
            for (int t = 0; t < (tram ? 1 : tracks); t++) {
                // The tracks are centred on the line. Two tracks with gauge g get offsets -g/2 and
                // +g/2, and a tram gets only the first.
                double off = (t - (tracks - 1) / 2.0) * gauge;
                double ax = a[0] + a[2] * off, az = a[1] + a[3] * off;
                double bx = b[0] + b[2] * off, bz = b[1] + b[3] * off;
                double ay = a[4] + wireH + 0.6, by = b[4] + wireH + 0.6;
                world.mob("realworldmc:cable", ax, ay, az, 0,
                        String.format(Locale.ROOT, "%.2f,%.2f,%.2f,%.3f,%.0f",
                                bx - ax, by - ay, bz - az, 0.05, 40000.0));
            }
        }
    }

    /** Raised deck along a line; returns the deck y of every cell it covers. */
    private Map<Long, Integer> buildBridge(double[][] line, double width, String block) {
        int ya = groundAny(line[0]), yb = groundAny(line[line.length - 1]);
        int maxWater = Integer.MIN_VALUE, maxGround = Integer.MIN_VALUE;
        for (double[] p : line) {
            int x = (int) Math.floor(p[0]), z = (int) Math.floor(p[1]);
            // Land cells hold Integer.MIN_VALUE, so maxWater stays at that value unless some point
            // of the line is over water.
            if (inGrid(x, z)) maxWater = Math.max(maxWater, waterTop[idx(x, z)]);
        }
        double total = 0;
        for (int k = 0; k + 1 < line.length; k++)
            total += Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
        for (int k = 0; k + 1 < line.length; k++) {
            double len = Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
            for (double t = 0; t < len; t += 2)
                maxGround = Math.max(maxGround, groundAny(new double[]{
                        line[k][0] + (line[k + 1][0] - line[k][0]) * t / Math.max(1e-9, len),
                        line[k][1] + (line[k + 1][1] - line[k][1]) * t / Math.max(1e-9, len)}));
        }
        // Clearance above the highest water under the line, or else above the highest ground.
        int clear = maxWater != Integer.MIN_VALUE ? maxWater + 3 : maxGround + 5;
        double L = total;
        // The deck follows the line between the end heights, but rises one block per two along
        // from each end, up to the clearance. With both ends at 64, L=40 and clear=70, s=4 gives
        // 66 and s=20 gives 70.
        DoubleToIntFunction deckAt = sAlong -> {
            double lin = ya + (yb - ya) * (L <= 0 ? 0 : sAlong / L);
            double ramp = Math.min(ya + sAlong / 2.0, yb + (L - sAlong) / 2.0);
            return (int) Math.floor(Math.max(lin, Math.min(clear, ramp)));
        };

        short deckB = world.id(block);
        short railB = world.id("minecraft:stone_brick_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]");
        Map<Long, Integer> deck = new HashMap<>();       // cell key -> deck y
        Raster.thickLine(line, width, (x, z) -> {
            if (!inGrid(x, z)) return;
            double[] al = along(line, x + 0.5, z + 0.5);
            int d = deckAt.applyAsInt(al[0]), g = ground[idx(x, z)];
            world.set(x, d, z, deckB);
            // Low over dry land the deck is filled down to the ground; elsewhere it gets
            // one block of support.
            if (d - g <= 3 && waterTop[idx(x, z)] == Integer.MIN_VALUE) {
                for (int y = g + 1; y < d; y++) world.set(x, y, z, "minecraft:stone_bricks");
            } else world.set(x, d - 1, z, "minecraft:stone_bricks");
            for (int y = d + 1; y <= d + 3; y++) world.set(x, y, z, "minecraft:air");
            // x goes in the high 32 bits and z in the low 32 bits, the same as ck.
            deck.put((long) x << 32 ^ (z & 0xffffffffL), d);
            paved[idx(x, z)] = true;
            roadMask[idx(x, z)] = 2;
        });
        // Parapets on edge cells that stand clear of the ground.
        for (Map.Entry<Long, Integer> e : deck.entrySet()) {
            long k = e.getKey();
            int x = (int) (k >> 32), z = (int) k, d = e.getValue();
            // An edge cell is one that lacks any of its four neighbours on the deck.
            boolean edge = !deck.containsKey((long) (x + 1) << 32 ^ (z & 0xffffffffL))
                    || !deck.containsKey((long) (x - 1) << 32 ^ (z & 0xffffffffL))
                    || !deck.containsKey((long) x << 32 ^ ((z + 1) & 0xffffffffL))
                    || !deck.containsKey((long) x << 32 ^ ((z - 1) & 0xffffffffL));
            // Parapets are placed only where the ground is below the support block.
            if (!edge || !inGrid(x, z) || ground[idx(x, z)] >= d - 1) continue;
            world.set(x, d + 1, z, railB);
            connectables.add(new long[]{x, d + 1, z});
        }
        // Piers at regular steps along the centreline.
        double acc = 0, step = Math.max(6.0, 10.0 * s.scale);
        for (int k = 0; k + 1 < line.length; k++) {
            double[] p0 = line[k], p1 = line[k + 1];
            double len = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
            if (len < 1e-6) continue;
            // Piers are at least 6 blocks apart, and their phase runs on across vertices.
            for (double t = (step - acc % step) % step; t < len; t += step) {
                int x = (int) Math.floor(p0[0] + (p1[0] - p0[0]) * t / len);
                int z = (int) Math.floor(p0[1] + (p1[1] - p0[1]) * t / len);
                // A 2x2 pier from the ground up to just under the deck.
                for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
                    int xx = x + dx, zz = z + dz;
                    Integer dd = deck.get((long) xx << 32 ^ (zz & 0xffffffffL));
                    if (dd == null || !inGrid(xx, zz)) continue;
                    int g = ground[idx(xx, zz)];
                    // Piers are built only where the gap is more than 3 blocks. They stop under
                    // the support block at dd-1.
                    if (g < dd - 3)
                        for (int y = g; y < dd - 1; y++) world.set(xx, y, zz, "minecraft:stone_bricks");
                }
            }
            acc += len;
        }
        return deck;
    }

    // =======================================================================
    // Tunnels -- carved down through the land
    // =======================================================================

    /** Carved tunnel along a line; returns the floor y of every carved inner cell. */
    private Map<Long, Integer> buildTunnel(double[][] line, double width, String block) {
        int ya = groundAny(line[0]), yb = groundAny(line[line.length - 1]);
        double L = 0;
        for (int k = 0; k + 1 < line.length; k++)
            L += Math.hypot(line[k + 1][0] - line[k][0], line[k + 1][1] - line[k][1]);
        final double total = L;
        Map<Long, Integer> floor = new HashMap<>();
        short road = world.id(block), lining = world.id("minecraft:stone_bricks");
        short air = 0;
        // Two extra width gives one block of lining on each side of the carved part.
        Raster.thickLine(line, width + 2.0, (x, z) -> {
            if (!inGrid(x, z)) return;
            int i = idx(x, z); double[] al = along(line, x + 0.5, z + 0.5);
            // The floor is interpolated linearly between the ground heights at the two ends.
            int f = (int) Math.floor(ya + (yb - ya) * (total <= 0 ? 0 : al[0] / total));
            int g = ground[i];
            boolean inner = al[2] <= width / 2.0 + 0.01;
            // Where the ground is at most one above the floor, the cell is paved at ground level
            // and nothing is carved.
            if (g <= f + 1) {                       // ground not above the floor: pave, no carving
                if (inner && waterTop[i] == Integer.MIN_VALUE) {
                    world.set(x, g, z, road); paved[i] = true; roadMask[i] = 2;
                }
                return;
            }
            if (inner) {
                world.set(x, f, z, road);
                for (int y = f + 1; y <= f + 4; y++) world.set(x, y, z, air);
                // The ceiling lining is set only where the ground reaches f+5.
                if (g >= f + 5) world.set(x, f + 5, z, lining);
                floor.put((long) x << 32 ^ (z & 0xffffffffL), f);
            } else {
                for (int y = f; y <= Math.min(g, f + 5); y++) world.set(x, y, z, lining);
            }
        });
        // Ceiling lights every 8 blocks along the centreline.
        double acc = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] p0 = line[k], p1 = line[k + 1];
            double len = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
            if (len < 1e-6) continue;
            for (double t = (8 - acc % 8) % 8; t < len; t += 8) {
                int x = (int) Math.floor(p0[0] + (p1[0] - p0[0]) * t / len);
                int z = (int) Math.floor(p0[1] + (p1[1] - p0[1]) * t / len);
                Integer f = floor.get((long) x << 32 ^ (z & 0xffffffffL));
                if (f != null && inGrid(x, z) && ground[idx(x, z)] >= f + 5)
                    world.set(x, f + 5, z, "minecraft:sea_lantern");
            }
            acc += len;
        }
        return floor;
    }

    private static boolean underground(Osm.Feature f) {
        // A tunnel tag other than "no" wins. A bridge tag other than "no" then rules out a
        // negative layer.
        if (f.has("tunnel") && !"no".equals(f.tag("tunnel"))) return true;
        if (f.has("bridge") && !"no".equals(f.tag("bridge"))) return false;
        Double ly = Building.meters(f.tag("layer"));
        // A null layer means the feature is not underground.
        return ly != null && ly < 0;
    }

    // =======================================================================
    // Metro -- underground networks
    // =======================================================================

    private static final Set<String> METRO_KINDS = Set.of("subway", "light_rail", "tram");
    private static boolean isMetro(Osm.Feature f) {
        String rw = f.tag("railway");
        // Only open ways with at least two points qualify.
        return rw != null && METRO_KINDS.contains(rw) && "way".equals(f.kind)
                && !f.isClosed() && !f.outers.isEmpty() && f.outers.get(0).length >= 2
                && underground(f);
    }
    private static int metroTracks(Osm.Feature f) {
        Double tr = Building.meters(f.tag("tracks"));
        // Accepts 1..4 rounded, so "3" gives 3, while "6" or an absent tag gives 2.
        return tr != null && tr >= 1 && tr <= 4 ? (int) Math.round(tr) : 2;
    }
    private static long ck(int x, int z) { return (long) x << 32 ^ (z & 0xffffffffL); }
    /** Metro depth in blocks, scaled and held to 10..28. */
    private int metroDepth() { return (int) Math.max(10, Math.min(28, Math.round(16.0 * s.scale))); }


    private final Map<Long, Integer> metroLattice = new HashMap<>();

}
