package realworld.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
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

    // Emprise de la zone (cases monde)
    private int gx0, gz0, W, H;
    private int[] ground; // hauteur du sol par colonne
    private int[] waterTop; // surface d'eau par colonne, Integer.MIN_VALUE si aucune
    private String[] surface; // bloc de couche de surface par colonne
    private byte[] treeDensity; // densité d'arbres par colonne
    private boolean[] paved; // colonne revêtue
    private int[] occupant; // occupant de la colonne, négatif si libre
    private byte[] cover;
    private byte[] roadMask; // 2 = chaussée
    private boolean earth = false;
    private boolean directionSigns; // potences directionnelles aux carrefours

    /**
     * Carrefours : lignes d'arrêt, flèches au sol et panneaux de stop et de
     * cédez-le-passage, selon la convention de conduite du lieu.
     */
    private void signals(List<Osm.Feature> roads) {
        double sc = s.scale;
        directionSigns = s.modBlocks && s.signs && s.detail != Settings.Detail.LOW;
        // Regroupe les sommets des routes par position quantifiée au quart de case
        Map<Long, List<Object[]>> nodes = new HashMap<>();
        for (Osm.Feature r : roads) {
            if ((r.has("tunnel") && !"no".equals(r.tag("tunnel"))) || Signals.rank(r.tag("highway")) < 0) {
                continue;
            }
            for (double[][] l : r.outers) {
                for (int k = 0; k < l.length; k++) {
                    // The key packs the x and z coordinates, each rounded to a quarter block, into
                    // one long: x in the high 32 bits and z masked to the low 32. For example,
                    // (10.3, -2.1) becomes x = 41 and z = -8, so vertices of different ways within
                    // rounding of each other share one entry.
                    nodes.computeIfAbsent(Math.round(l[k][0] * 4) << 32
                            ^ (Math.round(l[k][1] * 4) & 0xFFFFFFFFL), x -> new ArrayList<>())
                            .add(new Object[]{r, k, l});
                }
            }
        }
        short white = world.id("minecraft:white_concrete");
        int placed = 0;
        // Diagnostic (-Drealworld.debugSignals) : où chaque carrefour tombe-t-il ?
        int[] why = new int[6];
        for (List<Object[]> at : nodes.values()) {
            // A key with only one entry is a plain vertex of a single way, so there is no junction
            // to sign.
            if (at.size() < 2) {
                continue;
            }
            List<String> branches = new ArrayList<>();
            double wmax = 0;
            for (Object[] o : at) {
                Osm.Feature r = (Osm.Feature) o[0];
                int k = (int) o[1];
                int len = ((double[][]) o[2]).length;
                // A way adds one branch for each neighbour it has at this vertex: two for an
                // interior vertex, one for an end.
                if (k > 0) {
                    branches.add(r.tag("highway"));
                }
                if (k < len - 1) {
                    branches.add(r.tag("highway"));
                }
                // The setback uses the widest road meeting here, in scaled blocks, so stop lines
                // clear every crossing carriageway.
                wmax = Math.max(wmax, roadWidthM(r.tag("highway")) * sc);
            }
            // La convention de conduite est jugée à la position du carrefour
            double[][] l0 = (double[][]) at.get(0)[2];
            double[] node = l0[(int) at.get(0)[1]];
            // The projection takes z (index 1) as latitude and x (index 0) as longitude.
            boolean us = Signals.american(p.lat(node[1]), p.lon(node[0]));
            Signals.Kind kind = Signals.classify(branches, us);
            if (kind == Signals.Kind.NONE) {
                continue;
            }
            why[0]++;
            for (Object[] o : at) {
                Osm.Feature r = (Osm.Feature) o[0];
                String hw = r.tag("highway");
                Signals.Branch b = Signals.branch(kind, branches, hw);
                if (b == Signals.Branch.FREE) {
                    continue;
                }
                double[][] l = (double[][]) o[2];
                int k = (int) o[1];
                boolean oneway = "yes".equals(r.tag("oneway")) || "yes".equals(r.tag("traffic:oneway"));
                for (int dir = -1; dir <= 1; dir += 2) {
                    int n = k + dir;
                    if (n < 0 || n >= l.length) {
                        continue;
                    }
                    // On a one-way street only the branch toward the previous vertex (dir = -1) is
                    // treated as arriving traffic.
                    if (oneway && dir == 1) {
                        continue; // sens unique : une seule branche d'arrivée
                    }
                    // Point et direction sur la chaussée, reculés de la ligne
                    double off = wmax / 2 + 2.5 * sc + Math.max(2.0, 2.0 * sc) + 1.5;
                    double px = Double.NaN; // Point d'accroche à ce recul
                    double pz = 0, dx = 0, dz = 0;
                    double left = off;
                    // This walks along the way from the node, spending the setback segment by
                    // segment and skipping zero-length segments. If the way ends first, px stays
                    // NaN.
                    for (int a = k, bIdx = n;
                            bIdx >= 0 && bIdx < l.length;
                            a = bIdx, bIdx += dir) {
                        double sx = l[bIdx][0] - l[a][0], sz = l[bIdx][1] - l[a][1];
                        double sl = Math.hypot(sx, sz);
                        if (sl < 1e-6) {
                            continue;
                        }
                        if (left <= sl) {
                            dx = sx / sl;
                            dz = sz / sl;
                            px = l[a][0] + dx * left;
                            pz = l[a][1] + dz * left;
                            break;
                        }
                        left -= sl;
                    }
                    why[1]++;
                    if (Double.isNaN(px)) {
                        why[2]++;
                        continue;
                    }
                    double w = roadWidthM(hw) * sc;
                    // Ligne d'arrêt en travers de la chaussée (demi-largeur à double sens)
                    double rx = dz, rz = -dx;
                    // A two-way road only gets a line from the centre to the edge, stopping 0.3
                    // short of it. A one-way road gets a line across its full width.
                    double from = oneway ? -w / 2 : 0;
                    double to = w / 2 - 0.3;
                    int step = 0;
                    for (double offset = from; offset <= to; offset += 0.5, step++) {
                        // Steps are 0.5 block apart. Steps 0–1 are painted, 2–3 skipped, 4–5
                        // painted, and so on, which gives a dashed line.
                        if (b == Signals.Branch.GIVE_WAY && (step / 2) % 2 == 1) {
                            continue; // cédez-le-passage : trait interrompu
                        }
                        int x = (int) Math.floor(px + rx * offset), z = (int) Math.floor(pz + rz * offset);
                        if (inGrid(x, z) && paintable(x, z)) {
                            world.set(x, ground[idx(x, z)], z, white);
                        }
                    }
                    // Flèche au sol sur les grands axes
                    if (w >= 5 && Signals.rank(hw) >= 2) {
                        // The arrow sits 5·sc from the anchor back toward the node, centred on the
                        // half carriageway of two-way roads, and points toward the node.
                        arrow(px - dx * (5 * sc) + rx * (oneway ? 0 : w / 4),
                                pz - dz * (5 * sc) + rz * (oneway ? 0 : w / 4), -dx, -dz);
                    }
                    // Potence directionnelle
                    if (directionSigns) {
                        directionSign(px, pz, dx, dz, w, at, k, l);
                    }
                    // Traffic-light branches get a stop line, an arrow and a direction sign, but
                    // no post.
                    if (b == Signals.Branch.LIGHT) {
                        continue;
                    }
                    // Le poteau près du nœud, côté trottoir
                    int sx = (int) Math.floor(px + rx * (w / 2 + 1.3 * sc));
                    int sz = (int) Math.floor(pz + rz * (w / 2 + 1.3 * sc));
                    if (!inGrid(sx, sz)) {
                        why[3]++;
                        continue;
                    }
                    int i = idx(sx, sz);
                    int gy = ground[i];
                    // The post needs dry, non-carriageway ground and free air at gy+1 and gy+3.
                    // gy+2 is only checked later, for the supplementary plate.
                    if (roadMask[i] == 2 || waterTop[i] != Integer.MIN_VALUE || !world.isAir(sx, gy + 1, sz)
                            || !world.isAir(sx, gy + 3, sz)) {
                        why[4]++;
                        continue;
                    }
                    // Orientation du panneau, arrondie à l'axe dominant de la route
                    int ox = Math.abs(dx) >= Math.abs(dz) ? (int) Math.signum(dx) : 0;
                    int oz = ox == 0 ? (int) Math.signum(dz) : 0;
                    // This rejection is not counted in the diagnostic.
                    if (!inGrid(sx + ox, sz + oz) || !world.isAir(sx + ox, gy + 3, sz + oz)) {
                        continue;
                    }
                    boolean stop = b == Signals.Branch.STOP;
                    if (s.modBlocks) {
                        // A stop branch gets a stop sign. Otherwise the yield panel depends on the
                        // driving convention.
                        signPost(sx, sz, stop ? "panneau_stop" : us ? "panneau_yield" : "panneau_cedez", ox, oz,
                                null);
                        if (us && kind == Signals.Kind.ALL_STOP && world.isAir(sx + ox, gy + 2, sz + oz)) {
                            // Panonceau «ALL WAY» sous le stop
                            world.sign(sx + ox, gy + 2, sz + oz,
                                    "minecraft:birch_wall_sign[facing=" + BuildingGenerator.facing(ox, oz)
                                            + ",waterlogged=false]",
                                    new String[]{"", "ALL WAY", "", ""}, "red");
                        }
                        placed++;
                        // Hors USA, sur une petite rue en zone bâtie dense : panneau
                        // zone 30 de l'autre côté de la chaussée
                        if (!us && r.tag("highway") != null && Signals.rank(hw) == 0
                                && builtAround(px, pz) >= 22) {
                            int zx = (int) Math.floor(px - rx * (w / 2 + 1.3 * sc) + dx * 3);
                            int zz = (int) Math.floor(pz - rz * (w / 2 + 1.3 * sc) + dz * 3);
                            if (sidewalkFree(zx, zz, 3)) {
                                signPost(zx, zz, "panneau_zone_30", -ox, -oz, null);
                            }
                        }
                        // Returning here keeps the vanilla post from also being built where mod
                        // blocks are used.
                        continue;
                    }
                    // The vanilla fallback is a two-block wall post with a coloured head at gy+3,
                    // and the wall sign sits on the oriented face.
                    world.set(sx, gy + 1, sz, "minecraft:polished_andesite_wall");
                    world.set(sx, gy + 2, sz, "minecraft:polished_andesite_wall");
                    world.set(sx, gy + 3, sz, stop ? "minecraft:red_concrete" : "minecraft:white_concrete");
                    String face = BuildingGenerator.facing(ox, oz);
                    if (stop) {
                        world.sign(sx + ox, gy + 3, sz + oz, "minecraft:crimson_wall_sign[facing=" + face
                                + ",waterlogged=false]", new String[]{"", "STOP", "", ""}, "white");
                    } else {
                        world.sign(sx + ox, gy + 3, sz + oz, "minecraft:birch_wall_sign[facing=" + face
                                + ",waterlogged=false]", new String[]{"CÉDEZ", "LE", "PASSAGE", ""}, "red");
                    }
                    placed++;
                }
            }
        }
        if (placed > 0) {
            job.log(placed + " panneaux de stop et de cédez-le-passage");
        }
        // why[] counts: 0 classified junctions, 1 branches tried, 2 no anchor point, 3 post
        // outside the grid, 4 post cell occupied.
        if (Boolean.getBoolean("realworld.debugSignals")) {
            Map<String, Integer> hw = new TreeMap<>();
            for (Osm.Feature r : roads) {
                hw.merge(String.valueOf(r.tag("highway")), 1, Integer::sum);
            }
            // Vrais carrefours : nœuds où trois branches ou plus se rejoignent
            int big = 0;
            for (List<Object[]> at : nodes.values()) {
                int br = 0;
                for (Object[] o : at) {
                    int node = (int) o[1];
                    int len2 = ((double[][]) o[2]).length;
                    if (node > 0) {
                        br++;
                    }
                    if (node < len2 - 1) {
                        br++;
                    }
                }
                if (br >= 3) {
                    big++;
                }
            }
            System.out.println("[signalisation] routes " + hw + " ; nœuds à 3 branches ou plus : " + big);
            System.out.println("[signalisation] carrefours " + why[0] + ", branches " + why[1] + ", sans point "
                    + why[2] + ", hors zone " + why[3] + ", case occupée " + why[4] + ", panneaux " + placed);
        }
    }

    /**
     * Passages piétons, sur les rues bordées de trottoirs (ni ponts ni tunnels) :
     * <ul>
     *   <li>les «highway=crossing» cartographiés, sauf «crossing=unmarked» ;</li>
     *   <li>les croisements d'un chemin piéton ou cyclable avec une rue, en ville ;</li>
     *   <li>chaque branche d'un carrefour urbain, un peu en retrait du nœud.</li>
     * </ul>
     * Deux passages ne sont jamais peints trop près l'un de l'autre.
     */
    private void crossings(List<Osm.Feature> roads, List<Osm.Feature> feats) {
        double sc = s.scale;
        List<double[]> done = new ArrayList<>(); // points déjà traités
        // The test records the point when it accepts it. Passes that run earlier therefore take
        // precedence: mapped crossings, then path intersections, then junction branches. Points
        // closer than 6·sc to an accepted one are refused.
        Predicate<double[]> fresh = pt -> {
            for (double[] d : done) {
                if (Math.hypot(d[0] - pt[0], d[1] - pt[1]) < 6 * sc) {
                    return false; // même passage déjà peint
                }
            }
            done.add(pt);
            return true;
        };
        // Voies qui reçoivent vraiment un passage : là où l'on marche déjà
        List<Osm.Feature> streets = new ArrayList<>();
        for (Osm.Feature r : roads) {
            // Any bridge or tunnel tag excludes the way, whatever its value.
            if (sidewalkRoad(r.tag("highway")) && !r.has("bridge") && !r.has("tunnel")) {
                streets.add(r);
            }
        }
        // Direction et largeur de la voie la plus proche, à moins de 3 m (à l'échelle)
        Function<double[], double[]> nearest = pt -> {
            // Only the first outer ring of each street is searched. The direction returned is the
            // raw segment vector, not a unit one.
            double best = 3 * sc;
            double[] out = null;
            for (Osm.Feature r : streets) {
                double[][] l = r.outers.get(0);
                for (int j = 0; j + 1 < l.length; j++) {
                    double d = Raster.distSeg(pt[0], pt[1], l[j], l[j + 1]);
                    if (d < best) {
                        best = d;
                        // dx,dz = tracé, w = largeur de la chaussée
                        out = new double[]{l[j + 1][0] - l[j][0], l[j + 1][1] - l[j][1],
                                roadWidthM(r.tag("highway")) * sc};
                    }
                }
            }
            return out;
        };
        // Passages cartographiés
        for (Osm.Feature f : feats) {
            if (f.point == null || !f.is("highway", "crossing") || f.is("crossing", "unmarked")) {
                continue;
            }
            // A mapped crossing reserves its spot even when no street lies within range to paint
            // it on.
            if (!fresh.test(f.point)) {
                continue;
            }
            double[] r = nearest.apply(f.point);
            if (r != null) {
                zebra(f.point[0], f.point[1], r[0], r[1], r[2]);
            }
        }
        // chemin piéton qui croise une rue
        for (Osm.Feature f : feats) {
            String hw = f.tag("highway");
            if (hw == null || !Set.of("footway", "path", "pedestrian", "cycleway", "steps").contains(hw)) {
                continue;
            }
            if (f.outers.isEmpty() || !"way".equals(f.kind)) {
                continue;
            }
            double[][] a = f.outers.get(0);
            for (Osm.Feature r : streets) {
                double[][] b = r.outers.get(0);
                for (int i = 0; i + 1 < a.length; i++) {
                    for (int j = 0; j + 1 < b.length; j++) {
                        double[] q = intersect(a[i], a[i + 1], b[j], b[j + 1]);
                        // The freshness test comes last because it records the point. A rural or
                        // non-intersecting point must not reserve a spot.
                        if (q == null || !urbanAt(q[0], q[1]) || !fresh.test(q)) {
                            continue;
                        }
                        zebra(q[0], q[1], b[j + 1][0] - b[j][0], b[j + 1][1] - b[j][1],
                                roadWidthM(r.tag("highway")) * sc);
                    }
                }
            }
        }
        // carrefours : une bande pour chaque branche qui les rejoint
        Map<Long, List<Object[]>> nodes = new HashMap<>();
        for (Osm.Feature r : streets) {
            double[][] l = r.outers.get(0);
            for (int k = 0; k < l.length; k++) {
                nodes.computeIfAbsent(Math.round(l[k][0] * 4) << 32
                        ^ (Math.round(l[k][1] * 4) & 0xFFFFFFFFL), x -> new ArrayList<>())
                        .add(new Object[]{r, k});
            }
        }
        for (List<Object[]> at : nodes.values()) {
            if (at.size() < 2) {
                continue;
            }
            Set<Osm.Feature> distinct = new HashSet<>();
            double wmax = 0;
            for (Object[] o : at) {
                distinct.add((Osm.Feature) o[0]);
                wmax = Math.max(wmax, roadWidthM(((Osm.Feature) o[0]).tag("highway")) * sc);
            }
            // A closed way hits the same key with its first and last vertex, which must not count
            // as a junction.
            if (distinct.size() < 2) {
                continue; // même voie, rien à traverser
            }
            for (Object[] o : at) {
                Osm.Feature r = (Osm.Feature) o[0];
                double[][] l = r.outers.get(0);
                int k = (int) o[1];
                if (!urbanAt(l[k][0], l[k][1])) {
                    continue; // aucun piéton en rase campagne
                }
                for (int dir = -1; dir <= 1; dir += 2) {
                    int n = k + dir;
                    if (n < 0 || n >= l.length) {
                        continue;
                    }
                    double dx = l[n][0] - l[k][0], dz = l[n][1] - l[k][1];
                    double len = Math.hypot(dx, dz);
                    // segment trop court pour y placer la bande : rien
                    double off = wmax / 2 + 2.5 * sc;
                    if (len < off + 3 * sc) {
                        continue;
                    }
                    double[] q = {l[k][0] + dx / len * off, l[k][1] + dz / len * off};
                    if (!fresh.test(q)) {
                        continue;
                    }
                    zebra(q[0], q[1], dx, dz, roadWidthM(r.tag("highway")) * sc);
                }
            }
        }
    }

    /** Intersection de deux segments, null si disjoints ou parallèles. */
    private static double[] intersect(double[] a, double[] b, double[] c, double[] d) {
        // a + t·r is the first segment and c + u·s the second. den is the cross product of r and
        // s, which is zero for parallel or collinear segments.
        double rx = b[0] - a[0], rz = b[1] - a[1], sx = d[0] - c[0], sz = d[1] - c[1];
        double den = rx * sz - rz * sx;
        if (Math.abs(den) < 1e-9) {
            return null;
        }
        double t = ((c[0] - a[0]) * sz - (c[1] - a[1]) * sx) / den;
        double u = ((c[0] - a[0]) * rz - (c[1] - a[1]) * rx) / den;
        // The bounds are inclusive, so segments touching at an end or a shared vertex still
        // intersect.
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new double[]{a[0] + rx * t, a[1] + rz * t};
    }

    private int parkingsLogged = 0;

    /** Les parkings de surface, ni souterrains ni étagés : les autres ont leur volume. */
    private void parking(Osm.Feature f) {
        String pk = f.tag("parking");
        // These parking types are skipped.
        if (pk != null && Set.of("underground", "multi-storey", "rooftop").contains(pk)) {
            return;
        }
        String surf = f.tag("surface");
        // Revêtement non stabilisé : mousse, terre ou gravier ; l'herbe reste telle quelle
        if (surf != null && Set.of("grass", "gravel", "fine_gravel", "dirt", "ground", "grass_paver", "compacted",
                "pebblestone").contains(surf)) {
            if (surf.equals("grass")) {
                return;
            }
            // grass_paver gives moss, dirt and ground give coarse dirt, and the other unpaved
            // values give gravel. Water, occupied and carriageway cells are left as they are.
            String bl = surf.equals("grass_paver") ? "minecraft:moss_block"
                    : surf.equals("dirt") || surf.equals("ground") ? "minecraft:coarse_dirt" : "minecraft:gravel";
            Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
                if (!inGrid(x, z)) {
                    return;
                }
                int i = idx(x, z);
                if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0 || roadMask[i] == 2) {
                    return;
                }
                cover[i] = 0;
                treeDensity[i] = 0;
                surface[i] = bl;
                world.set(x, ground[i], z, bl);
            });
            return;
        }
        // Orientation des rangées : axe dominant du cadre du polygone, arrondi à un axe du monde
        double[] fr = frame(f.outers.get(0));
        // (ax, az) is a unit world axis. If both components of the frame are zero, the extents
        // collapse to zero and the size check returns.
        double ax = Math.abs(fr[2]) >= Math.abs(fr[3]) ? Math.signum(fr[2]) : 0;
        double az = ax == 0 ? Math.signum(fr[3]) : 0;
        // Enveloppe dans le repère du terrain
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE;
        double vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
        for (double[] q : f.outers.get(0)) {
            // This is a 90° rotation or the identity, so the extents form an axis-aligned bounding
            // box.
            double u = q[0] * ax + q[1] * az, v = -q[0] * az + q[1] * ax;
            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
            vmin = Math.min(vmin, v);
            vmax = Math.max(vmax, v);
        }
        double lu = (umax - umin) / 2, lv = (vmax - vmin) / 2;
        double uc = (umin + umax) / 2, vc = (vmin + vmax) / 2;
        double cx = uc * ax - vc * az, cz = uc * az + vc * ax; // centre en monde
        double sc = s.scale;
        // lu and lv are half-extents, so the lot must measure at least about 5·sc by 4.8·sc.
        if (Math.max(lu, lv) < 2.5 * sc || Math.min(lu, lv) < 2.4 * sc) {
            return; // trop petit pour une rangée d'emplacements
        }
        // Only the first lot reaching here is logged, and the counter does not advance when earth
        // is set.
        if (!earth && parkingsLogged++ == 0 && inGrid((int) cx, (int) cz)) {
            job.log("  exemple de parking en " + (int) cx + " " + ground[idx((int) cx, (int) cz)] + " " + (int) cz);
        }
        // With sc = 1: stallW is 3, depth 5, aisle 6 and period 16. Row A covers v from 0 to 4,
        // the aisle 5 to 10, and row B 11 to 15.
        int stallW = Math.max(3, (int) Math.round(2.5 * sc)); // largeur d'un emplacement
        int depth = Math.max(4, (int) Math.round(5 * sc)); // profondeur d'une rangée
        int aisle = Math.max(5, (int) Math.round(6 * sc)); // allée de circulation
        int period = 2 * depth + aisle;
        short white = world.id("minecraft:white_concrete");
        double[][] ring = f.outers.get(0);
        // Grand parking (au moins 2 500 m² ramenés à l'échelle) : il accueille des camions
        boolean bigLot = 4.0 * lu * lv / (sc * sc) >= 2_500;
        Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
            if (!inGrid(x, z)) {
                return;
            }
            int i = idx(x, z);
            if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0 || roadMask[i] == 2) {
                return;
            }
            int g = ground[i];
            paved[i] = true;
            cover[i] = 0;
            treeDensity[i] = 0;
            surface[i] = "minecraft:gray_concrete";
            world.set(x, g, z, asphaltAt(x, z));
            // Pas de marquage le long du bord
            if (Raster.distToRing(x + 0.5, z + 0.5, ring) < 1.2) {
                return;
            }
            double px = x + 0.5 - cx, pz = z + 0.5 - cz;
            // Adding the half-extents shifts the box so that cells inside it have u and v ≥ 0.
            int ub = (int) Math.floor(px * ax + pz * az + lu); // u, v ≥ 0 dans le repère du terrain
            int vb = (int) Math.floor(-px * az + pz * ax + lv);
            int rowPos = Math.floorMod(vb, period);
            int stall = Math.floorDiv(ub, stallW);
            int inStall = Math.floorMod(ub, stallW);
            boolean rowA = rowPos < depth;
            boolean rowB = rowPos >= depth + aisle;
            if (!rowA && !rowB) {
                return; // l'allée entre les deux rangées reste dégagée
            }
            // k is the depth into the row: 0 at the back of the stall and depth-1 next to the
            // aisle, for both rows.
            int k = rowA ? rowPos : (period - 1 - rowPos);
            // Ligne de séparation entre emplacements
            if (inStall == 0) {
                world.set(x, g, z, white);
                return;
            }
            if (s.detail == Settings.Detail.LOW || !s.furniture) {
                return;
            }
            // Une place sur 24 de la première rangée est peinte en bleu
            int row = Math.floorDiv(vb, period) * 2 + (rowA ? 0 : 1);
            if (Math.floorMod(stall, 24) == 2 && row == 0) {
                world.set(x, g, z, "minecraft:blue_concrete");
                return;
            }
            // The seed depends only on lot, stall and row. Every cell of a stall therefore makes
            // the same choices, and a vehicle is spawned from one cell only.
            long seed = f.id * 31L + stall * 1_000_003L + row * 7919L;
            double r = Architecture.rnd(seed, 1);
            // Grand parking : certains groupes de six places reçoivent un camion
            boolean truckGroup = bigLot && Architecture.rnd(f.id * 31L + Math.floorDiv(stall, 6) * 1_000_003L
                    + row * 7919L + 5L, 9) < 0.3;
            if (truckGroup && Math.floorMod(stall, 6) != 0) {
                // The truck is spawned once, from stall 3 of the group, and the other cells of the
                // group stay empty.
                if (Math.floorMod(stall, 6) == 3 && inStall == 1 && k == Math.max(0, (depth - 4) / 2)) {
                    double vx = -az, vz = ax; // côté de la rangée
                    double kx = rowA ? vx : -vx, kz = rowA ? vz : -vz; // toward the aisle
                    double tx = x + 0.5 + ax * (stallW / 2.0 - 0.5) + kx * 1.5;
                    double tz = z + 0.5 + az * (stallW / 2.0 - 0.5) + kz * 1.5;
                    // Le camion est garé le long de la rangée, dans un sens ou dans l'autre
                    double sgn = Architecture.rnd(seed, 3) < 0.5 ? 1 : -1;
                    world.mob("realworldmc:car", tx, g + 1, tz,
                            (float) Math.toDegrees(Math.atan2(-ax * sgn, az * sgn)), VehicleType.TRUCK.spawnData());
                }
                return;
            }
            // Îlot planté au bout de certains groupes de six places, en détail élevé
            if (Math.floorMod(stall, 6) == 5 && r < 0.6 && s.detail == Settings.Detail.HIGH) {
                // The island is one cell: the middle of the stall, second from the back.
                if (k == 1 && inStall == stallW / 2 + (stallW % 2 == 0 ? 0 : 0)) {
                    world.set(x, g, z, "minecraft:grass_block");
                    tree(x, z, (byte) 4);
                }
                return;
            }
            // Environ 55 % des places sont occupées
            if (r > 0.55) {
                return;
            }
            // One car per stall: the cell one in from the separator at depth max(0, (depth−4)/2).
            // With depth 5 that depth is 0.
            if (inStall == 1 && k == Math.max(0, (depth - 4) / 2)) {
                double vx = -az, vz = ax; // côté de la rangée
                double kx = rowA ? vx : -vx, kz = rowA ? vz : -vz; // toward the aisle
                double px0 = x + 0.5 + ax * 0.5 + kx * 1.5, pz0 = z + 0.5 + az * 0.5 + kz * 1.5;
                // Le plus souvent garée face au fond de la place, sinon face à l'allée
                boolean nose = Architecture.rnd(seed, 3) < 0.6;
                double fx = nose ? -kx : kx;
                double fz = nose ? -kz : kz;
                float yaw = (float) Math.toDegrees(Math.atan2(-fx, fz));
                world.mob("realworldmc:car", px0, g + 1, pz0, yaw,
                        VehicleType.parked(Architecture.rnd(seed, 7), urbanAt(px0, pz0), bigLot).spawnData());
            }
        });
    }

    /** Parking souterrain sans limite de niveaux. */
    private void undergroundParking(Osm.Feature f, List<double[]> entrances) {
        // Integer.MAX_VALUE stands for no limit on the number of levels.
        undergroundParkingAt(f, entrances, Integer.MAX_VALUE);
    }
}
