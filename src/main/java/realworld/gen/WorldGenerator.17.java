package realworld.gen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import realworld.data.Elevation;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private Projection p;

    private BlockWorld world = new BlockWorld();
    private int H;
    private int[] ground;
    private int[] waterTop;         // surface d’eau par colonne (Integer.MIN_VALUE = au sec)
    private byte[] roadMask;        // 0 = libre, 1 = chaussée
    private Elevation elev;

    /**
     * Order matters: where a loop breaks on the first match, the earlier direction wins.
     */
    private static final int[][] N4W = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Zones portuaires (landuse=industrial bordé d’eau) : rangées de conteneurs empilés et
      * portiques de quai au-dessus de l’eau. */
    private int commercialPorts(java.util.List<realworld.data.Osm.Feature> feats) {
        int n = 0;
        double sc = s.scale;
        String[] verres = {"red", "blue", "green", "orange", "white", "gray", "brown", "cyan"};
        for (realworld.data.Osm.Feature f : feats) {
            if (!f.is("landuse", "industrial") || f.outers.isEmpty() || !f.isClosed()) continue;
            double[][] ring = f.outers.get(0);
            // The threshold scales with the square of scale. abs ignores ring orientation.
            if (Math.abs(realworld.geo.Raster.area(ring)) < 20000.0 * sc * sc) continue;
            // relevé du contour : chaque point qui donne sur l’eau devient un bout de quai
            int water = 0;
            java.util.List<int[]> quay = new java.util.ArrayList<>();
            for (int k = 0; k + 1 < ring.length; k++) {
                double len = Math.hypot(ring[k + 1][0] - ring[k][0], ring[k + 1][1] - ring[k][1]);
                // A zero-length segment takes no samples, so the division by len never runs with
                // len=0.
                for (double t = 0; t < len; t += 2) {
                    double x = ring[k][0] + (ring[k + 1][0] - ring[k][0]) * t / len;
                    double z = ring[k][1] + (ring[k + 1][1] - ring[k][1]) * t / len;
                    for (int[] d : N4W) {
                        // This probes 4 units out on each axis. The first wet direction becomes
                        // the quay's facing (q[2], q[3]), pointing toward the water.
                        int wx = (int) Math.floor(x + d[0] * 4), wz = (int) Math.floor(z + d[1] * 4);
                        if (inGrid(wx, wz) && waterTop[idx(wx, wz)] != Integer.MIN_VALUE) {
                            water++;
                            quay.add(new int[]{(int) Math.floor(x), (int) Math.floor(z), d[0], d[1]});
                            break;
                        }
                    }
                }
            }
            // Samples are 2 units apart, so 40 wet samples mean about 80 units of shoreline.
            if (water < 40) continue; // trop peu de bord sur l’eau : pas un port
            double[] bb = bbox(ring);
            // conteneurs sur terrain plat, libre et hors route, dans l’emprise
            int cw = Math.max(2, (int) Math.round(2.4 * sc));   // largeur (et hauteur) d’un conteneur
            int cl = Math.max(5, (int) Math.round(12.0 * sc));  // longueur d’un conteneur
            // Rows step cl + 1, leaving a one-column gap along x. Along z the stacks touch.
            for (int x0 = (int) bb[0]; x0 + cl < bb[2]; x0 += cl + 1) {
                for (int z0 = (int) bb[1]; z0 + cw < bb[3]; z0 += cw) {
                    // floorMod keeps the slot index in 0..5 even when z0 is negative, so every
                    // sixth slot stays empty.
                    if (Math.floorMod(z0 / cw, 6) == 5) continue; // cheminement libre
                    boolean ok = true;
                    // Every cell must lie inside the ring, be off the road, and sit at the
                    // corner's ground height. inGrid comes first so idx stays valid.
                    for (int x = x0; x < x0 + cl && ok; x++) for (int z = z0; z < z0 + cw && ok; z++)
                        ok = inGrid(x, z) && realworld.geo.Raster.inside(x + 0.5, z + 0.5, ring)
                                && sidewalkFree(x, z, 10) && roadMask[idx(x, z)] == 0
                                && ground[idx(x, z)] == ground[idx(x0, z0)];
                    if (!ok) continue;
                    // The seed depends only on the feature and the slot, so reruns give the same
                    // stacks and colours.
                    long seed = f.id * 131L + x0 * 7919L + z0;
                    if (Boolean.getBoolean("realworld.debugStreetLife") && n == 0)
                        System.out.printf(Locale.ROOT, "[ici] conteneurs %.6f,%.6f%n", p.lat(z0), p.lon(x0));
                    // pile de un à quatre conteneurs, couleur tirée par niveau
                    int h = 1 + (int) (Architecture.rnd(seed, 1) * 4);
                    for (int lv = 0; lv < h; lv++) {
                        // Salt 10 + lv draws each level's colour apart from the height draw (salt
                        // 1).
                        String col = "minecraft:" + verres[(int) (Architecture.rnd(seed, 10 + lv) * verres.length)] + "_concrete";
                        for (int x = x0; x < x0 + cl; x++) for (int z = z0; z < z0 + cw; z++)
                            for (int y = 0; y < cw; y++) world.set(x, ground[idx(x0, z0)] + 1 + lv * cw + y, z, col);
                    }
                    n++;
                }
            }
            // portiques de quai à intervalles réguliers : deux jambes et une poutre au-dessus de l’eau
            int every = (int) Math.round(60 * sc), i = 0;
            for (int[] q : quay) {
                // The first quay sample always gets a gantry, then one every every-th sample.
                if (i++ % every != 0) continue;
                int g = ground[idx(q[0], q[1])];
                // This local H shadows the field H.
                int H = (int) Math.round(35 * sc), reach = (int) Math.round(40 * sc);
                // The along-quay axis is perpendicular to the water direction, so the components
                // swap.
                int ax = Math.abs(q[3]), az = Math.abs(q[2]); // le long du quai
                for (int leg = -1; leg <= 1; leg += 2) { // deux jambes, en retrait du bord
                    // The legs sit 6 cells back from the edge, ±4 along the quay, 8 apart.
                    int lx = q[0] - q[2] * 6 + ax * leg * 4, lz = q[1] - q[3] * 6 + az * leg * 4;
                    if (inGrid(lx, lz)) for (int y = g + 1; y <= g + H; y++) world.set(lx, y, lz, "minecraft:yellow_concrete");
                }
                // The beam runs from 8 cells behind the quay point to reach cells over the water,
                // one block above the leg tops.
                for (int k = -8; k <= reach; k++) { // la poutre, jusqu’au-dessus de l’eau
                    int bx = q[0] + q[2] * k, bz = q[1] + q[3] * k;
                    if (inGrid(bx, bz)) world.set(bx, g + H + 1, bz, "minecraft:yellow_concrete");
                }
            }
        }
        return n;
    }

    /**
     * Index 0 counts drawn shops, 1 kept shops, 2 shops with no adjacent road.
     */
    private final int[] dbgDel = new int[3]; // diagnostic : tirés, retenus, sans chaussée voisine
    /** Compteur des plaques de patrimoine placées. */
    public static int heritagePlaced;
    /** Points présents dans la donnée, avant tout filtre. */
    public static int heritageSeen;

    /** Aires de livraison devant une partie des commerces en tissu bâti : bande jaune pointillée
      * peinte au sol, le long de la chaussée la plus proche. */
    private int deliveryBays(List<Osm.Feature> feats) {
        int n = 0;
        short yellow = world.id("minecraft:yellow_concrete");
        List<double[]> done = new ArrayList<>();
        for (Osm.Feature f : feats) {
            // rnd with salt 41 keeps a fixed, repeatable fifth of shops. The dbgDel counters move
            // only when the debug property is set.
            if (f.point == null || !f.has("shop") || Architecture.rnd(f.id, 41) >= 0.2) continue;
            if (Boolean.getBoolean("realworld.debugStreetLife")) dbgDel[0]++;
            // builtAround runs first, so sparse shops are never recorded in done and do not block
            // later ones.
            if (builtAround(f.point[0], f.point[1]) < 25 || duplicate(done, f.point, 25.0 * s.scale)) continue;
            if (Boolean.getBoolean("realworld.debugStreetLife")) dbgDel[1]++;
            int fx = (int) Math.floor(f.point[0]), fz = (int) Math.floor(f.point[1]);
            // case peignable la plus proche qui touche la chaussée
            int[] best = null;
            int bd = Integer.MAX_VALUE;
            int dr = (int) Math.ceil(12.0 * s.scale);
            for (int dx = -dr; dx <= dr; dx++) for (int dz = -dr; dz <= dr; dz++) {
                int x = fx + dx, z = fz + dz;
                // Keeps the closest cell by squared distance. On equal distance, the first found
                // wins.
                if (!paintable(x, z) || dx * dx + dz * dz >= bd) continue;
                for (int[] d : N4W) {
                    if (inGrid(x + d[0], z + d[1]) && roadMask[idx(x + d[0], z + d[1])] == 1) {
                        bd = dx * dx + dz * dz;
                        best = new int[]{x, z, d[0], d[1]};
                        break;
                    }
                }
            }
            if (best == null) {
                if (Boolean.getBoolean("realworld.debugStreetLife")) dbgDel[2]++;
                continue;
            }
            int tx = Math.abs(best[3]), tz = Math.abs(best[2]); // parallèle à la rue
            int len = (int) Math.round(12.0 * s.scale);
            // At sc=1, i runs from -6 to 6 and skips -4, -1, 2 and 5, giving two painted cells,
            // then one gap.
            for (int i = -len / 2; i <= len / 2; i++) {
                if (Math.floorMod(i, 3) == 2) continue; // pointillés
                int x = best[0] + tx * i, z = best[1] + tz * i;
                // Each dash is painted at ground level, replacing the surface block. A cell is
                // painted only if it still borders the road on the same side.
                if (paintable(x, z) && inGrid(x + best[2], z + best[3])
                        && roadMask[idx(x + best[2], z + best[3])] == 1)
                    world.set(x, ground[idx(x, z)], z, yellow);
            }
            // The shop counts once a spot is found, even if no dash was painted.
            n++;
        }
        return n;
    }

    /** Rotation (0-15) d’un panneau sur pied tourné vers (dx, dz). */
    private static int signRotation(double dx, double dz) {
        // The 16 steps are 22.5° each. (0,1) gives 0, (-1,0) gives 4 and (1,0) gives -4, which
        // floorMod turns into 12. Rounding can give 16 at the back, and floorMod wraps that to 0.
        return Math.floorMod((int) Math.round(Math.atan2(-dx, dz) / (2 * Math.PI) * 16.0), 16);
    }

    /** Panneau sur pied tourné vers la route la plus proche. */
    private void standingSign(int x, int y, int z, String[] lines, String wood, String color) {
        int[] d = towardRoad(x, z);
        // With no road found, the sign keeps rotation 0.
        int rot = d == null ? 0 : signRotation(d[0], d[1]);
        world.sign(x, y, z, "minecraft:" + wood + "_sign[rotation=" + rot + ",waterlogged=false]", lines, color);
    }

    /** Jusqu’à trois lignes du nom, puis {@code last} en quatrième ligne. */
    private static String[] linesWith(String name, String last) {
        String[] l = signLines(name);
        String[] out = {"", "", "", last == null ? "" : last};
        int n = 0;
        for (String line : l) {
            // Null or empty lines are dropped and the rest moved up. Anything past three lines is
            // lost.
            if (line != null && !line.isEmpty() && n < 3) out[n++] = line;
        }
        return out;
    }

    /** Petit patrimoine et repères ponctuels ({@code bdtopo:detail}, bornes {@code pr:route}) :
      * lavoirs, sources, cascades, grottes, cols et sommets. Rien en détail LOW. */
    private int heritage(java.util.List<realworld.data.Osm.Feature> feats) {
        if (s.detail == Settings.Detail.LOW) return 0;
        // Counted before any filter, out-of-grid and duplicate points included. Both counters are
        // static, so they add up across runs in one process.
        for (realworld.data.Osm.Feature f : feats) if (f.point != null
                && (f.has("bdtopo:detail") || f.has("pr:route"))) heritageSeen++;
        int n = 0;
        java.util.List<double[]> done = new java.util.ArrayList<>();
        for (realworld.data.Osm.Feature f : feats) {
            if (f.point == null) continue;
            String kind = f.tag("bdtopo:detail");
            boolean pr = f.has("pr:route"); // borne de point de repère
            if (kind == null && !pr) continue;
            int px = (int) Math.floor(f.point[0]), pz = (int) Math.floor(f.point[1]);
            // Bounds are checked first, so out-of-grid points never reach done.
            if (!inGrid(px, pz) || duplicate(done, f.point, 8 * s.scale)) continue;
            String name = f.tag("name");
            // Without elevation data alt is 0, and the altitude line is then left off.
            int alt = elev == null ? 0 : (int) Math.round(elev.at(p.lat(f.point[1]), p.lon(f.point[0])));
            if (pr) { // borne bicolore + plaque tournée vers la route
                int[] c = nearFree(f.point[0], f.point[1], (int) Math.round(8 * s.scale), 2);
                if (c == null) continue;
                int g = ground[idx(c[0], c[1])];
                boolean nat = f.tag("pr:route").startsWith("N"); // N = nationale (rouge), sinon jaune
                world.set(c[0], g + 1, c[1], "minecraft:white_concrete");
                world.set(c[0], g + 2, c[1], nat ? "minecraft:red_concrete" : "minecraft:yellow_concrete");
                int[] d = towardRoad(c[0], c[1]);
                if (d != null && inGrid(c[0] + d[0], c[1] + d[1]) && world.isAir(c[0] + d[0], g + 1, c[1] + d[1]))
                    world.sign(c[0] + d[0], g + 1, c[1] + d[1], "minecraft:birch_wall_sign[facing="
                            + BuildingGenerator.facing(d[0], d[1]) + ",waterlogged=false]",
                            new String[]{"", f.tag("pr:route").replaceAll("^([ND])", "$1 "),
                                    f.tag("pr:numero"), ""}, "black");
                n++;
                continue;
            }
            // kind cannot be null here: a null kind passes the filter above only when pr is true,
            // and the pr branch always ends in continue. A switch on a null String would throw.
            switch (kind) {
                case "lavoir": // bassin couvert à margelles
                    if (lavoir(f.point[0], f.point[1], name)) n++;
                    break;
                case "source": { // bassin d’eau dans une margelle de pierres moussues
                    int[] c = nearFree(f.point[0], f.point[1], 4, 2);
                    if (c != null && roadMask[idx(c[0], c[1])] == 0) {
                        int g = ground[idx(c[0], c[1])];
                        // The water replaces the surface block. The mossy ring sits at each
                        // neighbour's own ground level.
                        world.set(c[0], g, c[1], "minecraft:water");
                        for (int[] d : N4W) if (inGrid(c[0] + d[0], c[1] + d[1]) && roadMask[idx(c[0] + d[0], c[1] + d[1])] == 0)
                            world.set(c[0] + d[0], ground[idx(c[0] + d[0], c[1] + d[1])], c[1] + d[1], "minecraft:mossy_cobblestone");
                        if (name != null && inGrid(c[0] + 2, c[1]) && world.isAir(c[0] + 2, ground[idx(c[0] + 2, c[1])] + 1, c[1]))
                            standingSign(c[0] + 2, ground[idx(c[0] + 2, c[1])] + 1, c[1], linesWith(name, null), "dark_oak", "white");
                        n++;
                    }
                    break;
                }
                case "cascade", "grotte": { // plaque seule
                    if (name == null) break;
                    int[] c = nearFree(f.point[0], f.point[1], (int) Math.round(10 * s.scale), 2);
                    if (c == null) break;
                    standingSign(c[0], ground[idx(c[0], c[1])] + 1, c[1], linesWith(name, null), "dark_oak", "white");
                    n++;
                    break;
                }
                case "col": { // poteau + plaque avec l’altitude
                    int[] c = nearFree(f.point[0], f.point[1], (int) Math.round(10 * s.scale), 2);
                    if (c == null) break;
                    int g = ground[idx(c[0], c[1])];
                    world.set(c[0], g + 1, c[1], "minecraft:dark_oak_fence");
                    standingSign(c[0], g + 2, c[1], linesWith(name, alt > 0 ? "ALT. " + alt + " m" : null), "dark_oak", "white");
                    n++;
                    break;
                }
                case "sommet": {
                    // The search starts at the point itself, even on a road. Only strictly higher
                    // cells replace it, so ties keep the earlier cell.
                    int bx = px, bz = pz; int bg = ground[idx(px, pz)];
                    // point le plus haut hors route dans un rayon de 3 autour du point
                    for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
                        if (inGrid(px + dx, pz + dz) && ground[idx(px + dx, pz + dz)] > bg
                                && roadMask[idx(px + dx, pz + dz)] == 0) {
                            bg = ground[idx(px + dx, pz + dz)]; bx = px + dx; bz = pz + dz;
                        }
                    if (!world.isAir(bx, bg + 1, bz)) break;
                    int h = Math.max(4, (int) Math.round(2.5 * s.scale));
                    for (int y = bg + 1; y <= bg + h; y++) world.set(bx, y, bz, "minecraft:dark_oak_fence");
                    // bras horizontaux : croix sommitale
                    int arm = Math.max(1, (int) Math.round(0.6 * s.scale));
                    for (int a = 1; a <= arm; a++) {
                        // The arms lie on the x axis only, one block below the top of the post.
                        if (inGrid(bx + a, bz)) world.set(bx + a, bg + h - 1, bz, "minecraft:dark_oak_fence");
                        if (inGrid(bx - a, bz)) world.set(bx - a, bg + h - 1, bz, "minecraft:dark_oak_fence");
                    }
                    if (inGrid(bx, bz + 2) && world.isAir(bx, ground[idx(bx, bz + 2)] + 1, bz + 2))
                        standingSign(bx, ground[idx(bx, bz + 2)] + 1, bz + 2, linesWith(name, alt > 0 ? alt + " m" : null), "dark_oak", "white");
                    n++;
                    break;
                }
                default: break;
            }
        }
        return n;
    }

    /** Lavoir : bassin d’eau à margelle, quatre poteaux et toit de dalles, seulement sur terrain
      * plat, libre et hors route. Renvoie false si la place manque. */
    private boolean lavoir(double px, double pz, String name) {
        // At sc=1 the basin is 5 by 3. The checked footprint adds a one-cell margin all round.
        int L = Math.max(4, (int) Math.round(5 * s.scale));
        int Wd = Math.max(3, (int) Math.round(3 * s.scale));
        int x0 = (int) Math.floor(px) - L / 2, z0 = (int) Math.floor(pz) - Wd / 2;
        // The two opposite corners bound the whole footprint for the cell loop below.
        if (!inGrid(x0 - 1, z0 - 1) || !inGrid(x0 + L, z0 + Wd)) return false;
        int g = ground[idx(x0 + L / 2, z0 + Wd / 2)];
        for (int x = x0 - 1; x <= x0 + L; x++) for (int z = z0 - 1; z <= z0 + Wd; z++) {
            int i = idx(x, z);
            // Every footprint cell must be off road, within 1 of the centre ground g, and have air
            // above.
            if (roadMask[i] != 0 || Math.abs(ground[i] - g) > 1 || !world.isAir(x, ground[i] + 1, z)) return false;
        }
        int H = Math.max(3, (int) Math.round(2.6 * s.scale));
        for (int x = x0; x < x0 + L; x++) for (int z = z0; z < z0 + Wd; z++) {
            boolean rim = x == x0 || z == z0 || x == x0 + L - 1 || z == z0 + Wd - 1;
            // The basin is laid at the centre height g. The rim gets stone bricks with a slab on
            // top, and the inside gets water.
            world.set(x, g, z, rim ? "minecraft:stone_bricks" : "minecraft:water");
            if (rim) world.set(x, g + 1, z, "minecraft:stone_brick_slab[type=bottom,waterlogged=false]");
            for (int y = g + 2; y <= g + H; y++) world.set(x, y, z, "minecraft:air");
        }
        // The posts stand at the outer margin corners, from g + 1 up to g + H - 1, under the roof
        // at g + H.
        for (int[] c : new int[][]{{x0 - 1, z0 - 1}, {x0 + L, z0 - 1}, {x0 - 1, z0 + Wd}, {x0 + L, z0 + Wd}})
            for (int y = g + 1; y < g + H; y++) world.set(c[0], y, c[1], "minecraft:stone_brick_wall"); // 4 poteaux
        for (int x = x0 - 1; x <= x0 + L; x++) for (int z = z0 - 1; z <= z0 + Wd; z++)
            world.set(x, g + H, z, "minecraft:brick_slab[type=bottom,waterlogged=false]"); // toit de tuiles
        if (name != null && inGrid(x0 - 2, z0) && world.isAir(x0 - 2, ground[idx(x0 - 2, z0)] + 1, z0))
            standingSign(x0 - 2, ground[idx(x0 - 2, z0)] + 1, z0, linesWith(name, null), "dark_oak", "white");
        return true;
    }

    /** Horodateurs le long des rues résidentielles, tertiaires, secondaires et non classées
      * (hors tunnels et ponts) : un tous les 40 m en tissu bâti, en alternant les côtés. */
    private int parkingMeters(List<Osm.Feature> feats) {
        int n = 0;
        double sc = s.scale;
        for (Osm.Feature f : feats) {
            if (!"way".equals(f.kind) || f.outers.isEmpty()) continue;
            String hw = f.tag("highway");
            if (hw == null || !Set.of("residential", "tertiary", "secondary", "unclassified").contains(hw)
                    || f.has("tunnel") || f.has("bridge")) continue;
            double[][] l = f.outers.get(0);
            // Half the road width plus 0.6 puts the meter just outside the carriageway.
            double half = roadWidthM(hw) * sc / 2 + 0.6;
            double acc = 0;
            for (int k = 0; k + 1 < l.length; k++) {
                double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                // le pas de 40 m continue d’un segment à l’autre
                for (double t = (40 * sc - acc % (40 * sc)) % (40 * sc); t < len; t += 40 * sc) {
                    double px = l[k][0] + (l[k + 1][0] - l[k][0]) * t / len;
                    double pz = l[k][1] + (l[k + 1][1] - l[k][1]) * t / len;
                    if (builtAround(px, pz) < 25) continue;
                    // The side alternates on k + n. n counts meters placed so far in every
                    // feature, so a rejected position does not flip the side.
                    int[] c = roadside(l[k], l[k + 1], t, half, (k + n) % 2 == 0 ? 1 : -1);
                    if (c == null || !sidewalkFree(c[0], c[1], 3)) continue;
                    world.set(c[0], ground[idx(c[0], c[1])] + 1, c[1],
                            "realworldmc:horodateur[facing=" + BuildingGenerator.facing(-c[2], -c[3]) + "]");
                    if (Boolean.getBoolean("realworld.debugStreetLife") && n < 2)
                        System.out.printf(Locale.ROOT, "[mobilier ici] horodateur %.6f,%.6f%n", p.lat(c[1]), p.lon(c[0]));
                    n++;
                }
                acc += len;
            }
        }
        return n;
    }

    /** Vrai si un point déjà retenu est à moins de {@code r} ; sinon retient {@code pt}. */
    private static boolean duplicate(List<double[]> seen, double[] pt, double r) {
        for (double[] q : seen) {
            if (Math.hypot(q[0] - pt[0], q[1] - pt[1]) < r) return true;
        }
        // This side effect records the same array, not a copy. The check is a linear scan over all
        // kept points.
        seen.add(pt);
        return false;
    }

    /** Terrasse d’un établissement ponctuel : {variante, probabilité}, probabilité forcée à 1
      * si {@code outdoor_seating=yes} ; null si pas de terrasse. */
    private static double[] terraceOf(Osm.Feature f) {
        if (f.point == null || f.is("outdoor_seating", "no")) return null;
        // A shop tag takes precedence over amenity.
        String t = f.has("shop") ? f.tag("shop") : f.tag("amenity");
        if (t == null) return null;
        double[] r;
        switch (t) {
            case "cafe": r = new double[]{0.0, 0.85}; break;
            case "bar", "pub", "beer", "biergarten": r = new double[]{2.0, 0.75}; break;
            case "restaurant": r = new double[]{1.0, 0.55}; break;
            case "ice_cream": r = new double[]{0.0, 0.6}; break;
            case "fast_food": r = new double[]{1.0, 0.2}; break;
            default: r = null; break;
        }
        // r is a fresh array on each call, so forcing the probability changes no shared state.
        if (r != null && f.is("outdoor_seating", "yes")) r[1] = 1.0;
        return r;
    }

}
