package realworld.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import realworld.data.Osm;
import realworld.geo.Countries;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.live.NightLights;
import realworld.world.BlockWorld;

/**
 * Builds a {@link BlockWorld} from map data.
 */
public final class WorldGenerator {

    private final Settings s;
    private final Job job;
    private Projection p;
    private BlockWorld world = new BlockWorld();

    private int[] ground;          // surface y per cell
    private int[] occupant;        // footprint index per cell, negative when free
    private byte[] roadMask;
    private boolean realBins;
    private boolean realBikes;

    /** Four-neighbour offsets. */
    private static final int[][] N4W = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final int[] dbgDel = new int[3];

    /** Heritage features placed, summed over every street-life pass. */
    public static int heritagePlaced;

    /** Street life: mapped street furniture, then kiosks, market stalls,
     *  parking meters, heritage, delivery bays, commercial ports and
     *  garlands; logs a summary of what was placed. */
    private void streetLife(List<Osm.Feature> feats) {
        int bins = 0, bikes = 0;
        for (Osm.Feature f : feats) { String k = streetKind(f);
            if ("waste_basket".equals(k)) bins++; else if ("bicycle_parking".equals(k)) bikes++; }
        if (Boolean.getBoolean("realworld.debugStreetLife")) {
            Map<String, Integer> all = new TreeMap<>();
            for (Osm.Feature f : feats) {
                String k = streetKind(f);
                if (k == null && f.point != null && f.is("shop", "kiosk")) k = "kiosque";
                if (k != null && f.point != null && inGrid((int) Math.floor(f.point[0]),
                        (int) Math.floor(f.point[1]))) all.merge(k, 1, Integer::sum);
            }
            System.out.println("[données] " + all);
        }
        // These thresholds count every mapped feature, including ones outside the grid and
        // duplicates. The results are kept in fields, so they outlast this call.
        realBins = bins >= 15;
        realBikes = bikes >= 8;
        int terraces = terraces(feats);
        Map<String, Integer> counts = new TreeMap<>();
        Map<String, List<double[]>> done = new HashMap<>();
        for (Osm.Feature f : feats) {
            String k = streetKind(f);
            if (k == null || !inGrid((int) Math.floor(f.point[0]), (int) Math.floor(f.point[1]))) continue;
            // One fixture per 3 m per kind.
            if (duplicate(done.computeIfAbsent(k, q -> new ArrayList<>()), f.point, 3.0)) continue;
            // Outside urban areas only benches, drinking water, fuel,
            // marinas and memorials are placed.
            if (!urbanAt(f.point[0], f.point[1])
                    && !k.matches("bench|drinking_water|fuel|marina|memorial")) continue;
            String country = Countries.of(p.lat(f.point[1]), p.lon(f.point[0]));
            // Canada shares the US post-box style.
            boolean us = "USA".equals(country) || "CAN".equals(country);
            // Bollards stand on the sidewalk cell itself, never on the
            // carriageway.
            if (k.equals("bollard")) {
                int x = (int) Math.floor(f.point[0]), z = (int) Math.floor(f.point[1]);
                if (sidewalkFree(x, z, 2) && roadMask[idx(x, z)] != 2) {
                    world.set(x, ground[idx(x, z)] + 1, z, "realworldmc:potelet");
                    counts.merge(k, 1, Integer::sum);
                }
                continue;
            }
            // ATMs go into a facade, toilets into a cabin.
            if (k.equals("atm")) {
                if (facadeAtm(f.point)) counts.merge(k, 1, Integer::sum);
                continue;
            }
            if (k.equals("toilets")) {
                if (cabin(f.point, false)) counts.merge(k, 1, Integer::sum);
                continue;
            }
            if (k.equals("fuel")) {
                if (fuelStation(f.point)) counts.merge(k, 1, Integer::sum);
                continue;
            }
            // Marinas are counted by the number of boats placed, under their own key.
            if (k.equals("marina")) { counts.merge("bateaux", marina(f.point), Integer::sum); continue; }
            if (k.equals("memorial")) {
                if (memorial(f.point)) counts.merge(k, 1, Integer::sum);
                continue;
            }

            // Nearest free spot within about 3 m.
            int[] c = nearFree(f.point[0], f.point[1], (int) Math.ceil(3.0 * s.scale), 3);
            if (c == null) continue;
            int x = c[0], z = c[1], g = ground[idx(x, z)];
            int[] tr = towardRoad(x, z);
            // Facings toward the road and toward the walker.
            String toRoad = tr == null ? "south" : BuildingGenerator.facing(tr[0], tr[1]);
            String toWalk = tr == null ? "north" : BuildingGenerator.facing(-tr[0], -tr[1]);
            clearPlants(x, g + 1, g + 3, z);
            boolean ok = true;
            switch (k) {
                case "waste_basket" -> world.set(x, g + 1, z, "realworldmc:poubelle");
                case "drinking_water" -> world.set(x, g + 1, z,
                        "realworldmc:" + ("FRA".equals(country) ? "fontaine" : "fontaine_eau"));
                case "post_box" -> world.set(x, g + 1, z,
                        "realworldmc:" + (us ? "boite_lettres_us" : "boite_lettres")
                                + "[facing=" + toWalk + "]");
                case "recycling" -> world.set(x, g + 1, z,
                        "realworldmc:conteneur_verre[facing=" + toWalk + "]");
                case "charging_station" -> world.set(x, g + 1, z,
                        "realworldmc:borne_recharge[facing=" + toRoad + "]");
                case "bench" -> world.set(x, g + 1, z,
                        "realworldmc:banc[facing=" + toRoad + "]");
                case "info_map" -> world.set(x, g + 1, z,
                        "realworldmc:plan_quartier[facing=" + toWalk + "]");
                case "info_board" -> world.set(x, g + 1, z,
                        "realworldmc:panneau_info[facing=" + toWalk + "]");
                case "telephone" -> world.set(x, g + 1, z,
                        "realworldmc:borne_telephone[facing=" + toWalk + "]");
                case "bicycle_parking", "bicycle_rental" -> {
                    // Rental: a terminal then docks; parking: a row of hoops.
                    // Both run along the kerb while the sidewalk lasts.
                    boolean station = k.equals("bicycle_rental");
                    // Hoops and docks run perpendicular to the road direction, along x when there
                    // is none.
                    int ax = tr == null ? 1 : Math.abs(tr[1]), az = tr == null ? 0 : Math.abs(tr[0]);
                    String hoop = tr != null && tr[0] == 0 ? "east" : "north";
                    for (int i = 0, total = station ? 5 : 3; i < total; i++) {
                        int xx = x + ax * i, zz = z + az * i;
                        // The first cell is already free from nearFree. Later cells stop at the
                        // first one that is not free sidewalk.
                        if (i > 0 && !sidewalkFree(xx, zz, 2)) break;
                        int gg = ground[idx(xx, zz)];
                        world.set(xx, gg + 1, zz, station && i == 0
                                ? "realworldmc:borne_velo[facing=" + toWalk + "]"
                                : station
                                ? "realworldmc:dock_velo[bike=" + (Architecture.rnd(f.id + i, 99) < 0.6)
                                        + ",facing=" + toWalk + "]"
                                : "realworldmc:arceau_velo[facing=" + hoop + "]");
                    }
                }
                // Kinds without a fixture here are neither placed nor counted.
                default -> { ok = false; }
            }
            if (ok) counts.merge(k, 1, Integer::sum);
            // Debug: where the first few of each kind landed.
            if (ok && Boolean.getBoolean("realworld.debugStreetLife")
                    && counts.get(k) <= 2)
                System.out.printf(Locale.ROOT, "[mobilier ici] %s %.6f,%.6f%n", k,
                        p.lat(z), p.lon(x));
        }

        // Kiosk cabins for shop=kiosk and amenity=kiosk points on free ground.
        List<double[]> kiosks = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.point == null || !(f.is("shop", "kiosk") || f.is("amenity", "kiosk"))) continue;
            int x = (int) Math.floor(f.point[0]), z = (int) Math.floor(f.point[1]);
            // The kiosk's own cell must be unoccupied, and kiosks within 4 m of an earlier one are
            // dropped.
            if (inGrid(x, z) && occupant[idx(x, z)] < 0 && !duplicate(kiosks, f.point, 4.0)
                    && cabin(f.point, true)) counts.merge("kiosque", 1, Integer::sum);
        }
        counts.merge("étals", markets(feats), Integer::sum);
        counts.merge("horodateurs", parkingMeters(feats), Integer::sum);
        int hp = heritage(feats);
        // This static total accumulates across every pass and is never reset here.
        heritagePlaced += hp;
        counts.merge("patrimoine", hp, Integer::sum);
        counts.merge("livraisons", deliveryBays(feats), Integer::sum);
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.println("[livraisons] " + Arrays.toString(dbgDel));
        counts.merge("conteneurs", commercialPorts(feats), Integer::sum);
        counts.merge("guirlandes", garlands(feats), Integer::sum);
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.println("[vie de rue] " + counts + " poubelles " + bins
                    + " arceaux " + bikes);
        job.log("Vie de rue : " + terraces + " terrasses, mobilier réel " + counts
                + (realBins ? " (poubelles réelles)" : "")
                + (realBikes ? " (arceaux réels)" : ""));
    }

    /** Facade ATM: set into the nearest building wall within about 5 m that
     *  faces free sidewalk. Returns false when there is none. */
    private boolean facadeAtm(double[] pt) {
        int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
        int bx = 0, bz = 0, fxy = 0, fzy = 0, bd = Integer.MAX_VALUE,
                a = (int) Math.ceil(5.0 * s.scale);
        for (int dx = -a; dx <= a; dx++) for (int dz = -a; dz <= a; dz++) {
            int x = fx + dx, z = fz + dz;
            // Only building cells are candidates. Cells no nearer than the best so far are
            // skipped, so among equal distances the first one scanned wins.
            if (!inGrid(x, z) || occupant[idx(x, z)] < 0 || dx * dx + dz * dz >= bd) continue;
            for (int[] d : N4W) {
                int sx = x + d[0], sz = z + d[1];
                if (!sidewalkFree(sx, sz, 2)) continue;
                // Needs a solid wall at that height, not air or a door.
                String wall = world.getState(x, ground[idx(sx, sz)] + 2, z);
                if (wall.equals("minecraft:air") || wall.contains("door")) continue;
                bd = dx * dx + dz * dz; bx = x; bz = z; fxy = d[0]; fzy = d[1];
                // The first qualifying side of a cell is used and the others are not compared.
                break;
            }
        }
        if (bd == Integer.MAX_VALUE) return false;
        world.set(bx, ground[idx(bx + fxy, bz + fzy)] + 2, bz,
                "realworldmc:distributeur[facing="
                        + BuildingGenerator.facing(fxy, fzy) + "]");
        return true;
    }

    /** Two-bay cabin (kiosk or toilets) on level free sidewalk, searched in
     *  rings up to 6 cells around the point and built away from the road.
     *  Returns true when placed. */
    private boolean cabin(double[] pt, boolean kiosk) {
        int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
        for (int r = 0; r <= 6; r++) for (int dx = -r; dx <= r; dx++)
        for (int dz = -r; dz <= r; dz++) {
            // Only cells on the ring at Chebyshev distance r are tried, so nearer rings always
            // win. r = 0 is the point itself.
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            int x = fx + dx, z = fz + dz;
            int[] tr0 = towardRoad(x, z);
            if (tr0 == null) continue; // no road direction from here
            int wx = -tr0[0], wz = -tr0[1];           // away from the road
            // The road direction's components are swapped, so the second bay runs along the kerb
            // rather than toward it.
            int ax = Math.abs(tr0[1]), az = Math.abs(tr0[0]);
            int g0 = inGrid(x, z) ? ground[idx(x, z)] : 0;
            // Two cells deep when there is room, otherwise one.
            int depth = 0;
            // Depth 2 is tried before 1. The check covers one cell beyond the built depth (j up to
            // dd), so the cell past the face must also be free sidewalk at the same height.
            for (int dd = 2; dd >= 1 && depth == 0; dd--) {
                boolean good = true;
                for (int i = 0; i < 2 && good; i++)
                    for (int j = 0; j <= dd && good; j++) {
                        int xx = x + ax * i + wx * j, zz = z + az * i + wz * j;
                        // Every cell must sit exactly at g0, so cabins go only on level ground.
                        good = sidewalkFree(xx, zz, 4) && ground[idx(xx, zz)] == g0;
                    }
                if (good) depth = dd;
            }
            if (depth == 0) continue;
            String front = BuildingGenerator.facing(wx, wz);
            for (int i = 0; i < 2; i++) for (int j = 0; j < depth; j++) {
                int xx = x + ax * i + wx * j, zz = z + az * i + wz * j;
                // The face is the row farthest from the road.
                boolean face = j == depth - 1;
                if (kiosk) {
                    world.set(xx, g0 + 1, zz, "minecraft:green_terracotta");
                    world.set(xx, g0 + 2, zz, face
                            ? "minecraft:chiseled_bookshelf[facing=" + front
                              + ",slot_0_occupied=true,slot_1_occupied=true,"
                              + "slot_2_occupied=true,slot_3_occupied=true,"
                              + "slot_4_occupied=false,slot_5_occupied=true]"
                            : "minecraft:green_terracotta");
                    world.set(xx, g0 + 3, zz, "minecraft:waxed_oxidized_cut_copper");
                    world.set(xx, g0 + 4, zz, "minecraft:waxed_oxidized_cut_copper_slab"
                            + "[type=bottom,waterlogged=false]");
                } else {
                    // Only the first bay's face cell gets the two-high door. Every other cell is
                    // solid wall.
                    if (face && i == 0) {
                        world.set(xx, g0 + 1, zz, "minecraft:iron_door[facing="
                                + BuildingGenerator.facing(-wx, -wz)
                                + ",half=lower,hinge=left,open=false,powered=false]");
                        world.set(xx, g0 + 2, zz, "minecraft:iron_door[facing="
                                + BuildingGenerator.facing(-wx, -wz)
                                + ",half=upper,hinge=left,open=false,powered=false]");
                    } else {
                        world.set(xx, g0 + 1, zz, "minecraft:light_gray_concrete");
                        world.set(xx, g0 + 2, zz, "minecraft:light_gray_concrete");
                    }
                    world.set(xx, g0 + 3, zz, "minecraft:smooth_stone_slab"
                            + "[type=bottom,waterlogged=false]");
                }
            }
            return true;
        }
        return false;
    }

    /** Market stalls from market=yes points and marketplace centroids: up to
     *  four rows laid along the axis with the longer sidewalk run. Colour and
     *  variant hash the feature id; open or closed follows the local time.
     *  Returns the number of stalls placed. */
    private int markets(List<Osm.Feature> feats) {
        int n = 0;
        // One timestamp for the whole pass, so every market's open state is judged at the same
        // moment.
        long now = System.currentTimeMillis();
        List<double[]> seen = new ArrayList<>();
        for (Osm.Feature f : feats) {
            double[] pt = f.point != null ? f.point
                    : f.is("amenity", "marketplace") && !f.outers.isEmpty()
                    ? Raster.centroid(f.outers.get(0)) : null;
            // Prints every market candidate, including duplicates and those outside the grid.
            if (pt != null && (f.is("market", "yes") || f.is("amenity", "marketplace"))
                    && Boolean.getBoolean("realworld.debugStreetLife"))
                System.out.printf(Locale.ROOT, "[marché] %s %.6f,%.6f%n",
                        f.tag("name"), p.lat(pt[1]), p.lon(pt[0]));
            if (pt == null || !(f.is("market", "yes") || f.is("amenity", "marketplace")))
                continue;
            // Markets within 10 m of one already seen are dropped, before the grid check.
            if (duplicate(seen, pt, 10.0)) continue;
            int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
            if (!inGrid(fx, fz)) continue;
            // One variant for the whole market.
            int var = (int) Math.floorMod(Architecture.mix(f.id + 17L), 4L);
            boolean out = NightLights.marketOpen(var,
                    p.lat(fz), p.lon(fx), now);
            // Axis along the longest sidewalk run through the market point.
            int bestAx = 1, bestLen = -1;
            for (int[] a : new int[][] {{1, 0}, {0, 1}}) {
                int len = 0;
                for (int i = -10; i <= 10; i++)
                    if (sidewalkFree(fx + a[0] * i, fz + a[1] * i, 3)) len++;
                // bestLen starts at -1 so the x axis is always taken first. z wins only with a
                // strictly longer run.
                if (len > bestLen) { bestLen = len; bestAx = a[0]; }
            }
            // (ax, az) is the row axis and (nx, nz) the perpendicular that rows step along. For
            // the x axis that is ax = 1, az = 0, nx = 0, nz = 1.
            int ax = bestAx, az = 1 - bestAx, nx = az, nz = ax, rows = 0;
            for (int k = 0; k < 9 && rows < 4; k++) {
                // Row offsets alternate around the market point: 0, -3, 3, -6, 6, -9, 9, -12, 12.
                // dir points back toward the centre row, which for offset 0 is taken as -1.
                int off = (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2) * 3;
                int cx = fx + nx * off, cz = fz + nz * off, dir = off >= 0 ? -1 : 1;
                // Stalls fill the longest run of usable cells along the row.
                List<int[]> run = new ArrayList<>(), bestRun = new ArrayList<>();
                // The loop runs one step past the last usable index. i = 9 is always rejected,
                // which closes the final run so it can still become bestRun.
                for (int i = -8; i <= 9; i++) {
                    int x = cx + ax * i, z = cz + az * i;
                    boolean ok = i <= 8 && sidewalkFree(x, z, 3)
                            && sidewalkFree(x + nx * dir, z + nz * dir, 3)
                            && (!inGrid(x, z) || roadMask[idx(x, z)] != 2);
                    if (ok) run.add(new int[] {x, z});
                    else { if (run.size() > bestRun.size()) bestRun = run; run = new ArrayList<>(); }
                }
                if (bestRun.size() >= 3) {
                    // Long runs are trimmed to their middle 8 cells. A run of 12 keeps indices 2
                    // to 9.
                    if (bestRun.size() > 8) bestRun = bestRun.subList((bestRun.size() - 8) / 2, (bestRun.size() - 8) / 2 + 8);
                    String face = BuildingGenerator.facing(nx * dir, nz * dir);
                    for (int[] c : bestRun) {
                        // Colour is 0..3 per stall, derived from the feature id and the cell
                        // coordinates.
                        int color = (int) Math.floorMod(Architecture.mix(f.id * 31L + c[0] * 7L + c[1]), 4L);
                        world.set(c[0], ground[idx(c[0], c[1])] + 1, c[1],
                                "realworldmc:etal[color=" + color + ",facing=" + face
                                        + ",out=" + out + ",var=" + var + "]");
                        n++;
                    }
                    rows++;
                }
            }
        }
        return n;
    }

    /** Light garlands strung between facing buildings across shopping
     *  streets, every 14 m along axis-aligned road segments; their state
     *  comes from NightLights.festive. Returns the number of lines. */
    private int garlands(List<Osm.Feature> feats) {
        // Commercial density per ~16 m cell from shop POIs.
        Map<Long, Integer> shops = new HashMap<>();
        for (Osm.Feature f : feats) if (f.point != null && f.has("shop"))
            shops.merge(cell32((int) Math.floor(f.point[0] / (16.0 * s.scale)),
                    (int) Math.floor(f.point[1] / (16.0 * s.scale))), 1, Integer::sum);
        // Without any shop POIs no garlands are placed.
        if (shops.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        int lines = 0;
        for (Osm.Feature f : feats) {
            // The 250-line cap skips rather than breaks, so the remaining features are still
            // iterated.
            if (lines >= 250 || !"way".equals(f.kind) || f.outers.isEmpty()) continue;
            String hw = f.tag("highway");
            if (hw == null || !(sidewalkRoad(hw) || hw.equals("pedestrian"))
                    || f.has("tunnel") || f.has("bridge")) continue;
            double[][] l = f.outers.get(0);
            double half = roadWidthM(hw) * s.scale / 2.0;
            double acc = 0;
            for (int k = 0; k + 1 < l.length; k++) {
                double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                // Near-zero segments are skipped to avoid dividing by their length.
                if (len < 1e-6) continue;
                double ux = (l[k + 1][0] - l[k][0]) / len, uz = (l[k + 1][1] - l[k][1]) / len;
                // Spacing carries over from earlier segments, so garlands stay 14 apart along the
                // whole way. With acc = 20, 20 % 14 = 6 and the first point sits 8 into this
                // segment, 28 from the start; with acc = 0 the outer % 14 turns 14 into 0.
                for (double t = (14.0 - acc % 14.0) % 14.0; t < len; t += 14.0) {
                    double px = l[k][0] + ux * t, pz = l[k][1] + uz * t;
                    int nx, nz; // across the street
                    // 0.94 accepts segments within about 20 degrees of an axis. The garland then
                    // runs across the street on the other axis.
                    if (Math.abs(ux) > 0.94) { nx = 0; nz = 1; }
                    else if (Math.abs(uz) > 0.94) { nx = 1; nz = 0; }
                    else continue; // only axis-aligned runs
                    int cx = (int) Math.floor(px), cz = (int) Math.floor(pz);
                    if (!inGrid(cx, cz) || !urbanAt(px, pz)) continue;
                    int shopCount = 0;
                    // Shops are summed over a 5 × 5 block of 16 m cells, about 80 m square, and at
                    // least 4 are required.
                    for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                        shopCount += shops.getOrDefault(cell32(
                                (int) Math.floor(px / (16.0 * s.scale)) + dx,
                                (int) Math.floor(pz / (16.0 * s.scale)) + dz), 0);
                    if (shopCount < 4) continue;
                    int y = ground[idx(cx, cz)] + 6, a = -1, b = -1;
                    // Each side is searched outward up to half the road width plus 8 cells for the
                    // first building cell.
                    for (int d = 1; d <= half + 8 && a < 0; d++)
                        if (inGrid(cx - nx * d, cz - nz * d) && occupant[idx(cx - nx * d, cz - nz * d)] >= 0) a = d;
                    for (int d = 1; d <= half + 8 && b < 0; d++)
                        if (inGrid(cx + nx * d, cz + nz * d) && occupant[idx(cx + nx * d, cz + nz * d)] >= 0) b = d;
                    // Both sides need a building, and the two distances together may not exceed 30
                    // cells.
                    if (a < 0 || b < 0 || a + b > 30) continue;
                    if (world.isAir(cx - nx * a, y, cz - nz * a)
                            || world.isAir(cx + nx * b, y, cz + nz * b)) continue;
                    boolean clear = true;
                    // Every cell strictly between the two buildings must be air at y, so a line
                    // never overwrites anything.
                    for (int d = -a + 1; d < b && clear; d++)
                        clear = world.isAir(cx + nx * d, y, cz + nz * d);
                    if (!clear) continue;
                    int st = NightLights.festive(p.lat(cz), p.lon(cx), now);
                    String axis = nx != 0 ? "x" : "z";
                    for (int d = -a + 1; d < b; d++)
                        world.set(cx + nx * d, y, cz + nz * d,
                                "realworldmc:guirlande[axis=" + axis + ",state=" + st + "]");
                    lines++;
                }
                // acc grows with every segment, including ones where nothing was placed, so
                // spacing stays measured along the way.
                acc += len;
            }
        }
        return lines;
    }

}
