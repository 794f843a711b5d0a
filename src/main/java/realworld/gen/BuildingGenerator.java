package realworld.gen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.IntBinaryOperator;

import realworld.gen.Settings.Detail;
import realworld.geo.Countries;
import realworld.geo.Raster;
import realworld.live.NightLights;
import realworld.live.VehicleType;
import realworld.world.BlockWorld;

/**
 * Turns one building footprint into Minecraft blocks: walls at the right
 * height with real windows and a door, floor slabs between storeys, and a roof
 * built to the footprint's shape (flat, gabled, hipped, pyramidal, mansard,
 * round or onion). Different building kinds get different layouts.
 */
public final class BuildingGenerator {

    private final BlockWorld world;
    private final double scale;          // meters to blocks
    private final Detail detail;
    private final IntBinaryOperator occupant;  // footprint whose wall owns the cell, -1 free

    public BuildingGenerator(BlockWorld world, double scale, Detail detail) {
        // With no occupant map, no cell counts as claimed: free() only checks for air and party
        // walls never arise.
        this(world, scale, detail, (x, z) -> -1);
    }

    /** Toggles for optional content; the structure itself always comes out. */
    public boolean interiors = true, signs = true, modBlocks = false;

    public BuildingGenerator(BlockWorld world, double scale, Detail detail, IntBinaryOperator occupant) {
        this.world = world;
        this.scale = scale;
        this.detail = detail;
        this.occupant = occupant;
    }

    /** The four horizontal neighbours. */
    private static final int[][] N4 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final String TOP_SLAB = "minecraft:spruce_slab[type=top,waterlogged=false]";
    private static final String QUARTZ_SLAB = "minecraft:smooth_quartz_slab[type=top,waterlogged=false]";

    /** Block-state name of a horizontal direction. */
    static String facing(int dx, int dz) {
        // The x direction wins over z; (0, 0) gives north.
        return dx > 0 ? "east" : dx < 0 ? "west" : dz > 0 ? "south" : "north";
    }

    /** Straight stairs of the block's material facing (dx, dz), or null if it has none. */
    static String stairs(String block, int dx, int dz, boolean top) {
        String s = Materials.stairsOf(block);
        return s == null ? null : s + "[facing=" + facing(dx, dz)
                + ",half=" + (top ? "top" : "bottom") + ",shape=straight,waterlogged=false]";
    }

    /** Air and not claimed by another footprint. */
    private boolean free(int x, int y, int z) {
        // A cell is free only when no footprint claims its column and the block is air.
        return occupant.applyAsInt(x, z) == -1 && world.isAir(x, y, z);
    }

    /** Build it. {@code doorEdge} is the index of the ring edge facing the road. */
    public void build(Building b, IntBinaryOperator ground, int doorEdge) {
        // A big car park gets a parking deck, not a house: flat floor slabs,
        // a low parapet, ramps and parked cars.
        if ("parking".equals(b.type) && !b.part && detail != Detail.LOW && b.count >= 60) {
            garage(b, ground, doorEdge);
            return;
        }

        FacadeStyle st = b.style;
        int baseY = b.baseY;
        // Overall height in blocks, at least 2. Example: 12.4 m at scale 1 gives 12.
        int total = Math.max(2, (int) Math.round(b.heightM * scale));     // overall height
        int minH = (int) Math.round(b.minHeightM * scale);
        int roofH = (int) Math.round(b.roofHeightM * scale);
        if ("flat".equals(b.roofShape)) roofH = 0;

        int floorY0 = baseY + minH;                  // ground floor level
        // The eaves row is at least one above the floor. Example: baseY 64, total 12, roofH 4 and
        // minH 0 put the floor at 64 and the eaves at 72.
        int wallTop = Math.max(floorY0 + 1, baseY + total - roofH); // top wall row (eaves)

        // Storeys: prefer the real number over a guess from height.
        int floors = b.levels != null && b.levels > 0 ? b.levels
                : st.floorsHint != null ? st.floorsHint : 0;
        // Example: rows 64 to 72 give 9 rows; with 3 floors that is round(3.0) = 3 per storey. A
        // storey is never under 2 rows.
        int fh = floors > 0 ? Math.max(2, (int) Math.round((double) (wallTop - floorY0 + 1) / floors))
                : Math.max(2, st.floorHeight);
        // Without a known storey count, the count comes from the height. Example: (72 - 64) / 3 =
        // 2. It is always at least 1.
        if (floors == 0) floors = Math.max(1, (wallTop - floorY0) / fh);

        // Roof-only structures and carports get simpler treatment.
        boolean isRoofOnly = "roof".equals(b.type) || "carport".equals(b.type);

        // Only LOW-detail maps skip the dressing.
        boolean rich = detail != Detail.LOW;

        List<double[][]> edges = b.edges();
        String wall = st.wall;
        String floorBlock = b.kind == Architecture.Kind.CHURCH ? "minecraft:polished_andesite"
                : "minecraft:spruce_planks";
        String foundation = st.plinth != null ? st.plinth : "minecraft:stone_bricks";

        // A 3x3 stairwell near the door in multi-storey blocks big enough to
        // host one; churches and industrial buildings go without.
        well = rich && floors >= 2 && !isRoofOnly && b.count >= 40 && fh >= 3
                && b.kind != Architecture.Kind.CHURCH && b.kind != Architecture.Kind.INDUSTRIAL
                ? wellCell(b, doorEdge) : null;

        // Smaller multi-storey buildings get a ladder instead.
        int[] ladder = well == null && rich && floors >= 2 && !isRoofOnly
                && b.count >= 16 ? ladderCell(b) : null;
        // A ceiling light, where a ladder isn't anchored there already.
        int[] light = rich && !isRoofOnly && b.count >= 9 ? centerCell(b, ladder) : null;

        for (int lz = 0; lz < b.h; lz++) {
            for (int lx = 0; lx < b.w; lx++) {
                if (!b.cells[lz * b.w + lx]) continue;
                int x = b.x0 + lx, z = b.z0 + lz;
                int g = ground.applyAsInt(x, z);
                boolean edge = false;
                int ox = 0, oz = 0;        // outward direction if on the perimeter
                // A cell is on the perimeter when any of its four neighbours is outside. The
                // outward direction is the first such neighbour in N4 order, so a corner cell
                // faces east or west before south or north.
                for (int[] d : N4) {
                    if (!b.in(x + d[0], z + d[1])) {
                        edge = true;
                        ox = d[0];
                        oz = d[1];
                        break;
                    }
                }

                // Foundation below the floor and terrain cleared above it;
                // raised building parts skip this.
                if (!b.part || minH == 0) {
                    // The foundation starts two below the lower of ground and floor, so it also
                    // fills dips in the terrain.
                    for (int y = Math.min(g, floorY0) - 2; y < floorY0; y++) {
                        world.set(x, y, z, edge ? foundation : "minecraft:stone_bricks");
                    }
                    // Terrain that rises above the floor inside the footprint is cleared.
                    for (int y = floorY0 + 1; y <= g; y++) {
                        world.set(x, y, z, "minecraft:air");
                    }
                }

                // Ground floor, with the plinth along the perimeter.
                if (!isRoofOnly) {
                    world.set(x, floorY0, z, edge ? (st.plinth != null ? st.plinth : wall) : floorBlock);
                }

                if (edge && !isRoofOnly) {
                    // Which facade is this and how far along it.
                    double[] cpos = {x + 0.5, z + 0.5};
                    int ei = nearestEdge(edges, cpos);
                    double[][] e = edges.get(ei);
                    double len = Math.hypot(e[1][0] - e[0][0], e[1][1] - e[0][1]);
                    double t = projT(e, cpos);
                    // A neighbour against this facade closes the facade: no windows.
                    party = rich && !b.part && b.kind != Architecture.Kind.CHURCH
                            && occupant.applyAsInt(x + ox, z + oz) >= 0;
                    for (int y = floorY0 + 1; y <= wallTop; y++) {
                        int rel = y - floorY0;                 // 1 at the first row above the floor
                        // The storey index is capped so the top storey absorbs any leftover rows.
                        // Example with fh 3 and 2 floors: rel 1 and 2 are floor 0, rows 1 and 2;
                        // rel 3 is floor 1, row 0; rel 7 stays on floor 1 as row 4. Because rel
                        // starts at 1, row 0 never occurs on floor 0 unless fh is 1.
                        int floor = rel / fh;
                        if (floor >= floors) floor = floors - 1;
                        int row = rel - floor * fh;            // 0 at floor line
                        // facadeBlock only ever sets these per-row flags to true or non-null, so
                        // they are cleared before every call; otherwise an extra asked for on one
                        // row would also be placed on every later row of the same wall cell.
                        shutterHere = false;
                        balconyHere = false;
                        awningHere = null;
                        outHere = null;
                        canopyHere = false;
                        String block = facadeBlock(st, floor, row, fh, floors,
                                t, len, y == wallTop, ei == doorEdge, ox, oz, b.kind, rel == 1, b);
                        world.set(x, y, z, block);
                        if (balconyHere && free(x + ox, y, z + oz) && free(x + ox, y + 1, z + oz)) {
                            world.set(x + ox, y, z + oz, "minecraft:smooth_stone_slab[type=top,waterlogged=false]");
                            // Bars connect along the facade: for an east or west facing wall the
                            // facade runs along Z, so north and south.
                            world.set(x + ox, y + 1, z + oz, "minecraft:iron_bars" + (ox != 0
                                    ? "[east=false,west=false,north=true,south=true,waterlogged=false]"
                                    : "[east=true,west=true,north=false,south=false,waterlogged=false]"));
                        }
                        if (awningHere != null && free(x + ox, y, z + oz)) {
                            world.set(x + ox, y, z + oz, awningHere);
                        }
                        // Shopfront canopy, three blocks deep.
                        if (canopyHere) {
                            for (int k = 1; k <= 3; k++) {
                                if (free(x + ox * k, y, z + oz * k)) {
                                    world.set(x + ox * k, y, z + oz * k,
                                            "minecraft:smooth_stone_slab[type=top,waterlogged=false]");
                                }
                            }
                        }
                        // Open trapdoor shutters beside the windows.
                        if (shutterHere && st.shutter != null && free(x + ox, y, z + oz)) {
                            world.set(x + ox, y, z + oz, st.shutter + "[facing=" + facing(ox, oz)
                                    + ",half=bottom,open=true,powered=false,waterlogged=false]");
                        }
                        // Wall-mounted extras: downpipes, planters, air
                        // conditioners, satellite dishes.
                        if (outHere != null && free(x + ox, y, z + oz)) {
                            world.set(x + ox, y, z + oz, outHere);
                        }
                    }
                } else if (isRoofOnly) {
                    // Shed/carport/roof: open underside, with the occasional post.
                    if (edge && (lx + lz) % 4 == 0) {
                        for (int y = floorY0 + 1; y < wallTop; y++) {
                            world.set(x, y, z, "minecraft:stone_brick_wall");
                        }
                    }
                } else {
                    // Cells of the stairwell carry the spiral stairs.
                    if (rich && well != null && Math.abs(x - well[0]) <= 1 && Math.abs(z - well[1]) <= 1) {
                        stairwellColumn(x, z, x - well[0], z - well[1], floorY0, fh, floors,
                                wallTop, floorBlock);
                        // Stairwell cells skip the storey slabs and fittings below, so the shaft
                        // stays open.
                        continue;
                    }
                    // A storey without light feels like a warehouse, so every
                    // storey gets fittings, at the same spots on every floor.
                    if (rich) {
                    boolean isLadder = ladder != null && ladder[0] == x && ladder[1] == z;
                    // Lights go at the centre cell and also on a 6-block grid (x and z both 3 mod
                    // 6), but never on the ladder cell.
                    boolean isLight = !isLadder && (light != null && light[0] == x && light[1] == z
                            || Math.floorMod(x, 6) == 3 && Math.floorMod(z, 6) == 3);
                    // Queued in the lights field; they are placed only after the roof exists.
                    if (isLight) lights.add(new int[]{x, z});
                    for (int y = floorY0 + 1; y < wallTop; y++) {
                        int rel = y - floorY0;
                        // A storey slab goes on every fh-th row, only while the storey index is
                        // below floors, so there is none above the top storey. Example with fh 3
                        // and 2 floors: a slab at rel 3 but not at rel 6.
                        boolean slab = rel % fh == 0 && rel / fh < floors;
                        String bl = slab ? floorBlock : "minecraft:air";
                        // The ladder goes through every floor up into the
                        // attic, facing the nearest wall so it can be climbed.
                        if (isLadder) {
                            // The ladder faces away from its wall, so it hangs on the wall cell.
                            bl = "minecraft:ladder[facing=" + facing(-ladder[2], -ladder[3])
                                    + ",waterlogged=false]";
                        } else if (isLight && slab) {
                            bl = ceilingLight(b);
                        }
                        world.set(x, y, z, bl);
                    }
                    // Each light cell also gets a fitting on the attic ceiling row.
                    if (isLight) world.set(x, wallTop, z, ceilingLight(b));
                    } else {
                    // Cheap fill floor with ceilings where the storeys are.
                    for (int y = floorY0 + 1; y < wallTop; y++) {
                        world.set(x, y, z, (y - floorY0) % fh == 0 ? floorBlock : "minecraft:air");
                    }
                    }
                }
            }
        }

        // Shop window displays behind the ground-floor glazing.
        if (modBlocks && st.shopfront && detail == Detail.HIGH && !isRoofOnly && fh >= 3) {
            windowDisplay(b, floorY0);
        }
        // Town halls fly flags.
        if (modBlocks && b.townhall && rich && !isRoofOnly && floors >= 2) {
            flags(b, doorEdge, floorY0 + fh + 1);
        }

        // Furnished interiors.
        if (interiors && rich && detail == Detail.HIGH && !isRoofOnly && b.count >= 12) {
            new Interiors(world, b, modBlocks).furnish(floorY0, fh, floors, wallTop, ladder, well,
                    doorFrame(b, doorEdge));
        }

        // Shops carry their name above the door.
        if (signs && rich && (b.kind == Architecture.Kind.SHOP
                || b.store != null && b.shopName != null
                || st.shopfront && (b.shopName != null || b.shopType != null))) {
            shopSign(b, doorEdge, floorY0, fh, wallTop);
        }
        // Fire station, police station, hospital: coloured frontage,
        // signs and parked vehicles.
        if (signs && rich && !isRoofOnly && service(b) != null) {
            emergencyFront(b, doorEdge, floorY0, fh, wallTop);
        }

        // The American porch: post-and-beam, with a roof over it.
        if (b.region == Architecture.Region.AMERIQUE && b.kind == Architecture.Kind.HOUSE
                && detail != Detail.LOW && wallTop - floorY0 >= 4) {
            porch(b, doorEdge, floorY0);
        }

        // Roof.
        double[] heights = buildRoof(b, wallTop, roofH, wall);
        // Ceiling lights were queued while the storeys went up; they hang from
        // the attic ceiling now that it exists, but only under a real roof.
        if (heights != null) for (int[] l : lights) world.set(l[0], wallTop, l[1], ceilingLight(b));
        // The lights list is shared by every build() call on this generator. Clearing it keeps one
        // building's lights out of the next, and flat-roofed buildings drop theirs unplaced.
        lights.clear();
        if (heights != null && detail == Detail.HIGH) solarPitched(b, wallTop, heights);
        // roofH > 0 means buildRoof took the pitched branch, so heights is never null here.
        if (b.chimney && roofH > 0) chimney(b, wallTop, heights);
        if (b.kind == Architecture.Kind.CHURCH && rich && b.count >= 40) {
            // The nave top passed on is the overall building top, baseY + total.
            steeple(b, floorY0, total + baseY, wall);
        }
    }

    /** Mod shop window, lit while the shop is open; always open when the
     *  building has no known position. */
    private String vitrine(Building b, int ox, int oz) {
        int fam = NightLights.shopFamily(b.shopType);
        // The vitrine variant is fixed per building (0..3) by its id.
        int var = Math.floorMod(Architecture.mix(b.f.id + 11), 4);
        // Opening state depends on the clock at generation time, so the same building can come out
        // open or closed depending on when it is generated. A position of exactly 0, 0 is treated
        // as always open.
        boolean open = b.lat == 0 && b.lon == 0
                || NightLights.shopOpen(fam, var, b.lat, b.lon, System.currentTimeMillis());
        return "realworldmc:vitrine[facing=" + facing(ox, oz) + ",family=" + fam + ",var=" + var
                + ",open=" + open + "]";
    }

    /**
     * A pair of flags either side of the door, for the country the building
     * stands in.
     */
    private void flags(Building b, int doorEdge, int y) {
        double[] d = doorFrame(b, doorEdge);
        if (d == null) return;
        String c = Countries.of(b.lat, b.lon);
        // A null country is mapped to "" first, because a switch on a null String throws
        // NullPointerException.
        int[] codes = switch (c == null ? "" : c) {
            case "FRA" -> new int[]{0, 1};
            case "BEL" -> new int[]{2, 1};
            case "NLD" -> new int[]{3, 1};
            case "DEU" -> new int[]{4, 1};
            case "ITA" -> new int[]{5, 1};
            case "ESP" -> new int[]{6, 1};
            case "CHE" -> new int[]{7, 7};
            case "USA" -> new int[]{8, 8};
            case "GBR" -> new int[]{9, 9};
            default -> null;
        };
        if (codes == null) return;
        int ox = (int) d[2], oz = (int) d[3];
        for (int side = 0; side < 2; side++) {
            double off = side == 0 ? -1.5 : 1.5;
            // Each flag sits 1.5 blocks along the edge on either side of the door midpoint, half a
            // block inside, floored, then moved one step out. It is placed only if that cell is
            // outside the footprint and backed by a footprint cell.
            double wx = d[0] + d[4] * off - ox * 0.5;
            double wz = d[1] + d[5] * off - oz * 0.5;
            int x = (int) Math.floor(wx) + ox, z = (int) Math.floor(wz) + oz;
            if (b.in(x - ox, z - oz) && !b.in(x, z) && free(x, y, z)) {
                world.set(x, y, z, "realworldmc:drapeau[country=" + codes[side]
                        + ",facing=" + facing(ox, oz) + "]");
            }
        }
    }

    /** What the window shows depends on what it sells: flowers behind a florist,
     *  colour by the shelf at a toy shop. Deterministic per cell. */
    private void windowDisplay(Building b, int floorY0) {
        String ty = b.shopType == null ? "" : b.shopType;
        int y = floorY0 + 1;
        for (int lz = 0; lz < b.h; lz++) {
            for (int lx = 0; lx < b.w; lx++) {
                if (!b.cells[lz * b.w + lx]) continue;
                int x = b.x0 + lx, z = b.z0 + lz;
                if (isEdge(b, x, z)) continue;
                if (!world.isAir(x, y, z)) continue;
                boolean even = Math.floorMod(x + z, 2) == 0;
                // Deterministic per building and cell: streaming order must
                // not change what a niche shows.
                double r = Architecture.rnd(b.f.id * 7L + x * 31L + z * 17L, 77);
                // A niche needs glass behind it.
                int[] win = null;
                // A niche is an interior ground-floor cell that touches a wall cell already
                // holding a vitrine at the same height. Vitrines only exist with modBlocks, so the
                // caller checks that flag.
                for (int[] d : N4) {
                    if (b.in(x + d[0], z + d[1]) && isEdge(b, x + d[0], z + d[1])
                            && world.getState(x + d[0], y, z + d[1]).startsWith("realworldmc:vitrine")) {
                        win = d;
                        break;
                    }
                }
                if (win == null) continue;
                String street = facing(win[0], win[1]);
                String[] dsp = display(ty, even, r, street);
                if (dsp[0] != null) world.set(x, y, z, dsp[0]);
                if (dsp[1] != null && world.isAir(x, y + 1, z)) world.set(x, y + 1, z, dsp[1]);
            }
        }
    }

    /** Window dressing by kind: {floor block, object on it}. */
    private static final String[] FLOWERS = {"potted_red_tulip", "potted_orange_tulip",
            "potted_white_tulip", "potted_pink_tulip", "potted_azure_bluet", "potted_allium",
            "potted_cornflower", "potted_oxeye_daisy"};
    private static final String[] COLORS = {"red", "blue", "yellow", "lime", "orange",
            "purple", "light_blue", "pink", "white", "black"};

    /** Extras requested by facadeBlock for the current wall cell. */
    private boolean shutterHere;
    private boolean balconyHere;
    private boolean party;
    private boolean canopyHere;
    private String outHere;
    /** Centre of the current building's stairwell, or null. */
    private int[] well;

    private static String[] display(String ty, boolean even, double r, String street) {
        // The modulo keeps the index in range even if r reaches 1. Example: r = 0.37 gives index
        // 3, which is lime.
        String color = COLORS[(int) (r * COLORS.length) % COLORS.length];
        return switch (ty) {
            // Food: a cake slab, and cakes on every other window.
            case "bakery", "pastry", "confectionery", "chocolate" -> new String[]{
                    "minecraft:spruce_slab[type=top,waterlogged=false]",
                    even ? "minecraft:cake[bites=0]" : null};
            case "florist", "garden_centre" -> new String[]{
                    r < 0.25 ? "minecraft:flowering_azalea"
                            : "minecraft:" + FLOWERS[(int) (r * 97) % FLOWERS.length], null};
            // Books and paper: shelves.
            case "books", "stationery", "newsagent", "library" -> new String[]{
                    "minecraft:chiseled_bookshelf[facing=" + street
                            + ",slot_0_occupied=true,slot_1_occupied=" + (r < 0.5)
                            + ",slot_2_occupied=true,slot_3_occupied=" + (r > 0.3)
                            + ",slot_4_occupied=true,slot_5_occupied=" + (r < 0.7) + "]", null};
            // Clothing: a bolt of cloth on a dark rail.
            case "clothes", "shoes", "bag", "boutique", "fashion", "fabric", "tailor", "second_hand" ->
                    new String[]{"minecraft:spruce_slab[type=top,waterlogged=false]",
                            even ? "minecraft:" + color + "_carpet" : null};
            case "jewelry", "watches" -> new String[]{"minecraft:smooth_quartz_slab[type=top,waterlogged=false]",
                    even ? "minecraft:small_amethyst_bud[facing=up,waterlogged=false]" : null};
            case "optician", "cosmetics", "perfumery", "beauty", "chemist" -> new String[]{
                    "minecraft:smooth_quartz_slab[type=top,waterlogged=false]",
                    even ? "minecraft:" + (r < 0.5 ? "white" : color) + "_candle[candles="
                            + (1 + (int) (r * 4)) + ",lit=false,waterlogged=false]" : null};
            case "greengrocer", "supermarket", "convenience", "grocery" -> new String[]{
                    r < 0.35 ? "minecraft:melon" : r < 0.6 ? "minecraft:pumpkin"
                            : "minecraft:barrel[facing=up,open=false]", null};
            case "toys", "gift", "video_games", "games" -> new String[]{
                    "minecraft:spruce_slab[type=top,waterlogged=false]",
                    even ? "minecraft:" + color + "_candle[candles=" + (1 + (int) (r * 4)) + ",lit=false,waterlogged=false]" : null};
            case "hardware", "doityourself", "paint" -> new String[]{
                    even ? "minecraft:anvil[facing=" + street + "]" : "minecraft:barrel[facing=up,open=false]", null};
            case "pharmacy" -> new String[]{"minecraft:chiseled_bookshelf[facing=" + street
                    + ",slot_0_occupied=true,slot_1_occupied=true,slot_2_occupied=true,"
                    + "slot_3_occupied=false,slot_4_occupied=true,slot_5_occupied=true]", null};
            // Butchers and fishmongers: one slab, no need to see the meat.
            case "butcher", "deli", "cheese", "seafood" -> new String[]{
                    "minecraft:smooth_quartz_slab[type=top,waterlogged=false]", null};
            // Everywhere else: a plant at least, so the ledge isn't bare.
            default -> new String[]{even ? "minecraft:potted_" + (r < 0.5 ? "fern" : "bamboo") : null, null};
        };
    }

    /** Ceiling fitting by building use; glowstone without the mod. */
    private String ceilingLight(Building b) {
        if (!modBlocks) return "minecraft:glowstone";
        // A known store always gets kind 2, whatever the building kind.
        int kind = b.store != null ? 2
                : switch (b.kind) {
                    case SHOP -> 2;
                    case APARTMENTS, TERRACED, HOUSE, FARM, ANNEX -> "office".equals(b.type) ? 1 : 0;
                    case PUBLIC, INDUSTRIAL, CHURCH -> 1;
                    default -> "office".equals(b.type) || "commercial".equals(b.type) ? 1 : 0;
                };
        return "realworldmc:plafonnier[kind=" + kind + ",lit=true]";
    }

    /** Ceiling-light positions, written while the storeys go up and lit once
     *  the attic ceiling exists. */
    private final List<int[]> lights = new ArrayList<>();

    /** Awning block to place in front of the current wall cell, or null. */
    private String awningHere;
    private static final String[] AWNINGS =
            {"red", "green", "blue", "brown", "black", "orange"};

    /**
     * Returns the block for one wall cell. It also sets the per-cell fields that build reads next
     * (shutterHere, balconyHere, awningHere, outHere, canopyHere). The checks run in order and the
     * first match wins: party wall, eaves row, corner, floor line, shopfront, door, loading bays,
     * shop windows, then window bays.
     */
    private String facadeBlock(FacadeStyle st, int floor, int row, int fh, int floors,
                               double t, double len, boolean top, boolean doorEdge,
                               int ox, int oz, Architecture.Kind kind, boolean groundRow,
                               Building b) {
        String frame = st.timber != null ? st.timber : st.wall;
        // A party wall is plain wall, with the trim on the top row.
        if (party) {
            return top && st.trim != null ? st.trim : st.wall;
        }
        if (top) return st.trim != null ? st.trim : frame;   // crown at the eaves

        // Corner pilasters.
        boolean corner = len < 2.5 || t < 0.75 || t > len - 0.75;
        // Homes with a pitched roof get a downpipe chain at one corner.
        boolean home = kind == Architecture.Kind.HOUSE || kind == Architecture.Kind.TERRACED
                || kind == Architecture.Kind.APARTMENTS || kind == Architecture.Kind.SHOP;
        // The downpipe only goes at the start corner of the edge (t < 0.75), so each facade gets
        // one chain rather than two.
        if (corner && t < 0.75 && home && detail == Detail.HIGH
                && !"flat".equals(b.roofShape) && !st.curtainWall) {
            outHere = "minecraft:chain[axis=y,waterlogged=false]";
        }
        if (corner) return st.timber != null ? st.timber : (st.corner != null ? st.corner : st.wall);
        // Curtain walls: a solid spandrel at each floor line.
        if (st.curtainWall && row == 0 && floor > 0) return st.wall;

        // String course at each floor line.
        if (row == 0 && floor > 0) {
            if (st.trim != null && detail == Detail.HIGH) return st.trim;
            if (st.timber != null) return st.timber;
        }

        // Ground-floor shopfront band: big glazing beneath a fascia.
        if (st.storeFront && floor == 0) {
            // Everything from row fh - 2 up is fascia, and that check comes before the glazing and
            // canopy rows below. Example with fh 5: rows 3 and 4 are fascia.
            if (row >= fh - 2) return st.shopBand != null ? st.shopBand : st.wall;   // fascia
            double dt = t - len / 2.0;
            if (doorEdge && len >= 8) {
                // Half-width of the glazed front, capped at 5.5 and keeping 1.5 of wall at each
                // end. Example: len 10 gives 3.5, so about 7 blocks of glazing centred on the
                // edge.
                double half = Math.min(5.5, len / 2.0 - 1.5);
                if (Math.abs(dt) <= half) {
                    if (row <= 2 && Math.abs(dt) < 1.0) return "minecraft:air"; // entrance
                    if (row <= 3) {
                        // With the mod: a vitrine block, lit while the shop
                        // is open.
                        return modBlocks ? vitrine(b, ox, oz)
                                : "minecraft:glass_pane" + paneProps(ox, oz);
                    }
                    if (row == 4) canopyHere = true;            // building canopy
                    return st.wall;
                }
            }
            return st.stripe != null && Math.floorMod((int) Math.floor(t), 4) == 0 ? st.stripe : st.wall;
        }

        // Doorway on the road-facing wall, at ground level.
        boolean wide = st.wideDoor && len >= 6
                && kind != Architecture.Kind.INDUSTRIAL && kind != Architecture.Kind.ANNEX;
        double dt = t - len / 2.0;
        // A wide door takes the two cells with dt in [-1, 1); a normal door takes the single cell
        // with |dt| < 0.5. On a wide door the hinge flips on the dt >= 0 half so the pair mirrors.
        if (doorEdge && floor == 0 && (wide ? (dt >= -1.0 && dt < 1.0) : Math.abs(dt) < 0.5) && row >= 1 && row <= 2) {
            // Storeys too low for a two-high door keep the wall on top.
            if (fh < 3 && row == 2) return st.wall;
            if (kind == Architecture.Kind.INDUSTRIAL) return "minecraft:iron_block";
            if (kind == Architecture.Kind.ANNEX) return garageDoor(st);
            String door = st.door != null ? st.door : "minecraft:spruce_door";
            return door + "[facing=" + facing(ox, oz) + ",half=" + (row == 1 ? "lower" : "upper")
                    + ",hinge=" + (wide && dt >= 0 ? "right" : "left") + ",open=false,powered=false]";
        }
        // Porte cochère: the centre bay is a tall dark gate between the columns.
        if (doorEdge && floor == 0 && wide && st.haussmann && dt >= -1.0 && dt < 1.0
                && row == 3 && fh >= 5) {
            return "minecraft:dark_oak_planks";
        }

        // Industrial loading bays: iron shutters along the road-facing wall,
        // clear of the door.
        if (doorEdge && floor == 0 && kind == Architecture.Kind.INDUSTRIAL && len >= 12
                && detail != Detail.LOW && row >= 1) {
            // Loading bays repeat every 6 blocks, starting 2 in from the edge start: 3 blocks of
            // iron shutter, then a black block at row 1. They stay clear of the last 4 blocks and
            // of the central door. Example with len 20: shutters at u 0-2, 6-8 and 12-14.
            double u = t - 2.0;
            int m = Math.floorMod((int) Math.floor(u), 6);
            if (u >= 0 && u < len - 4 && Math.abs(dt) > 1.5) {
                if (m < 3 && row <= Math.min(3, fh - 1)) return "minecraft:iron_block";
                if (m == 3 && row == 1) return "minecraft:black_concrete";
            }
        }
        // Annexes: a garage door centred on the road-facing wall.
        if (doorEdge && floor == 0 && kind == Architecture.Kind.ANNEX && len >= 4
                && Math.abs(t - len / 2.0) < 1.5 && row >= 1 && row <= 2) {
            return garageDoor(st);
        }
        // Shopfronts: a striped awning at the top row, clear of the doorway.
        String pane = paneProps(ox, oz);
        if (floor == 0 && st.shopfront) {
            if (row == fh - 1 && fh >= 3 && detail != Detail.LOW
                    && !(doorEdge && Math.abs(t - len / 2.0) < 1.0)) {
                // The awning colour is fixed per building by its id and alternates with white
                // block by block.
                String c = AWNINGS[Math.floorMod(Architecture.mix(b.f.id + 5),
                        AWNINGS.length)];
                awningHere = "minecraft:" + (Math.floorMod((int) Math.floor(t), 2) == 0 ? "white" : c)
                        + "_wool";
            }
            // Shop windows; with the mod, vitrine blocks.
            if (row >= 1 && row <= Math.max(1, fh - 2)) return modBlocks
                    ? vitrine(b, ox, oz) : st.groundWindow + pane;
            if (row == fh - 1 && fh >= 3 && st.shopBand != null) return st.shopBand;  // band
            return st.wall;
        }

        if (st.curtainWall) {
            // Glass with a solid mullion every third block.
            if (Math.floorMod((int) Math.floor(t), 3) == 0) return st.wall;
            return (floor == 0 ? st.groundWindow : st.window) + pane;
        }

        String base = (st.stripe != null && Math.floorMod((int) Math.floor(t), 2) == 0)
                ? st.stripe : st.wall;
        // Haussmann: banded stone on the lower two floors.
        if (st.haussmann && floor <= 1 && row % 2 == 0 && st.plinth != null) base = st.plinth;

        if (st.blind) return base;                // windowless style
        // The window is capped at fh - 1 rows so the floor-line row stays solid, and it is never
        // less than 1 row.
        int wh = Math.max(1, Math.min(st.windowHeight, fh - 1));   // leave room for the beam
        int wRow0 = 1;
        if (kind == Architecture.Kind.CHURCH) {
            // Churches: tall windows starting a row higher.
            wRow0 = 2;
            wh = Math.max(1, fh - 3);
        }
        // An industrial clerestory is a single row just under the top of each storey, and storeys
        // under 4 rows get none.
        if (st.highWindows) {                            // industrial clerestory band
            if (fh < 4) return base;
            wRow0 = fh - 2;
            wh = 1;
        }
        int period = Math.max(2, st.windowPeriod);
        // The number of window bays leaves at least 1.5 blocks for the corners, and the margin
        // centres the run. Example with len 12 and period 3: n = 3, margin = 1.5, and the bays
        // cover u 0 to 9.
        int n = (int) Math.floor((len - 1.5) / period);
        if (n <= 0) return base;
        double margin = (len - n * period) / 2.0;
        double u = t - margin;
        // Outside the run of window bays.
        if (u < 0 || u >= n * period) return st.timber != null ? frame : base;
        double inCell = u % period;
        // The window is centred in its bay. Example with period 3 and width 1: start 1, so glass
        // at inCell 1 to 2.
        double start = (period - st.windowWidth) / 2.0;
        boolean inRows = row >= wRow0 && row < wRow0 + wh;

        // Haussmann: continuous balconies on floors 2 and 5, one under each
        // window on the other upper floors.
        if (st.haussmann) {
            if (row == 0 && (floor == 2 || floor == 5) && floor < floors) {
                balconyHere = true;
            } else if (row == 0 && floor >= 1 && floor < floors
                    && inCell >= start && inCell < start + st.windowWidth) {
                balconyHere = true;
            }
        } else if (kind == Architecture.Kind.APARTMENTS && detail == Detail.HIGH
                && floor >= 1 && row == 0 && floors >= 3
                && Math.floorMod((int) Math.floor(u / period), 2) == 0
                && inCell >= start - 1 && inCell < start + st.windowWidth + 1) {
            balconyHere = true;     // apartment balconies on alternate bays
        }

        // Per-bay seed for the window extras.
        long wseed = b.f.id * 31L + (long) Math.floor(u / period) * 7L
                + floor * 131L + ox * 3L + oz * 5L;
        if (inCell >= start && inCell < start + st.windowWidth) {
            if (inRows) {
                // Planters under some upper-floor windows of houses.
                if (row == wRow0 && wh >= 2 && floor >= 1 && st.shutter != null
                        && detail == Detail.HIGH
                        && (kind == Architecture.Kind.HOUSE || kind == Architecture.Kind.TERRACED)
                        && Architecture.rnd(wseed, 61) < 0.3) {
                    outHere = "minecraft:flowering_azalea_leaves[persistent=true,distance=1,waterlogged=false]";
                }
                return st.window + pane;
            }
            return base;
        }
        // Beside upper windows of homes: air conditioners on modern walls,
        // satellite dishes on the top floor.
        if (detail == Detail.HIGH && home && floor >= 1 && !st.haussmann && !st.curtainWall
                && inCell >= start + st.windowWidth && inCell < start + st.windowWidth + 1) {
            // A wall counts as modern by its material, or by a recorded build year of 1960 or
            // later.
            boolean modern = st.wall.contains("concrete") || st.wall.contains("calcite")
                    || b.year != null && b.year >= 1960;
            if (row == wRow0 && modern && Architecture.rnd(wseed, 62) < 0.14) {
                outHere = modBlocks
                        ? "realworldmc:climatiseur[facing=" + facing(ox, oz) + "]"
                        // Without the mod: a dropper pointed outward reads as
                        // the condenser.
                        : "minecraft:dropper[facing=" + facing(ox, oz) + ",triggered=false]";
            } else if (row == wRow0 + 1 && floor == floors - 1
                    && Architecture.rnd(wseed, 63) < (kind == Architecture.Kind.APARTMENTS ? 0.2 : 0.08)) {
                // A satellite dish on the top floor.
                outHere = modBlocks
                    ? "realworldmc:parabole[facing=" + facing(ox, oz) + "]"
                    : "minecraft:grindstone[face=wall,facing=" + facing(ox, oz) + "]";
            }
        }
        if (inRows && st.shutter != null) {
            // A shutter beside each window, one block out.
        if ((inCell >= start - 1 && inCell < start)
                || (inCell >= start + st.windowWidth && inCell < start + st.windowWidth + 1)) {
                shutterHere = true;
            }
        }
        // Wood timber grid on the rendered styles.
        if (st.timber != null && inCell < 1) return st.timber;
        return base;
    }

    private static String garageDoor(FacadeStyle st) {
        // The garage door is white concrete, unless the wall already looks white, in which case it
        // is planks so that it stands out.
        return !st.wall.contains("white") && !st.wall.contains("calcite")
                && !st.wall.contains("quartz")
                ? "minecraft:white_concrete" : "minecraft:spruce_planks";
    }

    private static String paneProps(int ox, int oz) {
        // When the facade faces east or west it runs along Z, so the panes connect north and
        // south; otherwise they connect east and west.
        boolean alongZ = ox != 0;    // the facade runs along Z, panes connect north-south
        return "[east=" + !alongZ + ",west=" + !alongZ + ",north=" + alongZ
                + ",south=" + alongZ + ",waterlogged=false]";
    }

    /** Ladder cell: the interior cell next to a wall cell nearest the first
     *  ring corner, as {x, z, dx, dz} with the direction of that wall. */
    private static int[] ladderCell(Building b) {
        // Returns {x, z, dx, dz}, where (dx, dz) points from the ladder cell to its wall. Ties
        // keep the first cell scanned. It returns null when no interior cell borders a wall cell,
        // for example in a footprint only two cells wide.
        double[] corner = b.ring[0];   // the first ring vertex is a real corner
        int[] best = null;
        double bd = Double.MAX_VALUE;
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            if (!b.cells[lz * b.w + lx]) continue;
            int x = b.x0 + lx, z = b.z0 + lz;
            boolean edge = false;
            for (int[] d : N4) if (!b.in(x + d[0], z + d[1])) { edge = true; break; }
            if (edge) continue;                     // wall cells are not candidates
            for (int[] d : N4) {                    // face a neighbouring wall cell
                int wx = x + d[0], wz = z + d[1];
                boolean wallCell = false;
                for (int[] d2 : N4) if (!b.in(wx + d2[0], wz + d2[1])) { wallCell = true; break; }
                if (!wallCell) continue;
                double dist = Math.hypot(x + 0.5 - corner[0], z + 0.5 - corner[1]);
                if (dist < bd) { bd = dist; best = new int[]{x, z, d[0], d[1]}; }
            }
        }
        return best;
    }

    /** The room's centre cell: the fixture lands in the middle of the ceiling. */
    private static int[] centerCell(Building b, int[] ladder) {
        double[] c = Raster.centroid(b.ring);
        int[] best = null;
        double bd = Double.MAX_VALUE;
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            if (!b.cells[lz * b.w + lx]) continue;
            int x = b.x0 + lx, z = b.z0 + lz;
            if (ladder != null && ladder[0] == x && ladder[1] == z) continue;
            boolean edge = false;
            for (int[] d : N4) if (!b.in(x + d[0], z + d[1])) { edge = true; break; }
            if (edge) continue;
            double d = Math.hypot(x + 0.5 - c[0], z + 0.5 - c[1]);
            if (d < bd) { bd = d; best = new int[]{x, z}; }
        }
        return best;
    }

    /** Index of the ring edge nearest to p. */
    static int nearestEdge(List<double[][]> edges, double[] p) {
        // Ties keep the lower index, and an empty list returns 0.
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < edges.size(); i++) {
            double d = Raster.distSeg(p[0], p[1], edges.get(i)[0], edges.get(i)[1]);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /** Distance of p along edge e from its start, clamped to the edge. */
    static double projT(double[][] e, double[] p) {
        double dx = e[1][0] - e[0][0], dz = e[1][1] - e[0][1];
        double l = Math.hypot(dx, dz);
        if (l == 0) return 0;
        // Example with edge (0,0)-(10,0): p (12.5, 3) gives 10 and p (-1, 2) gives 0.
        return Math.max(0, Math.min(l, ((p[0] - e[0][0]) * dx + (p[1] - e[0][1]) * dz) / l));
    }

    /** The door edge as {mid x, mid z, out x, out z, dir x, dir z, length},
     *  or null without a door edge or when it is shorter than 2 blocks. */
    static double[] doorFrame(Building b, int doorEdge) {
        // Returns {mid x, mid z, out x, out z, unit dir x, unit dir z, length}. The outward vector
        // is snapped to the dominant axis, and a 45 degree normal goes to x.
        if (doorEdge < 0) return null;
        double[][] e = b.edges().get(doorEdge);
        double ex = e[1][0] - e[0][0], ez = e[1][1] - e[0][1];
        double len = Math.hypot(ex, ez);
        if (len < 2) return null;
        double mx = (e[0][0] + e[1][0]) / 2, mz = (e[0][1] + e[1][1]) / 2;
        // This is the edge direction turned a quarter; the probe 0.6 past the midpoint flips it
        // when it lands inside the footprint.
        double nx = ez / len, nz = -ex / len;
        // The normal must point out of the footprint.
        if (Raster.inside(mx + nx * 0.6, mz + nz * 0.6, b.ring)) {
            nx = -nx;
            nz = -nz;
        }
        int ox = Math.abs(nx) >= Math.abs(nz) ? (int) Math.signum(nx) : 0;
        int oz = ox == 0 ? (int) Math.signum(nz) : 0;
        return new double[]{mx, mz, ox, oz, ex / len, ez / len, len};
    }

    /** Multi-storey car park: open decks on columns, ramps between the levels
     *  where the footprint allows, painted bays with parked cars, and a
     *  parking sign by the entrance. */
    private void garage(Building b, IntBinaryOperator ground, int doorEdge) {
        // Storeys are 3 m high but never under 3 blocks, and there are at most 12 levels. Example
        // at scale 1: fh 3, so a 20 m building gets 6 levels.
        int fh = Math.max(3, (int) Math.round(3 * scale));
        int total = Math.max(fh + 1, (int) Math.round(b.heightM * scale));
        int levels = b.levels != null && b.levels > 0 ? Math.min(b.levels, 12)
                : Math.max(1, Math.min(12, total / fh));
        int y0 = b.baseY, top = y0 + levels * fh;
        String slab = "minecraft:light_gray_concrete";
        String column = "minecraft:gray_concrete";
        String parapet = "minecraft:smooth_stone";
        short white = world.id("minecraft:white_concrete");
        List<double[][]> edges = b.edges();
        double[] door = doorFrame(b, doorEdge);
        double[] ax = b.mainAxis();
        // Extent along (u) and across (v) the main axis.
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE;
        double vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
        for (double[] q : b.ring) {
            double u = q[0] * ax[0] + q[1] * ax[1];
            double v = -q[0] * ax[1] + q[1] * ax[0];
            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
            vmin = Math.min(vmin, v);
            vmax = Math.max(vmax, v);
        }
        int rampLen = 2 * fh;
        // Ramps need at least two levels, room for the ramp plus 8 blocks along the axis, and 14
        // blocks across it. Example with fh 3: rampLen is 6, so the car park must be at least 14
        // long and 14 wide.
        boolean ramps = levels >= 2 && umax - umin >= rampLen + 8 && vmax - vmin >= 14;
        double ru0 = (umin + umax) / 2 - rampLen / 2.0;
        double va = vmin + 6;
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            if (!b.cells[lz * b.w + lx]) continue;
            int x = b.x0 + lx, z = b.z0 + lz;
            int g = ground.applyAsInt(x, z);
            double cx = x + 0.5, cz = z + 0.5;
            double u = cx * ax[0] + cz * ax[1];
            double v = -cx * ax[1] + cz * ax[0];
            boolean edge = isEdge(b, x, z);
            for (int y = Math.min(g, y0) - 2; y < y0; y++) world.set(x, y, z, "minecraft:stone_bricks");
            // The air is cleared up to two above the top deck, or up to the ground if that is
            // higher.
            for (int y = y0 + 1; y <= Math.max(g, top + 2); y++) world.set(x, y, z, "minecraft:air");
            int ei = nearestEdge(edges, new double[]{cx, cz});
            double[][] e = edges.get(ei);
            double dEdge = Raster.distSeg(cx, cz, e[0], e[1]);
            double t = projT(e, new double[]{cx, cz});
            boolean pillar = edge && Math.floorMod((int) Math.floor(t), 5) == 0;
            // Two ramp strips side by side, used on alternate levels.
            int rampStrip = -1, step = -1;
            if (ramps && u >= ru0 && u < ru0 + rampLen) {
                if (v >= va && v < va + 2) rampStrip = 0;
                else if (v >= va + 2 && v < va + 4) rampStrip = 1;
                step = (int) Math.floor(u - ru0);
            }
            boolean entrance = door != null && ei == doorEdge && Math.abs(t - door[6] / 2) < 2.5;
            for (int lv = 0; lv <= levels; lv++) {
                int fy = y0 + lv * fh;
                // The ramp from the level below comes up through this deck.
                boolean hole = lv > 0 && rampStrip == (lv - 1) % 2 && step >= 0
                        && (rampStrip == 0 ? step : rampLen - 1 - step) < rampLen - 1;
                boolean lamp = lv > 0 && !edge && Math.floorMod(x, 6) == 3 && Math.floorMod(z, 6) == 3;
                if (!hole) world.set(x, fy, z, lamp ? "minecraft:sea_lantern" : slab);
                boolean roof = lv == levels;
                if (roof && edge) {
                    world.set(x, fy + 1, z, parapet);
                } else if (!hole) {
                    if (edge) {
                        // Columns every five blocks, a low parapet between,
                        // open at the entrance.
                        for (int r = 1; r < fh; r++) {
                            // Columns stand on perimeter cells every 5 blocks along the edge. The
                            // parapet is one block high and is left out on the ground level at the
                            // entrance.
                            world.set(x, fy + r, z, pillar ? column
                                    : r == 1 && (lv != 0 || !entrance) ? parapet : "minecraft:air");
                        }
                    } else if (!roof && rampStrip == lv % 2 && step >= 0) {
                        // Ramp up to the next level, half a block per step.
                        int k = rampStrip == 0 ? step : rampLen - 1 - step;
                        double s = (k + 1) * 0.5;
                        int full = (int) Math.floor(s);
                        for (int r = 1; r <= full; r++) world.set(x, fy + r, z, slab);
                        if (s > full) {
                            world.set(x, fy + full + 1, z, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
                        }
                    } else if (!lamp && !(dEdge < 1.2)) {
                        // Two rows of bays either side of an aisle, lines
                        // painted every third block.
                        int depthS = 5, aisle = 6, period = 2 * depthS + aisle;
                        // The bay pattern repeats every 16 blocks across the axis: a 5-deep row, a
                        // 6-wide aisle, then another 5-deep row. In the far row k is counted from
                        // the far side, so k == 2 is the middle of the bay depth in both rows.
                        // Lines are painted on every third block along the axis, and cars go on
                        // the block after a line.
                        int vb = (int) Math.floor(v - vmin - 1), ub = (int) Math.floor(u - umin);
                        int rowPos = Math.floorMod(vb, period);
                        boolean rowA = rowPos < depthS, rowB = rowPos >= depthS + aisle;
                        if (rowA || rowB) {
                            int k = rowA ? rowPos : period - 1 - rowPos;
                            if (Math.floorMod(ub, 3) == 0) {
                                world.set(x, fy, z, white);
                            } else if (Math.floorMod(ub, 3) == 1 && k == 2) {
                                long seed = b.f.id * 31L + Math.floorDiv(ub, 3) * 7919L
                                        + Math.floorDiv(vb, period) * 104729L + (rowA ? 0 : 13) + lv * 1000003L;
                                // Fewer cars on the upper levels.
                                if (Architecture.rnd(seed, 5) <= 0.72 - 0.07 * lv) {
                                    double vx = -ax[1], vz = ax[0];
                                    // With (vx, vz) as the across-axis direction, cars in the low
                                    // row face -v and cars in the high row face +v, so both point
                                    // away from the aisle. atan2(-fx, fz) turns a direction into
                                    // Minecraft yaw, where 0 faces +z.
                                    double fx = rowA ? -vx : vx, fz = rowA ? -vz : vz;
                                    float yaw = (float) Math.toDegrees(Math.atan2(-fx, fz));
                                    world.mob("realworldmc:car", cx + ax[0] * 0.5, fy + 1, cz + ax[1] * 0.5, yaw,
                                            VehicleType.parked(Architecture.rnd(seed, 7), true, true).spawnData());
                                }
                            }
                        }
                    }
                }
            }
        }
        // A parking sign on a post beside the entrance.
        if (door != null && signs) {
            int ox = (int) door[2], oz = (int) door[3];
            // The sign post goes 3.5 blocks along the edge from the door midpoint and 1.5 blocks
            // out.
            int sx = (int) Math.floor(door[0] + door[4] * 3.5 + ox * 1.5);
            int sz = (int) Math.floor(door[1] + door[5] * 3.5 + oz * 1.5);
            int g = ground.applyAsInt(sx, sz);
            if (modBlocks && occupant.applyAsInt(sx, sz) == -1 && world.isAir(sx, g + 1, sz)
                    && world.isAir(sx, g + 3, sz)) {
                world.set(sx, g + 1, sz, "realworldmc:poteau");
                world.set(sx, g + 2, sz, "realworldmc:poteau");
                world.set(sx, g + 3, sz, "realworldmc:panneau_parking[facing=" + facing(ox, oz) + "]");
            }
        }
    }

    /** Front porch across the door: a plank deck two blocks deep, a slab roof
     *  on fence posts. Skipped when anything is in the way. */
    private void porch(Building b, int doorEdge, int floorY0) {
        double[] d = doorFrame(b, doorEdge);
        if (d == null || d[6] < 5) return;
        int ox = (int) d[2], oz = (int) d[3];
        // Example: a 5-block door edge gives a half-width of 2.0, and 10 blocks or more give 3.0.
        double half = Math.min(3.0, d[6] / 2 - 0.5);
        List<int[]> cells = new ArrayList<>();
        // Half-block steps reach every cell an angled edge crosses; repeated cells are dropped
        // below.
        for (double t = -half; t <= half; t += 0.5) {
            for (int depth = 1; depth <= 2; depth++) {
                int x = (int) Math.floor(d[0] + d[4] * t + ox * (depth - 0.5));
                int z = (int) Math.floor(d[1] + d[5] * t + oz * (depth - 0.5));
                if (b.in(x, z)) continue;
                boolean dup = false;
                for (int[] c : cells) if (c[0] == x && c[1] == z) { dup = true; break; }
                if (dup) continue;
                // One blocked cell anywhere in the four rows above the porch cancels the whole
                // porch.
                for (int y = floorY0 + 1; y <= floorY0 + 4; y++) if (!free(x, y, z)) return;
                cells.add(new int[]{x, z, depth});
            }
        }
        // Fewer than 6 cells is too small to build.
        if (cells.size() < 6) return;
        for (int[] c : cells) {
            if (world.isAir(c[0], floorY0, c[1])) world.set(c[0], floorY0, c[1], "minecraft:spruce_planks");
            world.set(c[0], floorY0 + 4, c[1], "minecraft:dark_oak_slab[type=bottom,waterlogged=false]");
        }
        // Posts at the ends, and either side of the steps on wide porches.
        double[] ts = half >= 2.5 ? new double[]{-half, -1.5, 1.5, half} : new double[]{-half, half};
        for (double t : ts) {
            // Posts stand on the outer row, 1.5 out, and are skipped where that cell is not a
            // porch cell.
            int x = (int) Math.floor(d[0] + d[4] * t + ox * 1.5);
            int z = (int) Math.floor(d[1] + d[5] * t + oz * 1.5);
            boolean mine = false;
            for (int[] c : cells) if (c[0] == x && c[1] == z) mine = true;
            if (!mine) continue;
            for (int y = floorY0 + 1; y <= floorY0 + 3; y++) {
                world.set(x, y, z, "minecraft:birch_fence[waterlogged=false]");
            }
        }
    }

    /** Shop name on a wall sign over the door, lights beside it for food
     *  places, and higher up a hanging blade sign or a pharmacy cross. */
    private void shopSign(Building b, int doorEdge, int floorY0, int fh, int wallTop) {
        double[] d = doorFrame(b, doorEdge);
        if (d == null || b.shopName == null) return;
        int ox = (int) d[2], oz = (int) d[3];
        // Half a block out from the edge midpoint, then one more step out if that is still inside
        // the footprint.
        int x = (int) Math.floor(d[0] + ox * 0.5), z = (int) Math.floor(d[1] + oz * 0.5);
        if (b.in(x, z)) {
            x += ox;
            z += oz;
        }
        int y = Math.min(wallTop - 1, floorY0 + 3);
        // The sign needs a solid footprint block behind it and air in front of that block.
        if (!b.in(x - ox, z - oz) || !world.isAir(x, y, z) || world.isAir(x - ox, y, z - oz)) return;
        if (b.shopName != null) {
            String[] lines = WorldGenerator.signLinesPublic(b.shopName);
            world.sign(x, y, z, "minecraft:oak_wall_sign[facing=" + facing(ox, oz) + ",waterlogged=false]",
                    lines, "black");
        }
        String ty = b.shopType == null ? "" : b.shopType;
        // String.matches needs the whole type to match, so "cafe_bar" is not food.
        boolean food = ty.matches("cafe|bar|pub|restaurant|fast_food|ice_cream|biergarten");
        if (food) {
            // Lights set into the wall either side of the sign.
            for (int s = -1; s <= 1; s += 2) {
                int lx = x - ox + (int) Math.round(d[4] * s * 2), lz = z - oz + (int) Math.round(d[5] * s * 2);
                if (b.in(lx, lz) && !world.isAir(lx, y, lz)) world.set(lx, y, lz, "minecraft:shroomlight");
            }
        }
        // The blade sign or cross goes at least 2 rows above the wall sign, and is dropped if that
        // reaches the eaves.
        int yb = y + Math.max(2, fh - 1);
        if (yb >= wallTop) return;
        double along = Math.max(1.2, d[6] / 2 - 1.5);
        int bx = (int) Math.floor(d[0] + d[4] * along + ox * 0.5);
        int bz = (int) Math.floor(d[1] + d[5] * along + oz * 0.5);
        if (b.in(bx, bz)) {
            bx += ox;
            bz += oz;
        }
        boolean pharmacy = ty.equals("pharmacy")
                || b.shopName != null && b.shopName.toLowerCase().contains("pharmacie");
        if (pharmacy) {
            // A green cross sticking out from the wall.
            int[][] cross = {{1, 0}, {2, 0}, {3, 0}, {2, 1}, {2, -1}};
            boolean ok = true;
            // The cross is five cells from 0 to 2 blocks out: a horizontal arm plus one up and one
            // down at the middle. It is built only if every cell is free.
            for (int[] c : cross) if (!free(bx + ox * (c[0] - 1), yb + c[1], bz + oz * (c[0] - 1))) ok = false;
            if (ok && b.in(bx - ox, bz - oz)) {
                for (int[] c : cross) {
                    world.set(bx + ox * (c[0] - 1), yb + c[1], bz + oz * (c[0] - 1),
                            "minecraft:verdant_froglight[axis=y]");
                }
            }
            return;
        }
        if (b.shopName != null && b.in(bx - ox, bz - oz) && free(bx, yb, bz)
                && !world.isAir(bx - ox, yb, bz - oz)) {
            String[] blade = WorldGenerator.signLinesPublic(b.shopName);
            // The hanging sign is turned a quarter from the wall so the blade stands square to it.
            world.sign(bx, yb, bz, "minecraft:spruce_wall_hanging_sign[facing=" + (ox != 0 ? "north" : "east")
                    + ",waterlogged=false]", blade, food ? "yellow" : "white");
            if (food && free(bx, yb - 1, bz)) {
                world.set(bx, yb - 1, bz, "minecraft:lantern[hanging=true,waterlogged=false]");
            }
        }
    }

    /** A fixed 3x3 stair spiral: step s of the flight sits at
     *  WELL[s mod 8], so the flight reads as a real spiral instead of a
     *  column of slabs. Column/row offsets around the well cell; consecutive
     *  entries are orthogonal neighbours, which keeps every riser one block. */
    private static final int[][] WELL = {
            {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};

    /** Centre of a 3x3 interior block nearest the door (or the first ring
     *  corner without one), kept clear of the entrance landing. */
    private int[] wellCell(Building b, int doorEdge) {
        double[] d = doorFrame(b, doorEdge);
        // The stairwell sits near the front door.
        double[] ref = d != null ? new double[]{d[0], d[1]} : b.ring[0];
        int[] best = null;
        double bd = Double.MAX_VALUE;
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            if (!b.cells[lz * b.w + lx]) continue;
            int x = b.x0 + lx, z = b.z0 + lz;
            boolean ok = true;
            for (int dz = -1; dz <= 1 && ok; dz++)
                for (int dx = -1; dx <= 1 && ok; dx++)
                    if (!b.in(x + dx, z + dz) || isEdge(b, x + dx, z + dz)) ok = false;
            if (!ok) continue;
            double dist = Math.hypot(x + 0.5 - ref[0], z + 0.5 - ref[1]);
            // Positions within 3.5 of the door midpoint are left for the landing. Returns null
            // when no 3x3 fits.
            if (d != null && dist < 3.5) continue;      // the landing, not the well
            if (dist < bd) { bd = dist; best = new int[]{x, z}; }
        }
        return best;
    }

    /** One column of the stairwell: the centre is a solid core up to the top
     *  floor, the ring around it carries the spiral steps. */
    private void stairwellColumn(int x, int z, int rx, int rz, int floorY0, int fh, int floors, int wallTop,
                                 String floorBlock) {
        int p = -1;
        for (int i = 0; i < 8; i++) if (WELL[i][0] == rx && WELL[i][1] == rz) p = i;
        // Only the top storey gets a floor slab inside the well ring. build skips the storey slabs
        // for these cells, so the lower storeys stay open to the shaft. Example with 3 floors and
        // fh 3: topSlab is floorY0 + 6 and the steps fill s 0..5.
        int topSlab = floorY0 + (floors - 1) * fh;
        int lastStep = (floors - 1) * fh - 1;
        for (int y = floorY0 + 1; y < wallTop; y++) {
            String bl = "minecraft:air";
            if (p < 0) {
                bl = y < topSlab ? "minecraft:stone_bricks" : y == topSlab ? floorBlock : bl;
            } else {
                // Step s sits at ring position s mod 8, so the flight climbs one block for each
                // position and makes a full turn every 8 rows. Steps run up to lastStep, which
                // puts the last step on the topSlab row; this branch is checked before the topSlab
                // branch, so the step takes the place of the landing slab in that cell.
                int s = y - floorY0 - 1;
                if (s >= 0 && s <= lastStep && Math.floorMod(s, 8) == p) {
                    // The step faces the next position on the spiral.
                    int[] next = WELL[(p + 1) % 8];
                    bl = "minecraft:spruce_stairs[facing=" + facing(next[0] - WELL[p][0], next[1] - WELL[p][1])
                            + ",half=bottom,shape=straight,waterlogged=false]";
                } else if (y == topSlab) {
                    bl = floorBlock;
                }
            }
            world.set(x, y, z, bl);
        }
    }

    /** Roof over the walls; returns the per-cell roof heights, or null for a
     *  flat roof. */
    private double[] buildRoof(Building b, int wallTop, int roofH, String wall) {
        String roof = b.roofBlock;
        String slab = Materials.slabOf(roof);
        if (roofH <= 0) {
            flatRoof(b, wallTop, roof, wall);
            return null;
        }
        double[] heights = new double[b.w * b.h];
        computeRoofHeights(b, roofH, heights);
        int[] top = new int[b.w * b.h];
        // A cell's roof top is the wall top plus the whole part of its height. Example: a height
        // of 2.7 gives wallTop + 2, and because the fraction 0.7 is at least 0.5 the cell also
        // gets a slab on top.
        for (int i = 0; i < top.length; i++) top[i] = wallTop + (int) Math.floor(heights[i]);
        boolean useStairs = Materials.stairsOf(roof) != null && detail != Detail.LOW;
        List<int[]> stairsPlaced = new ArrayList<>();
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            int i = lz * b.w + lx;
            if (!b.cells[i]) continue;
            int x = b.x0 + lx, z = b.z0 + lz;
            double hgt = heights[i];
            int t = top[i];
            // Lowest neighbour surface, and the direction the roof rises in.
            int low = t, upDx = 0, upDz = 0, upTop = t;
            for (int[] d : N4) {
                int nx = lx + d[0], nz = lz + d[1];
                boolean inside = nx >= 0 && nz >= 0 && nx < b.w && nz < b.h && b.cells[nz * b.w + nx];
                int nt = inside ? top[nz * b.w + nx] : wallTop;
                // low ends up one above the lowest neighbour top, and cells outside the footprint
                // count as wallTop. Filling from there up to t closes the vertical gaps between
                // neighbouring steps.
                low = Math.min(low, nt + 1);
                if (inside && nt > upTop) {
                    upTop = nt;
                    upDx = d[0];
                    upDz = d[1];
                }
            }
            // Fill down to the neighbours so the slope has no holes.
            low = Math.max(wallTop, Math.min(low, t));
            boolean edge = isEdge(b, x, z);
            world.set(x, wallTop, z, edge ? wall : roof);
            // Perimeter cells below the roof surface use the wall block, which closes the gable
            // ends.
            for (int y = low; y <= t; y++) world.set(x, y, z, edge && y < t ? wall : roof);
            // A stair goes only where a neighbour is higher, and it faces up the slope toward the
            // highest neighbour.
            String surf = useStairs && upTop > t ? stairs(roof, upDx, upDz, false) : null;
            if (surf != null) {
                world.set(x, t, z, surf);
                stairsPlaced.add(new int[]{x, t, z});
            } else if (hgt - Math.floor(hgt) >= 0.5 && slab != null) {
                world.set(x, t + 1, z, slab);
            }
            // Eaves: a stair overhang past the wall where the roof rises inward.
            if (b.eaves && useStairs && edge && hgt < 1.0) {
                for (int[] d : N4) {
                    if (b.in(x + d[0], z + d[1])) continue;
                    int ix = lx - d[0], iz = lz - d[1];
                    boolean inward = ix >= 0 && iz >= 0 && ix < b.w && iz < b.h && b.cells[iz * b.w + ix]
                            && heights[iz * b.w + ix] > hgt + 0.1;
                    if (inward && free(x + d[0], t, z + d[1])) {
                        world.set(x + d[0], t, z + d[1], stairs(roof, -d[0], -d[1], false));
                        stairsPlaced.add(new int[]{x + d[0], t, z + d[1]});
                    }
                }
            }
        }
        // Ridge cap slabs on gabled and hipped roofs.
        if (useStairs && slab != null && detail == Detail.HIGH
                && ("gabled".equals(b.roofShape) || "hipped".equals(b.roofShape))) {
            for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
                int i = lz * b.w + lx;
                if (!b.cells[i] || heights[i] - Math.floor(heights[i]) >= 0.5) continue;
                boolean ridge = true;
                int lower = 0;
                for (int[] d : N4) {
                    int nx = lx + d[0], nz = lz + d[1];
                    boolean in = nx >= 0 && nz >= 0 && nx < b.w && nz < b.h && b.cells[nz * b.w + nx];
                    if (in && top[nz * b.w + nx] > top[i]) ridge = false;
                    // A ridge cell has no higher neighbour and at least two neighbours that are
                    // lower or outside. Cells with a half-slab fraction were skipped above,
                    // because they already carry a slab.
                    if (!in || top[nz * b.w + nx] < top[i]) lower++;
                }
                int x = b.x0 + lx, z = b.z0 + lz;
                if (ridge && lower >= 2 && world.isAir(x, top[i] + 1, z)) world.set(x, top[i] + 1, z, slab);
            }
        }
        if (b.dormers && useStairs) dormers(b, wallTop, heights, roof);
        // Corner shapes depend on every neighbouring stair, so they are only worked out after all
        // roof and eaves stairs have been placed.
        for (int[] q : stairsPlaced) shapeStairs(q[0], q[1], q[2]);
        return heights;
    }

    /** Flat roof: a parapet on big buildings, then moss, solar panels, vents
     *  or a lightning rod, skylights on industrial roofs, and a stair head
     *  over the stairwell of apartment blocks. */
    private void flatRoof(Building b, int wallTop, String roof, String wall) {
        long seed = b.f.id;
        boolean high = detail == Detail.HIGH;
        boolean green = roof.equals("minecraft:moss_block");
        boolean industrial = b.kind == Architecture.Kind.INDUSTRIAL;
        // Vary plain concrete roofs.
        if (roof.equals("minecraft:gray_concrete") && high && !industrial) {
            // Plain concrete roofs are varied per building: tuff 35%, smooth stone 20%, andesite
            // 15%, and the rest stay concrete.
            double r = Architecture.rnd(seed, 64);
            roof = r < 0.35 ? "minecraft:tuff"
                    : r < 0.55 ? "minecraft:smooth_stone" : r < 0.7 ? "minecraft:andesite" : roof;
        }
        boolean parapet = high && b.count > 30;
        boolean solar = high && !green && b.count > 60 && Architecture.rnd(seed, 65) < (industrial ? 0.4 : 0.22);
        // With DPE data the survey decides.
        if (b.f.has("dpe:n")) solar = high && !green && b.count > 20 && b.f.has("dpe:solaire");
        // At most count / 45 vents, but never fewer than 1.
        int vents = 0, maxVents = b.count / 45;
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            if (!b.cells[lz * b.w + lx]) continue;
            int x = b.x0 + lx, z = b.z0 + lz;
            boolean edge = isEdge(b, x, z);
            String surf = edge ? wall : roof;
            // Skylight rows on industrial roofs.
            if (!edge && industrial && high && Math.floorMod(x, 7) == 3 && !nearEdge(b, x, z, 2)) {
                surf = "minecraft:glass";
            }
            world.set(x, wallTop, z, surf);
            if (edge) {
                if (parapet) world.set(x, wallTop + 1, z, wall);
            } else if (high && !nearEdge(b, x, z, parapet ? 2 : 1)) {
                double h = Architecture.rnd(seed * 7919L + x * 31L + z * 17L, 66);
                if (green) {
                    if (h < 0.35) world.set(x, wallTop + 1, z, "minecraft:moss_carpet");
                    else if (h < 0.4) world.set(x, wallTop + 1, z, "minecraft:azalea");
                    else if (h < 0.48) world.set(x, wallTop + 1, z, "minecraft:short_grass");
                } else if (solar && Math.floorMod(z, 3) != 0 && Math.floorMod(x, 9) != 0
                        && !surf.equals("minecraft:glass")) {
                    world.set(x, wallTop + 1, z, "minecraft:daylight_detector[inverted=false,power=0]");
                } else if (b.count > 30 && h < 0.03 && vents < Math.max(1, maxVents)) {
                    vents++;
                    // Among vent cells (h < 0.03), h < 0.012 gives a hopper. (int)(h * 1000) stays
                    // below 30, so the index runs 0..3.
                    world.set(x, wallTop + 1, z, h < 0.012 ? "minecraft:hopper[enabled=true,facing=down]"
                            : modBlocks ? "realworldmc:climatiseur[facing=" + DIRS[(int) (h * 1000) % 4] + "]"
                            : "minecraft:dropper[facing=up,triggered=false]");
                } else if (h > 0.997 && b.kind == Architecture.Kind.APARTMENTS) {
                    world.set(x, wallTop + 1, z, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
                }
            }
        }
        // The stair head covers the 3x3 stairwell: two rows of wall under a slab cap.
        if (high && well != null && b.kind == Architecture.Kind.APARTMENTS) {
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                int x = well[0] + dx, z = well[1] + dz;
                for (int y = wallTop + 1; y <= wallTop + 2; y++) world.set(x, y, z, wall);
                world.set(x, wallTop + 3, z, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
            }
        }
    }

    /** True if any cell within r of (x, z) lies outside the footprint. */
    private boolean nearEdge(Building b, int x, int z, int r) {
        // Checks the full square of side 2r + 1, diagonals included, unlike isEdge, which only
        // looks at the four neighbours.
        for (int dz = -r; dz <= r; dz++)
            for (int dx = -r; dx <= r; dx++)
                if (!b.in(x + dx, z + dz)) return true;
        return false;
    }

    /** Emergency service the building houses: fire_station, police or
     *  hospital, else null. */
    static String service(Building b) {
        // An explicit service wins; otherwise the shop type is checked before the building tag.
        if (b.service != null) return b.service;
        String t = b.shopType, bt = b.f.tag("building");

        for (String s : new String[]{t, bt})
            if (s != null && (s.equals("fire_station") || s.equals("police") || s.equals("hospital")))
                return s;
        return null;
    }

    /** Footprint cell just inside the door edge at offset `u` along it, or
     *  null when that point is outside the footprint. */
    private int[] wallCell(Building b, double[] d, double u) {
        // The point sits half a block back inside the edge line, u blocks along it from the
        // midpoint.
        double px = d[0] + d[4] * u - d[2] * 0.5;
        double pz = d[1] + d[5] * u - d[3] * 0.5;
        int x = (int) Math.floor(px), z = (int) Math.floor(pz);
        return b.in(x, z) ? new int[]{x, z} : null;
    }

    /** The services people recognise from a street: the fire station's red
     *  bays, the police station's blue band, the hospital's canopy and big H,
     *  each with its vehicles parked at its own door. Without a usable door
     *  edge the longest edge is the front. */
    private void emergencyFront(Building b, int doorEdge, int floorY0, int fh, int wallTop) {
        double[] d = doorFrame(b, doorEdge);
        if (d == null) {
            int best = -1;
            double bl = 0;
            List<double[][]> es = b.edges();
            for (int i = 0; i < es.size(); i++) {
                double l = Math.hypot(es.get(i)[1][0] - es.get(i)[0][0], es.get(i)[1][1] - es.get(i)[0][1]);
                if (l > bl) {
                    bl = l;
                    best = i;
                }
            }
            // The fallback is the longest edge. doorFrame still returns null when that edge is
            // under 2 blocks.
            d = doorFrame(b, best);
        }
        if (d == null) return;
        // These counters are static, so every generator in the process adds to the same totals.
        servicesStyled++;
        String kind = service(b);
        boolean fr = "FRA".equals(Countries.of(b.lat, b.lon));
        int ox = (int) d[2], oz = (int) d[3];
        double len = d[6];
        String nameLow = b.shopName == null ? "" : b.shopName.toLowerCase(Locale.ROOT);
        switch (kind) {
            case "fire_station" -> {
                int bayW = Math.max(3, (int) Math.round(3.6 * scale));
                int bayH = Math.min(wallTop - floorY0 - 2, Math.max(3, (int) Math.round(4.2 * scale)));
                if (bayH < 3) return;
                // Example at scale 1: bays 4 wide, 4 high and one block apart. A 14-block front
                // gives floor(12 / 5) = 2 bays and a span of 9.
                int bays = (int) Math.min(3, Math.floor((len - 2) / (bayW + 1)));
                if (bays < 1) return;
                double span = bays * bayW + (bays - 1);
                // Red striped bay doors under a white lintel.
                for (int i = 0; i < bays; i++) {
                    double u0 = -span / 2 + i * (bayW + 1);
                    for (double u = u0 + 0.5; u < u0 + bayW; u += 0.5) {
                        int[] c = wallCell(b, d, u);
                        if (c == null) continue;
                        for (int y = floorY0 + 1; y <= floorY0 + bayH; y++) {
                            // Red concrete and red terracotta alternate row by row.
                            world.set(c[0], y, c[1], (y - floorY0) % 2 == 0
                                    ? "minecraft:red_concrete" : "minecraft:red_terracotta");
                        }
                        world.set(c[0], floorY0 + bayH + 1, c[1], "minecraft:white_concrete");
                    }
                }
                int[] mid = wallCell(b, d, 0);
                int ys = floorY0 + bayH + 2;
                if (mid != null && ys < wallTop && world.isAir(mid[0] + ox, ys, mid[1] + oz)) {
                    world.sign(mid[0] + ox, ys, mid[1] + oz,
                            "minecraft:oak_wall_sign[facing=" + facing(ox, oz) + ",waterlogged=false]",
                            fr ? new String[]{"", "SAPEURS-", "POMPIERS", ""}
                                    : new String[]{"", "FIRE", "STATION", ""}, "red");
                }
                parkService(d, floorY0, 0, 5.5, ox, oz, VehicleType.POMPIERS, true);
                // A third vehicle stands in front of the first bay only when there are three bays.
                if (bays >= 3) {
                    parkService(d, floorY0, -span / 2 + bayW / 2.0, 5.5, ox, oz, VehicleType.POMPIERS, true);
                }
            }
            case "police" -> {
                int y = Math.min(wallTop - 1, floorY0 + Math.max(3, (int) Math.round(3.2 * scale)));
                // Example at scale 1: the band spans up to 4 blocks each side of the centre, and
                // keeps 1 block clear of each end.
                double half = Math.min(len / 2 - 1, 4 * scale);
                // A blue band across the front.
                for (double u = -half; u <= half; u += 0.5) {
                    int[] c = wallCell(b, d, u);
                    // The band only replaces solid blocks, so window and door openings stay open.
                    if (c != null && !world.isAir(c[0], y, c[1])) world.set(c[0], y, c[1], "minecraft:blue_concrete");
                }
                int[] mid = wallCell(b, d, 0);
                if (mid != null && world.isAir(mid[0] + ox, y, mid[1] + oz)) {
                    boolean gend = nameLow.contains("gendarmerie");
                    world.sign(mid[0] + ox, y, mid[1] + oz,
                            "minecraft:birch_wall_sign[facing=" + facing(ox, oz) + ",waterlogged=false]",
                            gend ? new String[]{"", "GENDARMERIE", "NATIONALE", ""}
                                    : fr ? new String[]{"", "POLICE", "NATIONALE", ""}
                                    : new String[]{"", "POLICE", "", ""}, "blue");
                }
                parkService(d, floorY0, 3.5 * scale, 2.2 * scale, ox, oz, VehicleType.POLICE, false);
                parkService(d, floorY0, -3.5 * scale, 2.2 * scale, ox, oz, VehicleType.POLICE, false);
            }
            case "hospital" -> {
                int depth = Math.max(3, (int) Math.round(4 * scale));
                int hy = Math.min(wallTop - 1, floorY0 + Math.max(4, (int) Math.round(3.5 * scale)));
                double half = Math.min(len / 2 - 0.5, 3.5 * scale);
                // Entrance canopy on two white posts.
                for (double u = -half; u <= half; u += 0.5) {
                    int[] c = wallCell(b, d, u);
                    if (c == null) continue;
                    for (int k = 1; k <= depth; k++) {
                        int x = c[0] + ox * k, z = c[1] + oz * k;
                        if (world.isAir(x, hy, z)) {
                            world.set(x, hy, z, "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
                        }
                    }
                }
                for (double u : new double[]{-half, half}) {
                    int[] c = wallCell(b, d, u);
                    if (c == null) continue;
                    for (int y = floorY0 + 1; y < hy; y++) {
                        if (world.isAir(c[0] + ox * depth, y, c[1] + oz * depth)) {
                            world.set(c[0] + ox * depth, y, c[1] + oz * depth, "minecraft:white_concrete");
                        }
                    }
                }
                int[] mid = wallCell(b, d, 0);
                if (mid != null && hy + 1 < wallTop && world.isAir(mid[0] + ox, hy + 1, mid[1] + oz)) {
                    world.sign(mid[0] + ox, hy + 1, mid[1] + oz,
                            "minecraft:birch_wall_sign[facing=" + facing(ox, oz) + ",waterlogged=false]",
                            fr ? new String[]{"", "URGENCES", "", ""} : new String[]{"", "EMERGENCY", "", ""},
                            "red");
                }
                parkService(d, floorY0, 0, depth * 0.55, ox, oz, VehicleType.AMBULANCE, false);
                // A big white H on blue, high on the wall beside the entrance.
                double hu = Math.min(len / 2 - 3, half + 4);
                int top = wallTop - 1;
                if (hu > half + 2 && top - 7 > hy + 1) {
                    String[] glyph = {"#...#", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"};
                    for (int row = 0; row < 7; row++) for (int col = -3; col <= 3; col++) {
                        int[] c = wallCell(b, d, hu + col);
                        if (c == null) continue;
                        // The blue field is 7 wide around a 5-wide glyph.
                        boolean on = col >= -2 && col <= 2 && glyph[row].charAt(col + 2) == '#';
                        world.set(c[0], top - row, c[1], on ? "minecraft:white_concrete" : "minecraft:blue_concrete");
                    }
                }
            }
            default -> { }
        }
    }

    /** Park a service vehicle in front of the door on the first standing
     *  ground near floor level, nose out or along the facade. */
    private void parkService(double[] d, int floorY0, double along, double out, int ox, int oz,
                             VehicleType type, boolean noseOut) {
        double x = d[0] + d[4] * along + ox * out, z = d[1] + d[5] * along + oz * out;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int gy = Integer.MIN_VALUE;
        // The vehicle goes on the first solid block, searching from two above the floor down to
        // four below, that has two air blocks over it; otherwise it is not parked.
        for (int y = floorY0 + 2; y >= floorY0 - 4; y--) {
            if (!world.isAir(bx, y, bz) && world.isAir(bx, y + 1, bz) && world.isAir(bx, y + 2, bz)) {
                gy = y;
                break;
            }
        }
        if (gy == Integer.MIN_VALUE) return;
        servicesParked++;
        // atan2(-x, z) turns a direction into Minecraft yaw, where 0 faces +z. Nose out means
        // along the outward normal; otherwise the vehicle faces along the edge.
        float yaw = noseOut ? (float) Math.toDegrees(Math.atan2(-ox, oz))
                : (float) Math.toDegrees(Math.atan2(-d[4], d[5]));
        world.mob("realworldmc:car", x, gy + 1, z, yaw, type.spawnData());
    }

    /** Counts of styled service buildings and of parked service vehicles. */
    public static int servicesStyled, servicesParked;

    /** Horizontal directions and their offsets, clockwise from north. */
    private static final String[] DIRS = {"north", "east", "south", "west"};
    private static final int[][] DV = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /** Index into DIRS of a block state's facing, or -1. */
    private static int dirIndex(String st) {
        int i = st.indexOf("facing=");
        if (i < 0) return -1;
        // 7 is the length of "facing="; the direction is the run of letters that follows it.
        int e = i + 7;
        while (e < st.length() && Character.isLetter(st.charAt(e))) e++;
        String f = st.substring(i + 7, e);
        for (int k = 0; k < 4; k++) if (DIRS[k].equals(f)) return k;
        return -1;
    }

    /** The bottom-half stair state at (x, y, z), or null. */
    private String stairAt(int x, int y, int z) {
        String st = world.getState(x, y, z);
        return st.contains("_stairs") && st.contains("half=bottom") ? st : null;
    }

    /**
     * Turn a roof stair into a corner piece where it meets a perpendicular
     * stair behind or in front of it, so hips and valleys close.
     */
    private void shapeStairs(int x, int y, int z) {
        String st = stairAt(x, y, z);
        if (st == null) return;
        int f = dirIndex(st);
        if (f < 0) return;

        int ccw = (f + 3) % 4;
        String shape = "straight";
        // Outer corner: a perpendicular stair behind it.
        String behind = stairAt(x + DV[f][0], y, z + DV[f][1]);
        int bf = behind == null ? -1 : dirIndex(behind);
        // DIRS is clockwise, so equal parity means parallel stairs; only a perpendicular stair
        // behind this one makes it an outer corner. (f + 3) % 4 is the counter-clockwise
        // neighbour, which decides between left and right.
        if (bf >= 0 && bf % 2 != f % 2 && canTakeShape(x, y, z, f, (bf + 2) % 4)) {
            shape = bf == ccw ? "outer_left" : "outer_right";
        } else {
            // Inner corner: a perpendicular stair in front of it.
            String front = stairAt(x - DV[f][0], y, z - DV[f][1]);
            int ff = front == null ? -1 : dirIndex(front);
            if (ff >= 0 && ff % 2 != f % 2 && canTakeShape(x, y, z, f, ff)) {
                shape = ff == ccw ? "inner_left" : "inner_right";
            }
        }
        if (!shape.equals("straight")) {
            // The replace works because every stair placed by stairs() is written with
            // shape=straight.
            world.set(x, y, z, st.replace("shape=straight", "shape=" + shape));
        }
    }

    /** The one case to refuse: a stair pointing straight into another stair. */
    private boolean canTakeShape(int x, int y, int z, int facing, int face) {
        String n = stairAt(x + DV[face][0], y, z + DV[face][1]);
        return n == null || dirIndex(n) != facing;
    }

    /**
     * Dormers on long axis-aligned edges of a pitched roof: a glazed gable set
     * into the slope, one on an edge, two on a long one.
     */
    private void dormers(Building b, int wallTop, double[] heights, String roof) {
        double[][] r = b.ring;
        String wall = b.style.wall;
        for (int k = 0; k + 1 < r.length; k++) {
            double ex = r[k + 1][0] - r[k][0], ez = r[k + 1][1] - r[k][1];
            double len = Math.hypot(ex, ez);
            // Edges shorter than 7 m get no dormer. From 14 m there are two, at the thirds;
            // otherwise one, at the midpoint.
            if (len < 7 * scale) continue;
            // Only edges that actually run along the two slope axes, so the
            // dormer type is one of the two and never ambiguous.
            boolean alongX = Math.abs(ez) < 0.2 * len;
            boolean alongZ = Math.abs(ex) < 0.2 * len;
            if (!alongX && !alongZ) continue;
            int ax = alongX ? (int) Math.signum(ex) : 0;
            int az = alongZ ? (int) Math.signum(ez) : 0;
            int n = len >= 14 * scale ? 2 : 1;
            for (int j = 1; j <= n; j++) {
                double t = len * j / (n + 1);
                double px = r[k][0] + ex * t / len, pz = r[k][1] + ez * t / len;
                // one step inwards, along the perpendicular
                int ox = alongX ? 0 : 1, oz = alongX ? 1 : 0;
                int cx = (int) Math.floor(px - ox * 0.5), cz = (int) Math.floor(pz - oz * 0.5);
                // The probe cell is half a block to one side of the edge. If it is outside, or its
                // outward neighbour is inside, the probe switches to the other side.
                if (!b.in(cx, cz) || b.in(cx + ox, cz + oz)) {
                    ox = -ox;
                    oz = -oz;
                    cx = (int) Math.floor(px - ox * 0.5);
                    cz = (int) Math.floor(pz - oz * 0.5);
                }
                if (!b.in(cx, cz) || b.in(cx + ox, cz + oz) || !b.in(cx - ox, cz - oz)) continue;
                int li = (cz - b.z0) * b.w + (cx - b.x0);
                int ii = (cz - oz - b.z0) * b.w + (cx - ox - b.x0);
                // Needs a real slope to hang off: low at the eaves, clearly
                // rising behind.
                if (heights[li] < 1.0 && heights[ii] > heights[li] + 0.5
                        && b.in(cx - ax, cz - az) && b.in(cx + ax, cz + az)) {
                    int y0 = wallTop + 1;
                    // Glazed front between two cheeks, with a small gable
                    // roof over it.
                    String pane = "minecraft:glass_pane" + (ax != 0
                            ? "[east=true,west=true,north=false,south=false,waterlogged=false]"
                            : "[east=false,west=false,north=true,south=true,waterlogged=false]");
                    world.set(cx, y0, cz, pane);
                    world.set(cx - ax, y0, cz - az, wall);
                    world.set(cx + ax, y0, cz + az, wall);
                    world.set(cx - ax, y0 + 1, cz - az, stairs(roof, ax, az, false));
                    world.set(cx + ax, y0 + 1, cz + az, stairs(roof, -ax, -az, false));
                    world.set(cx, y0 + 1, cz, roof);
                    String slab = Materials.slabOf(roof);
                    if (slab != null && world.isAir(cx, y0 + 2, cz)) {
                        world.set(cx, y0 + 2, cz, slab);
                    }
                    // Close the dormer at the back.
                    for (int y = y0; y <= y0 + 1; y++) if (world.isAir(cx - ox, y, cz - oz)) {
                        world.set(cx - ox, y, cz - oz, roof);
                    }
                }
            }
        }
    }

    /**
     * A chimney near one end of the roof along its main axis, stepped off the
     * ridge line where possible and never on the eaves line.
     */
    private void chimney(Building b, int wallTop, double[] heights) {
        double[] ax = b.mainAxis();
        double[] c = Raster.centroid(b.ring);
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE;
        for (double[] q : b.ring) {
            double u = (q[0] - c[0]) * ax[0] + (q[1] - c[1]) * ax[1];
            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
        }
        // Roofs shorter than 5 blocks along the axis get none.
        if (umax - umin < 5) return;
        // The chimney goes 1.8 blocks in from one end of the main axis; which end is fixed per
        // building.
        double u = Architecture.rnd(b.f.id, 12) < 0.5 ? umin + 1.8 : umax - 1.8;
        int x = (int) Math.floor(c[0] + ax[0] * u);
        int z = (int) Math.floor(c[1] + ax[1] * u);
        // Step to one side of the axis when that stays inside.
        double side = Architecture.rnd(b.f.id, 13) < 0.5 ? 1 : -1;
        int sx = (int) Math.floor(c[0] + ax[0] * u - ax[1] * side);
        int sz = (int) Math.floor(c[1] + ax[1] * u + ax[0] * side);
        if (b.in(sx, sz) && !isEdge(b, sx, sz)) {
            x = sx;
            z = sz;
        }
        if (!b.in(x, z) || isEdge(b, x, z)) return;
        int i = (z - b.z0) * b.w + (x - b.x0);
        // The chimney rises two blocks above the highest point of its cell's roof surface.
        int top = wallTop + (int) Math.ceil(heights[i]) + 2;        // 2 blocks above the roof surface
        String block = b.region == Architecture.Region.MONTAGNE
                ? "minecraft:cobblestone" : "minecraft:bricks";
        for (int y = wallTop + 1; y <= top; y++) world.set(x, y, z, block);
        // The cap; with the mod the cowl follows the heating fuel from the DPE.
        world.set(x, top + 1, z, modBlocks
                ? "realworldmc:cheminee[fuel=" + fuel(b) + "]"
                : "minecraft:stone_brick_slab[type=bottom,waterlogged=false]");
        if (Architecture.rnd(b.f.id, 14) < 0.3 && world.isAir(x, top + 2, z)) {
            world.set(x, top + 2, z, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
        }
    }

    /** Chimney cowl kind from the DPE heating fuel: 0 unknown, 1 wood, 2 oil,
     *  3 gas, 4 anything else. */
    static int fuel(Building b) {
        String h = b.f.tag("dpe:chauffage");
        return h == null ? 0 : switch (h) {
            case "bois" -> 1;
            case "fioul" -> 2;
            case "gaz" -> 3;
            default -> 4; // electricity, heat pump, district heating, coal...
        };
    }

    /**
     * Solar panels on a pitched roof when the DPE tags them: on the largest
     * slope facing one way, closest to its centre first; up to 16 for
     * photovoltaics, 3 otherwise.
     */
    private void solarPitched(Building b, int wallTop, double[] heights) {
        String kind = b.f.tag("dpe:solaire");
        if (kind == null) return;
        // Example: count 200 gives 16 panels, count 40 gives 5, and count 10 gives 4.
        int max = "pv".equals(kind) ? Math.min(16, Math.max(4, b.count / 8)) : 3;
        double hmax = 0;
        for (double h : heights) hmax = Math.max(hmax, h);
        if (hmax < 1.5) return;                    // too shallow a roof for panels
        // Largest run of interior cells sloping down in each direction.
        int[][] dirs = {{0, 1}, {-1, 0}, {1, 0}};   // preferred first: order breaks ties
        List<int[]> best = List.of();
        for (int[] d : dirs) {
            List<int[]> cells = new ArrayList<>();
            // Scanning from 1 to size - 2 keeps the neighbour indices j and k inside the grid.
            for (int lz = 1; lz < b.h - 1; lz++) for (int lx = 1; lx < b.w - 1; lx++) {
                int i = lz * b.w + lx;
                int j = (lz + d[1]) * b.w + (lx + d[0]);
                int k = (lz - d[1]) * b.w + (lx - d[0]);
                // The cell and both its neighbours along the slope in the
                // footprint.
                if (!b.cells[i] || !b.cells[j] || !b.cells[k]) continue;
                int x = b.x0 + lx, z = b.z0 + lz;
                if (nearEdge(b, x, z, 1)) continue;
                // The cell slopes down toward +d, and stays between 25% and 80% of the peak to
                // keep off the eaves and the ridge.
                if (heights[j] < heights[i] && heights[k] >= heights[i]
                        && heights[i] >= hmax * 0.25 && heights[i] <= hmax * 0.8) {
                    cells.add(new int[]{x, z, i});
                }
            }
            // A plane, not a sliver: only switch direction for a clearly
            // larger run.
            if (cells.size() > best.size() * 1.3) best = cells;
        }
        if (best.isEmpty()) return;
        // Most central placement first.
        double cx = 0, cz = 0;
        for (int[] c : best) {
            cx += c[0];
            cz += c[1];
        }
        cx /= best.size();
        cz /= best.size();
        double fx = cx, fz = cz;
        List<int[]> sorted = new ArrayList<>(best);
        // List.sort is stable, so cells at equal distance keep their scan order.
        sorted.sort(Comparator.comparingDouble(c -> Math.hypot(c[0] - fx, c[1] - fz)));
        int placed = 0;
        for (int[] c : sorted) {
            if (placed >= max) break;
            int x = c[0], z = c[1];
            // Sit it on the first solid block going down from above the roof.
            int y = wallTop + (int) Math.ceil(heights[c[2]]) + 2;
            while (y > wallTop) {
                if (world.isAir(x, y, z)) {
                    y--;
                    continue;
                }
                if (world.isAir(x, y + 1, z)) {
                    world.set(x, y + 1, z, "minecraft:daylight_detector[inverted=false,power=0]");
                    placed++;
                }
                break;
            }
        }
    }

    /**
     * A church steeple: a square tower at the west end of the nave, rising to
     * 1.5x the nave, with belfry openings and a bell, topped by a spire of the
     * roof material or, in Alsace and the mountains, a copper onion dome, and
     * a lightning rod.
     */
    private void steeple(Building b, int floorY0, int naveTop, String wall) {
        double[] ax = b.mainAxis();
        double[] c = Raster.centroid(b.ring);
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE;
        double vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
        for (double[] q : b.ring) {
            double u = (q[0] - c[0]) * ax[0] + (q[1] - c[1]) * ax[1];
            double v = -(q[0] - c[0]) * ax[1] + (q[1] - c[1]) * ax[0];
            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
            vmin = Math.min(vmin, v);
            vmax = Math.max(vmax, v);
        }
        // Tower side: about half the nave's width, at least 3 blocks and at
        // most 8 m.
        int side = (int) Math.max(3, Math.min(8 * scale, Math.round((vmax - vmin) * 0.55)));
        if (umax - umin < side * 1.6) return;
        // At the west end of the nave.
        boolean westAtMin = ax[0] > 0;
        double u0 = westAtMin ? umin : umax - side;
        double u1 = u0 + side;
        double vc = (vmin + vmax) / 2;
        double v0 = vc - side / 2.0, v1 = vc + side / 2.0;
        // The tower is 1.5 times the nave's height above the floor, and at least 4 above the nave.
        // Example: floor 64 and nave 80 give 88.
        int towerTop = Math.max(naveTop + 4,
                floorY0 + (int) Math.round((naveTop - floorY0) * 1.5));
        String roof = b.roofBlock;
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            if (!b.cells[lz * b.w + lx]) continue;
            int x = b.x0 + lx, z = b.z0 + lz;
            double px = x + 0.5 - c[0], pz = z + 0.5 - c[1];
            double u = px * ax[0] + pz * ax[1];
            double v = -px * ax[1] + pz * ax[0];
            if (u < u0 || u > u1 || v < v0 || v > v1) continue;
            double d = Math.min(Math.min(u - u0, u1 - u), Math.min(v - v0, v1 - v));
            // Cells within one block of the tower edge form the shell; the inside is cleared as
            // air through the nave.
            boolean shell = d < 1.0;
            for (int y = floorY0 + 1; y <= towerTop; y++) {
                String bl = shell ? wall : "minecraft:air";
                // Belfry openings: dark oak fences in the middle of each face
                // near the top.
                if (shell && y >= towerTop - 3 && y <= towerTop - 1) {
                    double du = Math.abs(u - (u0 + u1) / 2), dv = Math.abs(v - vc);
                    if (d >= 0 && Math.abs(du > dv ? v - vc : u - (u0 + u1) / 2) < 1) {
                        bl = "minecraft:dark_oak_fence";
                    }
                }
                world.set(x, y, z, bl);
            }
            // The cap: a copper onion dome in Alsace and the mountains, a
            // spire of the roof block elsewhere, each with a lightning rod.
            boolean onion = b.region == Architecture.Region.ALSACE
                    || b.region == Architecture.Region.MONTAGNE;
            if (onion) {
                double rmax = side / 2.0 + 0.8, H = side * 1.6;
                double dc = side / 2.0 - d;
                // dc is the square distance from the tower centre, compared with the radius of the
                // dome profile at each height.
                for (int y = towerTop + 1; y <= towerTop + (int) Math.ceil(H) + 2; y++) {
                    double t = (y - towerTop) / H;    // 1 at the point
                    double r = t < 0.6
                            ? rmax * (0.55 + 0.45 * Math.sin(Math.PI * t / 0.6 * 0.9))
                            : rmax * Math.max(0, (1 - t) / 0.4) * 0.9;
                    if (t > 1.0 && dc < 0.6) {
                        world.set(x, y, z, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
                    } else if (dc <= r) {
                        world.set(x, y, z, "minecraft:weathered_cut_copper");
                    }
                }
            } else {
                // The spire rises toward the middle. Example: shell cells (d = 0) get 2 blocks and
                // d = 1 gets 5.
                int spire = (int) Math.round((d + 0.5) * 3.2);
                for (int y = towerTop + 1; y <= towerTop + spire; y++) {
                    world.set(x, y, z, roof);
                }
                if (d >= side / 2.0 - 1) {
                    world.set(x, towerTop + spire + 1, z, "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]");
                }
            }
        }
        // A bell in the middle of the belfry.
        double uc = (u0 + u1) / 2;
        int bx = (int) Math.floor(c[0] + uc * ax[0] - vc * ax[1]);
        int bz = (int) Math.floor(c[1] + uc * ax[1] + vc * ax[0]);
        int by = towerTop - 3;
        // The bell goes in the middle of the belfry, three below the tower top, on a plank block.
        if (side >= 3 && b.in(bx, bz) && by > floorY0 + 2 && world.isAir(bx, by, bz)) {
            world.set(bx, by - 1, bz, "minecraft:dark_oak_planks");
            world.set(bx, by, bz, "minecraft:bell[attachment=floor,facing=north,powered=false]");
        }
    }

    private boolean isEdge(Building b, int x, int z) {
        for (int[] d : N4) if (!b.in(x + d[0], z + d[1])) return true;
        return false;
    }

    /**
     * Per-cell roof surface height above the wall top (in blocks, 0..roofH).
     * Shapes: gabled, saltbox and gambrel slope away from a ridge along the
     * main axis, skillion slopes one way, round is an arch across the axis,
     * dome and onion a revolved dome, mansard has steep side bands and a flat
     * top, and every other shape rises with distance from the perimeter.
     */
    private void computeRoofHeights(Building b, int roofH, double[] out) {
        String shape = b.roofShape;
        // Slope direction: OSM's roof:direction (degrees clockwise from north,
        // or a compass letter) on skillion roofs, else the building's long axis.
        double[] axis = b.mainAxis();
        double nx = -axis[1], nz = axis[0];       // slope across the ridge
        String dir = b.f.tag("roof:direction");
        if (dir != null && "skillion".equals(shape)) {
            // The value first goes through Building.meters as a number; if that yields null, a
            // single compass letter is tried. Anything else leaves the long-axis slope in place.
            Double deg = Building.meters(dir);
            if (deg == null)
                deg = switch (dir.toUpperCase(java.util.Locale.ROOT)) {
                    case "N" -> 0.0;
                    case "E" -> 90.0;
                    case "S" -> 180.0;
                    case "W" -> 270.0;
                    default -> null;
                };
            if (deg != null) {
                // North is -z, so a bearing of 0 gives the slope vector (0, -1) and 90 gives (1,
                // 0). The skillion height then grows toward that bearing.
                nx = Math.sin(Math.toRadians(deg));
                nz = -Math.cos(Math.toRadians(deg));
            }
        }
        double[] c = Raster.centroid(b.ring);
        List<double[][]> edges = b.edges();
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE, rmax = 0;
        for (double[] q : b.ring) {
            double u = (q[0] - c[0]) * nx + (q[1] - c[1]) * nz;
            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
            rmax = Math.max(rmax, Math.hypot(q[0] - c[0], q[1] - c[1]));
        }
        double dmax = Math.max(0.5, (umax - umin) / 2.0);

        // distance-to-edge field, for the mansard and perimeter-based shapes
        double[] dist = new double[out.length];
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            int i = lz * b.w + lx;
            if (!b.cells[i]) continue;
            double px = b.x0 + lx + 0.5, pz = b.z0 + lz + 0.5;
            double d = Double.MAX_VALUE;
            for (double[][] e : edges) d = Math.min(d, Raster.distSeg(px, pz, e[0], e[1]));
            dist[i] = d;
        }

        double uc = (umin + umax) / 2, hw = Math.max(0.5, (umax - umin) / 2.0);
        for (int lz = 0; lz < b.h; lz++) for (int lx = 0; lx < b.w; lx++) {
            int i = lz * b.w + lx;
            if (!b.cells[i]) continue;
            double px = b.x0 + lx + 0.5, pz = b.z0 + lz + 0.5;
            double u = (px - c[0]) * nx + (pz - c[1]) * nz - uc;  // -hw..hw
            double d;
            switch (shape) {
                case "gabled", "saltbox", "gambrel" ->
                    d = 1 - (Math.abs(u) - 0.5) / Math.max(0.5, hw - 0.5);
                case "skillion" -> d = (u + hw) / (2 * hw);
                case "round" -> {
                    double t = u / hw;
                    d = Math.sqrt(Math.max(0, 1 - t * t));
                }
                case "dome", "onion" -> {                // surface of a revolved dome
                    double r = Math.hypot(px - c[0], pz - c[1]) / Math.max(0.5, rmax);
                    d = Math.sqrt(Math.max(0, 1 - r * r));
                }
                case "mansard" -> {
                    double band = 2.5 * scale;           // steep side bands
                    // The mansard reaches full height once a cell is band (or dmax, whichever is
                    // smaller) away from the nearest edge. Cells beyond that form the flat top.
                    d = Math.min(1, (dist[i] - 0.5) / Math.max(0.5, Math.min(band, dmax))); // flat top emerges near the middle
                }
                // Hipped, pyramidal and any unlisted shape rise with distance to the nearest edge
                // and reach the peak at dmax, which is half the footprint's extent across the
                // slope direction.
                default -> d = Math.min(1, (dist[i] - 0.5) / Math.max(0.5, dmax - 0.5));
            }
            // d is clamped to 0..1 before scaling, so a roof surface never drops below the wall
            // top or goes above roofH.
            out[i] = Math.max(0, Math.min(1, d)) * roofH;
        }
    }

}
