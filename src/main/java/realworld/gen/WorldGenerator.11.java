package realworld.gen;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import realworld.data.Mapillary;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.UserError;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private final Job job;
    private Projection p;
    private BlockWorld world = new BlockWorld();

    private int gx0, gz0, W, H;

    /**
     * Per-column arrays are indexed z * W + x in grid-local coordinates.
     */
    private int[] ground, waterTop;
    private String[] surface;
    private byte[] treeDensity;
    private boolean[] paved;
    private int[] occupant;
    private byte[] cover;                   // type de couvert par colonne
    private byte[] fieldState;              // non nul : culture vivante (voir livePlant)
    private int[] rowIdx, colIdx;
    private byte[] treeKind;          // essence par colonne, reprise des polygones forest:species

    private byte[] roadMask;
    private double forcedTreeH = 0;    // hauteur OSM imposée au prochain arbre posé (0 = aucune)
    private boolean earth = false;
    private final List<Building> outlinesWithParts = new ArrayList<>();

    /**
     * This can be overridden with the system property realworldmc.sea, and defaults to -1500.
     */
    public static final int SEA_Y = Integer.getInteger("realworldmc.sea", -1500);

    private final List<String> mapillaryCredits = new ArrayList<>();
    private int facadesFromImages = 0;


    private void applyMapillary(List<Building> buildings) throws UserError {
        Mapillary api = new Mapillary(s.mapillaryToken);
        List<Mapillary.Image> imgs = api.search(p, f -> job.sub(f * 0.25));
        job.log(imgs.size() + " images Mapillary dans la zone");
        if (imgs.isEmpty()) { job.log("Aucune image Mapillary : façades automatiques."); return; }

        Map<Building, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < buildings.size(); i++) index.put(buildings.get(i), i);
        List<FacadeAnalyzer.Match> matches = FacadeAnalyzer.match(buildings, imgs, s.scale,
                (x, z) -> inGrid(x, z) ? occupant[idx(x, z)] : -1, index);
        // The number of matches analysed is capped by the detail level, and matches beyond the cap
        // keep their automatic facade.
        int cap = switch (s.detail) { case LOW -> 30; case MEDIUM -> 80; case HIGH -> 200; };
        job.log(matches.size() + " bâtiments ont une image exploitable (analyse de " + Math.min(cap, matches.size()) + " max)");

        int n = 0, ok = 0;
        // Thumbnails are cached by image id, so an image matched to several buildings is fetched
        // and decoded only once.
        Map<String, BufferedImage> cache = new HashMap<>();
        for (FacadeAnalyzer.Match m : matches) {
            if (n >= cap) break;
            n++;
            // Progress: the search used the first quarter, and analysis fills the remaining three
            // quarters over at most cap matches.
            job.sub(0.25 + 0.75 * n / Math.min(cap, matches.size()));
            try {
                BufferedImage img = cache.get(m.image().id);
                if (img == null) {
                    img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(Mapillary.thumbnail(m.image())));
                    // ImageIO.read gives null for an unreadable image, and that match is skipped
                    // without caching.
                    if (img == null) continue;
                    cache.put(m.image().id, img);
                }
                Building b = m.building();
                double[][] edge = b.edges().get(m.edge());
                // Wall height excludes the roof and the raised base, with a floor of 3 m. For
                // example, 12 m tall with a 3 m roof and a 0 m base gives 9 m.
                double wallH = Math.max(3, b.heightM - b.roofHeightM - b.minHeightM);
                int[] size = new int[2];
                int[] rect = FacadeAnalyzer.rectifyRegistered(img, m.image(), edge, wallH, s.scale, size);
                FacadeStyle st = FacadeAnalyzer.analyze(rect, size[0], size[1], s.scale, b, b.style);
                String debug = System.getProperty("realworld.debugFacades");
                if (debug != null) {
                    java.nio.file.Path dd = java.nio.file.Path.of(debug);
                    java.nio.file.Files.createDirectories(dd);
                    BufferedImage out = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
                    // The rectified pixels are row-major at the given width, and negative pixels
                    // are drawn magenta.
                    for (int i = 0; i < rect.length; i++) out.setRGB(i % size[0], i / size[0], rect[i] < 0 ? 0xFF00FF : rect[i]);
                    String base = "osm" + b.f.id + "_img" + m.image().id;
                    javax.imageio.ImageIO.write(out, "png", dd.resolve(base + "_facade.png").toFile());
                    javax.imageio.ImageIO.write(img, "jpg", dd.resolve(base + "_photo.jpg").toFile());
                    job.log("  [debug] " + base + (st == null ? " → rejetée : " + FacadeAnalyzer.lastReason : " → " + st));
                }
                if (st == null) continue;
                st.source = m.image().id; st.matchedEdge = m.edge();
                // Tagged OSM colour or material keeps the existing wall over the colour taken from
                // the photo.
                if (b.f.has("building:colour") || b.f.has("building:material")) st.wall = b.style.wall;
                b.style = st;
                ok++;
                String credit = "Image " + m.image().id + " par " + m.image().creator + " — " + Mapillary.link(m.image().id) + " (CC BY-SA 4.0)";
                // The same image can credit several buildings, so each credit line is listed once.
                if (!mapillaryCredits.contains(credit)) mapillaryCredits.add(credit);
            } catch (UserError | java.io.IOException e) {
                job.log("  image " + m.image().id + " ignorée : " + e.getMessage());
            }
        }
        facadesFromImages = ok;
        job.log(ok + " façades enrichies à partir d'images ; les autres utilisent la façade automatique.");
    }



    private void placeBuildings(List<Building> buildings, List<Osm.Feature> feats) {
        List<double[][]> streets = new ArrayList<>();
        // Only highway ways with a known road type count as streets, and each is split into
        // two-point segments.
        for (Osm.Feature f : feats) if ("way".equals(f.kind) && f.has("highway") && roadType(f) != null) {
            double[][] l = f.outers.get(0);
            for (int i = 0; i + 1 < l.length; i++) streets.add(new double[][]{l[i], l[i + 1]});
        }

        // Base de chaque bâtiment d'abord ; les parties reprennent ensuite la base la plus
        // basse du bâtiment qui les porte.
        Map<Building, Integer> parentBase = new IdentityHashMap<>();
        for (Building b : buildings) {
            // En mode earth, une base déjà fixée est conservée.
            if (!earth || b.baseY == Integer.MIN_VALUE) b.baseY = footprintBase(b);
            // Bases are recorded before any part is lowered, so the lookup below compares against
            // unlowered bases.
            parentBase.put(b, b.baseY);
        }

        if (earth) {
            // Une partie descend à la base de l'emprise qui contient son centre.
            for (Building a : buildings) {
                if (!a.part) continue;
                double[] c = Raster.centroid(a.ring);
                for (Building o : outlinesWithParts)
                    if (Raster.inside(c[0], c[1], o.ring)) { a.baseY = Math.min(a.baseY, footprintBase(o)); break; }
            }
        } else {
            for (Building a : buildings) {
                if (!a.part) continue;
                for (Building c : buildings) {
                    if (!c.part || c == a) continue;
                    double[] cc = Raster.centroid(c.ring);
                    if (Raster.inside(cc[0], cc[1], a.ring) ||
                            Math.abs(Raster.centroid(a.ring)[0] - cc[0]) + Math.abs(Raster.centroid(a.ring)[1] - cc[1]) < 30 * s.scale)
                        a.baseY = Math.min(a.baseY, parentBase.get(c));
                }
            }
        }

        // Une partie surélevée qu'aucun bâtiment plus bas ne porte repose au sol.
        for (Building a : buildings) {
            // Parts starting below 2 m are already treated as grounded.
            if (!a.part || a.minHeightM < 2) continue;
            double[] c = Raster.centroid(a.ring); boolean held = false;
            for (Building o : buildings)
                if (o != a && o.heightM >= a.minHeightM - 3 && o.minHeightM < a.minHeightM
                        && Raster.inside(c[0], c[1], o.ring)) { held = true; break; }
            if (!held) a.minHeightM = 0;
        }

        BuildingGenerator gen = new BuildingGenerator(world, s.scale, s.detail,
                (x, z) -> inGrid(x, z) ? occupant[idx(x, z)] : -2);
        gen.interiors = s.interiors;
        gen.signs = s.signs;
        gen.modBlocks = s.modBlocks;
        int n = 0;
        for (Building b : buildings) {
            // Porte côté rue, seulement pour les bâtiments entiers assez grands.
            int door = -1;
            // Parts never get a door, and neither do footprints under 9 cells or LOW detail.
            if (!b.part && b.count >= 9 && s.detail != Settings.Detail.LOW) door = doorEdge(b, streets);
            b.doorEdge = door;
            gen.build(b, this::groundAt, door);
            // Progress is reported every 20 buildings.
            if ((++n) % 20 == 0) job.sub(n / (double) buildings.size());
        }
    }


    private int footprintBase(Building b) {
        int min = Integer.MAX_VALUE;
        for (int lz = 0; lz < b.h; lz++)
            for (int lx = 0; lx < b.w; lx++)
                if (b.cells[lz * b.w + lx]) {
                    int x = b.x0 + lx, z = b.z0 + lz;
                    // In earth mode the raw terrain height is used instead of groundAt.
                    min = Math.min(min, earth ? rawGround(x, z) : groundAt(x, z));
                }
        // A footprint with no cells falls back to SEA_Y.
        return min == Integer.MAX_VALUE ? SEA_Y : min;
    }


    private int doorEdge(Building b, List<double[][]> streets) {
        List<double[][]> edges = b.edges();
        int best = -1; double bd = Double.MAX_VALUE;
        for (int i = 0; i < edges.size(); i++) {
            double[][] e = edges.get(i);
            // Edges shorter than 3 are too short for a door.
            if (Math.hypot(e[1][0] - e[0][0], e[1][1] - e[0][1]) < 3) continue;
            double mx = (e[0][0] + e[1][0]) / 2, mz = (e[0][1] + e[1][1]) / 2;
            for (double[][] st : streets) {
                // This is a cheap pre-filter on x only, with a fixed threshold of 60 that does not
                // scale.
                if (Math.abs(st[0][0] - mx) > 60 && Math.abs(st[1][0] - mx) > 60) continue;
                double d = Raster.distSeg(mx, mz, st[0], st[1]);
                if (d < bd) { bd = d; best = i; }
            }
        }
        // The nearest street must be within 40 blocks per unit of scale, otherwise -1 means no
        // door.
        return bd < 40 * s.scale ? best : -1;
    }

    private static final String[] MEADOW_FLOWERS = {"minecraft:dandelion", "minecraft:poppy", "minecraft:oxeye_daisy",
            "minecraft:azure_bluet", "minecraft:cornflower"};
    private static final String[] GARDEN_FLOWERS = {"minecraft:poppy", "minecraft:red_tulip", "minecraft:pink_tulip",
            "minecraft:white_tulip", "minecraft:orange_tulip", "minecraft:allium", "minecraft:oxeye_daisy",
            "minecraft:lily_of_the_valley"};

    private void placeVegetation(List<Osm.Feature> feats) {
        int trees = 0;

        for (Osm.Feature f : feats) {
            String sp = f.tag("forest:species");
            if (sp == null || f.outers.isEmpty()) continue;
            int g = switch (sp) {
                case "oak", "chestnut" -> 5;
                case "beech" -> 6;
                case "robinia" -> 9;
                case "poplar" -> 3;
                case "maritime_pine" -> 8;
                case "scots_pine" -> 7;
                case "fir" -> 10;
                case "broadleaved" -> 1;
                // Unlisted species map to 0.
                default -> 0;
            };
            final byte kind = (byte) g;
            Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
                if (!inGrid(x, z)) return;
                int i = idx(x, z);
                // L'essence OSM s'applique aux cellules boisées du polygone.
                if (cover[i] == 14 || treeDensity[i] > 0) treeKind[i] = kind;
            });
        }



        for (Osm.Feature f : feats) {
            if (f.point != null && f.is("natural", "tree")) {
                int tx = (int) Math.floor(f.point[0]), tz = (int) Math.floor(f.point[1]);
                Double hm = Building.meters(f.tag("height"));
                // The forced height applies to this one tree only and is reset right after.
                forcedTreeH = hm == null ? 0 : hm;
                // Without a genus, kind 4 is used.
                if (tree(tx, tz, f.has("genus") ? kindOfGenus(f.tag("genus")) : (byte) 4)) trees++;
                forcedTreeH = 0;
            } else if (f.is("natural", "tree_row") && s.detail != Settings.Detail.LOW) {
                // Alignements : un arbre tous les 8 m.
                for (double[][] l : f.outers) trees += treesAlong(l, 8 * s.scale, (byte) 4, 0);
            }
        }

        if (s.detail != Settings.Detail.LOW) {
            // Probability per cell of one unit of density, for example 1/10000 at scale 1.
            double perCell = 1.0 / (10000.0 * s.scale * s.scale);

            for (int z = 0; z < H; z++)
                for (int x = 0; x < W; x++) {
                    int i = z * W + x;
                    int wx = gx0 + x, wz = gz0 + z;
                    if (treeDensity[i] != 0) {
                        // For example, density 50 at scale 1 gives 50 × 10 / 10000 = 0.05, or
                        // 0.075 at HIGH.
                        double prob = treeDensity[i] * 10 * perCell * (s.detail == Settings.Detail.HIGH ? 1.5 : 1);
                        // A cell that received a tree gets no ground plant.
                        if (hash01(wx, wz, 1) < prob && tree(wx, wz, treeKind[i])) { trees++; continue; }
                    }
                    // Vergers : un pommier tous les 6 blocs, sinon couvert au sol.
                    if (cover[i] == 10 && Math.floorMod(wx, 6) == 0 && Math.floorMod(wz, 6) == 0
                            && appleTree(wx, wz)) trees++;
                    else plant(i, wx, wz);
                }
        }
        job.log(trees + " arbres");
    }


    private int treesAlong(double[][] l, double step, byte kind, int salt) {
        int n = 0;
        double acc = 0;
        for (int k = 0; k + 1 < l.length; k++) {
            double len = Math.hypot(l[k + 1][0] - l[k][0], l[k + 1][1] - l[k][1]);
            // Skipping near-zero segments avoids dividing by len below.
            if (len < 1e-6) continue;
            // acc carries distance across vertices so spacing continues along the whole line. For
            // example, step 8 with acc 13 puts the next tree 3 into this segment.
            for (double t = (step - acc % step) % step; t < len; t += step) {
                // Décalage pseudo-aléatoire le long du segment (aucun si salt vaut 0).
                double jitter = salt == 0 ? 0 : (hash01((int) Math.floor(l[k][0] + t),
                        (int) Math.floor(l[k][1]), salt) - 0.5) * step * 0.6;
                // Jitter is up to ±30% of step, clamped to stay on the segment.
                double tt = Math.max(0, Math.min(len, t + jitter));
                int tx = (int) Math.floor(l[k][0] + (l[k + 1][0] - l[k][0]) * tt / len);
                int tz = (int) Math.floor(l[k][1] + (l[k + 1][1] - l[k][1]) * tt / len);
                if (tree(tx, tz, kind)) n++;
            }
            acc += len;
        }
        return n;
    }


    private void plant(int i, int x, int z) {
        // waterTop of Integer.MIN_VALUE means no water, so paved, occupied and wet cells get
        // nothing.
        if (paved[i] || occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE) return;
        int g = ground[i]; int y = g + 1;
        if (!world.isAir(x, y, z)) return;
        // Salt 3 keeps the choice stable per cell across runs.
        double r = hash01(x, z, 3);

        int row = rowIdx[i];

        String top = surface[i], b = null, upper = null;
        boolean farm = top.startsWith("minecraft:farmland");

        // Herbe au pied d'une marche de terrain.
        if (top.equals("minecraft:grass_block") && cover[i] != 3 && cover[i] != 4
                && cover[i] != 11 && stepAbove(x, z, g)) {
            if (r < 0.35) { b = "minecraft:tall_grass[half=lower]"; upper = "minecraft:tall_grass[half=upper]"; }
            else if (r < 0.85) b = "minecraft:short_grass";
            // If the second block is not air, or r ≥ 0.85, this falls through to the normal rules
            // below.
            if (b != null && (upper == null || world.isAir(x, y + 1, z))) {
                world.set(x, y, z, b);
                if (upper != null) world.set(x, y + 1, z, upper);
                return;
            }
        }

        // Culture vivante : null laisse le sol nu, une chaîne vide passe au couvert ordinaire.
        if (fieldState[i] != 0) {
            String lp = livePlant(i, row, r);
            if (lp == null) return;
            if (!lp.isEmpty()) {
                // Les cultures ne poussent que sur farmland.
                if ((lp.contains("wheat") || lp.contains("potatoes") || lp.contains("beetroots")
                        || lp.contains("carrots")) && !farm) return;
                world.set(x, y, z, lp);
                return;
            }
        }

        switch (cover[i]) {
            // blé
            case 1 -> {
                // Every twelfth row stays bare.
                if (farm && Math.floorMod(row, 12) != 0) b = "minecraft:wheat[age=7]";
            }
            case 2 -> {
                if (farm && Math.floorMod(row, 2) == 0) {
                    b = "minecraft:tall_grass[half=lower]"; upper = "minecraft:tall_grass[half=upper]";
                }
            }
            case 3 ->b = r < 0.85 ? "minecraft:dandelion" : "minecraft:short_grass";
            case 4 -> b = r < 0.8 ? "minecraft:cornflower" : "minecraft:short_grass";
            // pommes de terre
            case 5 -> {
                if (farm && Math.floorMod(row, 3) != 2) b = "minecraft:potatoes[age=7]";
            }
            // betteraves
            case 6 -> {
                if (farm && Math.floorMod(row, 3) != 2) b = "minecraft:beetroots[age=3]";
            }
            // carottes et pommes de terre en alternance
            case 7 -> {
                if (farm) b = Math.floorMod(row, 4) < 2 ? "minecraft:carrots[age=7]" : "minecraft:potatoes[age=7]";
            }
            // prairie fleurie
            case 8 -> {
                // hash01 is below 1, so the index stays within the array.
                if (r < 0.03)      b = MEADOW_FLOWERS[(int)(hash01(x, z, 4) * MEADOW_FLOWERS.length)];
                else if (r < 0.06) { b = "minecraft:tall_grass[half=lower]"; upper = "minecraft:tall_grass[half=upper]"; }
                else if (r < 0.4)  b = "minecraft:short_grass";
            }
            case 9         -> { if (r < 0.3) b = "minecraft:short_grass"; }
            // verger
            case 10        -> { if (r < 0.25) b = "minecraft:short_grass"; }
            // rangs palissés : piquet et feuillage un rang sur trois
            case 11 -> {
                if (Math.floorMod(row, 3) == 0) { b = "minecraft:spruce_fence"; upper = "minecraft:azalea_leaves[persistent=true,distance=1,waterlogged=false]"; }
                else if (r < 0.2) b = "minecraft:short_grass";
            }
            // jardin
            case 12 -> {
                if (!top.equals("minecraft:grass_block")) return;
                // Thresholds are cumulative: 2.5% flowers, then 1% bush, 0.2% tree, and the rest
                // up to 15% grass.
                if (r < 0.025)                b = GARDEN_FLOWERS[(int)(hash01(x, z, 4) * GARDEN_FLOWERS.length)];
                else if (r < 0.035 && clearAround(x, z, 1)) b = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                else if (r < 0.037 && clearAround(x, z, 3)) { tree(x, z, (byte) 4); return; }
                else if (r < 0.15)            b = "minecraft:short_grass";
            }
            // broussailles
            case 13 -> {
                if (r < 0.14)     b = (hash01(x, z, 5) < 0.5 ? "minecraft:oak_leaves" : "minecraft:azalea_leaves") + "[persistent=true,distance=1,waterlogged=false]";
                else if (r < 0.4) b = "minecraft:short_grass";
                else if (r < 0.45) b = "minecraft:sweet_berry_bush[age=1]";
            }
            // sous-bois
            case 14 -> {
                if (r < 0.1)       b = "minecraft:fern";
                else if (r < 0.13) b = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                else if (r < 0.25) b = "minecraft:short_grass";
                else if (r < 0.26) b = "minecraft:brown_mushroom";
            }
            case 15 -> {
                if (r < 0.04)     b = GARDEN_FLOWERS[(int)(hash01(x, z, 4) * GARDEN_FLOWERS.length)];
                else if (r < 0.15) b = "minecraft:short_grass";
            }
            // allées de gravier, dalles et petits murets en bandes
            case 16 -> {
                int crow = Math.floorMod(rowIdx[i], 4), col = Math.floorMod(colIdx[i], 3);
                // Gravel replaces the ground block itself rather than sitting on top.
                if (crow == 0) { world.set(x, g, z, "minecraft:gravel"); return; }
                if      (col == 2) { if (r < 0.2) b = "minecraft:short_grass"; }
                else if (crow == 1 || crow == 2) b = r < 0.12 ? null : "minecraft:polished_andesite_slab[type=bottom,waterlogged=false]";
                else b = r < 0.12 ? null : col == 0
                        ? (r < 0.3 ? "minecraft:stone_brick_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]" : "minecraft:andesite_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]")
                        : (r < 0.5 ? "minecraft:poppy" : null);
            }
            default -> {
                if (!top.equals("minecraft:grass_block")) return;
                if (r < 0.012)      b = MEADOW_FLOWERS[(int)(hash01(x, z, 4) * MEADOW_FLOWERS.length)];
                else if (r < 0.1)   b = "minecraft:short_grass";
            }
        }
        if (b == null) return;
        // Two-block plants are dropped when the upper block is not air.
        if (upper != null && !world.isAir(x, y + 1, z)) return;
        // Les clôtures se raccordent à leurs voisines.
        if (b.endsWith("_fence")) connectable(x, y, z, b); else world.set(x, y, z, b);
        if (upper != null) world.set(x, y + 1, z, upper);
    }


    // Vrai si une cellule voisine a un sol plus haut.
    private boolean stepAbove(int x, int z, int g) {
        // Neighbours outside the grid are ignored.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            if (inGrid(x + d[0], z + d[1]) && ground[idx(x + d[0], z + d[1])] > g) return true;
        return false;
    }


    private boolean clearAround(int x, int z, int r) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // Any cell off the grid counts as blocked.
            if (!inGrid(x + dx, z + dz)) return false;
            int i = idx(x + dx, z + dz);
            if (occupant[i] >= 0 || roadMask[i] != 0) return false;
        }
        return true;
    }

    // Hachage déterministe d'une cellule et d'un sel.
    static long hash(int x, int z, int salt) {
        // The result is the same for the same cell and salt, so generation is reproducible.
        long h = (long) x * 0x9E3779B97F4A7C15L ^ (long) z * 0xC2B2AE3D27D4EB4FL ^ (long) salt * 0x165667B19E3779F9L;
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29; h *= 0x94D049BB133111EBL; h ^= h >>> 32;
        return h;
    }


    /**
     * The top 53 bits are scaled by 2^-53, giving a value in [0, 1) that never reaches 1.
     */
    static double hash01(int x, int z, int salt) { return (hash(x, z, salt) >>> 11) * 0x1.0p-53; }
}
