/*
 * Turns OSM-style material, colour and roof-shape tag values into Minecraft block ids for walls,
 * roofs, stairs and slabs. A colour tag is parsed into RGB by parseColour and matched against the
 * WALLS swatch table by nearestWall. wallFromTags and roofFromTags try colour first, then a fixed
 * material table, then a fallback. stairsOf and slabOf derive companion blocks from the STAIRS
 * table. Everything is static lookup over tables built once, so no call depends on another having
 * run first.
 */
package realworld.gen;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Map OSM material/colour tags to Minecraft blocks, and pick a wall palette that
 * suits the building's function. Colour is matched perceptually (RGB, weighted by
 * the redmean formula) against a wall-block swatch table.
 */
public final class Materials {
    /**
     * Only static members are offered; the private constructor blocks instantiation.
     */
    private Materials() {}

    /**
     * One candidate block with a representative colour, each channel on a 0–255 scale, compared by
     * nearestWall.
     */
    public record Swatch(String block, int r, int g, int b) {}

    /** Common opaque wall blocks with representative map colours. */
    public static final List<Swatch> WALLS = List.of(
            new Swatch("minecraft:white_concrete", 207, 213, 214),
            new Swatch("minecraft:white_terracotta", 210, 178, 161),
            new Swatch("minecraft:smooth_quartz", 236, 230, 223),
            new Swatch("minecraft:smooth_sandstone", 223, 214, 170),
            new Swatch("minecraft:cut_sandstone", 217, 206, 159),
            new Swatch("minecraft:birch_planks", 192, 175, 121),
            new Swatch("minecraft:light_gray_concrete", 125, 125, 115),
            new Swatch("minecraft:light_gray_terracotta", 135, 107, 98),
            new Swatch("minecraft:stone_bricks", 122, 121, 122),
            new Swatch("minecraft:andesite", 136, 136, 137),
            new Swatch("minecraft:polished_diorite", 192, 193, 194),
            new Swatch("minecraft:gray_concrete", 55, 58, 62),
            new Swatch("minecraft:bricks", 150, 97, 83),
            new Swatch("minecraft:terracotta", 152, 94, 68),
            new Swatch("minecraft:orange_terracotta", 162, 84, 38),
            new Swatch("minecraft:red_terracotta", 143, 61, 47),
            new Swatch("minecraft:yellow_terracotta", 186, 133, 35),
            new Swatch("minecraft:brown_terracotta", 77, 51, 36),
            new Swatch("minecraft:spruce_planks", 115, 85, 49),
            new Swatch("minecraft:mud_bricks", 137, 104, 79),
            new Swatch("minecraft:pink_terracotta", 162, 78, 79),
            new Swatch("minecraft:cyan_terracotta", 87, 91, 91),
            new Swatch("minecraft:light_blue_terracotta", 113, 109, 138),
            new Swatch("minecraft:yellow_concrete", 241, 175, 21),
            new Swatch("minecraft:light_blue_concrete", 36, 137, 199),
            new Swatch("minecraft:green_terracotta", 76, 83, 42),
            new Swatch("minecraft:blue_concrete", 45, 47, 143),
            new Swatch("minecraft:red_concrete", 142, 33, 33));

    /** Nearest wall swatch to an RGB colour (perceptually weighted). */
    public static String nearestWall(int r, int g, int b) {
        // Starting from the first swatch guarantees a result. Because only a strictly smaller
        // distance replaces the best, ties keep the swatch listed earlier in WALLS.
        Swatch best = WALLS.get(0);
        double bd = Double.MAX_VALUE;
        for (Swatch s : WALLS) {
            // rm is the mean red of the query and the swatch. It shifts weight toward red
            // differences when both reds are high and toward blue differences when they are low.
            double rm = (r + s.r) / 2.0;
            double dr = r - s.r, dg = g - s.g, db = b - s.b;
            // Squared weighted distance with no square root, since only the ordering matters.
            // Example: "white" (240,240,240) against smooth_quartz (236,230,223) gives about 47 +
            // 400 + 597 = 1044. Against white_concrete (207,213,214) it gives about 3129 + 2916 +
            // 1435 = 7480, so smooth_quartz wins.
            double d = (2 + rm / 256) * dr * dr + 4 * dg * dg + (2 + (255 - rm) / 256) * db * db;
            if (d < bd) { bd = d; best = s; }
        }
        return best.block;
    }

    /** Common English colour names found in OSM. */
    private static final Map<String, int[]> NAMED_COLOURS = Map.ofEntries(
            Map.entry("white", new int[]{240, 240, 240}), Map.entry("black", new int[]{30, 30, 30}),
            Map.entry("grey", new int[]{128, 128, 128}), Map.entry("gray", new int[]{128, 128, 128}),
            Map.entry("red", new int[]{170, 50, 40}), Map.entry("brown", new int[]{110, 70, 45}),
            Map.entry("yellow", new int[]{220, 190, 80}), Map.entry("beige", new int[]{220, 205, 165}),
            Map.entry("orange", new int[]{210, 120, 50}), Map.entry("pink", new int[]{220, 150, 150}),
            Map.entry("blue", new int[]{60, 90, 170}), Map.entry("green", new int[]{70, 120, 60}),
            Map.entry("cream", new int[]{238, 228, 196}), Map.entry("tan", new int[]{200, 170, 125}),
            Map.entry("silver", new int[]{190, 190, 195}), Map.entry("maroon", new int[]{120, 30, 30}));

    /** Parse an OSM colour value (named colour or #hex). Null if unparseable. */
    public static int[] parseColour(String c) {
        // Null input yields null, which makes wallFromTags and roofFromTags fall through to their
        // material rules.
        if (c == null) return null;
        // Trimming and lower-casing with Locale.ROOT lets " White " and "#FFF" match the
        // lower-case table keys and hex digits, whatever the default locale.
        c = c.trim().toLowerCase(Locale.ROOT);
        // Only the "#rgb" and "#rrggbb" forms are parsed as hex. Any other string, such as
        // "#ffffff00", goes to the name lookup, where no key starts with "#", so the result is
        // null.
        if (c.startsWith("#") && (c.length() == 7 || c.length() == 4)) {
            try {
                // Expands short form by doubling each digit, for example "#f80" becomes "#ff8800".
                if (c.length() == 4) c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2)
                        + c.charAt(3) + c.charAt(3);
                // Six hex digits always fit in an int. A non-hex character throws
                // NumberFormatException, which is turned into null.
                int v = Integer.parseInt(c.substring(1), 16);
                // Splits the packed value into its three bytes, for example 0xff8800 gives {255,
                // 136, 0}.
                return new int[]{(v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Unknown names return null. A match returns the array held in the table itself.
        return NAMED_COLOURS.get(c);
    }

    /**
     * Choose a wall block. Real colour wins when present; else material maps
     * directly; else a building-type palette varied by the seed.
     */
    public static String wallFromTags(String material, String colour, String buildingType, long seed) {
        // A parseable colour decides the block outright, even when a material tag is also present.
        int[] rgb = parseColour(colour);
        if (rgb != null) return nearestWall(rgb[0], rgb[1], rgb[2]);
        // Material values must match exactly, since they are neither trimmed nor lower-cased.
        // Glass and metal map to blocks that are not in WALLS.
        if (material != null) {
            switch (material) {
                case "brick": return "minecraft:bricks";
                case "stone", "sandstone", "limestone": return "minecraft:smooth_sandstone";
                case "concrete", "cement_block": return "minecraft:light_gray_concrete";
                case "wood", "timber_framing": return "minecraft:spruce_planks";
                case "glass", "mirror": return "minecraft:light_blue_stained_glass";
                case "metal", "steel": return "minecraft:iron_block";
                case "plaster", "render": return "minecraft:white_terracotta";
                default: break;
            }
        }
        // Fallback palettes, used when neither colour nor a listed material applies.
        String[] house = {"minecraft:white_terracotta", "minecraft:smooth_sandstone",
                "minecraft:bricks", "minecraft:white_concrete", "minecraft:cut_sandstone"};
        String[] urban = {"minecraft:smooth_quartz", "minecraft:white_concrete",
                "minecraft:smooth_sandstone", "minecraft:light_gray_concrete",
                "minecraft:stone_bricks", "minecraft:white_terracotta"};
        // Multiplying by the constant scatters nearby seeds, and floorMod keeps k within 0–999
        // even when the product overflows to a negative value. The same seed always picks the same
        // block. Example: seed 1 gives k = 761, which picks house[1] smooth_sandstone, urban[5]
        // white_terracotta, and andesite for industrial types because k is odd.
        int k = Math.floorMod(seed * 2654435761L, 1000);
        // A null building type becomes "" and so takes the urban palette.
        return switch (buildingType == null ? "" : buildingType) {
            case "industrial", "warehouse", "garage", "garages", "shed", "hangar" ->
                    k % 2 == 0 ? "minecraft:light_gray_concrete" : "minecraft:andesite";
            case "church", "cathedral", "chapel", "castle" -> "minecraft:stone_bricks";
            case "house", "detached", "semidetached_house", "bungalow", "farm" -> house[k % house.length];
            default -> urban[k % urban.length];
        };
    }

    /**
     * Pick a roof block. Real colour wins when present (via {@link #roofFromColour});
     * else a roof material prior; else grey concrete for flat roofs and bricks otherwise.
     */
    public static String roofFromTags(String material, String colour, String shape) {
        int[] rgb = parseColour(colour);
        // roofFromColour parses the string again. Its result is non-null here because the colour
        // has already parsed.
        if (rgb != null) return roofFromColour(colour);
        if (material != null) {
            switch (material) {
                case "roof_tiles", "tile", "tiles": return "minecraft:bricks";
                case "slate": return "minecraft:deepslate_tiles";
                case "metal", "zinc", "copper": return "minecraft:cyan_terracotta";
                case "concrete": return "minecraft:gray_concrete";
                case "glass": return "minecraft:glass";
                case "grass", "plants": return "minecraft:moss_block";
                case "thatch": return "minecraft:hay_block";
                default: break;
            }
        }
        // A null or non-"flat" shape gives bricks.
        return "flat".equals(shape) ? "minecraft:gray_concrete" : "minecraft:bricks";
    }

    /** Nearest wall swatch to a colour, used as roof block, avoiding glass. Null if unparseable. */
    public static String roofFromColour(String colour) {
        // Unlike roofFromTags, this returns null for unparseable input instead of falling back.
        int[] rgb = parseColour(colour);
        if (rgb == null) return null;
        String w = nearestWall(rgb[0], rgb[1], rgb[2]);
        // Any matched block id containing "glass" is swapped for grey concrete, so the roof stays
        // opaque.
        return (w.contains("glass")) ? "minecraft:gray_concrete" : w;
    }

    /** wall block -> matching stairs block, where a sensible pairing exists. */
    private static final Map<String, String> STAIRS = Map.ofEntries(
            Map.entry("minecraft:bricks", "minecraft:brick_stairs"),
            Map.entry("minecraft:deepslate_tiles", "minecraft:deepslate_tile_stairs"),
            Map.entry("minecraft:red_nether_bricks", "minecraft:red_nether_brick_stairs"),
            Map.entry("minecraft:polished_granite", "minecraft:polished_granite_stairs"),
            Map.entry("minecraft:granite", "minecraft:granite_stairs"),
            Map.entry("minecraft:polished_andesite", "minecraft:polished_andesite_stairs"),
            Map.entry("minecraft:andesite", "minecraft:andesite_stairs"),
            Map.entry("minecraft:spruce_planks", "minecraft:spruce_stairs"),
            Map.entry("minecraft:dark_oak_planks", "minecraft:dark_oak_stairs"),
            Map.entry("minecraft:stone_bricks", "minecraft:stone_brick_stairs"),
            Map.entry("minecraft:smooth_sandstone", "minecraft:smooth_sandstone_stairs"),
            Map.entry("minecraft:smooth_quartz", "minecraft:smooth_quartz_stairs"),
            Map.entry("minecraft:mud_bricks", "minecraft:mud_brick_stairs"),
            Map.entry("minecraft:cobbled_deepslate", "minecraft:cobbled_deepslate_stairs"),
            Map.entry("minecraft:tuff_bricks", "minecraft:tuff_brick_stairs"),
            Map.entry("minecraft:oxidized_cut_copper", "minecraft:oxidized_cut_copper_stairs"),
            Map.entry("minecraft:cobblestone", "minecraft:cobblestone_stairs"),
            Map.entry("minecraft:polished_blackstone_bricks", "minecraft:polished_blackstone_brick_stairs"));

    /**
     * Returns null for any block with no entry in STAIRS, for example minecraft:white_concrete.
     */
    public static String stairsOf(String block) {
        return STAIRS.get(block);
    }

    /** Bottom slab block for a wall block ("minecraft:x[type=bottom]"), best-effort. */
    public static String slabOf(String block) {
        String st = STAIRS.get(block);
        // The slab id is derived from the stairs id by text substitution, for example brick_stairs
        // becomes brick_slab[type=bottom]. Its correctness therefore depends on the slab naming
        // following the stairs naming.
        if (st != null) return st.replace("_stairs", "_slab") + "[type=bottom]";
        // smooth_stone is the only block handled without a stairs entry; any other unmatched block
        // gives null.
        return switch (block) {
            case "minecraft:smooth_stone" -> "minecraft:smooth_stone_slab[type=bottom]";
            default -> null;
        };
    }
}
