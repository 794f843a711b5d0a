package realworld.gen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.live.VehicleType;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private final Job job;

    private Projection p;

    private BlockWorld world = new BlockWorld();

    /** Per-street-column data after earthworks (only inside the grid). */
    private int[] ground;     // ground top y
    private int[] waterTop;   // Integer.MIN_VALUE = dry, otherwise lake/river surface y
    private int[] occupant;   // index of the building sitting on the column, or -1
    private byte[] roadMask;  // 0 none, 1 sidewalk, 2 carriageway

    /** Les 4 voisins directs (est, ouest, sud, nord). */
    private static final int[][] N4W = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Aire de jeux d’un jardin public : balançoire, toboggan, bac à sable et
     * bancs en bordure. Calée sur les cases praticables.
     */
    private void playground(Osm.Feature f) {
        if (f.outers.isEmpty()) return;
        double[][] ring = f.outers.get(0);
        double[] bb = bbox(ring);
        List<int[]> cells = new ArrayList<>();
        for (int x = (int) Math.floor(bb[0]); x <= (int) Math.ceil(bb[2]); x++)
            for (int z = (int) Math.floor(bb[1]); z <= (int) Math.ceil(bb[3]); z++)
                if (inGrid(x, z) && Raster.inside(x + 0.5, z + 0.5, ring)
                        && roadMask[idx(x, z)] != 2 && waterTop[idx(x, z)] == Integer.MIN_VALUE)
                    cells.add(new int[]{x, z});
        // Areas with fewer than 30 usable cells get nothing.
        if (cells.size() < 30) return;
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.printf(Locale.ROOT, "[aire de jeux] %d cases, %.6f,%.6f%n", cells.size(),
                    p.lat(Raster.centroid(ring)[1]), p.lon(Raster.centroid(ring)[0]));
        Set<Long> in = new HashSet<>();
        for (int[] c : cells) in.add(cell32(c[0], c[1]));
        final Set<Long> used = new HashSet<>();
        double[] cen = Raster.centroid(ring);
        // Nearest-to-centroid order makes spot prefer central cells and makes benches fill from
        // the centre outward. Swing, slide and sandbox are placed in that order, so the swing gets
        // the best spot.
        cells.sort(Comparator.comparingDouble(c -> Math.hypot(c[0] - cen[0], c[1] - cen[1])));
        // Première case (la plus centrale) dont l'emprise, marge comprise, est libre et plane
        BiFunction<Integer, Integer, int[]> spot = (w, l) -> {
            for (int[] cell : cells) {
                int get = ground[idx(cell[0], cell[1])];
                boolean ok = true;
                for (int dx = -1; dx <= w && ok; dx++) for (int dz = -1; dz <= l && ok; dz++) {
                    int tx = cell[0] + dx, tz = cell[1] + dz;
                    ok = in.contains(cell32(tx, tz)) && !used.contains(cell32(tx, tz))
                            && ground[idx(tx, tz)] == get
                            && world.isAir(tx, get + 1, tz) && world.isAir(tx, get + 2, tz)
                            && world.isAir(tx, get + 3, tz);
                }
                if (ok) {
                    for (int dx = -1; dx <= w; dx++) for (int dz = -1; dz <= l; dz++)
                        used.add(cell32(cell[0] + dx, cell[1] + dz));
                    return cell;
                }
            }
            return null;
        };
        // Balançoire : deux poteaux, traverse, chaînes et assise
        int[] sw = spot.apply(4, 1);
        if (sw != null) {
            int g = ground[idx(sw[0], sw[1])];
            int x = sw[0], z = sw[1];
            for (int y = g + 1; y <= g + 3; y++) {                            // poteaux
                // Only the top post block links east or west toward the crossbar.
                world.set(x, y, z, "minecraft:spruce_fence[east=" + (y == g + 3) + ",west=false,north=false,south=false,waterlogged=false]");
                world.set(x + 3, y, z, "minecraft:spruce_fence[east=false,west=" + (y == g + 3) + ",north=false,south=false,waterlogged=false]");
            }
            for (int i = 1; i <= 2; i++) {                                    // traverse, chaîne, assise
                world.set(x + i, g + 3, z, "minecraft:spruce_fence[east=true,west=true,north=false,south=false,waterlogged=false]");
                world.set(x + i, g + 2, z, "minecraft:chain[axis=y,waterlogged=false]");
                world.set(x + i, g + 1, z, "minecraft:spruce_slab[type=top,waterlogged=false]");
            }
        }
        // Toboggan : échelle, plate-forme sur clôtures, glissière en escaliers
        int[] sl = spot.apply(1, 4);
        if (sl != null) {
            int g = ground[idx(sl[0], sl[1])];
            int x = sl[0], z = sl[1];
            world.set(x, g + 1, z, "minecraft:ladder[facing=south,waterlogged=false]");
            world.set(x, g + 2, z, "minecraft:ladder[facing=south,waterlogged=false]");
            world.set(x, g + 1, z + 1, "minecraft:spruce_fence[east=false,west=false,north=false,south=false,waterlogged=false]");
            world.set(x, g + 2, z + 1, "minecraft:spruce_fence[east=false,west=false,north=false,south=false,waterlogged=false]");
            world.set(x, g + 3, z + 1, "minecraft:spruce_slab[type=bottom,waterlogged=false]");
            // The stairs drop from the platform at g+3 to the ground. The quartz block fills the
            // gap under the upper stair.
            world.set(x, g + 2, z + 2, "minecraft:smooth_quartz_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]");
            world.set(x, g + 1, z + 3, "minecraft:smooth_quartz_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]");
            world.set(x, g + 1, z + 2, "minecraft:smooth_quartz");
        }
        // Bac à sable 3×3 bordé de dalles
        int[] sb = spot.apply(3, 3);
        if (sb != null) {
            int g = ground[idx(sb[0], sb[1])];
            for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++) {
                int x = sb[0] + dx, z = sb[1] + dz;
                // Sand replaces the ground block itself; the slab rim sits one above.
                world.set(x, g, z, "minecraft:sand");                          // sable
                if (dx == 1 && dz == 1) continue;                             // centre sans rebord
                world.set(x, g + 1, z, "minecraft:oak_slab[type=bottom,waterlogged=false]");
            }
        }
        // Bancs en bordure, tournés vers l'intérieur
        int benches = 0;
        for (int[] c : cells) {
            if (benches >= 3) break;
            int g = ground[idx(c[0], c[1])];
            boolean border = false;
            int[] inward = null;
            for (int[] d : N4W)
                if (!in.contains(cell32(c[0] + d[0], c[1] + d[1]))) { border = true; inward = new int[]{-d[0], -d[1]}; }
            // inward is the reverse of the last outside neighbour in N4W order. The modulo test
            // keeps about one border cell in five, chosen by position, so the result repeats.
            if (!border || used.contains(cell32(c[0], c[1]))
                    || !world.isAir(c[0], g + 1, c[1]) || (c[0] * 7 + c[1] * 3) % 5 != 0) continue;
            // Without modBlocks no bench is placed, yet the cell is still claimed and counted
            // toward the three.
            if (s.modBlocks) world.set(c[0], g + 1, c[1],
                    "realworldmc:banc[facing=" + BuildingGenerator.facing(-inward[0], -inward[1]) + "]");
            used.add(cell32(c[0], c[1]));
            benches++;
        }
    }

    /**
     * Environs des grandes surfaces : un abri à chariots près de l’entrée, un
     * totem à l’enseigne du magasin sur le trottoir, et un camion garé à son
     * quai de livraison.
     */
    private void storeSurroundings(List<Building> buildings) {
        int shelters = 0, totems = 0, lorries = 0;
        for (Building b : buildings) {
            if (b.store != null && Boolean.getBoolean("realworld.debugStreetLife"))
                System.out.printf(Locale.ROOT, "[magasin] %s %s (%s) %d cases, porte %d, %.6f,%.6f%n",
                        b.store, b.shopName, b.shopType, b.count, b.doorEdge, b.lat, b.lon);
            // Only whole buildings with a known door, of at least 150 cells, that are stores or
            // warehouses.
            if (b.part || b.doorEdge < 0 || (b.store == null && !b.warehouse) || b.count < 150) continue;
            // Read here as door position (0-1), integer outward step (2-3) and tangent (4-5).
            double[] d = BuildingGenerator.doorFrame(b, b.doorEdge);
            if (d == null) continue;
            int ox = (int) d[2], oz = (int) d[3];
            double tx = d[4], tz = d[5];
            // — Abri à chariots : 3 cases sur le trottoir, de part et d'autre de la porte
            if (b.store != null) {
                // Tries 4 to 12 cells out from the door and 7 cells to each side along the
                // tangent; the first fit ends the search. The row runs across the outward step: a
                // door facing east (ox = 1) gives ax = 0, az = 1, a row along z.
                place: for (int dist = 4; dist <= 12; dist++) for (int side = -1; side <= 1; side += 2) {
                    double px = d[0] + ox * dist + tx * side * 7.0, pz = d[1] + oz * dist + tz * side * 7.0;
                    int x = (int) Math.floor(px), z = (int) Math.floor(pz);
                    int ax = Math.abs(ox) > 0 ? 0 : 1, az = 1 - ax;
                    boolean ok = true;
                    for (int i = 0; i < 3 && ok; i++)
                        ok = sidewalkFree(x + ax * i, z + az * i, 3)
                                && occupant[idx(x + ax * i, z + az * i)] < 0
                                && ground[idx(x + ax * i, z + az * i)] == ground[idx(x, z)];
                    if (!ok) continue;
                    int g = ground[idx(x, z)];
                    for (int i = 0; i < 3; i++) {                        // chariots sous une toiture en dalles
                        int xx = x + ax * i, zz = z + az * i;
                        world.set(xx, g + 1, zz, s.modBlocks
                                ? "realworldmc:chariot[facing=" + BuildingGenerator.facing(ox, oz) + "]"
                                : "minecraft:hopper[enabled=true,facing=down]");
                        world.set(xx, g + 3, zz, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
                    }
                    // One post just before the first cell and one just past the third; each is
                    // skipped alone if its cell is taken.
                    for (int e : new int[]{0, 2}) {                      // poteaux aux extrémités (barres)
                        int xx = e == 0 ? x - ax : x + ax * 3, zz = e == 0 ? z - az : z + az * 3;
                        if (!sidewalkFree(xx, zz, 3)) continue;
                        world.set(xx, g + 1, zz, "minecraft:iron_bars[east=false,west=false,north=false,south=false,waterlogged=false]");
                        world.set(xx, g + 2, zz, "minecraft:iron_bars[east=false,west=false,north=false,south=false,waterlogged=false]");
                        world.set(xx, g + 3, zz, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
                    }
                    shelters++;
                    break place;
                }
                // — Totem : colonne de 6 blocs sur le trottoir, enseigne côté rue
                int[] best = null;
                double bd = Double.MAX_VALUE;
                // Searches a 61×61 window centred 8 cells out from the door, keeping the candidate
                // nearest that centre by squared distance. A candidate needs a carriageway one or
                // two cells toward the road.
                int cx = (int) Math.floor(d[0] + ox * 8), cz = (int) Math.floor(d[1] + oz * 8);
                for (int dx = -30; dx <= 30; dx++) for (int dz = -30; dz <= 30; dz++) {
                    int x = cx + dx, z = cz + dz;
                    if (!sidewalkFree(x, z, 7) || occupant[idx(x, z)] >= 0 || roadMask[idx(x, z)] == 2) continue;
                    int[] tr = towardRoad(x, z);
                    if (tr == null || !inGrid(x + tr[0], z + tr[1])
                            || (roadMask[idx(x + tr[0], z + tr[1])] != 2
                                && !(inGrid(x + 2 * tr[0], z + 2 * tr[1])
                                    && roadMask[idx(x + 2 * tr[0], z + 2 * tr[1])] == 2))) continue;
                    double dd = dx * dx + dz * dz;
                    if (dd < bd) { bd = dd; best = new int[]{x, z, tr[0], tr[1]}; }
                }
                if (best != null && b.style != null) {
                    int x = best[0], z = best[1];
                    int g = ground[idx(x, z)];
                    String band = b.style.shopBand != null ? b.style.shopBand : "minecraft:red_concrete";
                    // White mast from g+1 to g+4 with a two-block head in the shop colour, red
                    // when the style has none.
                    for (int y = g + 1; y <= g + 6; y++)                  // mât blanc + tête aux couleurs
                        world.set(x, y, z, y >= g + 5 ? band : "minecraft:white_concrete");
                    // Sign at g+4 on the road side, only where that block is air.
                    if (s.signs && b.shopName != null && inGrid(x + best[2], z + best[3])
                            && world.isAir(x + best[2], g + 4, z + best[3]))
                        world.sign(x + best[2], g + 4, z + best[3],
                                "minecraft:oak_wall_sign[facing=" + BuildingGenerator.facing(best[2], best[3]) + ",waterlogged=false]",
                                signLines(b.shopName), "black");
                    totems++;
                }
            }
            // — Camion garé face à son quai de livraison
            if (s.modBlocks && Architecture.rnd(b.f.id, 97) < (b.store != null ? 0.8 : 0.6)) {
                // A store faces its truck away from the door, starting at the centroid. A
                // warehouse faces it out of the door, starting at the door point.
                int sx = b.store != null ? -ox : ox, sz = b.store != null ? -oz : oz;  // arrière du magasin, devant la porte de l'entrepôt
                double[] c0 = Raster.centroid(b.ring);
                double px = b.store != null ? c0[0] : d[0], pz = b.store != null ? c0[1] : d[1];
                int k = 0;
                while (k < 120 && b.in((int) Math.floor(px + sx * k), (int) Math.floor(pz + sz * k))) k++;
                int wx = (int) Math.floor(px + sx * (k - 1)), wz = (int) Math.floor(pz + sz * (k - 1));
                int x = (int) Math.floor(px + sx * (k + 6)), z = (int) Math.floor(pz + sz * (k + 6));
                boolean ok = inGrid(x, z);
                // Clearance box of 11 cells along the facing by 3 across. Swapping sx and sz gives
                // the crosswise step, which holds only for axis-aligned unit steps.
                for (int j = -5; j <= 5 && ok; j++) for (int w = -1; w <= 1 && ok; w++) {
                    int xx = x + sx * j + sz * w, zz = z + sz * j + sx * w;
                    ok = inGrid(xx, zz) && occupant[idx(xx, zz)] < 0 && roadMask[idx(xx, zz)] != 2
                            && sidewalkFree(xx, zz, 4);
                }
                if (!ok) continue;
                if (b.store != null && b.in(wx, wz)) {            // porte de quai en fer dans le mur
                    // Height comes from the truck's cell, not the wall's. Only solid blocks become
                    // iron, so openings in the wall stay open.
                    int g = ground[idx(x, z)];
                    for (int w = -1; w <= 1; w++)
                        for (int y = g + 1; y <= g + 3; y++)
                            if (!world.isAir(wx + sz * w, y, wz + sx * w))
                                world.set(wx + sz * w, y, wz + sx * w, "minecraft:iron_block");
                }
                // Yaw in degrees from the facing step: (sx, sz) = (0, 1) gives 0, (1, 0) gives -90
                // and (0, -1) gives 180.
                float yaw = (float) Math.toDegrees(Math.atan2(-sx, sz));
                world.mob("realworldmc:car", x + 0.5, ground[idx(x, z)] + 1, z + 0.5, yaw, VehicleType.TRUCK.spawnData());
                lorries++;
            }
        }
        if (shelters + totems + lorries > 0)
            job.log("Grandes surfaces : " + shelters + " abris à chariots, " + totems
                    + " totems, " + lorries + " camions à quai");
    }

    /** Stèle commémorative sur la place libre la plus proche. */
    private boolean memorial(double[] pt) {
        int[] c = nearFree(pt[0], pt[1], 4, 5);
        if (c == null) return false;
        int x = c[0], z = c[1];
        int g = ground[idx(x, z)];
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (!sidewalkFree(x + dx, z + dz, 5)) return false;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            world.set(x + dx, g + 1, z + dz, dx == 0 && dz == 0
                    ? "minecraft:polished_andesite"
                    : "minecraft:stone_brick_slab[type=bottom,waterlogged=false]");
        // Plinth at g+1, then three shaft blocks, a capital at g+5 and a post at g+6.
        for (int y = g + 2; y <= g + 4; y++) world.set(x, y, z, "minecraft:polished_andesite");
        world.set(x, g + 5, z, "minecraft:chiseled_stone_bricks");
        world.set(x, g + 6, z, "minecraft:andesite_wall[east=none,north=none,south=none,up=true,waterlogged=false,west=none]");
        return true;
    }

    /** Ponton orienté vers l’eau + bateaux ; renvoie le nombre amarré. */
    private int marina(double[] pt) {
        int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
        int[] best = null;
        int bd = Integer.MAX_VALUE;
        for (int dx = -40; dx <= 40; dx++) for (int dz = -40; dz <= 40; dz++) {
            int x = fx + dx, z = fz + dz;
            // Keeps the dry cell nearest the point by squared distance; on a tie the first found
            // stays.
            if (!inGrid(x, z) || waterTop[idx(x, z)] != Integer.MIN_VALUE || dx * dx + dz * dz >= bd) continue;
            for (int[] d : N4W) {
                boolean water = true;
                // A direction qualifies only if all 14 cells beyond the cell are water, enough for
                // the full pier.
                for (int k = 1; k <= 14 && water; k++)
                    water = inGrid(x + d[0] * k, z + d[1] * k) && waterTop[idx(x + d[0] * k, z + d[1] * k)] != Integer.MIN_VALUE;
                if (water) { bd = dx * dx + dz * dz; best = new int[]{x, z, d[0], d[1]}; break; }
            }
        }
        if (best == null) return 0;
        int ox = best[2], oz = best[3];
        int ax = Math.abs(oz), az = Math.abs(ox);
        int boats = 0;
        // The whole pier sits one block above the surface of the first water cell.
        int wy = waterTop[idx(best[0] + ox, best[1] + oz)];
        for (int k = 1; k <= 14; k++) {
            int x = best[0] + ox * k, z = best[1] + oz * k;
            world.set(x, wy + 1, z, "minecraft:spruce_slab[type=bottom,waterlogged=false]");
            // Boats at steps 2, 6, 10 and 14, two cells to each side, so at most eight. The seed
            // depends on position and side.
            if (k % 4 == 2) for (int side = -1; side <= 1; side += 2)
                boats += boat(x + ax * side * 2, wy, z + az * side * 2, ox, oz,
                        Architecture.rnd(x * 31L + z, side + 5)) ? 1 : 0;
        }
        return boats;
    }

    /** Bateau plat 5×2 : extrémités peintes, pont en dalles, mât et voile. */
    private boolean boat(int x0, int wy, int z0, int ox, int oz, double r) {
        int ax = Math.abs(oz), az = Math.abs(ox);
        for (int k = -1; k <= 3; k++) for (int w = 0; w <= 1; w++) {
            int x = x0 + ox * k + ax * w, z = z0 + oz * k + az * w;
            // The whole 5×2 hull must be on water with air above, or nothing is placed.
            if (!inGrid(x, z) || waterTop[idx(x, z)] == Integer.MIN_VALUE || !world.isAir(x, wy + 1, z)) return false;
        }
        // Assumes r in [0, 1): about 70 % white, 15 % blue, 15 % red.
        String hull = r < 0.7 ? "minecraft:white_concrete" : r < 0.85 ? "minecraft:blue_concrete" : "minecraft:red_concrete";
        for (int k = -1; k <= 3; k++) for (int w = 0; w <= 1; w++) {
            int x = x0 + ox * k + ax * w, z = z0 + oz * k + az * w;
            boolean edge = (k == -1 || k == 3);
            world.set(x, wy + 1, z, edge ? hull.replace("concrete", "concrete") : "minecraft:spruce_slab[type=bottom,waterlogged=false]");
        }
        // Mast one step in from the stern end; the sail goes one step further at the lowest mast
        // level.
        int mx = x0 + ox, mz = z0 + oz;
        if (Boolean.getBoolean("realworld.debugStreetLife"))
            System.out.printf(Locale.ROOT, "[ici] bateau %.6f,%.6f%n", p.lat(z0), p.lon(x0));
        for (int y = wy + 2; y <= wy + 6; y++)                          // mât
            world.set(mx, y, mz, "minecraft:spruce_fence[east=false,west=false,north=false,south=false,waterlogged=false]");
        world.set(mx + ox, wy + 2, mz + oz, "minecraft:white_wool");    // voile
        return true;
    }

    /**
     * Station-service : auvent 7×5 à bordure rouge sur 4 piliers, deux pompes
     * au centre, posée sur l’emprise libre la plus proche.
     * Renvoie false si aucune place ne convient.
     */
    private boolean fuelStation(double[] pt) {
        int fx = (int) Math.floor(pt[0]), fz = (int) Math.floor(pt[1]);
        // recherche en anneaux croissants d'une emprise 7 × 5 libre et plane
        for (int r = 0; r <= 12; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            int x0 = fx + dx, z0 = fz + dz;
            if (!inGrid(x0, z0)) continue;
            int g = ground[idx(x0, z0)];
            boolean ok = true;
            for (int x = x0; x < x0 + 7 && ok; x++) for (int z = z0; z < z0 + 5 && ok; z++)
                ok = sidewalkFree(x, z, 6) && occupant[idx(x, z)] < 0 && Math.abs(ground[idx(x, z)] - g) <= 0;
            if (!ok) continue;
            for (int x = x0; x < x0 + 7; x++) for (int z = z0; z < z0 + 5; z++)
                world.set(x, g + 5, z, x == x0 || x == x0 + 6 || z == z0 || z == z0 + 4
                        ? "minecraft:red_concrete" : "minecraft:white_concrete");
            // Pillars stand one cell in from each corner and carry the canopy at g+5.
            for (int[] c : new int[][]{{x0 + 1, z0 + 1}, {x0 + 5, z0 + 1}, {x0 + 1, z0 + 3}, {x0 + 5, z0 + 3}})
                for (int y = g + 1; y <= g + 4; y++) world.set(c[0], y, c[1], "minecraft:white_concrete");
            if (s.modBlocks) {
                world.set(x0 + 3, g + 1, z0 + 1, "realworldmc:pompe_essence[facing=east]");
                world.set(x0 + 3, g + 1, z0 + 3, "realworldmc:pompe_essence[facing=east]");
            }
            return true;
        }
        return false;
    }

}
