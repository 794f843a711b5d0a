package realworld.gen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private Projection p;
    private BlockWorld world = new BlockWorld();

    private int gx0, gz0;                   // grid origin
    private int W, H;
    private int[] waterTop;                 // water surface y, Integer.MIN_VALUE when dry
    private String[] surface;               // surface block id (from landuse polygons)
    private byte[] treeDensity;             // from landuse
    private boolean[] paved;                // inside a polygon with a hard surface (walkable/plaza)
    // Carte des champs : culture du sol (coverFor) et état du champ (fieldStateOf).
    private byte[] cover;
    private byte[] fieldState;
    private int[] rowIdx;                   // n° de rang (projection sur la normale à l'axe du champ)
    private int[] colIdx;                   // n° de colonne (projection sur l'axe du champ)
    private Map<Long, Integer> builtDensity = Map.of(); // bâtiments par cellule (cell32)
    // Tree variety: 0 default, 1 broadleaf, 2 needleleaf, 3 poplar, 4 urban.
    private byte[] treeKind;
    private List<Landmarks.Placed> landmarks = List.of();
    private List<Structures.Item> structures = List.of();
    private List<Osm.Feature> featsForStructures = List.of();
    private boolean[] reserved;             // ground tile reserved by a placed landmark
    private boolean earth = false;

    /** Separable box blur of radius r (horizontal then vertical pass). */
    private double[] blur(double[] a, int r) {
        double[] tmp = new double[a.length];
        double[] out = new double[a.length];
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
            double sum = 0; int n = 0;
            // Out-of-grid samples are left out of both sum and count, so edge cells average fewer
            // neighbours instead of being pulled towards zero. With r = 1 and x = 0, the result is
            // (a[0] + a[1]) / 2.
            for (int k = -r; k <= r; k++) { int xx = x + k; if (xx >= 0 && xx < W) { sum += a[z * W + xx]; n++; } }
            tmp[z * W + x] = sum / n;
        }
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
            double sum = 0; int n = 0;
            for (int k = -r; k <= r; k++) { int zz = z + k; if (zz >= 0 && zz < H) { sum += tmp[zz * W + x]; n++; } }
            out[z * W + x] = sum / n;
        }
        return out;
    }

    private static boolean isArea(Osm.Feature f) {
        return f.isClosed() && !"no".equals(f.tag("area"));
    }

    /**
     * The density cell is 32 blocks times the scale, with the scale held at 0.25 or more, so a
     * cell is never smaller than 8 blocks.
     */
    private double dcell() { return 32.0 * Math.max(0.25, s.scale); }

    /** Counts buildings per density cell (by centroid of their first outer ring). */
    private void computeDensity(List<Osm.Feature> feats) {
        Map<Long, Integer> built = new HashMap<>();
        for (Osm.Feature f : feats) {
            if (f.has("building") && !f.outers.isEmpty()) {
                double[] c = Raster.centroid(f.outers.get(0));
                // Math.floor keeps negative coordinates in their own cell; a plain int cast would
                // merge cells -1 and 0.
                built.merge(cell32((int) Math.floor(c[0] / dcell()), (int) Math.floor(c[1] / dcell())), 1, Integer::sum);
            }
        }
        builtDensity = built;
    }

    private void applyLanduse(List<Osm.Feature> feats) {
        computeDensity(feats);
        featsForStructures = feats;
        landmarks = Landmarks.in(p, gx0, gz0, gx0 + W - 1, gz0 + H - 1);
        structures = s.detail == Settings.Detail.LOW ? List.of() : Structures.find(feats);
        reserved = new boolean[W * H];
        // Biggest first, smaller polygons (parks, plazas) overpaint larger ones (fields).
        List<Osm.Feature> areas = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (!isArea(f)) continue;
            if (f.has("building") || f.has("building:part") || f.has("cadastre:parcel")) continue;
            if (landSurface(f) == null) continue;
            areas.add(f);
        }
        // Absolute area makes the order independent of ring winding. The id tie-break keeps
        // equal-area polygons in a stable order, so the same input always paints the same way.
        areas.sort(Comparator
                .comparingDouble((Osm.Feature f) -> -Math.abs(Raster.area(f.outers.get(0))))
                .thenComparingLong(f -> f.id));
        for (Osm.Feature f : areas) {
            String block = landSurface(f);
            int trees = treesFor(f);
            byte cov = coverFor(f), kind = treeKindFor(f);
            byte fs = fieldStateOf(f);
            // Sol nu ou chaume : terre labourée sèche.
            if (fs == 1 || fs == 5) {
                block = "minecraft:farmland[moisture=0]";
            }
            // Copy of the reassigned block, so the lambda can capture it.
            String blk = block;
            // Axe du champ = côté le plus long ; les rangs suivent sa normale.
            double[] ax = longestEdgeAxis(f.outers.get(0));
            // The normal is the axis turned 90 degrees. For axis (1, 0) the normal is (0, 1), so
            // rows follow z and columns follow x.
            double nx = -ax[1], nz = ax[0];
            boolean pave = !f.has("natural")
                    && (block.contains("stone") || block.contains("concrete") || block.contains("andesite"));
            // Later polygons overwrite every field of a cell, including paved, which is only ever
            // set to true here and never cleared.
            Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
                if (!inGrid(x, z)) { return; }
                int i = idx(x, z);
                surface[i] = blk;
                treeDensity[i] = (byte) trees;
                cover[i] = cov;
                fieldState[i] = fs;
                treeKind[i] = kind;
                // Projections use the cell centre (x + 0.5), so cells on either side of a
                // whole-number boundary do not both floor to the same row.
                rowIdx[i] = (int) Math.floor((x + 0.5) * nx + (z + 0.5) * nz);
                colIdx[i] = (int) Math.floor((x + 0.5) * ax[0] + (z + 0.5) * ax[1]);
                if (pave) { paved[i] = true; }
            });
        }
    }

    /** État du champ : 0 aucun, 1 nu, 2 jeune, 3 vert, 4 mûr, 5 chaume, 6 en fleur. */
    private static byte fieldStateOf(Osm.Feature f) {
        String st = f.tag("field:state");
        if (st == null) { return 0; }
        return switch (st) {
            case "bare" -> 1;
            case "young" -> 2;
            case "green" -> 3;
            case "ripe" -> 4;
            case "stubble" -> 5;
            case "flower" -> 6;
            default -> 0;
        };
    }

    /** Plante vivante d'une colonne de champ, selon la culture et l'état du champ. */
    private String livePlant(int i, int row, double r) {
        byte c = cover[i];
        // Prairie, jachère, verger, vigne, résidentiel : pas de plante de champ.
        if (c == 8 || c == 10 || c == 11 || c == 12 || c == 9) { return ""; }
        return switch (fieldState[i]) {
            case 4 -> switch (c) {
                // Every 12th row is left empty, as a tramline through the wheat.
                case 1 -> Math.floorMod(row, 12) == 0 ? null
                        : "minecraft:wheat[age=7]";
                case 3, 4 -> r < 0.80 ? "minecraft:tall_dry_grass"
                        : "minecraft:short_dry_grass";
                case 2 -> Math.floorMod(row, 2) == 0
                        ? "minecraft:tall_dry_grass" : null;
                default -> "";
            };
            case 3 -> switch (c) {
                case 1 -> Math.floorMod(row, 12) == 0 ? null
                        : "minecraft:wheat[age=" + (r < 0.5 ? 4 : 5) + "]";
                case 6 -> Math.floorMod(row, 3) == 2 ? null
                        : "minecraft:beetroots[age=2]";
                case 5 -> Math.floorMod(row, 3) == 2 ? null
                        : "minecraft:potatoes[age=5]";
                case 3, 4 -> r < 0.75 ? "minecraft:short_grass"
                        : (r < 0.90 ? "minecraft:fern" : null);
                default -> "";
            };
            case 2 -> switch (c) {
                case 1 -> Math.floorMod(row, 12) == 0 ? null
                        : "minecraft:wheat[age=" + (r < 0.5 ? 1 : 2) + "]";
                // Rows come in pairs: two planted rows, then two empty.
                case 7 -> Math.floorMod(row, 4) < 2
                        ? "minecraft:carrots[age=1]" : null; // paires espacées
                case 5 -> Math.floorMod(row, 3) == 2 ? null
                        : "minecraft:potatoes[age=1]";
                case 6 -> Math.floorMod(row, 3) == 2 ? null
                        : "minecraft:beetroots[age=0]";
                default -> (r < 0.45 && Math.floorMod(row, 2) == 0)
                        ? "minecraft:short_grass" : null;
            };
            case 6 -> c == 3
                    ? (r < 0.85 ? "minecraft:dandelion" : "minecraft:short_grass") : "";
            case 5 -> r < 0.002 ? "minecraft:hay_block[axis=y]"
                    : (r < 0.55 ? "minecraft:short_dry_grass" : null);
            case 1 -> null;
            default -> "";
        };
    }

    /** Axe (unitaire) du côté le plus long du polygone, en plan xz. */
    private static double[] longestEdgeAxis(double[][] r) {
        double best = -1, ax = 1, az = 0;
        // The edge back to the first vertex is counted only if the ring repeats its first point.
        // With fewer than two points the default axis (1, 0) is returned. On equal lengths the
        // first edge found is kept.
        for (int i = 0; i + 1 < r.length; i++) {
            double dx = r[i + 1][0] - r[i][0], dz = r[i + 1][1] - r[i][1];
            double l = Math.hypot(dx, dz);
            if (l > best) { best = l; ax = dx / l; az = dz / l; }
        }
        return new double[]{ax, az};
    }

    /** Culture depuis les tags OSM, ou tirage stable par identifiant. */
    private static String cropOf(Osm.Feature f) {
        String c = f.tag("crop");
        if (c != null) { return c; }
        String[] guess = {"cereal", "cereal", "cereal", "maize", "potato",
                "beet", "rapeseed", "fallow"};
        // floorMod keeps the index non-negative for any mix value. Cereal fills three of the eight
        // slots, so about 3/8 of untagged fields become cereal, and the same id always gives the
        // same crop.
        return guess[(int) Math.floorMod(Architecture.mix(f.id + 17L), (long) guess.length)];
    }

    /** Couverture du sol : 0 aucune, 1 céréales, 2 maïs, 3 colza, 4 lin, 5 pommes de terre,
     *  6 betteraves, 7 légumes, 8 prairie, 9 jachère, 10 verger, 11 vigne, 12 résidentiel,
     *  13 broussailles, 14 bois, 15 parc, 16 cimetière. */
    private byte coverFor(Osm.Feature f) {
        String lu = f.tag("landuse");
        String nat = f.tag("natural");
        String lei = f.tag("leisure");
        // Precedence: farmland crop, then other landuse, then natural, then leisure, then amenity.
        // The first match wins.
        if ("farmland".equals(lu)) {
            return switch (cropOf(f)) {
                case "maize" -> 2;
                case "rapeseed" -> 3;
                case "flax" -> 4;
                case "potato" -> 5;
                case "beet" -> 6;
                case "vegetables" -> 7;
                case "fallow" -> 9;
                default -> 1;
            };
        }
        if (lu != null) switch (lu) {
            case "meadow", "grass", "village_green", "greenfield", "recreation_ground" -> { return 8; }
            case "orchard" -> { return 10; }
            case "vineyard" -> { return 11; }
            case "residential", "allotments" -> { return 12; }
            case "forest" -> { return 14; }
            case "cemetery" -> { return 16; }
            default -> {}
        }
        if (nat != null) switch (nat) {
            case "wood" -> { return 14; }
            case "scrub", "heath" -> { return 13; }
            case "grassland" -> { return 8; }
            default -> {}
        }
        if ("park".equals(lei) || "garden".equals(lei)) { return 15; }
        if (f.is("amenity", "grave_yard")) { return 16; }
        return 0;
    }

    /** Type d'arbre depuis leaf_type OSM : 0 défaut, 1 feuillus, 2 résineux, 3 peupliers, 4 urbain. */
    private static byte treeKindFor(Osm.Feature f) {
        String lt = f.tag("leaf_type");
        // Cemeteries are checked before leaf_type, so they always get needleleaf trees.
        if (f.is("landuse", "cemetery") || f.is("amenity", "grave_yard")) { return 2; }
        if (lt == null) {
            // Tissu urbain : arbres urbains.
            return (f.is("landuse", "residential") || f.is("leisure", "park")
                    || f.has("amenity")) ? (byte) 4 : (byte) 0;
        }
        return switch (lt) {
            case "broadleaved" -> 1;
            case "needleleaved" -> 2;
            case "poplar" -> 3;
            default -> 0;
        };
    }

    /** Reserves landmark footprints: flat smooth-stone plaza, no trees. */
    private void reserveLandmarks() {
        for (Landmarks.Placed pl : landmarks) {
            if (pl.reserve <= 0) { continue; }
            // The scan covers a square of half-width ceil(reserve), and the disc test keeps cell
            // centres within 0.95 of the radius. With reserve 4.2 the scan is 11 by 11 and keeps
            // centres within 3.99.
            int r = (int) Math.ceil(pl.reserve);
            for (int z = (int) Math.floor(pl.cz) - r; z <= (int) Math.floor(pl.cz) + r; z++) {
                for (int x = (int) Math.floor(pl.cx) - r; x <= (int) Math.floor(pl.cx) + r; x++) {
                    if (!inGrid(x, z)) { continue; }
                    if (Math.hypot(x + 0.5 - pl.cx, z + 0.5 - pl.cz) > pl.reserve * 0.95) { continue; }
                    int i = idx(x, z);
                    if (waterTop[i] != Integer.MIN_VALUE) { continue; } // keep water
                    reserved[i] = true;
                    surface[i] = "minecraft:smooth_stone";
                    paved[i] = true;
                    cover[i] = 0;
                    treeDensity[i] = 0;
                }
            }
        }
    }

    /** Vrai si le milieu de la ligne est couvert par un ouvrage d'art placé. */
    private boolean replacedByLandmark(double[][] line) {
        // This takes the middle vertex, not the geometric midpoint of the line. The line must not
        // be empty.
        double[] m = line[line.length / 2];
        for (Landmarks.Placed pl : landmarks) {
            if (pl.bridges && pl.covers(m[0], m[1])) { return true; }
        }
        return false;
    }

    /** Remontées mécaniques (aerialway) : gares aux extrémités, pylônes intermédiaires
     *  espacés selon le type, câbles et rotor entre supports. */
    private void aerialways(List<Osm.Feature> feats) {
        double sc = s.scale;
        for (Osm.Feature f : feats) {
            String type = f.tag("aerialway");
            if (type == null || f.outers.isEmpty()) { continue; }
            // This local shadows the surface array field within this method.
            boolean surface = type.matches("drag_lift|t-bar|j-bar|platter|rope_tow|magic_carpet");
            double clearance = (surface ? 2.5
                    : type.matches("cable_car") ? 20.0
                    : type.matches("gondola|mixed_lift") ? 12.0 : 8.0) * sc;
            double spacing = (surface ? 60.0
                    : type.matches("cable_car") ? 300.0 : 120.0) * sc;
            int typeCode = type.matches("cable_car") ? 3
                    : type.matches("gondola|mixed_lift") ? 2 : surface ? 4 : 1;
            for (double[][] l : f.outers) {
                // Pylônes intermédiaires + gares aux extrémités.
                List<double[]> sup = new ArrayList<>();
                double acc = 0;
                sup.add(new double[]{l[0][0], l[0][1], 1});
                for (int k = 0; k + 1 < l.length; k++) {
                    double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                    // The accumulator carries the distance run since the last support across
                    // vertices, so pylons stay one spacing apart along the whole line and not per
                    // segment. With spacing 120 and two 100-block segments, the first segment gets
                    // none (t starts at 120), and the second gets one 20 blocks in, 120 from the
                    // start.
                    for (double t = spacing - acc; t < len; t += spacing) {
                        sup.add(new double[]{
                                l[k][0] + (l[k + 1][0] - l[k][0]) * t / len,
                                l[k][1] + (l[k + 1][1] - l[k][1]) * t / len, 0});
                    }
                    // The remainder after this segment, e.g. (100 + 100) % 120 = 80 after the
                    // second segment above.
                    acc = (acc + len) % spacing;
                }
                sup.add(new double[]{l[l.length - 1][0], l[l.length - 1][1], 1});
                double[] prev = null;
                for (double[] q : sup) {
                    int x = (int) Math.floor(q[0]), z = (int) Math.floor(q[1]);
                    int g = rawGround(x, z);
                    // Stations sit lower than pylons, at 0.4 of the clearance but never below 4
                    // blocks above ground.
                    double top = g + (q[2] == 1 ? Math.max(4.0, clearance * 0.4) : clearance);
                    if (inGrid(x, z)) {
                        if (q[2] == 1) {   // gare : plateforme, poteaux d'angle et toit
                            for (int dx = -3; dx <= 3; dx++) {
                                for (int dz = -3; dz <= 3; dz++) {
                                    if (!inGrid(x + dx, z + dz)) { continue; }
                                    int gg = rawGround(x + dx, z + dz);
                                    world.set(x + dx, gg, z + dz, "minecraft:smooth_stone");
                                    if (Math.abs(dx) == 3 && Math.abs(dz) == 3) {
                                        for (int y = gg + 1; y <= (int) top; y++) {
                                            world.set(x + dx, y, z + dz, "minecraft:gray_concrete");
                                        }
                                    }
                                    world.set(x + dx, (int) top + 1, z + dz, "minecraft:light_gray_concrete");
                                }
                            }
                            world.set(x, (int) top, z, "minecraft:iron_block");
                        } else {           // pylône + traverse
                            for (int y = g + 1; y <= (int) top; y++) {
                                world.set(x, y, z, "minecraft:gray_concrete");
                            }
                            for (int d = -2; d <= 2; d++) {
                                // The cross arm runs along x when the span runs mostly along z,
                                // and along z otherwise.
                                int ax = (prev == null || Math.abs(q[1] - prev[1]) > Math.abs(q[0] - prev[0])) ? 1 : 0;
                                int az = 1 - ax;
                                if (inGrid(x + ax * d, z + az * d)) {
                                    world.set(x + ax * d, (int) top + 1, z + az * d, "minecraft:iron_block");
                                }
                            }
                        }
                    }
                    // Stored as {x, y, z}, unlike the {x, z, flag} supports, so prev[2] is z and
                    // prev[1] is the cable height.
                    double[] here = {q[0], top + 1.6, q[1]};
                    // A span is emitted only when its starting support lies in the grid, so each
                    // span belongs to the grid that holds its start.
                    if (prev != null && inGrid((int) Math.floor(prev[0]), (int) Math.floor(prev[2]))) {
                        double dx = here[0] - prev[0], dy = here[1] - prev[1], dz = here[2] - prev[2];
                        double heading = Math.toDegrees(Math.atan2(-dx, dz));
                        // Deux câbles, de part et d'autre de la portée.
                        double nx = -dz / Math.max(1e-6, Math.hypot(dx, dz)) * 2.0;
                        double nz = dx / Math.max(1e-6, Math.hypot(dx, dz)) * 2.0;
                        for (int side = -1; side <= 1; side += 2) {
                            world.mob("realworldmc:cable", prev[0] + nx * side, prev[1], prev[2] + nz * side, 0f,
                                    String.format(Locale.ROOT, "%.2f,%.2f,%.2f,%.3f,%.0f",
                                            dx, dy, dz, 0.12, 6000.0));
                        }
                        if (Boolean.getBoolean("realworld.debugStreetLife")) {
                            System.out.printf(Locale.ROOT,
                                    "[ici] remontée %s %.6f,%.6f%n",
                                    type, p.lat(prev[2]), p.lon(prev[0]));
                        }
                        // Rotor de type 2 : longueur, cap, dénivelé et code du type de remontée.
                        world.mob("realworldmc:rotor", prev[0], prev[1], prev[2], 0f,
                                String.format(Locale.ROOT, "2,%.1f,%.1f,%.2f,%d",
                                        Math.hypot(dx, dz), heading, dy, typeCode));
                    }
                    prev = here;
                }
            }
        }
    }

    /** Hélisurfaces (aeroway=helipad) : disque au sommet local, anneau et H blancs,
     *  et une fraction portée par un hélicoptère. */
    private void helipads(List<Osm.Feature> feats) {
        List<double[]> done = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (!f.is("aeroway", "helipad")) { continue; }
            double[] c = f.point != null ? f.point
                    : (!f.outers.isEmpty() ? Raster.centroid(f.outers.get(0)) : null);
            // Helipads within 20 blocks (times scale) of one already drawn are skipped, which
            // handles a pad tagged both as a node and as an area.
            if (c == null || duplicate(done, c, 20.0 * s.scale)) { continue; }
            int cx = (int) Math.floor(c[0]), cz = (int) Math.floor(c[1]);
            if (!inGrid(cx, cz)) { continue; }
            // Radius scales with the map and is clamped to 4..14. At scale 1 it is round(6.5) = 7.
            int r = (int) Math.max(4, Math.min(14, Math.round(6.5 * s.scale)));
            // Altitude = sommet au centre (toit du bâtiment support / terrain).
            int cy = top(cx, cz);
            if (cy == Integer.MIN_VALUE) { continue; }
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    double d = Math.hypot(dx, dz);
                    int x = cx + dx, z = cz + dz;
                    // Only cells whose top matches the centre's are painted, so the pad never
                    // spills down a roof edge or slope.
                    if (d > r + 0.3 || !inGrid(x, z) || top(x, z) != cy) { continue; }
                    double ax = Math.abs(dx), az = Math.abs(dz);
                    boolean ring = d >= r - 0.9;
                    // At r = 7 the H is two bars at dx = ±1 spanning dz -2..2, joined by a
                    // crossbar at dz = 0.
                    boolean h = (az <= 0.32 * r && ax >= 0.12 * r && ax <= 0.26 * r)
                            || (ax <= 0.20 * r && az <= Math.max(0.5, 0.05 * r));
                    world.set(x, cy, z, (ring || h) ? "minecraft:white_concrete"
                            : "minecraft:gray_concrete");         // dalle + marquage
                }
            }
            // This counter is static, so it totals pads across all generator instances.
            helipadsPainted++;
            if (Architecture.rnd(f.id, 91) < 0.60) {   // ~60 % portée par un hélicoptère
                double heading = Architecture.rnd(f.id, 92) * 360;
                world.mob("realworldmc:rotor", cx + 0.5, cy + 1, cz + 0.5, 0f,
                        String.format(Locale.ROOT, "3,%.1f,%.1f", 5.0 * s.scale, heading));
            }
            if (Boolean.getBoolean("realworld.debugStreetLife")) {
                System.out.printf(Locale.ROOT,
                        "[ici] hélisurface %.6f,%.6f y=%d%n", p.lat(c[1]), p.lon(c[0]), cy);
            }
        }
    }

    public static int helipadsPainted = 0;
    private int top(int x, int z) {
        // Scans from 160 above the ground down to 2 below it and returns the first non-air y. It
        // returns Integer.MIN_VALUE when that whole column is air.
        int g = earth ? rawGround(x, z) : groundAt(x, z);
        for (int y = g + 160; y >= g - 2; y--) {   // descend depuis g + 160
            if (!world.isAir(x, y, z)) { return y; }
        }
        return Integer.MIN_VALUE;
    }

}
