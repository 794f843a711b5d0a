package realworld.gen;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import realworld.data.Ortho;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private final Job job;
    private Projection p;
    private BlockWorld world = new BlockWorld();

    private int gx0, gz0, W, H;
    private int[] ground;
    private int[] waterTop;
    private String[] surface;   // bloc de sol par colonne (sous la végétation)
    private boolean[] paved;
    private byte[] cover;
    private final List<long[]> connectables = new ArrayList<>();

    private Map<Long, Integer> builtDensity = Map.of();  // nombre de bâtiments par cellule
    /** Carte du domaine des ROUTES : 0 = rien, 1 = abords de route (trottoir, quai, bordure),
     *  2 = chaussée elle-même. */
    private byte[] roadMask;
    private boolean earth = false;
    private byte[] roadHits;    // nombre de voies passant par chaque colonne (plafonné à 100)

    private record RoadType(double widthM, String block, boolean markings) {}

    private void applyRoads(List<Osm.Feature> feats) {
        int count = 0;
        List<Osm.Feature> roads = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if ("way".equals(f.kind) && roadType(f) != null && !"yes".equals(f.tag("area")))
                roads.add(f);
        }
        // Ascending width means wider roads are stamped last in pass 2, so where two roads overlap
        // the wider one's block and surface win.
        roads.sort(Comparator.comparingDouble(f -> roadType(f).widthM));
        // Reallocated on every call, so crossing counts never carry over from an earlier run.
        roadHits = new byte[W * H];

        // Densité bâtie par cellule : conditionne la pose des trottoirs.
        builtDensity = new HashMap<>();
        // Only the first outer ring's centroid is counted, so each building adds exactly 1 to one
        // cell, whatever its size.
        for (Osm.Feature f : feats)
            if (f.has("building") && !f.outers.isEmpty()) {
                double[] c = Raster.centroid(f.outers.get(0));
                builtDensity.merge(cell32((int) Math.floor(c[0] / dcell()),
                        (int) Math.floor(c[1] / dcell())), 1, Integer::sum);
            }

        // PASSE 1 — trottoirs : une bande de pierre lisse de part et d'autre des voies,
        // là où le voisinage est assez bâti.
        short side = world.id("minecraft:smooth_stone");
        for (Osm.Feature f : roads) {
            if (s.detail == Settings.Detail.LOW || !sidewalkRoad(f.tag("highway")))
                continue;
            if (f.has("tunnel") && !"no".equals(f.tag("tunnel")))
                continue;
            if (f.has("bridge") && !"no".equals(f.tag("bridge")))
                continue;
            RoadType t = roadType(f);
            double sw = Math.max(1, Math.round(1.8 * s.scale));
            double[][] line = f.outers.get(0);
            for (int k = 0; k + 1 < line.length; k++) {
                double mx = (line[k][0] + line[k + 1][0]) / 2;
                double mz = (line[k][1] + line[k + 1][1]) / 2;
                int cx = (int) Math.floor(mx / dcell()), cz = (int) Math.floor(mz / dcell());
                int n = 0;
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    n += builtDensity.getOrDefault(cell32(cx + dx, cz + dz), 0);
                // A segment gets sidewalks only if the 3×3 block of cells around its midpoint
                // holds at least 6 buildings. The test is made per segment, so a road can have
                // sidewalks on some stretches and not others.
                if (n < 6)
                    continue;
                Raster.thickLine(new double[][]{line[k], line[k + 1]},
                        Math.max(1, t.widthM * s.scale) + 2 * sw, (x, z) -> {
                    if (!inGrid(x, z)) return;
                    int i = idx(x, z);
                    // Ni dans l'eau, ni sur une chaussée déjà posée.
                    if (waterTop[i] != Integer.MIN_VALUE || roadMask[i] == 2) return;
                    world.set(x, ground[i], z, side);
                    roadMask[i] = 1;    // abords de route
                    paved[i] = true;
                    surface[i] = "minecraft:smooth_stone";
                    cover[i] = 0;
                });
            }
        }

        // PASSE 2 — chaussées, ponts et tunnels.
        for (Osm.Feature f : roads) {
            // A building_passage is drawn as an ordinary surface road, not dug as a gallery.
            boolean tunnel = f.has("tunnel") && !"no".equals(f.tag("tunnel"))
                    && !f.is("tunnel", "building_passage");     // pas un vrai souterrain
            Double layer = Building.meters(f.tag("layer"));
            // A way with a negative layer but no tunnel tag is skipped entirely, neither paved nor
            // dug.
            if (layer != null && layer < 0 && !tunnel)
                continue;
            RoadType t = roadType(f);
            double width = Math.max(1, t.widthM * s.scale);
            double[][] line = f.outers.get(0);
            if (tunnel) {
                // Ni buse, ni voie trop étroite : pas de galerie à creuser.
                if (!"culvert".equals(f.tag("tunnel")) && t.widthM >= 3
                        && s.detail != Settings.Detail.LOW) {
                    buildTunnel(line, width, t.block);
                    count++;
                }
                continue;
            }
            boolean bridge = f.has("bridge") && !"no".equals(f.tag("bridge"));
            if (bridge && replacedByLandmark(line))
                continue;       // ouvrage remplacé par un monument modélisé
            if (bridge) {
                buildBridge(line, width, t.block);
                count++;
            } else {
                short block = world.id(t.block);
                boolean asphalt = t.block.equals("minecraft:gray_concrete");
                Set<Long> mine = new HashSet<>();
                Raster.thickLine(line, width, (x, z) -> {
                    if (!inGrid(x, z)) return;
                    int i = idx(x, z);
                    if (waterTop[i] != Integer.MIN_VALUE) return;
                    // Chaque voie ne compte qu'une fois par colonne.
                    if (mine.add(((long) x << 32) ^ (z & 0xffffffffL))
                            && roadHits[i] < 100)
                        roadHits[i]++;
                    // Asphalt is chosen per column, so the carriageway gets a stable patchwork
                    // rather than one uniform block.
                    if (asphalt) world.set(x, ground[i], z, asphaltAt(x, z));
                    else world.set(x, ground[i], z, block);
                    paved[i] = true;
                    surface[i] = t.block;
                    roadMask[i] = 2;
                    cover[i] = 0;
                });
                count++;
            }
        }

        // Barrages : un mur de béton entre les deux rives.
        for (Osm.Feature f : feats)
            if (f.is("waterway", "dam") && !f.outers.isEmpty() && !f.isClosed())
                for (double[][] l : f.outers)
                    Raster.thickLine(l, Math.max(2, 3 * s.scale), (x, z) -> {
                        if (!inGrid(x, z)) return;
                        int i = idx(x, z);
                        // The wall top is the highest water surface or ground within the 11×11
                        // neighbourhood. The wall then rises 2 blocks above that.
                        int top = ground[i];
                        for (int dz = -5; dz <= 5; dz++)
                            for (int dx = -5; dx <= 5; dx++) {
                                if (!inGrid(x + dx, z + dz)) continue;
                                int j = idx(x + dx, z + dz);
                                top = Math.max(top, waterTop[j] != Integer.MIN_VALUE
                                        ? waterTop[j] : ground[j]);
                            }
                        // Inside water the wall starts at least 3 below the surface. For example,
                        // with ground 58 and waterTop 64 it runs from 58 to top + 2. On dry land
                        // with ground 60 it starts at 60.
                        for (int y = Math.min(ground[i],
                                waterTop[i] == Integer.MIN_VALUE ? ground[i] : waterTop[i] - 3);
                             y <= top + 2; y++)
                            world.set(x, y, z, "minecraft:light_gray_concrete");
                        paved[i] = true;
                    });

        // PASSERELLES à travers les écluses : on pose une passerelle piéton perpendiculaire
        // au canal ou à la rivière le plus proche.
        for (Osm.Feature g : feats) {
            if (g.point == null || !g.is("waterway", "lock_gate"))
                continue;
            int gx = (int) Math.floor(g.point[0]), gz = (int) Math.floor(g.point[1]);
            if (!inGrid(gx, gz))
                continue;
            double[] dir = null;
            // Only canal or river segments closer than 12·scale count. The direction of the
            // nearest one is kept.
            double bd = 12 * s.scale;
            for (Osm.Feature w : feats) {
                String ww = w.tag("waterway");
                if (ww == null || w.point != null || w.isClosed()
                        || !Set.of("canal", "river").contains(ww))
                    continue;
                for (double[][] l : w.outers)
                    for (int k = 0; k + 1 < l.length; k++) {
                        double d = Raster.distSeg(g.point[0], g.point[1], l[k], l[k + 1]);
                        if (d < bd) {
                            bd = d;
                            double dx = l[k + 1][0] - l[k][0], dz = l[k + 1][1] - l[k][1];
                            double n = Math.hypot(dx, dz);
                            dir = new double[]{dx / n, dz / n};
                        }
                    }
            }
            if (dir == null)
                continue;
            // (nx, nz) is the segment direction turned 90°, so the footbridge crosses the channel.
            double nx = -dir[1], nz = dir[0];
            int lvl = Integer.MIN_VALUE;
            // The deck height is the highest water surface found within 14 blocks either side
            // along the crossing line.
            for (int r = -14; r <= 14; r++) {
                int x = (int) Math.floor(g.point[0] + nx * r);
                int z = (int) Math.floor(g.point[1] + nz * r);
                if (inGrid(x, z) && waterTop[idx(x, z)] != Integer.MIN_VALUE)
                    lvl = Math.max(lvl, waterTop[idx(x, z)]);
            }
            if (lvl == Integer.MIN_VALUE)
                continue;
            // Half-block steps leave no gaps when the crossing line runs diagonally to the grid.
            for (double r = -14; r <= 14; r += 0.5) {
                int x = (int) Math.floor(g.point[0] + nx * r);
                int z = (int) Math.floor(g.point[1] + nz * r);
                if (!inGrid(x, z) || waterTop[idx(x, z)] == Integer.MIN_VALUE)
                    continue;
                for (int y = ground[idx(x, z)]; y <= lvl + 1; y++)
                    world.set(x, y, z, "minecraft:spruce_planks");
                world.set(x, lvl + 2, z, "minecraft:spruce_fence");
                // Fence positions are recorded in connectables.
                connectables.add(new long[]{x, lvl + 2, z});
            }
        }

        // Pistes d'aérodrome : balisage lumineux des bords, de l'axe et des extrémités.
        if (s.detail != Settings.Detail.LOW)
            for (Osm.Feature f : feats) {
                if (!f.is("aeroway", "runway") || f.outers.isEmpty() || f.isClosed())
                    continue;
                double[][] l = f.outers.get(0);
                // Only the two end points of the first line are used, so the lights follow a
                // straight line even if the runway way bends.
                double[] a0 = l[0], a1 = l[l.length - 1];
                double L = Math.hypot(a1[0] - a0[0], a1[1] - a0[1]);
                if (L < 100)
                    continue;
                double ux = (a1[0] - a0[0]) / L, uz = (a1[1] - a0[1]) / L;
                double nx = -uz, nz = ux;
                double half = roadWidthM("primary") * s.scale / 2 + 0.5;
                // One row every 15·scale. Rows with an even index get edge and centre lights, odd
                // rows only a centre light.
                for (double t = 0; t <= L; t += 15 * s.scale) {
                    boolean edge = Math.floorMod((int) Math.round(t / (15 * s.scale)), 2) == 0;
                    // An end row is the first row (t < 1) or any row within the last 15·scale.
                    // Across such a row, lights are set every 2 blocks.
                    boolean end = t < 1 || t > L - 15 * s.scale;
                    for (double o : edge ? new double[]{-half, 0, half} : new double[]{0}) {
                        int x = (int) Math.floor(a0[0] + ux * t + nx * o);
                        int z = (int) Math.floor(a0[1] + uz * t + nz * o);
                        if (!inGrid(x, z) || waterTop[idx(x, z)] != Integer.MIN_VALUE)
                            continue;
                        // Feux verts aux extrémités, feux clairs ailleurs.
                        world.set(x, ground[idx(x, z)], z,
                                end ? "minecraft:verdant_froglight[axis=y]"
                                    : "minecraft:pearlescent_froglight[axis=y]");
                    }
                    if (end)
                        for (double o = -half; o <= half; o += 2) {
                            int x = (int) Math.floor(a0[0] + ux * t + nx * o);
                            int z = (int) Math.floor(a0[1] + uz * t + nz * o);
                            if (inGrid(x, z) && waterTop[idx(x, z)] == Integer.MIN_VALUE)
                                world.set(x, ground[idx(x, z)], z,
                                        "minecraft:verdant_froglight[axis=y]");
                        }
                }
            }

        // Voies ferrées
        List<Osm.Feature> platforms = new ArrayList<>();
        Set<Long> trackCells = new HashSet<>();     // colonnes portant un rail (les quais les évitent)
        // Réseau de métro : hauteurs de voie par ligne.
        Map<Osm.Feature, Map<Long, Integer>> metroDecks = s.detail == Settings.Detail.LOW
                ? Map.of() : buildMetroNetwork(feats);
        for (Osm.Feature f : feats) {
            String rw = f.tag("railway");
            if (rw == null || !"way".equals(f.kind))
                continue;
            if (rw.equals("platform")) {
                platforms.add(f);
                continue;
            }
            if (f.isClosed() || !Set.of("rail", "tram", "light_rail",
                    "narrow_gauge", "subway").contains(rw))
                continue;
            boolean metro = isMetro(f);
            if (metro && !metroDecks.containsKey(f))
                continue;       // ligne de métro absente du réseau construit
            boolean railTunnel = !metro && underground(f);
            if (railTunnel && s.detail == Settings.Detail.LOW)
                continue;       // pas de tunnel ferroviaire en détail bas
            boolean tram = rw.equals("tram");
            Double tr = Building.meters(f.tag("tracks"));
            // Track count: metro lines use metroTracks. A tracks tag of 1 to 4 is rounded.
            // Otherwise tram gets 1, rail with no service tag gets 2, anything else 1.
            int tracks = metro ? metroTracks(f)
                    : tr != null && tr >= 1 && tr <= 4 ? (int) Math.round(tr)
                    : tram ? 1 : "rail".equals(rw) && f.tag("service") == null ? 2 : 1;
            double gauge = 4.0 * s.scale;
            // For example, at scale 1 two tracks need (2−1)·4 + 3.5 = 7.5 blocks of ballast.
            double width = Math.max(1, tram ? 1.6 * s.scale : (tracks - 1) * gauge + 3.5 * s.scale);
            double[][] line = f.outers.get(0);
            boolean bridge = f.has("bridge") && !"no".equals(f.tag("bridge"));
            if (bridge && !metro && replacedByLandmark(line))
                continue;
            // Cleared after the landmark test, so a metro line is never skipped as a replaced
            // bridge and never builds its own bridge.
            if (metro)
                bridge = false;     // le métro suit son propre tablier
            boolean wire = !metro && (f.has("electrified") && !"no".equals(f.tag("electrified"))
                    || tram);
            // Hauteurs de voie : celles du métro, du pont ou du tunnel ; sinon rails au sol.
            Map<Long, Integer> deck = metro ? metroDecks.get(f)
                    : bridge ? buildBridge(line, width, "minecraft:gravel")
                    : railTunnel ? buildTunnel(line, width, "minecraft:gravel") : null;
            // Ballast de gravier au sol, sauf pour le tram.
            if (deck == null && !tram)
                Raster.thickLine(line, width, (x, z) -> {
                    if (!inGrid(x, z))
                        return;
                    int i = idx(x, z);
                    if (waterTop[i] != Integer.MIN_VALUE)
                        return;
                    world.set(x, ground[i], z, "minecraft:gravel");
                    paved[i] = true;
                    cover[i] = 0;
                    surface[i] = "minecraft:gravel";
                });
            for (int t = 0; t < tracks && s.detail != Settings.Detail.LOW; t++) {
                // Offsets are centred on the line. For example, 2 tracks at gauge 4 sit at −2 and
                // +2.
                double off = (t - (tracks - 1) / 2.0) * gauge;
                LinkedHashSet<Long> path = railPath(line, off);
                for (long k : path) {
                    int x = (int) (k >> 32), z = (int) k;
                    if (!inGrid(x, z))
                        continue;
                    int i = idx(x, z);
                    // Ground rails skip water, but deck rails may cross it.
                    if (deck == null && waterTop[i] != Integer.MIN_VALUE)
                        continue;
                    Integer dk = deck == null ? null : deck.get(k);
                    // Tunnel columns missing from the deck fall back to ground height. For bridges
                    // and metro a missing column gets no rail.
                    if (deck != null && dk == null && railTunnel)
                        dk = ground[i];
                    if (deck != null && dk == null)
                        continue;   // hors du tablier : pas de rail
                    int y = deck != null ? dk + 1 : ground[i] + 1;
                    Map<Long, Integer> dm = deck;
                    // railState gets a height lookup so slopes can be oriented. Deck heights use
                    // the same x/z key form and fall back to ground.
                    world.set(x, y, z, railState(path, x, z, deck == null ? this::railGround
                            : (xx, zz) -> {
                        Integer v = dm.get(((long) xx << 32) ^ (zz & 0xffffffffL));
                        return v != null ? v : railGround(xx, zz);
                    }));
                    // Dégage les petites plantes au-dessus du rail.
                    for (int yy = y + 1; yy <= y + 2; yy++)
                        if (!world.isAir(x, yy, z) && isSmallPlant(world.getState(x, yy, z)))
                            world.set(x, yy, z, "minecraft:air");
                    trackCells.add(k);
                    // Fil de contact : une chaîne au-dessus du rail, orientée selon la voie.
                    if (wire && !railTunnel && s.detail == Settings.Detail.HIGH
                            && (!earth || !s.modBlocks)) {
                        boolean alongX = path.contains(((long) (x + 1) << 32) ^ (z & 0xffffffffL))
                                || path.contains(((long) (x - 1) << 32) ^ (z & 0xffffffffL));
                        // The wire hangs at least 4 blocks above the rail, or 5·scale when that is
                        // larger.
                        int wy = y + Math.max(4, (int) Math.round(5 * s.scale));
                        if (world.isAir(x, wy, z))
                            world.set(x, wy, z, "minecraft:chain[axis=" + (alongX ? "x" : "z")
                                    + ",waterlogged=false]");
                    }
                }
            }
            // Poteaux de caténaire, seulement pour les voies au sol.
            if (wire && deck == null && s.detail == Settings.Detail.HIGH)
                catenaryMasts(line, width, tracks, gauge, tram);
            count++;
        }
        // Quais : un bloc au-dessus du sol, hors des colonnes de rail.
        for (Osm.Feature f : platforms) {
            if (underground(f))
                continue;   // quais souterrains ignorés
            Raster.Cell put = (x, z) -> {
                if (!inGrid(x, z) || trackCells.contains(((long) x << 32) ^ (z & 0xffffffffL)))
                    return;
                int i = idx(x, z);
                if (waterTop[i] != Integer.MIN_VALUE)
                    return;
                world.set(x, ground[i] + 1, z, "minecraft:smooth_stone");
                paved[i] = true;
                // Mask 1 lets platforms receive curbs and half steps like sidewalks.
                roadMask[i] = 1;    // abords de route
                cover[i] = 0;
            };
            if (f.isClosed())
                Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, put);
            else
                for (double[][] l : f.outers)
                    Raster.thickLine(l, Math.max(2, 3.5 * s.scale), put);
        }
        // Markings are painted after all paving, so later stamps cannot cover them.
        paintMarkings(roads, feats);

        // Bordures : abords de route qui touchent la chaussée.
        short curb = world.id("minecraft:polished_andesite");
        // Skipping the border rows and columns keeps i±1 and i±W inside the arrays.
        for (int z = 1; z < H - 1; z++)
            for (int x = 1; x < W - 1; x++) {
                int i = z * W + x;
                if (roadMask[i] != 1)
                    continue;
                if (roadMask[i - 1] == 2 || roadMask[i + 1] == 2
                        || roadMask[i - W] == 2 || roadMask[i + W] == 2)
                    world.set(gx0 + x, ground[i], gz0 + z, curb);
            }
        // Half steps come after curbs, so curb blocks get their own slab type.
        if (s.detail != Settings.Detail.LOW)
            halfSteps();
        job.log(count + " voies tracées");
    }

    /** Demi-dalles sur les colonnes de voirie hors de l'eau dont un voisin de voirie est
     *  plus haut d'un bloc, quand l'espace au-dessus est libre. */
    private void halfSteps() {
        for (int z = 1; z < H - 1; z++)
            for (int x = 1; x < W - 1; x++) {
                int i = z * W + x;
                // Any road-domain column (mask 1 or 2) outside water is a candidate.
                if (roadMask[i] == 0 || waterTop[i] != Integer.MIN_VALUE)
                    continue;
                int g = ground[i];
                boolean step = false;
                for (int n : new int[]{i - 1, i + 1, i - W, i + W})
                    if (roadMask[n] != 0 && ground[n] == g + 1) {
                        step = true;
                        break;
                    }
                if (!step)
                    continue;
                int wx = gx0 + x, wz = gz0 + z;
                if (!world.isAir(wx, g + 1, wz))
                    continue;
                String slab = switch (world.getState(wx, g, wz)) {
                    // White concrete (road markings) shares the dark slab with grey concrete.
                    // Unlisted blocks get no slab.
                    case "minecraft:gray_concrete", "minecraft:white_concrete"
                            -> "minecraft:polished_blackstone_slab";
                    case "minecraft:smooth_stone" -> "minecraft:smooth_stone_slab";
                    case "minecraft:polished_deepslate" -> "minecraft:polished_deepslate_slab";
                    case "minecraft:polished_andesite" -> "minecraft:polished_andesite_slab";
                    case "minecraft:tuff" -> "minecraft:tuff_slab";
                    case "minecraft:stone_bricks" -> "minecraft:stone_brick_slab";
                    case "minecraft:light_gray_concrete" -> "minecraft:andesite_slab";
                    default -> null;
                };
                if (slab != null)
                    world.set(wx, g + 1, wz, slab + "[type=bottom,waterlogged=false]");
            }
    }

    /** Blocs de revêtement de chaussée. */
    private static boolean isAsphalt(String st) {
        // polished_andesite is also the curb block, so a curb column reads as asphalt here.
        return st.equals("minecraft:gray_concrete") || st.equals("minecraft:polished_deepslate")
                || st.equals("minecraft:tuff") || st.equals("minecraft:polished_andesite");
    }

    /** Bruit de valeur lissé, dans [0, 1] — de grosses taches plutôt que du grain. */
    private static double valueNoise(int x, int z, int cell, int salt) {
        int ix = Math.floorDiv(x, cell), iz = Math.floorDiv(z, cell);
        // The +0.5 samples each column at its centre. The cubic fade smooths the blend between the
        // four hashed cell corners.
        double fx = (Math.floorMod(x, cell) + 0.5) / cell;
        double fz = (Math.floorMod(z, cell) + 0.5) / cell;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash01(ix, iz, salt), b = hash01(ix + 1, iz, salt);
        double c = hash01(ix, iz + 1, salt), d = hash01(ix + 1, iz + 1, salt);
        return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
    }

    /** Couleur ortho moyenne sur cinq points en croix ; -1 si moins de trois sont couverts. */
    private int orthoMean(int x, int z) {
        int sr = 0, sg = 0, sb = 0, ns = 0;
        for (int[] o : new int[][]{{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
            int rgb = Ortho.rgb(p.lat(z + o[1] + 0.5), p.lon(x + o[0] + 0.5));
            if (rgb < 0) continue;
            sr += rgb >> 16 & 255;
            sg += rgb >> 8 & 255;
            sb += rgb & 255;
            ns++;
        }
        // Each channel is averaged with integer division and repacked as 0xRRGGBB.
        return ns < 3 ? -1 : (sr / ns) << 16 | (sg / ns) << 8 | (sb / ns);
    }

    /** Bloc de revêtement à un point de la chaussée. Avec l'ortho : couleur moyenne sur
     *  cinq points en croix, classée à la luminance si elle est d'un gris neutre. Sinon :
     *  variation stable tirée d'un bruit. */
    private String asphaltAt(int x, int z) {
        if (s.ortho) {
            int sr = 0, sg = 0, sb = 0, ns = 0;
            for (int[] o : new int[][]{{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
                int rgb = Ortho.rgb(p.lat(z + o[1] + 0.5), p.lon(x + o[0] + 0.5));
                if (rgb < 0) continue;
                sr += rgb >> 16 & 255;
                sg += rgb >> 8 & 255;
                sb += rgb & 255;
                ns++;
            }
            // Fewer than 3 covered samples falls through to the noise variant.
            if (ns >= 3) {
                int r = sr / ns, g = sg / ns, b = sb / ns;
                int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
                double lum = 0.299 * r + 0.587 * g + 0.114 * b;
                // Neutral means the channel spread is under 28. Luminance uses the
                // 0.299/0.587/0.114 weights. For example, r = g = b = 90 gives lum 90, which maps
                // to polished_deepslate. A coloured mean also falls through to the noise.
                if (max - min < 28)      // gris neutre
                    return lum < 80 ? "minecraft:gray_concrete"
                            : lum < 110 ? "minecraft:polished_deepslate" : "minecraft:tuff";
            }
        }
        // 75% comes from 7-block patches and 25% from a per-column hash. Both are derived from the
        // coordinates alone, so every run gives the same pick.
        double n = valueNoise(x, z, 7, 21) * 0.75 + hash01(x, z, 22) * 0.25;
        return n < 0.58 ? "minecraft:gray_concrete"
                : n < 0.86 ? "minecraft:polished_deepslate" : "minecraft:tuff";
    }

    /** Peut-on peindre un marquage au sol ici : chaussée (mask 2) hors de l'eau, dont le
     *  bloc de surface est un revêtement d'asphalte. */
    private boolean paintable(int x, int z) {
        if (!inGrid(x, z)) return false;
        int i = idx(x, z);
        // Sidewalks (mask 1) and water columns are never painted.
        if (roadMask[i] != 2 || waterTop[i] != Integer.MIN_VALUE) return false;
        return isAsphalt(world.getState(x, ground[i], z));
    }

}
