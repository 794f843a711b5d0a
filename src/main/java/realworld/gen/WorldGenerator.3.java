package realworld.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.DoubleToIntFunction;

import realworld.data.BdTopo;
import realworld.data.Ortho;
import realworld.data.Osm;
import realworld.data.SnowCover;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.world.BlockWorld;

/** Turns vector data into a voxel world. */
public final class WorldGenerator {

    private final Settings s;
    private final Job job;

    private Projection p;
    private BlockWorld world = new BlockWorld();
    private int gx0, gz0, W, H;
    private int[] ground;            // topmost solid block y, per column
    private int[] waterTop;          // water surface y (or Integer.MIN_VALUE)
    private String[] surface;        // top block state
    private byte[] treeDensity;
    private boolean[] paved;         // roads, plazas, water bottoms: never trees
    private byte[] cover;            // ESA cover code per column (0 = unknown)
    private float[] elevM;           // elevation in metres per column, for biomes
    private byte[] treeKind;         // tree kind code per column
    private List<Landmarks.Placed> landmarks = List.of();     // bespoke monuments
    private List<Structures.Item> structures = List.of();     // specialty structures (water towers, lighthouses…)
    private List<Osm.Feature> featsForStructures = List.of();
    private boolean earth = false;   // earth mode
    private java.util.function.DoubleToIntFunction vmap;   // metres → block Y
    public static final int SEA_Y = Integer.getInteger("realworldmc.sea", -1500);

    private void buildLandmarks() {
        Landmarks.Ctx sctx = new Landmarks.Ctx() {
            @Override public void set(int x, int y, int z, String st) { if (inGrid(x, z)) world.set(x, y, z, st); }
            @Override public boolean inGrid(int x, int z) { return WorldGenerator.this.inGrid(x, z); }
            // Earth mode reads rawGround; otherwise groundAt.
            @Override public int ground(int x, int z) { return earth ? rawGround(x, z) : groundAt(x, z); }
            @Override public int[] bounds() { return new int[]{gx0, gz0, gx0 + W - 1, gz0 + H - 1}; }
            // On earth the sea sits at the fixed SEA_Y, read from the realworldmc.sea system
            // property (default -1500); otherwise it is the block Y that vmap gives for 0 m.
            @Override public int seaY() { return earth ? SEA_Y : vmap.applyAsInt(0); }
            @Override public boolean cable(double ax, double ay, double az, double bx, double by, double bz, double thick) {
                // Off earth or without mod blocks, no cable entity is spawned and false is
                // returned.
                if (!earth || !s.modBlocks) return false;
                // A non-positive thickness reports success without spawning anything.
                if (thick <= 0) return true;
                // The payload carries the far end as an offset from the start. Locale.ROOT keeps
                // '.' as the decimal separator whatever the default locale.
                world.mob("realworldmc:cable", ax, ay, az, 0f,
                        String.format(java.util.Locale.ROOT,
                                "%.2f,%.2f,%.2f,%.3f", bx - ax, by - ay, bz - az, thick));
                return true;
            }
            @Override public boolean rotor(double x, double y, double z, int kind, double radius, double heading) {
                // A rotor also needs its floored position inside the grid.
                if (!(earth && s.modBlocks && inGrid((int) Math.floor(x), (int) Math.floor(z)))) return false;
                world.mob("realworldmc:rotor", x, y, z, 0f,
                        String.format(java.util.Locale.ROOT, "%d,%.1f,%.1f", kind, radius, heading));
                if (Boolean.getBoolean("realworld.debugStreetLife"))
                    System.out.printf(java.util.Locale.ROOT, "[ici] rotor %d %.6f,%.6f%n",
                            kind, p.lat(z), p.lon(x));
                return true;
            }
        };
        // Structures, power lines, aerialways and helipads are skipped at LOW detail; landmarks
        // below are built at every detail level.
        if (s.detail != Settings.Detail.LOW) {
            if (Boolean.getBoolean("realworld.debugStreetLife"))
                System.out.println("[ici] ouvrages : " + structures.size() + " ; points énergie/phare : "
                        + featsForStructures.stream().filter(f -> f.is("power", "generator")
                        || f.is("man_made", "lighthouse")).count());
            Structures.build(structures, sctx, s.scale);
            Structures.powerLines(featsForStructures, sctx, s.scale);
            if (earth && s.modBlocks) aerialways(featsForStructures);
            if (earth && s.modBlocks) helipads(featsForStructures);
            if (!earth && !structures.isEmpty()) job.log(structures.size() + " ouvrages (châteaux d'eau, phares, éoliennes…)");
        }
        for (Landmarks.Placed pl : landmarks) {
            Landmarks.build(pl, new Landmarks.Ctx() {
                @Override public void set(int x, int y, int z, String st) { if (inGrid(x, z)) world.set(x, y, z, st); }
                @Override public boolean inGrid(int x, int z) { return WorldGenerator.this.inGrid(x, z); }
                @Override public int ground(int x, int z) { return earth ? rawGround(x, z) : groundAt(x, z); }
                @Override public int[] bounds() { return new int[]{gx0, gz0, gx0 + W - 1, gz0 + H - 1}; }
                @Override public int seaY() { return earth ? SEA_Y : vmap.applyAsInt(0); }
            });
            if (!earth) job.log("Monument : " + pl.name);
        }
    }

    /**
     * Checks run in order, so aeroway, parking, road areas, squares, schools and graveyards win
     * over natural, leisure and landuse tags. null leaves the surface unchanged.
     */
    private String landSurface(Osm.Feature f) {
        String lu = f.tag("landuse"), nat = f.tag("natural"), lei = f.tag("leisure");
        if (f.has("aeroway:area")) return f.is("aeroway:area", "apron") ? "minecraft:light_gray_concrete" : "minecraft:gray_concrete";
        // Underground and multi-storey parking get no surface of their own.
        if (f.is("amenity", "parking")) return (f.is("parking", "underground") || f.is("parking", "multi-storey"))
                ? null : "minecraft:gray_concrete";
        if (f.has("area:highway") || (f.has("highway") && "yes".equals(f.tag("area")))) return "minecraft:smooth_stone";
        if (f.is("place", "square")) return "minecraft:stone_bricks";
        if (f.is("amenity", "school") || f.is("amenity", "kindergarten")) return "minecraft:smooth_stone";
        if (f.is("amenity", "grave_yard")) return "minecraft:grass_block";
        if (nat != null) switch (nat) {
            case "sand", "beach", "dune" -> { return "minecraft:sand"; }
            case "bare_rock", "cliff" -> { return "minecraft:stone"; }
            case "scree", "shingle" -> { return "minecraft:gravel"; }
            case "wetland" -> { return "minecraft:mud"; }
            case "wood" -> { return "needleleaved".equals(f.tag("leaf_type")) ? "minecraft:podzol" : "minecraft:grass_block"; }
            case "scrub", "heath", "grassland" -> { return "minecraft:grass_block"; }
            case "glacier" -> { return "minecraft:snow_block"; }
            default -> { }
        }
        if (lei != null) switch (lei) {
            case "park", "garden", "recreation_ground", "golf_course", "dog_park", "nature_reserve" -> { return "minecraft:grass_block"; }
            // A grass or missing surface tag gives moss; any other surface value gives smooth
            // stone.
            case "pitch" -> { return f.is("surface", "grass") ? "minecraft:moss_block"
                    : (f.has("surface") ? "minecraft:smooth_stone" : "minecraft:moss_block"); }
            case "track" -> { return "minecraft:red_terracotta"; }
            case "playground" -> { return "minecraft:sand"; }
            default -> { }
        }
        if (lu != null) switch (lu) {
            case "residential", "grass", "meadow", "village_green", "recreation_ground",
                 "cemetery", "orchard", "vineyard", "allotments", "forest", "greenfield" -> { return "minecraft:grass_block"; }
            case "farmland" -> { String c = cropOf(f);
                return switch (c) { case "fallow" -> "minecraft:coarse_dirt";
                    case "flax", "rapeseed" -> "minecraft:grass_block";
                    default -> "minecraft:farmland[moisture=7]"; }; }
            case "garages", "retail", "commercial", "industrial", "railway" -> { return "minecraft:polished_andesite"; }
            case "construction", "landfill", "brownfield", "quarry" -> { return "minecraft:coarse_dirt"; }
            default -> { }
        }
        return null;
    }

    /**
     * A hedge tag wins over every other rule; 0 means no trees.
     */
    private int treesFor(Osm.Feature f) {
        if (f.has("wood:hedge")) return 60;
        if (f.is("landuse", "forest") || f.is("natural", "wood")) return f.is("leaf_type", "poplar") ? 14
                : f.is("leaf_type", "needleleaved") ? 26 : 22;
        if (f.is("leisure", "park")) return 5;
        if (f.is("landuse", "cemetery") || f.is("amenity", "grave_yard")) return 3;
        if (f.is("amenity", "school") || f.is("amenity", "kindergarten")) return 4;
        if (f.is("natural", "scrub")) return 3;
        return 0;
    }

    /** Area features that hold standing water. */
    private boolean isWaterArea(Osm.Feature f) {
        return isArea(f) && (f.is("natural", "water") || f.is("waterway", "riverbank")
                || f.is("landuse", "reservoir") || f.is("landuse", "basin")
                || f.is("leisure", "swimming_pool") || f.is("natural", "bay"));
    }

    private void applyWater(List<Osm.Feature> feats) {
        // Example: scale 1 gives round(3.0) = 3; scale 0.5 gives round(1.5) = 2; the result is
        // clamped to 2..6.
        int depth = Math.max(2, Math.min(6, (int) Math.round(3.0 * s.scale)));
        int areas = 0, lines = 0;
        for (Osm.Feature f : feats) {                      // 1) areas: ponds, lakes, basins, pools, reservoirs
            if (!isWaterArea(f)) continue;
            // Any covered value other than "no" keeps the area dry.
            if (f.has("covered") && !"no".equals(f.tag("covered"))) continue;
            List<int[]> cells = new ArrayList<>();
            Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0 + W - 1, gz0 + H - 1, (x, z) -> {
                if (inGrid(x, z)) cells.add(new int[]{x, z});
            });
            if (cells.isEmpty()) continue;
            boolean ocean = f.is("water", "ocean");
            // a water body has one surface: its low decile, one block down.
            // On earth the level is resolved per column instead.
            int level;
            if (ocean) level = vmap.applyAsInt(0);          // mean sea level
            else if (earth) level = Integer.MIN_VALUE;      // resolved per column below
            else {
                int[] hs = cells.stream().mapToInt(c -> ground[idx(c[0], c[1])]).sorted().toArray();
                // Example: with 25 cells, hs.length / 10 = 2, so the level is the third-lowest
                // ground minus one. Under 10 cells the index is 0, the lowest ground.
                level = hs[hs.length / 10] - 1;
            }
            // Pools are 2 deep and the ocean at least 6; everything else uses the scaled depth.
            int d = f.is("leisure", "swimming_pool") ? 2 : (ocean ? Math.max(depth, 6) : depth);
            for (int[] c : cells) {
                int i = idx(c[0], c[1]);
                // Without a body-wide level (earth mode), a pool takes one level from the raw
                // ground at the centroid of its first outer ring, minus one. Other water follows
                // riverLevel per column.
                int lvl = level != Integer.MIN_VALUE ? level
                        : f.is("leisure", "swimming_pool")
                        ? rawGround((int) Math.floor(Raster.centroid(f.outers.get(0))[0]),
                        (int) Math.floor(Raster.centroid(f.outers.get(0))[1])) - 1
                        : riverLevel(c[0], c[1]);
                // Where water areas overlap, the lowest surface wins.
                waterTop[i] = waterTop[i] == Integer.MIN_VALUE ? lvl : Math.min(waterTop[i], lvl);
                // Ground is only ever lowered here, so the bed ends up at least d blocks under the
                // surface.
                ground[i] = Math.min(ground[i], waterTop[i] - d);
                surface[i] = f.is("leisure", "swimming_pool") ? "minecraft:light_blue_concrete" : "minecraft:sand";
                paved[i] = true;   // bottom is sand, not soil: keep trees out
            }
            areas++;
        }
        for (Osm.Feature f : feats) {                      // 2) lines: rivers, canals, streams, ditches
            String ww = f.tag("waterway");
            // && binds tighter than ||: skip lines with no waterway tag, closed rings already
            // painted as water areas, and anything tagged tunnel.
            if (ww == null || f.isClosed() && isWaterArea(f) || f.has("tunnel")) continue;
            Double wTag = Building.meters(f.tag("width"));
            double widthM = switch (ww) {
                case "river" -> 12; case "canal" -> 8; case "stream" -> 2.5; case "ditch", "drain" -> 1.2; default -> -1;
            };
            if (widthM < 0) continue;
            // A width tag only replaces the default when it lies strictly between 0 and 300
            // metres.
            if (wTag != null && wTag > 0 && wTag < 300) widthM = wTag;     // the mapper knows best
            double width = Math.max(1.0, widthM * s.scale);
            // Example: a 12 m river at scale 1 gives width 12 and depth round(4.0) = 4, capped by
            // depth.
            int d = Math.max(1, Math.min(depth, (int) Math.round(width / 3.0)));
            for (double[][] line : f.outers) {
                int[] lv = new int[line.length];
                for (int k = 0; k < line.length; k++) {
                    int gx = (int) Math.floor(line[k][0]), gz = (int) Math.floor(line[k][1]);
                    lv[k] = earth ? riverLevel(gx, gz) : groundAt(gx, gz) - 1;
                    if (k > 0 && !earth) lv[k] = Math.min(lv[k], lv[k - 1]);     // downhill only, so rivers flow
                }
                for (int k = 0; k + 1 < line.length; k++) {
                    // Each segment is flooded at the level of its end vertex. Off earth, lv never
                    // rises along the line, so this is the lower end.
                    final int level = lv[k + 1];
                    Raster.thickLine(new double[][]{line[k], line[k + 1]}, width, (x, z) -> {
                        if (!inGrid(x, z)) return;
                        int i = idx(x, z);
                        if (waterTop[i] != Integer.MIN_VALUE) return;   // keep the lake in charge
                        // The surface never rises above one block under the column's own ground,
                        // even if the vertex level is higher.
                        waterTop[i] = Math.min(earth ? riverLevel(x, z) : level, ground[i] - 1);
                        // Plain assignment rather than min: the bed sits exactly d blocks under
                        // the surface just set.
                        ground[i] = waterTop[i] - d;
                        surface[i] = "minecraft:gravel";
                        paved[i] = true;   // bottoms don't grow trees
                    });
                }
            }
            lines++;
        }
        job.log(areas + " plans d'eau, " + lines + " cours d'eau");
    }

    /**
     * Paints unmapped grass columns from the aerial photo. A class is kept only where at least
     * 5 cells of its 3×3 neighbourhood agree.
     */
    void applyOrtho() {
        if (!s.ortho || !realworld.data.BdTopo.covers(p.lat0, p.lon0)) return;
        // null means the column was never examined; "" means examined but no class found.
        final String[] raw = new String[W * H];
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
            int i = z * W + x;
            if (cover[i] != 0 && cover[i] != 12) continue;              // unknown or built-up cover only
            if (paved[i] || waterTop[i] != Integer.MIN_VALUE) continue;
            if (!"minecraft:grass_block".equals(surface[i])) continue;
            int wx = gx0 + x, wz = gz0 + z;
            // Built-up cover (12) or an urban test at the column centre is required before the
            // photo is sampled.
            if (cover[i] == 12 || urbanAt(wx + 0.5, wz + 0.5)) {
                raw[i] = Ortho.surfaceFor(orthoMean(wx, wz));
                if (raw[i] == null) raw[i] = "";               // looked, no class
            }
        }
        int n = 0;
        // Border columns are skipped so the 3×3 neighbourhood stays inside the grid.
        for (int z = 1; z < H - 1; z++) for (int x = 1; x < W - 1; x++) {
            int i = z * W + x;
            if (raw[i] == null || raw[i].isEmpty()) continue;
            int same = 0;
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
                if (raw[i].equals(raw[i + dz * W + dx])) same++;
            if (same < 5) continue;                                     // a car, a wall, one odd pixel
            // Marking the column paved and clearing its cover and tree density keeps trees off the
            // painted ground.
            surface[i] = raw[i]; paved[i] = true; cover[i] = 0;
            treeDensity[i] = 0;
            n++;
        }
        if (!earth) job.log(n + " cases de sol d'après la photo aérienne de l'IGN");
    }

    /**
     * Ground slopes from the banks instead of dropping off at the waterline. For each dry column a
     * bank height rises 1 block per block from the nearest water, over up to 3 columns.
     */
    void softenBanks() {
        final int[] bank = new int[W * H];
        // MAX_VALUE marks a column with no water within reach.
        java.util.Arrays.fill(bank, Integer.MAX_VALUE);

        for (int it = 0; it < 3; it++) {
            // Reading from a snapshot makes each pass spread exactly one column, so after 3 passes
            // the bank reaches 3 columns from water.
            final int[] prev = bank.clone();
            for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
                int i = z * W + x;
                if (waterTop[i] != Integer.MIN_VALUE) continue;
                int b = prev[i];
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int xx = x + d[0], zz = z + d[1];
                    if (xx < 0 || zz < 0 || xx >= W || zz >= H) continue;
                    int n = zz * W + xx;
                    // Example: water surface at 60 gives 61 beside it, 62 two away and 63 three
                    // away.
                    if (waterTop[n] != Integer.MIN_VALUE) b = Math.min(b, waterTop[n] + 1);
                    else if (prev[n] != Integer.MAX_VALUE) b = Math.min(b, prev[n] + 1);
                }
                bank[i] = b;
            }
        }
        for (int i = 0; i < bank.length; i++) {
            if (bank[i] == Integer.MAX_VALUE || paved[i] || ground[i] <= bank[i]) continue;
            // only small drops are lowered
            if (ground[i] - bank[i] > 4) continue;
            // built-up land keeps its own edges
            if (urbanAt(gx0 + i % W + 0.5, gz0 + i / W + 0.5)) continue;
            // Ground is only lowered, never raised: a column at 65 two columns from water at 60
            // drops to 62.
            ground[i] = bank[i];
        }

    }

    void placeAnimals() {}

    /** Spawns one mob on the ground of column c with a hashed heading; returns 1. */
    private int spawn(String id, int[] c, int cx, int cz, int k) {
        // The mob is placed one block above the column's ground, centred in the block, with a
        // heading of hash01 × 360 degrees.
        int g = ground[idx(c[0], c[1])];
        world.mob(id, c[0] + 0.5, g + 1, c[1] + 0.5,
                (float) (hash01(cx * 7 + k, cz, 90) * 360));
        return 1;
    }

    /** Live snow cover fraction for a column; NaN when live snow is off. */
    private double liveSnowAt(int wx, int wz) {
        // NaN is the signal that live snow is switched off.
        if (!s.liveSnow) return Double.NaN;
        return realworld.data.SnowCover.fraction(p.lat(wz + 0.5), p.lon(wx + 0.5));
    }

    /** Permanent snow line in metres: 5300 m minus 55 m per degree of latitude, at least 300 m. */
    static double snowLine(double lat) { return Math.max(300, 5300 - 55 * Math.abs(lat)); }

    /** Assign biomes per 4×4 column block from latitude, elevation, surface and water. */
    void assignBiomes() {
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++) {
            int wx = gx0 + x, wz = gz0 + z;
            // Masking with & also works for negative coordinates: wx = -3 gives -3 & 3 = 1.
            if ((wx & 3) != 1 || (wz & 3) != 1) continue;        // one representative point per 4×4
            world.setBiome(wx, wz, biomeAt(z * W + x, wx, wz));
        }
    }

    private String biomeAt(int i, int x, int z) {
        double lat = p.lat(z + 0.5);
        double alat = Math.abs(lat);
        // Without elevation data every column is treated as 0 m.
        double em = elevM == null ? 0 : elevM[i];
        double sl = snowLine(lat);
        String top = surface[i];
        if (waterTop[i] != Integer.MIN_VALUE) {
            // on earth: water at or below sea level; otherwise: elevation near zero
            boolean sea = earth ? waterTop[i] <= SEA_Y : em <= 1.0;
            // More than 30 blocks between surface and bed counts as deep ocean.
            if (sea) return (waterTop[i] - ground[i]) > 30 ? "minecraft:deep_ocean"
                    : alat > 60 ? "minecraft:cold_ocean" : alat < 25 ? "minecraft:warm_ocean" : "minecraft:ocean";
            return alat > 62 ? "minecraft:frozen_river" : "minecraft:river";
        }
        // Example: at latitude 45 the snow line is 5300 - 55 × 45 = 2825 m, and grove starts above
        // 2475 m.
        if (em > sl) return top.contains("stone") ? "minecraft:frozen_peaks" : "minecraft:snowy_slopes"; // real mountains
        if (em > sl - 350) return "minecraft:grove";
        if (top.contains("mud")) return alat < 25 ? "minecraft:mangrove_swamp" : "minecraft:swamp";
        if (top.contains("sand") && !paved[i]) return (alat >= 15 && alat <= 35) ? "minecraft:desert" : "minecraft:beach";
        if (alat > 66) return cover[i] == 14 ? "minecraft:snowy_taiga" : "minecraft:snowy_plains";
        // ESA land cover before the latitude guess
        switch (cover[i]) {
            case 13 -> { return alat < 44 ? "minecraft:savanna" : "minecraft:plains"; }
            case 14 -> { if (alat < 15) return "minecraft:jungle";
                if (treeKind[i] == 2 || alat > 58) return em > 1200
                        ? "minecraft:old_growth_spruce_taiga" : "minecraft:taiga";
                if (treeKind[i] == 3) return "minecraft:birch_forest";
                return "minecraft:forest"; }
            // Below 1100 m this case returns nothing and falls through to the latitude rules after
            // the switch.
            case 8 -> { if (em > 1100) return "minecraft:meadow"; }   // elevated grassland
            default -> { }
        }
        if (alat < 12) return "minecraft:sparse_jungle";
        if (alat < 30) return em > 1000 ? "minecraft:savanna_plateau" : "minecraft:savanna";
        if (em > 1300) return "minecraft:meadow";
        if (alat > 58) return "minecraft:taiga";
        return "minecraft:plains";
    }
}
