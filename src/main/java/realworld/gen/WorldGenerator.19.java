package realworld.gen;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import realworld.data.Osm;
import realworld.geo.Countries;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.world.BlockWorld;

// This file shows one part of the WorldGenerator class. It covers street furniture (lamps, benches,
// bus shelters), street name signs, house numbers, connecting panes and fences, spawn finding and
// the credits file. The members below are declared in other parts and are used here:
//   private int idx(int x, int z)
//   private boolean inGrid(int x, int z)
//   private static boolean sidewalkRoad(String hw)
//   private static long cell32(int cx, int cz)
//   private static boolean isSmallPlant(String st)
//   private boolean urbanAt(double x, double z)
//   public static double roadWidthM(String hw)
//   private int[] roadside(double[] a, double[] b, double t, double dist, int side)
//   private static String facingTo(double dx, double dz)
//   private int builtAround(double x, double z)
//   private int[] nearFree(double px, double pz, int r, int h)
//   private void streetLife(List<Osm.Feature> feats)
//   private void storeSurroundings(List<Building> buildings)
//   private void standingSign(int x, int y, int z, String[] lines, String wood, String color)
//   private static boolean duplicate(List<double[]> seen, double[] pt, double r)
//   private void streetSignsAndDecor(List<Osm.Feature> feats)
public final class WorldGenerator {

    private final Settings s;
    private final Job job;

    private Projection p;
    private BlockWorld world = new BlockWorld();
    private int gx0, gz0, W, H;
    private int[] ground, waterTop, occupant;
    private byte[] cover;
    /** Fragments de barrières à relier, au moment de leur pose (pas tous les blocs du monde). */
    private final List<long[]> connectables = new ArrayList<>();
    private byte[] roadMask;
    private boolean earth = false;
    private final List<String> mapillaryCredits = new ArrayList<>();
    /**
     * Static, so the count is shared by every generator in the process and is not reset here.
     */
    public static int departureBoards;

    private void clearPlants(int x, int y0, int y1, int z) {
        for (int y = y0; y <= y1; y++)
            if (!world.isAir(x, y, z) && isSmallPlant(world.getState(x, y, z)))
                world.set(x, y, z, "minecraft:air");
    }

    /** Mobilier de rue : lampadaires en ville le long des voies à trottoir, plaques de rue, bancs,
     *  abribus, totems de gare, puis numéros civiques. Blocs dédiés si l'option est active, sinon
     *  équivalents vanille (mur de blackstone + lanterne, escalier en sapin). */
    private void placeStreetFurniture(List<Osm.Feature> feats, List<Building> buildings) {
        // At LOW detail nothing is placed, house numbers included.
        if (s.detail == Settings.Detail.LOW) return;
        int lamps = 0, names = 0, numbers = 0, stops = 0, benches = 0;
        double sc = s.scale;
        for (Osm.Feature f : feats) {
            if (!"way".equals(f.kind) || f.outers.isEmpty()) continue;
            String hw = f.tag("highway");
            // Nom affiché :
            //   1. street:name s'il est présent
            //   2. sinon name, seulement si la route fait au moins 4 m de large
            String streetName = f.tag("street:name");
            // The plain name is used only for roads of at least 4 m, to keep plates off narrow
            // ways.
            if (streetName == null && hw != null && roadWidthM(hw) >= 4) {
                streetName = f.tag("name");
            }


            if (s.furniture && hw != null && sidewalkRoad(hw)
                    && !"yes".equals(f.tag("area")) && !f.has("tunnel") && !f.has("bridge")) {
                // Half the scaled road width plus 0.6, so the point falls just past the road edge.
                double half = roadWidthM(hw) * sc / 2.0 + 0.6;
                // The 12 floor keeps lamps from crowding at small scales. Example: scale 0.25
                // gives 12 instead of 6.
                double step = Math.max(12.0, 24.0 * sc);
                double acc = 0; int n = 0;
                double[][] l = f.outers.get(0);
                for (int k = 0; k + 1 < l.length; k++) {
                    double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                    // Spacing carries across segment joints: acc % step is how far past the last
                    // mark the segment starts. Example: step 24, acc 30 gives t = 18, the point 48
                    // m along the way. The outer % step turns a remainder of 0 into t = 0 rather
                    // than t = step.
                    for (double t = (step - (acc % step)) % step; t < len; t += step) {
                        n++;
                        double px = l[k][0] + (l[k + 1][0] - l[k][0]) * t / len;
                        double pz = l[k][1] + (l[k + 1][1] - l[k][1]) * t / len;
                        if (!urbanAt(px, pz)) continue;
                        // n counts every candidate point, even those skipped above, so sides
                        // alternate by position along the way, not by lamps actually placed.
                        int[] c = roadside(l[k], l[k + 1], t, half, (n % 2 == 0) ? 1 : -1);
                        if (c == null || roadMask[idx(c[0], c[1])] != 1) continue; // trottoir uniquement
                        int g = ground[idx(c[0], c[1])];
                        clearPlants(c[0], g + 1, g + 5, c[1]);
                        if (s.modBlocks) {
                            // Tested before any block goes up, so no pole is left without its
                            // head. It applies to lanterns as well, though they only reach g+4.
                            if (!world.isAir(c[0], g + 5, c[1])) continue; // place de la tête déjà prise
                            int built = builtAround(px, pz);
                            // Lanterne : rues piétonnes et zones de rencontre, résidentielles à partir de
                            // 22 bâtiments autour — sinon lampadaire.
                            boolean classic = Set.of("living_street", "pedestrian")
                                .contains(hw) || (hw.equals("residential") && built >= 22);
                            // Extinction : secteur peu bâti, en France seulement.
                            boolean ext = built < 14 && "FRA".equals(
                                Countries.of(p.lat(pz), p.lon(px)));
                            if (classic) {
                                world.set(c[0], g + 1, c[1], "realworldmc:socle_lanterne");
                                world.set(c[0], g + 2, c[1], "realworldmc:mat_lanterne");
                                world.set(c[0], g + 3, c[1], "realworldmc:mat_lanterne");
                                world.set(c[0], g + 4, c[1], "realworldmc:lanterne" + (ext ? "[extinction=true]" : ""));
                            } else {
                                world.set(c[0], g + 1, c[1], "realworldmc:socle_lampadaire");
                                for (int y = 2; y <= 4; y++)
                                    world.set(c[0], g + y, c[1], "realworldmc:mat_lampadaire");
                                world.set(c[0], g + 5, c[1], "realworldmc:lampadaire[facing="
                                    + facingTo(-c[2], -c[3]) + (ext ? ",extinction=true" : "") + "]");
                            }
                        } else {
                            for (int y = 1; y <= 3; y++) world.set(c[0], g + y, c[1],
                                "minecraft:polished_blackstone_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]");
                            world.set(c[0], g + 4, c[1], "minecraft:lantern[hanging=false,waterlogged=false]");
                        }
                        lamps++;
                    }
                    acc += len;
                }
            }

            // Plaques de rue le long de la voie, espacées de 90 m à l'échelle.
            if (s.signs && streetName != null && !streetName.isBlank()) {
                String cls = f.tag("street:class") != null ? f.tag("street:class") : hw;
                // This continue goes to the next feature, so a named path or track also skips the
                // bench step below whenever signs are on.
                if ("path".equals(cls) || "track".equals(cls)) continue; // pas de plaque sur un chemin de terre
                // roadWidthM gets "residential" in place of "minor".
                double half = roadWidthM("minor".equals(cls) ? "residential" : cls) * sc / 2.0 + 0.6;
                String[] lines = signLines(streetName);
                double step = 90.0 * sc, acc = 0;
                double[][] l = f.outers.get(0);
                for (int k = 0; k + 1 < l.length; k++) {
                    double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                    // Java's % keeps the sign of the dividend, so (acc - 12*sc) % step is negative
                    // while acc < 12*sc; adding step and taking % again brings t back into [0,
                    // step). Example: sc=1, step 90, acc 0 gives (90 + 12) % 90 = 12, so the first
                    // plate sits 12 m into the way.
                    for (double t = ((step - (acc - 12.0 * sc) % step) % step + step) % step; t < len; t += step) {
                        int[] c = roadside(l[k], l[k + 1], t, half, +1);
                        if (c == null) c = roadside(l[k], l[k + 1], t, half, -1);
                        if (c == null) continue;
                        int g = ground[idx(c[0], c[1])];
                        clearPlants(c[0], g + 1, g + 2, c[1]);
                        world.set(c[0], g + 1, c[1], "minecraft:dark_oak_fence");
                        // Turns the angle into sign rotation steps of 1/16 turn; floorMod maps
                        // negative angles into 0..15. Example: c[2]=1, c[3]=0 gives atan2(1, -0) =
                        // π/2, so rotation 4.
                        int rot = Math.floorMod((int) Math.round(
                            Math.atan2(c[2], -c[3]) * 8.0 / Math.PI), 16); // face aux véhicules de la voie
                        world.sign(c[0], g + 2, c[1], "minecraft:dark_oak_sign[rotation=" + rot
                            + ",waterlogged=false]", lines, "white");
                        if (names++ == 0 && !earth)
                            job.log("  exemple de plaque « " + streetName + " » en "
                                + c[0] + " " + (g + 2) + " " + c[1]);
                    }
                    acc += len;
                }
            }

            // Bancs : un tous les ~22 m le long des trottoirs et des piétonnes.
            if (s.furniture && hw != null && Set.of("footway", "path", "pedestrian").contains(hw)) {
                double[][] l = f.outers.get(0);
                double step = Math.max(10.0, 22.0 * sc), acc = 0;
                int n = 0;
                for (int k = 0; k + 1 < l.length; k++) {
                    double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
                    for (double t = (step - acc % step) % step; t < len; t += step) {
                        n++;
                        int mx = (int) Math.floor(l[k][0] + (l[k + 1][0] - l[k][0]) * t / len);
                        int mz = (int) Math.floor(l[k][1] + (l[k + 1][1] - l[k][1]) * t / len);
                        if (!inGrid(mx, mz)) continue;
                        // Unless the way is pedestrian, a bench is placed only where cover equals
                        // 15.
                        if (cover[idx(mx, mz)] != 15 && !f.is("highway", "pedestrian")) continue;
                        int[] c = roadside(l[k], l[k + 1], t, Math.max(1.5, roadWidthM(hw) * sc / 2 + 0.5),
                            (n % 2 == 0) ? 1 : -1);
                        // With integer offsets this keeps only a unit step along x or z, because
                        // stairs and benches take one of four facings.
                        if (c == null || Math.abs(c[2]) + Math.abs(c[3]) != 1) continue; // orientation alignée sur les axes
                        int g = ground[idx(c[0], c[1])];
                        clearPlants(c[0], g + 1, g + 2, c[1]);
                        if (s.modBlocks) {
                            // Tourné vers la voie.
                            world.set(c[0], g + 1, c[1], "realworldmc:banc[facing=" + facingTo(-c[2], -c[3]) + "]");
                        } else {
                            world.set(c[0], g + 1, c[1], "minecraft:spruce_stairs[facing="
                                + BuildingGenerator.facing(c[2], c[3]) + ",half=bottom,shape=straight,waterlogged=false]");
                        }
                        benches++;
                    }
                    acc += len;
                }
            }
        }
        // Abribus aux arrêts de bus ponctuels.
        for (Osm.Feature f : feats) {
            if (!s.furniture || f.point == null || !f.is("highway", "bus_stop")) continue;
            int sx = (int) Math.floor(f.point[0]), sz = (int) Math.floor(f.point[1]);
            if (busShelter(sx, sz, f.tag("name"))) {
                stops++;
                if (stops == 1 && !earth) job.log("  exemple d'abribus près de " + sx + " " + sz);
            }
        }
        // Totems des départs devant les gares françaises (hors métro).
        if (earth && s.modBlocks && s.furniture) {
            List<double[]> boards = new ArrayList<>();
            for (Osm.Feature f : feats) {
                if (f.point == null || !f.is("railway", "station") || f.is("station", "subway")) continue;
                // A station within 60 m (scaled) of one already seen gets no second board.
                if (duplicate(boards, f.point, 60 * s.scale)) continue; // un seul totem par gare
                if (!"FRA".equals(Countries.of(p.lat(f.point[1]), p.lon(f.point[0])))) continue;
                // d'abord tout près ; plus loin seulement si rien n'y tient
                int[] c = nearFree(f.point[0], f.point[1], (int) Math.round(12 * s.scale), 3);
                if (c == null) c = nearFree(f.point[0], f.point[1], (int) Math.round(45 * s.scale), 3);
                // Boolean.getBoolean reads a JVM system property, not an environment variable.
                if (Boolean.getBoolean("realworld.debugStreetLife"))
                    System.out.printf(Locale.ROOT, "[ici] gare %s %.6f,%.6f totem %s%n",
                        f.tag("name"), p.lat(f.point[1]), p.lon(f.point[0]), c == null ? "impossible" : "posé");
                if (c == null) continue;
                int g = ground[idx(c[0], c[1])];
                world.set(c[0], g + 1, c[1], "realworldmc:afficheur[mode=1]");
                standingSign(c[0], g + 2, c[1], new String[] { "DÉPARTS", "", "", "" }, "dark_oak", "yellow");
                departureBoards++;
            }
        }
        // Vie de rue et décor complémentaire, avec les blocs du mod.
        if (s.modBlocks && s.furniture)
        {
            streetLife(feats);
            streetSignsAndDecor(feats);
        }
        // Abords des commerces, puis numéros civiques.
        if (s.furniture && s.detail != Settings.Detail.LOW) storeSurroundings(buildings);
        if (s.signs) numbers = houseNumbers(feats, buildings);

        if (!earth)
            job.log(lamps + " lampadaires, " + names + " plaques de rue, " + numbers +
                " numéros, " + stops + " abribus, " + benches + " bancs");
    }


    /** Accès public au découpage des plaques. */
    public static String[] signLinesPublic(String name) { return signLines(name); }

    /** Découpage d'un nom de rue en 4 lignes de plaque au plus (15 caractères visés par ligne, 18 au
     *  maximum), centrées verticalement ; les lignes restantes valent null. */
    static String[] signLines(String name) {
        // A word longer than 15 characters gets a line of its own and is cut to 18 below. A blank
        // name yields one empty word that is never added, so all four entries stay null. Example:
        // "Rue de la République" gives "Rue de la" and "République" in rows 1 and 2.
        String[] words = name.trim().split("\\s+");
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            if (cur.length() > 0 && cur.length() + 1 + w.length() > 15) {
                lines.add(cur.toString());
                cur.setLength(0);
            }
            if (cur.length() > 0) cur.append(' ');
            cur.append(w);
        }
        if (cur.length() > 0) lines.add(cur.toString());
        // Plus de 4 lignes (nom démesuré) → on garde les 4 premières, tant pis pour la fin.
        if (lines.size() > 4) lines = lines.subList(0, 4);
        String[] out = new String[4];
        // Centres the text: one or two lines start at row 1, three or four at row 0.
        int pad = (4 - lines.size()) / 2;
        for (int i = 0; i < lines.size(); i++)
            out[pad + i] = lines.get(i).length() > 18 ? lines.get(i).substring(0, 18) : lines.get(i);
        return out;
    }

    /** Petit abribus contre la chaussée (paroi vitrée + toit + bancs) avec son poteau et sa plaque.
     *  Renvoie false si aucune place libre n'est trouvée. */
    private boolean busShelter(int x0, int z0, String name) {
        // Cherche, à 6 blocs au plus, la case libre la plus proche qui touche la chaussée.
        int bx = Integer.MIN_VALUE, bz = 0, dx = 0, dz = 0;
        double best = Double.MAX_VALUE;
        // Scans a 13×13 square around the stop. A candidate must not be roadway, must be free and
        // dry, and must have roadway as a 4-neighbour. Strict < keeps the first cell found at
        // equal distance. (dx, dz) points toward the road.
        for (int r = -6; r <= 6; r++) for (int q = -6; q <= 6; q++) {
            int x = x0 + r, z = z0 + q;
            if (!inGrid(x, z)) continue;
            int i = idx(x, z);
            if (roadMask[i] == 2) continue;
            if (occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE) continue;
            for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } })
                if (inGrid(x + d[0], z + d[1]) && roadMask[idx(x + d[0], z + d[1])] == 2) {
                    double dd = Math.hypot(r, q);
                    if (dd < best) { best = dd; bx = x; bz = z; dx = d[0]; dz = d[1]; }
                }
        }
        if (bx == Integer.MIN_VALUE) return false;
        // Rotating (dx, dz) by 90° gives the direction along the road, used to lay the three cells
        // of the shelter.
        int px = -dz, pz = dx;                              // perpendiculaire à la direction vers la route
        int sx = bx - dx, sz = bz - dz;                     // on tente 1 bloc derrière
        if (!inGrid(sx, sz) || occupant[idx(sx, sz)] >= 0 || roadMask[idx(sx, sz)] == 2) {
            sx = bx; sz = bz;
        }
        // One ground height, taken at the centre cell, is used for all shelter cells.
        int g = ground[idx(sx, sz)];
        // Trois cases le long de la route : toit en dalles, paroi vitrée derrière, bancs aux deux bouts.
        for (int k = -1; k <= 1; k++) {
            int x = sx + k * px, z = sz + k * pz;
            int bxk = x - dx, bzk = z - dz;
            // Any occupied cell along the row abandons the shelter, and nothing placed for earlier
            // cells is undone.
            if (!inGrid(x, z) || occupant[idx(x, z)] >= 0) return false;
            clearPlants(x, g + 1, g + 3, z);
            if (inGrid(bxk, bzk) && occupant[idx(bxk, bzk)] < 0) {
                clearPlants(bxk, g + 1, g + 3, bzk);
                for (int y = 1; y <= 2; y++) connectable(bxk, g + y, bzk, "minecraft:glass_pane");
                world.set(bxk, g + 3, bzk, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
            }
            world.set(x, g + 3, z, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
            if (k != 0)  // banc sur les deux côtés latéraux
                world.set(x, g + 1, z, "minecraft:spruce_stairs[facing=" + BuildingGenerator.facing(-dx, -dz)
                    + ",half=bottom,shape=straight,waterlogged=false]");
        }
        // Poteau et plaque de l'arrêt, deux cases à côté de l'abri.
        int ex = sx + px * 2, ez = sz + pz * 2;
        if (inGrid(ex, ez) && occupant[idx(ex, ez)] < 0 && roadMask[idx(ex, ez)] != 2) {
            int ge = ground[idx(ex, ez)];
            clearPlants(ex, ge + 1, ge + 2, ez);
            world.set(ex, ge + 1, ez, earth && s.modBlocks ? "realworldmc:afficheur[mode=0]" : "minecraft:iron_bars");
            int rot = Math.floorMod((int) Math.round(Math.atan2(-dx, dz) * 8.0 / Math.PI), 16);
            world.sign(ex, ge + 2, ez, "minecraft:birch_sign[rotation=" + rot + ",waterlogged=false]",
                name == null ? new String[] { "", "Arrêt", "de bus", "" } : signLines("Bus " + name), "black");
        }
        return true;
    }

    /** Numéros civiques : un panneau mural près de chaque entrée numérotée (addr:housenumber porté
     *  par le bâtiment ou par un nœud proche), posé juste à l'extérieur de la porte. */
    private int houseNumbers(List<Osm.Feature> feats, List<Building> buildings) {
        // Address nodes are bucketed by 32-block cell, so each building only looks at the 3×3
        // cells around its centroid's cell.
        Map<Long, List<Osm.Feature>> pts = new HashMap<>();
        for (Osm.Feature f : feats) if (f.point != null && f.has("addr:housenumber"))
            pts.computeIfAbsent(cell32((int) Math.floor(f.point[0] / 32), (int) Math.floor(f.point[1] / 32)),
                k -> new ArrayList<>()).add(f);
        int n = 0;
        for (Building b : buildings) {
            if (b.part || b.doorEdge < 0) continue;
            String num = b.f.tag("addr:housenumber");
            if (num == null) { // un nœud tombant sur le bâtiment (ou à quelques mètres)
                // Nodes farther than 6 m (scaled) from the ring are ignored. A node inside the
                // ring scores 0, and with strict < the first such node wins.
                double[] c = Raster.centroid(b.ring); double best = 6.0 * s.scale;
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    for (Osm.Feature pf : pts.getOrDefault(cell32((int) Math.floor(c[0] / 32) + dx,
                            (int) Math.floor(c[1] / 32) + dz), List.of())) {
                        double d = Raster.inside(pf.point[0], pf.point[1], b.ring) ? 0
                            : Raster.distToRing(pf.point[0], pf.point[1], b.ring);
                        if (d < best) { best = d; num = pf.tag("addr:housenumber"); }
                    }
            }
            if (num == null) continue;
            double[][] e = b.edges().get(b.doorEdge);
            double ex = e[1][0] - e[0][0], ez = e[1][1] - e[0][1], len = Math.hypot(ex, ez);
            if (len < 3) continue;
            double mx = (e[0][0] + e[1][0]) / 2, mz = (e[0][1] + e[1][1]) / 2;
            // Unit normal of the door edge. The 0.6 probe below flips it when it points into the
            // ring, so the sign always lands outside.
            double nx = ez / len, nz = -ex / len; // normale extérieure
            if (Raster.inside(mx + nx * 0.6, mz + nz * 0.6, b.ring)) { nx = -nx; nz = -nz; }
            // Moves 1.6 along the edge from the door's midpoint and 0.6 outward, so the sign sits
            // beside the door rather than on it.
            double sxp = mx + (ex / len) * 1.6 + nx * 0.6, szp = mz + (ez / len) * 1.6 + nz * 0.6;
            int x = (int) Math.floor(sxp), z = (int) Math.floor(szp);
            // Snaps the normal to its dominant axis. The sign hangs on the block at (x-ox, z-oz),
            // which must belong to the building.
            int ox = Math.abs(nx) >= Math.abs(nz) ? (int) Math.signum(nx) : 0, oz = ox == 0 ? (int) Math.signum(nz) : 0;
            if (!inGrid(x, z) || occupant[idx(x, z)] >= 0 || !b.in(x - ox, z - oz)) continue;
            int y = b.baseY + (int) Math.round(b.minHeightM * s.scale) + 2;
            // Needs air for the sign and a non-pane block behind it to carry the wall sign.
            if (!world.isAir(x, y, z) || world.isAir(x - ox, y, z - oz) || world.getState(x - ox, y, z - oz).contains("pane")) continue;
            world.sign(x, y, z, "minecraft:dark_oak_wall_sign[facing=" + BuildingGenerator.facing(ox, oz)
                + ",waterlogged=false]", new String[] { "", num.length() > 12 ? num.substring(0, 12) : num, "", "" }, "white");
            if (n++ == 0 && !earth)
                job.log("  exemple de numéro « " + num + " » en " + x + " " + y + " " + z);
        }
        return n;
    }

    private void connectable(int x, int y, int z, String block) {
        world.set(x, y, z, block);
        connectables.add(new long[] { x, y, z });
    }

    /** Famille de bloc à relier (clôture, mur ou vitre/barreaux), ou null. */
    private static String family(String st) {
        // Gates count as fences. wall_sign and wall_torch are excluded because they also contain
        // "_wall".
        if (st.endsWith("_fence") || st.contains("_fence[") || st.contains("_fence_gate")) return "fence";
        if (st.contains("_wall") && !st.contains("wall_sign") && !st.contains("wall_torch")) return "wall";
        if (st.contains("iron_bars") || st.contains("glass_pane")) return "pane";
        return null;
    }

    /** Passe finale : relie chaque bloc posé comme connectable à ses voisins de la même famille. */
    void connectAll() {
        int[][] dirs = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        String[] names = { "east", "west", "south", "north" };
        // The state is read again at this point, so a position later overwritten by a block
        // outside any family is left untouched.
        for (long[] p : connectables) {
            int x = (int) p[0], y = (int) p[1], z = (int) p[2];
            String st = world.getState(x, y, z);
            String fam = family(st);
            if (fam == null) continue;
            String base = st.contains("[") ? st.substring(0, st.indexOf('[')) : st;
            boolean[] c = new boolean[4];
            for (int d = 0; d < 4; d++) {
                String nb = world.getState(x + dirs[d][0], y, z + dirs[d][1]);
                // Reliable au voisin exactement s'il en partage la famille
                c[d] = fam.equals(family(nb));
            }
            StringBuilder sb = new StringBuilder(base).append('[');
            for (int d = 0; d < 4; d++) {
                if (d > 0) sb.append(',');
                // Walls take low or none; fences and panes take true or false.
                sb.append(names[d]).append('=').append(fam.equals("wall") ? (c[d] ? "low" : "none") : String.valueOf(c[d]));
            }
            // Mur droit (deux voisins opposés seulement) : sans poteau central ; sinon poteau.
            if (fam.equals("wall"))
            {
                // Only a wall with exactly two opposite neighbours drops its post.
                boolean straight = (c[0] && c[1] && !c[2] && !c[3]) || (c[2] && c[3] && !c[0] && !c[1]);
                sb.append(",up=").append(!straight);
            }
            sb.append(",waterlogged=false]");
            world.set(x, y, z, sb.toString());
        }
        // Emptying the list makes a second call a no-op until new connectables are placed.
        connectables.clear();
    }

    private int[] findSpawn(List<Osm.Feature> feats) {
        // Anneaux carrés autour de l'origine : première case libre, hors eau, avec 2 blocs d'air.
        for (int r = 0; r < Math.max(W, H) / 2; r++)
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Only the border of each square ring is tested, so cells are tried in order of
                // increasing ring distance from block (0, 0).
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int x = dx, z = dz;
                if (!inGrid(x, z)) continue;
                int i = idx(x, z);
                if (occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE) continue;
                int y = ground[i] + 1;
                if (world.isAir(x, y, z) && world.isAir(x, y + 1, z)) return new int[] { x, y, z };
            }
        // When no cell qualifies, x and z stay 0 while the height is read at (max(gx0,0),
        // max(gz0,0)).
        return new int[] { 0, ground[idx(Math.max(gx0, 0), Math.max(gz0, 0))] + 1, 0 };
    }

    private void writeCredits(Path dir) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append("Monde généré par TrueEarth le ").append(LocalDate.now()).append("\n");
        // Locale.ROOT keeps a decimal point whatever the system locale.
        b.append(String.format(Locale.ROOT, "Zone : sud %.6f, ouest %.6f, nord %.6f, est %.6f — échelle %.2f bloc/m%n%n",
            s.south, s.west, s.north, s.east, s.scale));
        // The list below is printed whenever it is non-empty, even if s.mapillary is off.
        b.append(Credits.text(s.mapillary && !mapillaryCredits.isEmpty()));
        if (!mapillaryCredits.isEmpty()) {
            b.append("\nImages Mapillary utilisées pour les façades (CC BY-SA 4.0) :\n");
            for (String c : mapillaryCredits) b.append("  - ").append(c).append('\n');
        }
        // writeString encodes in UTF-8 and replaces any existing file.
        Files.writeString(dir.resolve("CREDITS.txt"), b.toString());
    }
}
