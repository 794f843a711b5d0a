package realworld.gen;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import realworld.data.Osm;
import realworld.geo.Raster;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private BlockWorld world = new BlockWorld();

    /** Origine de l'emprise en coordonnées grille, et dimensions. */
    private int gx0, gz0, W, H;

    private int[] ground;          // hauteur Minecraft finale du sol (y)
    private int[] waterTop;        // MIN_VALUE si pas d'eau, sinon surface (y)
    private String[] surface;      // bloc de surface
    private boolean[] paved;       // sol pavé
    private int[] occupant;        // index du bâtiment dont l'emprise couvre, sinon -1
    private byte[] roadMask;       // 0 = aucune route
    private boolean[] reserved;    // cellule réservée à un autre usage
    /** Hauteur d'arbre imposée ; 0 = hauteur aléatoire. */
    private double forcedTreeH = 0;

    /** Plante un arbre de l'essence donnée ; renvoie false si la cellule n'est pas libre. */
    private boolean tree(int x, int z, byte kind) {
        if (!inGrid(x, z)) return false;
        int i = idx(x, z);
        // Only road value 2 blocks a tree; other road values do not.
        if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0 || roadMask[i] == 2 || reserved[i])
            return false;
        // The seed comes from the cell alone, so a given cell always gets the same species and
        // shape. Reordering any rnd call below changes every tree.
        Random rnd = new Random(hash(x, z, 2));
        double r = rnd.nextDouble();
        String sp = switch (kind) {
            case 1 -> r < 0.62 ? "oak" : (r < 0.82 ? "birch" : "big_oak");
            case 2 -> r < 0.85 ? "spruce" : "birch";
            case 3 -> "poplar";
            case 4 -> r < 0.55 ? "oak" : (r < 0.8 ? "birch" : "poplar");
            case 5 -> (r < 0.65 ? "oak" : "big_oak");
            case 6 -> "beech";
            case 7 -> "scots";
            case 8 -> "maritime";
            case 9 -> "robinia";
            case 10 -> "spruce";
            case 11 -> "plane";
            case 12 -> "lime";
            default -> r < 0.45 ? "oak" : (r < 0.65 ? "birch" : (r < 0.85 ? "spruce" : "big_oak"));
        };
        // The scale is clamped to [0.6, 2.0] for tree sizes. With scale 3, an oak trunk is
        // (4..6)*2 = 8..12 blocks.
        double k = Math.min(2.0, Math.max(0.6, s.scale));
        int g = ground[i];
        // Sol sous le tronc : terre à la place de l'herbe, revêtement conservé sur le pavé.
        if ("minecraft:grass_block".equals(surface[i]) || paved[i])
            world.set(x, g, z, paved[i] ? surface[i] : "minecraft:dirt");
        switch (sp) {
            case "spruce" -> { // conifère conique, à palier
                int h = (int) Math.round((7 + rnd.nextInt(5)) * k);
                String leaves = "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]";
                for (int y = 3; y <= h + 1; y++) {
                    // Odd layers are shrunk to 70% to make the tiers. With h=9: y=3 gives
                    // round(7*0.38*0.7)=2 and y=4 gives round(6*0.38)=2. The radius reaches 0 at
                    // y=h+1.
                    int rad = (int) Math.round(Math.max(0, (h + 1 - y) * 0.38 * (y % 2 == 0 ? 1.0 : 0.7)));
                    blob(x, g + y, z, rad, 0, leaves, rnd, true);
                }
                // A single leaf tops the spruce one block above the last loop layer.
                world.set(x, g + h + 2, z, leaves);
                // The column is written unconditionally, so the trunk replaces any leaves the
                // blobs put on its axis.
                column(x, z, g + 1, g + h, "minecraft:spruce_log[axis=y]");
            }
            case "birch" -> {
                int h = (int) Math.round((5 + rnd.nextInt(3)) * k);
                blob(x, g + h - 1, z, Math.max(1, (int) Math.round(1.6 * k)), 2,
                        "minecraft:birch_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:birch_log[axis=y]");
            }
            case "poplar" -> { // très haut et effilé
                int h = (int) Math.round((9 + rnd.nextInt(4)) * k);
                String leaves = (rnd.nextBoolean() ? "minecraft:birch_leaves" : "minecraft:oak_leaves")
                        + "[persistent=true,distance=1,waterlogged=false]";
                for (int y = 3; y <= h + 1; y++)
                    blob(x, g + y, z, (y > 4 && y < h) ? 1 : 0, 0, leaves, rnd, true);
                column(x, z, g + 1, g + h, "minecraft:birch_log[axis=y]");
            }
            case "big_oak" -> {
                int h = (int) Math.round((6 + rnd.nextInt(3)) * k);
                String leaves = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                int rad = Math.max(2, (int) Math.round(3.4 * k));
                blob(x, g + h, z, rad, 2, leaves, rnd, false);
                for (int b = 0; b < 3; b++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    int bx = x + (int) Math.round(Math.cos(a) * rad * 0.6);
                    int bz = z + (int) Math.round(Math.sin(a) * rad * 0.6);
                    blob(bx, g + h - 1 + rnd.nextInt(2), bz, Math.max(1, rad - 1), 1, leaves, rnd, false);
                }
                column(x, z, g + 1, g + h, "minecraft:oak_log[axis=y]");
            }
            case "beech" -> { // large canopée sombre
                int h = th(7, 3, rnd, k);
                blob(x, g + h - 1, z, Math.max(2, (int) Math.round(2.8 * k)), 2,
                        "minecraft:dark_oak_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                // The beech trunk stops at the canopy centre, one block lower than the others.
                column(x, z, g + 1, g + h - 1, "minecraft:oak_log[axis=y]");
            }
            case "scots" -> { // pin sylvestre : houppier plat en parasol
                int h = th(10, 3, rnd, k);
                blob(x, g + h, z, Math.max(1, (int) Math.round(1.8 * k)), 1,
                        "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                world.set(x, g + h + 2, z, "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]");
                column(x, z, g + 1, g + h, "minecraft:spruce_log[axis=y]");
            }
            case "maritime" -> { // pin maritime : deux étages plats et larges
                int h = th(9, 3, rnd, k);
                int rad = Math.max(2, (int) Math.round(3.0 * k));
                blob(x, g + h, z, rad, 0, "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]", rnd, true);
                blob(x, g + h + 1, z, Math.max(1, rad - 1), 0, "minecraft:spruce_leaves[persistent=true,distance=1,waterlogged=false]", rnd, true);
                column(x, z, g + 1, g + h, "minecraft:dark_oak_log[axis=y]");
            }
            case "robinia" -> { // houppier léger clair
                int h = th(5, 3, rnd, k);
                blob(x, g + h, z, Math.max(1, (int) Math.round(2.0 * k)), 1,
                        "minecraft:acacia_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:acacia_log[axis=y]");
            }
            case "plane" -> { // grosse canopée, écorce claire
                int h = th(8, 4, rnd, k);
                blob(x, g + h, z, Math.max(2, (int) Math.round(3.2 * k)), 2,
                        "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:stripped_birch_log[axis=y]");
            }
            case "lime" -> { // tilleul : couronne haute et arrondie
                int h = th(6, 3, rnd, k);
                blob(x, g + h, z, Math.max(1, (int) Math.round(2.3 * k)), 3,
                        "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:oak_log[axis=y]");
            }
            default -> { // chêne
                int h = (int) Math.round((4 + rnd.nextInt(3)) * k);
                blob(x, g + h, z, Math.max(1, (int) Math.round(2.4 * k)), 2,
                        "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]", rnd, false);
                column(x, z, g + 1, g + h, "minecraft:oak_log[axis=y]");
            }
        }
        return true;
    }

    /** Hauteur de tronc : imposée par forcedTreeH, sinon aléatoire mise à l'échelle. */
    private int th(int base, int var, Random rnd, double k) {
        // A forced height ignores species base and variance and uses the unclamped scale. Forced
        // 10 with scale 1 gives 8; the result is never below 3.
        if (forcedTreeH > 0) return Math.max(3, (int) Math.round(forcedTreeH * s.scale * 0.8));
        return (int) Math.round((base + rnd.nextInt(var)) * k);
    }

    /** Type les essences à partir du genre OSM. */
    private static byte kindOfGenus(String g) {
        // Null and unknown genera fall back to 12 (lime). These codes must match the cases in
        // tree().
        if (g == null) return 12;
        return switch (g.toLowerCase(Locale.ROOT)) {
            case "pinus" -> 7;
            case "fagus", "carpinus" -> 6;
            case "quercus", "aesculus", "castanea", "juglans" -> 5;
            case "betula" -> 3;
            case "platanus" -> 11;
            case "robinia", "sophora", "styphnolobium", "gleditsia", "albizia" -> 9;
            case "cedrus", "abies", "picea", "taxus", "sequoia", "sequoiadendron", "cupressus", "thuja", "metasequoia" -> 10;
            case "salix" -> 3;
            case "populus" -> 3;
            default -> 12;
        };
    }


    /** Pommier nain (verger) : tronc court et houppier arrondi. */
    private boolean appleTree(int x, int z) {
        if (!inGrid(x, z)) return false;
        int i = idx(x, z);
        if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0 || paved[i]) return false;
        Random rnd = new Random(hash(x, z, 6));
        int g = ground[i];
        // The trunk is 2 or 3 blocks, and the log column reaches the canopy centre at g+h+1.
        int h = 2 + rnd.nextInt(2);
        blob(x, g + h + 1, z, 2, 1, (rnd.nextInt(4) == 0 ? "minecraft:flowering_azalea_leaves" : "minecraft:oak_leaves")
                + "[persistent=true,distance=1,waterlogged=false]", rnd, false);
        column(x, z, g + 1, g + h + 1, "minecraft:oak_log[axis=y]");
        return true;
    }

    private void column(int x, int z, int y0, int y1, String block) {
        short id = world.id(block);
        for (int y = y0; y <= y1; y++) world.set(x, y, z, id);
    }

    /** Boule de feuillage en remplaçant {@code air} uniquement (ne détruit rien). */
    private void blob(int x, int y, int z, int rad, int vy, String leaves, Random rnd, boolean flat) {
        short id = world.id(leaves);
        int ry = flat ? 0 : Math.max(1, vy);
        for (int dy = -ry; dy <= ry; dy++)
            for (int dx = -rad; dx <= rad; dx++)
                for (int dz = -rad; dz <= rad; dz++) {
                    // The vertical offset is scaled by rad/ry so the ball becomes an ellipsoid of
                    // half-height ry. With rad=2 and ry=1, dy=±1 adds 4, so the cell straight
                    // above the centre has d=2 and is kept. When flat, ry is 0 and the term is
                    // skipped, which avoids a division by zero.
                    double d = Math.sqrt(dx * dx + dz * dz + (ry == 0 ? 0 : (double) (dy * dy) * (rad * rad) / (ry * ry)));
                    if (d > rad + 0.5) continue;
                    // Edge cells are dropped one time in three. rnd is only drawn here, so
                    // changing rad changes every later draw for that tree.
                    if (d > rad - 0.3 && rnd.nextInt(3) == 0) continue; // bord irrégulier
                    if (world.isAir(x + dx, y + dy, z + dz)) world.set(x + dx, y + dy, z + dz, id);
                }
    }

    // --- Clôtures, murs et haies ---------------------------------------------

    private void placeBarriers(List<Osm.Feature> feats, List<Building> buildings) {
        // This return also skips garden boundaries, courtyards and farmyards.
        if (s.detail == Settings.Detail.LOW) return;
        for (Osm.Feature f : feats) {
            String b = f.tag("barrier");
            if (b == null || !"way".equals(f.kind)) continue;
            String block;
            int height;
            switch (b) {
                case "wall", "retaining_wall", "city_wall" -> {
                    block = "minecraft:stone_brick_wall";
                    height = Math.max(1, (int) Math.round(1.5 * s.scale));
                }
                case "fence", "guard_rail", "railing" -> {
                    block = "minecraft:oak_fence";
                    height = 1;
                }
                case "hedge" -> {
                    block = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                    height = Math.max(2, (int) Math.round(2.0 * s.scale));
                }
                // Other barrier values place nothing.
                default -> { continue; }
            }
            // These are effectively final copies so the lambda can capture them.
            String fb = block;
            int fh = height;
            for (double[][] l : f.outers)
                Raster.thickLine(l, b.equals("hedge") ? Math.max(1.0, 1.5 * s.scale) : 1.0, (x, z) -> {
                    if (!inGrid(x, z)) return;
                    int i = idx(x, z);
                    // No barrier is placed on buildings, water or any road cell.
                    if (occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE || roadMask[i] != 0) return;
                    for (int y = 1; y <= fh; y++) {
                        int yy = ground[i] + y;
                        // Only air or small plants are replaced, so existing structures are kept.
                        if (world.isAir(x, yy, z) || isSmallPlant(world.getState(x, yy, z)))
                            connectable(x, yy, z, fb);
                    }
                });
            if (b.equals("hedge") && f.has("hedge:trees")) // arbres le long de la haie
                for (double[][] l : f.outers)
                    treesAlong(l, 7.0 * s.scale, (byte) 1, 7);
        }
        // These run after the barriers. Their air checks then see fences and walls as occupied
        // cells.
        gardenBoundaries(feats, buildings);
        courtyards(feats);
        farmyards(buildings);
    }

    /**
     * Courettes : vides fermés par des façades et non bâtis. Petites (ou au
     * hasard) = pavées avec quelques pots ; sinon fleurs, arbres, murs sur le
     * bord des parcelles et, dans les grandes, au plus une cabane.
     */
    private void courtyards(List<Osm.Feature> feats) {
        if (s.detail == Settings.Detail.LOW) return;
        boolean[] seen = new boolean[W * H];
        // With scale 2 the cap becomes 12000 cells.
        int cap = (int) (3000 * s.scale * s.scale); // plus grand = jardin, pas courette
        // Computed only once, when the first qualifying courtyard is found.
        boolean[] parcelEdge = null; // calcul paresseux (seulement s'il y a une courette)
        // The queue is reused for each component. After the fill, queue[0..tail) holds exactly
        // that component, and decorateCourtyard reads it before the next start overwrites it.
        // Since seen is shared, each cell is queued at most once overall, so W*H slots are enough.
        int[] queue = new int[W * H];
        for (int start = 0; start < W * H; start++) {
            if (seen[start] || !openLand(start)) continue;
            int head = 0, tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            boolean closed = true;
            int walls = 0;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % W, cz = c / W;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = cx + d[0], nz = cz + d[1];
                    // Touching the grid edge, a road, water or a paved cell opens the region.
                    // Building cells are counted as walls instead, once per neighbouring side.
                    if (nx < 0 || nz < 0 || nx >= W || nz >= H) { closed = false; continue; }
                    int n = nz * W + nx;
                    if (occupant[n] >= 0) walls++;
                    else if (!openLand(n)) closed = false;
                    else if (!seen[n]) { seen[n] = true; queue[tail++] = n; }
                }
            }
            int size = tail;
            // With scale 1, a courtyard must have 6 to 3000 cells and at least 8 building-side
            // contacts.
            if (!closed || size < 6 || size > cap || walls < 8) continue;
            if (parcelEdge == null) parcelEdge = parcelEdges(feats);
            decorateCourtyard(queue, size, parcelEdge);
        }
    }

    /** Cellule libre : ni bâtie, ni route, ni eau, ni pavée. */
    private boolean openLand(int i) {
        return occupant[i] < 0 && roadMask[i] == 0 && waterTop[i] == Integer.MIN_VALUE && !paved[i];
    }

    /** Cellules « bord de parcelle » : le premier contour extérieur des parcelles cadastrales. */
    private boolean[] parcelEdges(List<Osm.Feature> feats) {
        boolean[] e = new boolean[W * H];
        for (Osm.Feature f : feats)
            if (f.has("cadastre:parcel") && !f.outers.isEmpty())
                Raster.thickLine(f.outers.get(0), 1.0, (x, z) -> {
                    if (inGrid(x, z)) e[idx(x, z)] = true;
                });
        return e;
    }

    private void decorateCourtyard(int[] cells, int n, boolean[] parcelEdge) {
        int first = Integer.MAX_VALUE;
        for (int k = 0; k < n; k++) first = Math.min(first, cells[k]);
        // The seed uses the lowest cell index in world coordinates, so the decoration does not
        // depend on scan order. The low two bits choose paving, bit 4 the wall block and bit 8 the
        // paving block.
        long seed = hash(gx0 + first % W, gz0 + first / W, 71);
        // With scale 1, courtyards under 40 cells are always paved; larger ones are paved one time
        // in four.
        boolean paved = n < 40 * s.scale * s.scale || (seed & 3) == 0;
        String pave = (seed >>> 8 & 1) == 0 ? "minecraft:polished_andesite" : "minecraft:stone_bricks";
        Set<Integer> in = new HashSet<>();
        for (int k = 0; k < n; k++) in.add(cells[k]);
        boolean shed = false;
        for (int k = 0; k < n; k++) {
            int i = cells[k];
            // Cell indices are local to the area (i = z*W + x); world coordinates add gx0/gz0.
            int x = gx0 + i % W, z = gz0 + i / W;
            int g = ground[i];
            // Cells already holding a barrier, a tree or a shed are left as they are.
            if (!world.isAir(x, g + 1, z) && !isSmallPlant(world.getState(x, g + 1, z))) continue; // cellule déjà occupée
            boolean byWall = false;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                if (inGrid(x + d[0], z + d[1]) && occupant[idx(x + d[0], z + d[1])] >= 0) byWall = true;
            double r = hash01(x, z, 72);
            if (paved) {
                world.set(x, g, z, pave);
                // Potted plants appear only against a facade, on about 12% of those cells.
                world.set(x, g + 1, z, byWall && r < 0.12 ? (r < 0.06 ? "minecraft:potted_fern" : "minecraft:potted_red_tulip") : "minecraft:air");
            } else if (parcelEdge[i] && !byWall) { // mur de clôture sur le contour de la parcelle
                connectable(x, g + 1, z, (seed >>> 4 & 1) == 0 ? "minecraft:brick_wall" : "minecraft:cobblestone_wall");
            } else if (!shed && n > 150 * s.scale * s.scale && byWall && r < 0.08
                    && in.contains(i + 1) && in.contains(i + W) && in.contains(i + W + 1)
                    && !parcelEdge[i + 1] && !parcelEdge[i + W] && !parcelEdge[i + W + 1]) {
                // A closed courtyard never touches the grid border, so i+1 and i+W are the real
                // east and south neighbours. The in.contains checks run before the parcelEdge
                // lookups, which keeps those indices inside the array.
                shed = true; // cabane 2×2 de fond de cour : une seule par courette
                for (int q : new int[]{i, i + 1, i + W, i + W + 1}) {
                    int qx = gx0 + q % W, qz = gz0 + q / W, qg = ground[q];
                    world.set(qx, qg + 1, qz, "minecraft:spruce_planks");
                    world.set(qx, qg + 2, qz, "minecraft:spruce_planks");
                    world.set(qx, qg + 3, qz, "minecraft:spruce_slab[type=bottom,waterlogged=false]");
                }
            } else if (r < 0.03 && clearAround(x, z, 2)) tree(x, z, (byte) 4);
            else if (r < 0.10) world.set(x, g + 1, z, new String[]{"minecraft:poppy", "minecraft:dandelion",
                    "minecraft:azure_bluet", "minecraft:oxeye_daisy"}[(int) (r * 100) % 4]);
            else if (r < 0.13) world.set(x, g + 1, z, "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]");
        }
    }

    /** Balles de foin aux abords des grands bâtiments agricoles. */
    private void farmyards(List<Building> buildings) {
        if (s.detail == Settings.Detail.LOW) return;
        // This is a diagnostic count on stderr, enabled by the JVM system property.
        if (Boolean.getBoolean("realworld.debugFarms")) {
            int farms = 0;
            for (Building b : buildings) if (b.kind == Architecture.Kind.FARM) farms++;
            System.err.println("[fermes] " + farms + " bâtiments agricoles");
        }
        for (Building b : buildings) {
            // Kept: whole FARM buildings of at least 30 count that are not silos, and about 60% of
            // them by id.
            if (b.kind != Architecture.Kind.FARM || b.part || b.count < 30 || "silo".equals(b.type)
                    || Architecture.rnd(b.f.id, 73) > 0.60) continue;
            // Each retained farm wants 2 to 5 bales.
            int placed = 0, want = 2 + (int) (Architecture.rnd(b.f.id, 74) * 4);
            // The scan covers a 2-cell ring around the bounding box and stops once enough bales
            // are placed. As a result, bales tend to sit on the low-x side.
            for (int x = b.x0 - 2; x < b.x0 + b.w + 2 && placed < want; x++)
                for (int z = b.z0 - 2; z < b.z0 + b.h + 2 && placed < want; z++) {
                    if (!inGrid(x, z) || b.in(x, z) || hash01(x, z, 75) > 0.08) continue;
                    int i = idx(x, z);
                    if (occupant[i] >= 0 || roadMask[i] != 0 || waterTop[i] != Integer.MIN_VALUE || reserved[i]) continue;
                    int g = ground[i];
                    if (!world.isAir(x, g + 1, z) && !isSmallPlant(world.getState(x, g + 1, z))) continue;
                    world.set(x, g + 1, z, "minecraft:hay_block[axis=" + (hash01(x, z, 76) < 0.5 ? "x" : "z") + "]");
                    // About 40% of the bales get a second, upright bale on top.
                    if (hash01(x, z, 77) < 0.4) world.set(x, g + 2, z, "minecraft:hay_block[axis=y]");
                    placed++;
                }
        }
    }

    private static boolean isSmallPlant(String st) {
        // Matching is by substring on the full block state string, so any state containing one of
        // these words counts.
        return st.contains("grass") || st.contains("flower") || st.contains("tulip")
                || st.contains("poppy") || st.contains("fern") || st.contains("daisy")
                || st.contains("dandelion") || st.contains("bluet") || st.contains("allium")
                || st.contains("lily_of") || st.contains("cornflower") || st.contains("wheat")
                || st.contains("potatoes") || st.contains("carrots") || st.contains("beetroots")
                || st.contains("mushroom") || st.contains("berry");
    }

}
