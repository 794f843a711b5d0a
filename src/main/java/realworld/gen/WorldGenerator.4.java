package realworld.gen;

import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.world.BlockWorld;

public final class WorldGenerator {
    private final Settings s;
    private final Job job;
    private Projection p;
    private BlockWorld world = new BlockWorld();
    private int gx0;
    private int gz0;
    private int W;
    private int H;
    private int[] ground;
    private int[] waterTop;
    private String[] surface;
    private byte[] treeDensity;
    private boolean[] paved;
    private byte[] cover;
    private float[] elevM;
    private int baseY;
    private boolean earth = false;

    // ------------------------------------------------------------------ terrain

    private void writeTerrain() {
        short stone = world.id("minecraft:stone");
        short dirt = world.id("minecraft:dirt");
        short water = world.id("minecraft:water");
        for (int z = 0; z < H; z++) {
            for (int x = 0; x < W; x++) {
                // Every per-column array is row-major with width W, so a column's neighbours sit
                // at i±1 and i±W.
                int i = z * W + x;
                int g = ground[i];
                int wx = gx0 + x, wz = gz0 + z;
                // Bottom under this column: deep enough to support the steepest surface
                // around it, so no gaps show between neighbouring columns.
                int low = g - 4;
                // Each neighbour pulls the bottom to two below its own ground. For example, g=70
                // next to a 62 column gives low=60 rather than 66.
                if (x > 0) low = Math.min(low, ground[i - 1] - 2);
                if (x < W - 1) low = Math.min(low, ground[i + 1] - 2);
                if (z > 0) low = Math.min(low, ground[i - W] - 2);
                if (z < H - 1) low = Math.min(low, ground[i + W] - 2);
                // Outside earth mode the border columns reach down to a common floor.
                if (!earth && (x == 0 || z == 0 || x == W - 1 || z == H - 1))
                    low = baseY - 6;
                // The column's bottom is never below world.minY.
                low = Math.max(world.minY, low);
                // Stone fills everything below g-3. The dirt loop then covers g-3..g-1, or only
                // from low up when low is above g-3.
                for (int y = low; y < g - 3; y++) world.set(wx, y, wz, stone);
                for (int y = Math.max(low, g - 3); y < g; y++) world.set(wx, y, wz, dirt);
                String top = surface[i];
                // No grass under water.
                if (waterTop[i] != Integer.MIN_VALUE && top.equals("minecraft:grass_block"))
                    top = "minecraft:dirt";
                // --- snow mask: elevation + slope + a noisy factor, so snow collects on
                // high, gentle ground and leaves steep faces bare.
                double snowF = liveSnowAt(wx, wz);
                // Border columns are left out because the slope check reads all four neighbours.
                if (waterTop[i] == Integer.MIN_VALUE && !paved[i] && x > 0 && z > 0 && x < W - 1 && z < H - 1
                        && (top.equals("minecraft:grass_block") || top.equals("minecraft:podzol")
                        || top.equals("minecraft:coarse_dirt")
                        || (!Double.isNaN(snowF) && top.startsWith("minecraft:farmland")))) {
                    int dmax = Math.max(Math.max(Math.abs(ground[i - 1] - g), Math.abs(ground[i + 1] - g)),
                            Math.max(Math.abs(ground[i - W] - g), Math.abs(ground[i + W] - g)));
                    // Without elevation data em is 0, so any snow line above 0 makes the column
                    // count as low ground.
                    double em = elevM == null ? 0 : elevM[i];
                    double sl = snowLine(p.lat(wz + 0.5));
                    // Above the snow line only a steep drop (dmax>=4 scaled) shows a bare
                    // face; below it a smaller drop, or a modest one at high altitude, does.
                    // Farmland is never turned into rock.
                    double k = Math.max(1, s.scale);
                    boolean high = em > sl, cliff = high ? dmax >= 4.0 * k
                                                         : (dmax >= 3.0 * k || (dmax >= 2 && em > 1800));
                    int layers = 1; boolean deep, light;
                    if (!Double.isNaN(snowF)) {
                        // The noise term shifts snowF by at most ±0.15, which makes the snow edge
                        // ragged.
                        double v = snowF + (valueNoise(wx, wz, 9, 23) - 0.5) * 0.3;
                        // Deep snow never forms more than 800 m below the snow line, however high
                        // snowF is.
                        deep = (v > 0.75 || (em > sl && snowF > 0.2)) && em > sl - 800;
                        light = !deep && v > 0.35 && (snowF >= 0.4 || em > sl - 1200);
                        // For example, v=0.7 gives 2 layers and v=0.85 gives 3.
                        layers = v > 0.8 ? 3 : (v > 0.6 ? 2 : 1);
                    } else {
                        // No live snow data: a height-only mask relative to the snow line.
                        deep = em > sl;
                        light = !deep && em > sl - 350;
                    }
                    if (cliff && !top.startsWith("minecraft:farmland")) {
                        // Bare rock face.
                        top = "minecraft:stone"; surface[i] = top; cover[i] = 0; treeDensity[i] = 0;
                    } else if (deep) {
                        top = "minecraft:snow_block"; surface[i] = top; cover[i] = 0; treeDensity[i] = 0;
                    } else if (light) {
                        // Snowy surface variant + a `layers`-tall snow layer (1–3) on top.
                        // Farmland under snow becomes dirt.
                        top = top.equals("minecraft:grass_block") ? "minecraft:grass_block[snowy=true]"
                             : top.equals("minecraft:podzol") ? "minecraft:podzol[snowy=true]"
                             : (top.startsWith("minecraft:farmland") ? "minecraft:dirt" : top);
                        // The snow layer is placed on top of the surface block, one above g.
                        world.set(wx, g + 1, wz, "minecraft:snow[layers=" + layers + "]");
                    }
                } else if (waterTop[i] == Integer.MIN_VALUE && !paved[i]
                        && x > 0 && z > 0 && x < W - 1 && z < H - 1
                        && (top.equals("minecraft:stone") || top.equals("minecraft:gravel"))
                        && elevM != null && elevM[i] > snowLine(p.lat(wz + 0.5))
                        && (Double.isNaN(snowF) || snowF > 0.3)) {
                    // High rock/gravel above the snow line: snow_block where it's nearly
                    // level, a 2-layer dusting on gentle slope. Steeper stays bare.
                    int dm = Math.max(Math.max(Math.abs(ground[i - 1] - g), Math.abs(ground[i + 1] - g)),
                                      Math.max(Math.abs(ground[i - W] - g), Math.abs(ground[i + W] - g)));
                    if (dm <= 1) top = "minecraft:snow_block";
                    else if (dm == 2) world.set(wx, g + 1, wz, "minecraft:snow[layers=2]");
                }
                // The surface block is written only now, after the snow and rock rules have chosen
                // it. Only the rock and snow_block branches also store it back into surface[i].
                world.set(wx, g, wz, top);
                // Integer.MIN_VALUE marks a dry column. Water fills g+1 up to waterTop, so nothing
                // is placed when waterTop ≤ g.
                if (waterTop[i] != Integer.MIN_VALUE)
                    for (int y = g + 1; y <= waterTop[i]; y++) world.set(wx, y, wz, water);
            }
            // Progress is reported once every 16 rows, as the fraction of rows finished.
            if (z % 16 == 0) job.sub((double) z / H);
        }
    }

    // ------------------------------------------------------------------ render

    private record RoadType(double widthM, String block, boolean markings) {}

    /**
     * Returns null when the feature has no highway tag or its highway type is not listed.
     */
    private RoadType roadType(Osm.Feature f) {
        String hw = f.tag("highway");
        if (hw == null) return null;
        String surf = f.tag("surface");
        RoadType t = switch (hw) {
            case "motorway", "trunk" -> new RoadType(14, "minecraft:gray_concrete", true);
            case "motorway_link", "trunk_link", "primary_link", "secondary_link"
                    -> new RoadType(7, "minecraft:gray_concrete", false);
            case "primary" -> new RoadType(11, "minecraft:gray_concrete", true);
            case "secondary" -> new RoadType(9, "minecraft:gray_concrete", true);
            case "tertiary" -> new RoadType(8, "minecraft:gray_concrete", true);
            case "residential", "unclassified", "living_street"
                    -> new RoadType(6, "minecraft:gray_concrete", false);
            case "service" -> new RoadType(4, "minecraft:gray_concrete", false);
            case "pedestrian" -> new RoadType(6, "minecraft:stone_bricks", false);
            case "footway", "steps", "corridor"
                    -> new RoadType(2, "minecraft:smooth_stone", false);
            case "cycleway" -> new RoadType(2, "minecraft:green_terracotta", false);
            case "path", "bridleway" -> new RoadType(1.5, "minecraft:dirt_path", false);
            case "track" -> new RoadType(3, "minecraft:dirt_path", false);
            default -> null;
        };
        if (t == null) return null;
        double wMeters = t.widthM;
        Double meters = Building.meters(f.tag("width"));
        Double lanes = Building.meters(f.tag("lanes"));
        // A width tag between 0 and 60 replaces the default. Otherwise the lane count can only
        // widen the road: 4 lanes give 12.8 m instead of the 11 m used for primary.
        if (meters != null && meters > 0 && meters < 60) wMeters = meters;
        else {
            if (lanes != null && lanes > 0 && lanes < 12) wMeters = Math.max(wMeters, lanes * 3.2);
        }
        String block = t.block;
        // A known surface tag overrides the default block. Unknown values keep it.
        if (surf != null) block = switch (surf) {
            case "cobblestone", "sett", "unhewn_cobblestone", "paving_stones" -> "minecraft:stone_bricks";
            case "gravel", "fine_gravel" -> "minecraft:dirt_path";
            case "dirt", "ground", "grass" -> "minecraft:dirt_path";
            case "unpaved", "compacted" -> "minecraft:dirt_path";
            case "concrete" -> "minecraft:light_gray_concrete";
            default -> block;
        };
        // Markings are drawn only on two-way roads and never at LOW detail.
        return new RoadType(wMeters, block,
                t.markings && !"yes".equals(f.tag("oneway")) && s.detail != Settings.Detail.LOW);
    }

}
