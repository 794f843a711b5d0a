/*
 * Decides how each mapped building looks in two stages. classify reads the type tag, BD TOPO
 * attributes, a point-of-interest tag and footprint geometry to choose a Kind. style then derives
 * the roof shape, roof and wall heights, a wall recipe, a FacadeStyle and a roof block, and writes
 * them back onto the Building. regionOf maps a coordinate and elevation to a Region, whose
 * weighted recipes, roof list, pitch, stone and shutter settings feed style. Every random choice
 * comes from rnd, keyed by the building's feature id plus a fixed salt, so the same building gets
 * the same look on every run. classify sets b.store, which style later reads, so classify must run
 * first and its result must be stored in b.kind.
 */
package realworld.gen;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import realworld.data.BdTopo;
import realworld.geo.Countries;
import realworld.geo.Raster;

/** Building classification and facade styling from footprint, adjacency and declared attributes. */
public final class Architecture {
    static final String SLATE = "minecraft:deepslate_tiles";
    static final String TILE = "minecraft:bricks";
    static final String FLAT_TILE = "minecraft:red_nether_bricks";
    static final String CANAL_TILE = "minecraft:polished_granite";
    static final String ZINC = "minecraft:polished_andesite";
    static final String SHINGLE = "minecraft:spruce_planks";
    static final String METAL = "minecraft:andesite";
    static final String FLAT = "minecraft:gray_concrete";
    static final String TIMBER = "minecraft:dark_oak_planks";

    private Architecture() {}

    /**
     * classify never returns OTHER, because its geometry fallback always replaces it. style still
     * handles OTHER, treating it like a house for pitch and a town recipe for walls.
     */
    public enum Kind { HOUSE, TERRACED, APARTMENTS, SHOP, CHURCH, PUBLIC, INDUSTRIAL, FARM, ANNEX, OTHER }

    /** Coherent material recipe – picked as a unit, not mixed block by block. */
    record Recipe(String wall, String timber, String corner, String plinth, int weight) {}
    /**
     * Shorthand for a plain wall recipe. null in the timber, corner and plinth slots means the
     * facade draws none of those blocks.
     */
    static Recipe r(String wall, int w) { return new Recipe(wall, null, null, null, w); }

    /** A material/roof region. Weighted recipes: a region has families, not single blocks. */
    public enum Region {
        /**
         * The roof list holds slate three times out of four and pick chooses uniformly, so about
         * 75% of default pitched roofs here are slate and 25% are red nether bricks. The house
         * weights total 100, so each weight reads as a percentage.
         */
        NORMANDIE("Normandie", 1.0,
                List.of(new Recipe("minecraft:bricks", null, "minecraft:calcite", null, 30),
                        new Recipe("minecraft:calcite", "minecraft:dark_oak_planks", null, "minecraft:bricks", 25),
                        new Recipe("minecraft:white_terracotta", "minecraft:dark_oak_planks", null, "minecraft:bricks", 10),
                        new Recipe("minecraft:smooth_sandstone", null, null, "minecraft:bricks", 15),
                        new Recipe("minecraft:calcite", null, "minecraft:bricks", null, 10),
                        r("minecraft:white_concrete", 10)),
                List.of(new Recipe("minecraft:bricks", null, "minecraft:calcite", null, 35),
                        new Recipe("minecraft:calcite", "minecraft:dark_oak_planks", null, "minecraft:stone_bricks", 25),
                        new Recipe("minecraft:smooth_sandstone", null, null, "minecraft:stone_bricks", 25),
                        r("minecraft:calcite", 15)),
                List.of("minecraft:deepslate_tiles", "minecraft:deepslate_tiles",
                        "minecraft:deepslate_tiles", "minecraft:red_nether_bricks"), "minecraft:calcite",
                List.of("minecraft:birch_trapdoor", "minecraft:spruce_trapdoor", "minecraft:warped_trapdoor"), 0.45),
        BRETAGNE("Bretagne", 1.0,
                List.of(new Recipe("minecraft:white_concrete", null, "minecraft:tuff_bricks", "minecraft:tuff_bricks", 40),
                        r("minecraft:tuff_bricks", 30),
                        new Recipe("minecraft:smooth_quartz", null, "minecraft:tuff_bricks", null, 30)),
                List.of(r("minecraft:tuff_bricks", 50),
                        new Recipe("minecraft:white_concrete", null, "minecraft:tuff_bricks", null, 50)),
                List.of("minecraft:deepslate_tiles"), "minecraft:tuff_bricks",
                List.of("minecraft:warped_trapdoor", "minecraft:birch_trapdoor"), 0.35),
        NORD("Nord", 0.9,
                List.of(r("minecraft:bricks", 70),
                        new Recipe("minecraft:white_terracotta", null, null, "minecraft:bricks", 15),
                        new Recipe("minecraft:bricks", null, "minecraft:calcite", null, 15)),
                List.of(r("minecraft:bricks", 60),
                        new Recipe("minecraft:bricks", null, "minecraft:calcite", null, 20),
                        r("minecraft:smooth_sandstone", 20)),
                List.of("minecraft:deepslate_tiles", "minecraft:bricks", "minecraft:red_nether_bricks"),
                "minecraft:bricks", List.of("minecraft:spruce_trapdoor", "minecraft:dark_oak_trapdoor"), 0.15),
        /**
         * Highest pitch, 1.3, so roofs rise 1.3 m per metre of half-width until the 9 m cap (14 m
         * for churches). A house with a 6 m half-width gets a 7.8 m rise.
         */
        ALSACE("Alsace", 1.3,
                List.of(new Recipe("minecraft:white_terracotta", "minecraft:dark_oak_planks", null, "minecraft:granite", 30),
                        new Recipe("minecraft:yellow_terracotta", "minecraft:dark_oak_planks", null, "minecraft:granite", 15),
                        new Recipe("minecraft:pink_terracotta", "minecraft:dark_oak_planks", null, "minecraft:granite", 10),
                        new Recipe("minecraft:smooth_sandstone", null, "minecraft:granite", null, 45)),
                List.of(new Recipe("minecraft:smooth_sandstone", null, "minecraft:granite", "minecraft:granite", 60),
                        new Recipe("minecraft:white_terracotta", "minecraft:dark_oak_planks", null, "minecraft:granite", 40)),
                List.of("minecraft:red_nether_bricks", "minecraft:bricks"), "minecraft:granite",
                List.of("minecraft:spruce_trapdoor", "minecraft:dark_oak_trapdoor"), 0.5),
        /**
         * A pitch of 0.35 makes shallow roofs. A 2 m half-width gives only 0.7 m of rise, which
         * style flattens because it is under 0.8 m.
         */
        MEDITERRANEE("Méditerranée", 0.35,
                List.of(r("minecraft:smooth_sandstone", 30), r("minecraft:white_terracotta", 20),
                        r("minecraft:cut_sandstone", 10), r("minecraft:orange_terracotta", 12),
                        r("minecraft:yellow_terracotta", 10), r("minecraft:pink_terracotta", 6),
                        r("minecraft:white_concrete", 12)),
                List.of(r("minecraft:smooth_sandstone", 40), r("minecraft:white_terracotta", 30),
                        r("minecraft:white_concrete", 30)),
                List.of("minecraft:polished_granite"), "minecraft:smooth_sandstone",
                List.of("minecraft:warped_trapdoor", "minecraft:spruce_trapdoor", "minecraft:birch_trapdoor"), 0.7),
        SUD_OUEST("Sud-Ouest", 0.4,
                List.of(r("minecraft:white_concrete", 30), r("minecraft:smooth_sandstone", 30),
                        new Recipe("minecraft:white_terracotta", null, "minecraft:smooth_sandstone", null, 20),
                        r("minecraft:calcite", 20)),
                List.of(r("minecraft:smooth_sandstone", 50), r("minecraft:bricks", 20),
                        r("minecraft:white_concrete", 30)),
                List.of("minecraft:polished_granite", "minecraft:bricks"), "minecraft:smooth_sandstone",
                List.of("minecraft:crimson_trapdoor", "minecraft:warped_trapdoor", "minecraft:spruce_trapdoor"), 0.6),
        PAYS_BASQUE("Pays basque", 0.45,
                List.of(new Recipe("minecraft:white_concrete", "minecraft:crimson_planks", null, "minecraft:stone_bricks", 55),
                        new Recipe("minecraft:white_concrete", "minecraft:dark_oak_planks", null, "minecraft:stone_bricks", 25),
                        r("minecraft:white_concrete", 20)),
                List.of(new Recipe("minecraft:white_concrete", "minecraft:crimson_planks", null, "minecraft:stone_bricks", 50),
                        r("minecraft:white_concrete", 50)),
                List.of("minecraft:polished_granite"), "minecraft:stone_bricks",
                List.of("minecraft:crimson_trapdoor", "minecraft:warped_trapdoor"), 0.85),
        MONTAGNE("Montagne", 0.55,
                List.of(new Recipe("minecraft:spruce_planks", null, null, "minecraft:cobblestone", 50),
                        new Recipe("minecraft:white_concrete", null, null, "minecraft:cobblestone", 30),
                        r("minecraft:cobblestone", 20)),
                List.of(new Recipe("minecraft:white_concrete", null, null, "minecraft:cobblestone", 60),
                        new Recipe("minecraft:spruce_planks", null, null, "minecraft:stone_bricks", 40)),
                List.of("minecraft:deepslate_tiles", "minecraft:spruce_planks"), "minecraft:cobblestone",
                List.of("minecraft:spruce_trapdoor"), 0.6),
        /**
         * Fallback for French points that match no other box. It is also the only region whose
         * apartments over 14 m default to a mansard roof.
         */
        CENTRE("France", 0.85,
                List.of(r("minecraft:smooth_sandstone", 30), r("minecraft:white_terracotta", 25),
                        r("minecraft:white_concrete", 20),
                        new Recipe("minecraft:calcite", null, "minecraft:smooth_sandstone", null, 15),
                        r("minecraft:bricks", 10)),
                List.of(r("minecraft:smooth_sandstone", 45), r("minecraft:calcite", 25),
                        r("minecraft:white_concrete", 20), r("minecraft:bricks", 10)),
                List.of("minecraft:deepslate_tiles", "minecraft:bricks", "minecraft:red_nether_bricks"),
                "minecraft:smooth_sandstone", List.of("minecraft:spruce_trapdoor", "minecraft:birch_trapdoor"), 0.35),
        // ---- non-French regions: used for the rest of the world ----
        BENELUX("Benelux", 1.15,
                List.of(r("minecraft:bricks", 55),
                        new Recipe("minecraft:white_terracotta", null, null, "minecraft:bricks", 15),
                        new Recipe("minecraft:bricks", null, "minecraft:calcite", null, 15),
                        r("minecraft:mud_bricks", 15)),
                List.of(r("minecraft:bricks", 45),
                        new Recipe("minecraft:calcite", null, null, "minecraft:stone_bricks", 20),
                        new Recipe("minecraft:bricks", null, "minecraft:calcite", null, 15),
                        r("minecraft:white_concrete", 10), r("minecraft:smooth_sandstone", 10)),
                List.of("minecraft:deepslate_tiles", "minecraft:red_nether_bricks", "minecraft:polished_blackstone_bricks"),
                "minecraft:stone_bricks", List.of("minecraft:spruce_trapdoor", "minecraft:dark_oak_trapdoor"), 0.1),
        SUISSE("Suisse", 0.75,
                List.of(new Recipe("minecraft:white_concrete", null, null, "minecraft:stone_bricks", 30),
                        r("minecraft:smooth_sandstone", 25),
                        new Recipe("minecraft:spruce_planks", null, null, "minecraft:cobblestone", 20),
                        r("minecraft:white_terracotta", 15), r("minecraft:calcite", 10)),
                List.of(r("minecraft:smooth_sandstone", 30), r("minecraft:white_concrete", 25),
                        r("minecraft:white_terracotta", 20), r("minecraft:light_gray_concrete", 15),
                        r("minecraft:calcite", 10)),
                List.of("minecraft:red_nether_bricks", "minecraft:bricks", "minecraft:deepslate_tiles"),
                "minecraft:stone_bricks", List.of("minecraft:warped_trapdoor", "minecraft:crimson_trapdoor", "minecraft:spruce_trapdoor"), 0.55),
        AMERIQUE("Amérique du Nord", 0.5,
                List.of(r("minecraft:white_concrete", 20), r("minecraft:birch_planks", 15),
                        r("minecraft:light_gray_concrete", 15),
                        new Recipe("minecraft:bricks", null, null, null, 20),
                        r("minecraft:oak_planks", 10), r("minecraft:smooth_quartz", 10),
                        r("minecraft:light_blue_terracotta", 5), r("minecraft:yellow_terracotta", 5)),
                List.of(r("minecraft:bricks", 30), r("minecraft:light_gray_concrete", 20),
                        r("minecraft:smooth_sandstone", 15), r("minecraft:white_concrete", 15),
                        r("minecraft:stone_bricks", 10), r("minecraft:terracotta", 10)),
                List.of("minecraft:deepslate_tiles", "minecraft:polished_blackstone_bricks", "minecraft:spruce_planks"),
                "minecraft:stone_bricks", List.of("minecraft:dark_oak_trapdoor", "minecraft:spruce_trapdoor"), 0.3),
        /**
         * Used for every point not assigned a named region. A shutterChance of 0 means no
         * shutters, because rnd never returns a value below 0.
         */
        WORLD("Générique", 0.7,
                List.of(r("minecraft:white_terracotta", 25), r("minecraft:smooth_sandstone", 25),
                        r("minecraft:bricks", 20), r("minecraft:white_concrete", 20),
                        r("minecraft:cut_sandstone", 10)),
                List.of(r("minecraft:smooth_quartz", 20), r("minecraft:white_concrete", 25),
                        r("minecraft:smooth_sandstone", 20), r("minecraft:light_gray_concrete", 15),
                        r("minecraft:stone_bricks", 10), r("minecraft:white_terracotta", 10)),
                List.of("minecraft:bricks", "minecraft:deepslate_tiles"),
                "minecraft:stone_bricks", List.of("minecraft:spruce_trapdoor"), 0),
        ;

        public final String label;
        final double pitch;                 // roof rise per metre of half-width
        /**
         * houses supplies walls for HOUSE, FARM and ANNEX. town supplies walls for TERRACED,
         * APARTMENTS, SHOP, OTHER and PUBLIC. Both go through pickRecipe, which needs a non-empty
         * list.
         */
        final List<Recipe> houses, town;
        /**
         * Picked uniformly by pick, so repeating an entry raises its share.
         */
        final List<String> roofs;
        /**
         * Used for church walls, for public-building corners, plinths and trim, for HIGH-detail
         * apartment trim, and for a stone building:material.
         */
        final String stone;                 // the region's limestone/stone
        final List<String> shutters;
        /**
         * Probability in [0, 1] that a house, terrace, shop or apartment block gets shutters. It
         * is compared against rnd(seed, 7).
         */
        final double shutterChance;

        Region(String label, double pitch, List<Recipe> houses, List<Recipe> town,
               List<String> roofs, String stone, List<String> shutters, double shutterChance) {
            this.label = label;
            this.pitch = pitch;
            this.houses = houses;
            this.town = town;
            this.roofs = roofs;
            this.stone = stone;
            this.shutters = shutters;
            this.shutterChance = shutterChance;
        }
    }

    /**
     * Country-specific regions are checked first, and other known non-French countries go to
     * WORLD. A null country is not sent to WORLD here, so it is judged by the French boxes as long
     * as BD TOPO covers the point. The French boxes overlap and the first match wins. At lat 48.5,
     * lon -1.7 both the BRETAGNE and NORMANDIE boxes hold, and BRETAGNE is returned because it is
     * tested first.
     */
    public static Region regionOf(double lat, double lon, double elevM) {
        String country = Countries.of(lat, lon);
        if (country != null) {
            switch (country) {
                case "BEL", "NLD", "LUX" -> { return Region.BENELUX; }
                // Swiss points above 900 m get the same MONTAGNE look as high French terrain.
                case "CHE" -> { return elevM > 900 ? Region.MONTAGNE : Region.SUISSE; }
                case "USA", "CAN" -> { return Region.AMERIQUE; }
                default -> {}
            }
        }
        if (country != null && !"FRA".equals(country)) return Region.WORLD;
        // Points outside BD TOPO coverage, south of 41° or west of -5.5° fall back to WORLD, even
        // when the country is France or unknown.
        if (!BdTopo.covers(lat, lon) || lat < 41 || lon < -5.5) return Region.WORLD;
        // Altitude is checked before every latitude/longitude box, so a point above 900 m inside
        // the ALSACE box still becomes MONTAGNE.
        if (elevM > 900) return Region.MONTAGNE;
        if (lon > 8.5 && lat < 43.1) return Region.MEDITERRANEE;     // Côte d'Azur
        if (lon < -1.55 && lat > 47.2 && lat < 48.95) return Region.BRETAGNE;
        if (lat > 48.15 && lat < 50.1 && lon >= -1.95 && lon < 1.8) return Region.NORMANDIE;
        if (lat >= 49.4 && lon >= 1.8 && lon <= 4.3) return Region.NORD;
        if (lat > 47.4 && lat < 49.1 && lon > 6.85 && lon < 8.4) return Region.ALSACE;
        if (lat < 43.55 && lat > 42.9 && lon > -1.85 && lon < -0.9) return Region.PAYS_BASQUE;
        // Broad catch-alls after the specific boxes: the south-east below 44.3° goes to
        // MEDITERRANEE and the south-west below 45.6° goes to SUD_OUEST. A longitude of exactly
        // 2.5 matches neither and reaches CENTRE.
        if (lat < 44.3 && lon > 2.5) return Region.MEDITERRANEE;
        if (lat < 45.6 && lon < 2.5) return Region.SUD_OUEST;
        return Region.CENTRE;
    }

    /** Collapse a shop/use/name into a small store taxonomy for signage. */
    static String storeCategory(Building b) {
        // Six or more shops make a mall whatever the tags say. Otherwise the category is tried
        // from the shop tag, then the building type, then keywords in the lower-cased shop name,
        // and finally the footprint size.
        if (b.shopCount >= 6) return "mall";
        // shopType takes precedence over type. An empty string falls to the default arm and yields
        // null, which sends the lookup on to the name checks.
        String ty = b.shopType != null ? b.shopType : b.type != null ? b.type : "";
        String cat = switch (ty) {
            case "supermarket", "convenience", "grocery", "deli", "greengrocer", "frozen_food", "wholesale" -> "supermarket";
            case "doityourself", "hardware", "trade", "paint", "building_materials", "tiles" -> "diy";
            case "garden_centre", "florist" -> "garden";
            case "furniture", "interior_decoration", "bed", "kitchen", "carpet" -> "furniture";
            case "electronics", "computer", "mobile_phone", "hifi", "appliance", "video_games" -> "electronics";
            case "mall", "department_store" -> "mall";
            case "sports", "outdoor", "bicycle" -> "sports";
            case "clothes", "shoes", "fashion", "boutique" -> "fashion";
            default -> null;
        };
        if (cat != null) return cat;
        // String.matches must match the whole name, hence the leading and trailing .* in each
        // pattern. Locale.ROOT keeps lower-casing independent of the machine's locale.
        String n = b.shopName == null ? "" : b.shopName.toLowerCase(Locale.ROOT);
        // A name with "jardin" but no "brico" is a garden centre. Any other hit, including a name
        // containing both words, counts as DIY.
        if (n.matches(".*(brico|jardin|matériaux|materiaux).*"))
            return n.contains("jardin") && !n.contains("brico") ? "garden" : "diy";
        if (n.matches(".*(meuble|mobilier|ameublement|literie|cuisine|canapé|canape).*")) return "furniture";
        if (n.matches(".*(électro|electro|multimédia|multimedia).*")) return "electronics";
        if (n.matches(".*(centre commercial|galerie|mall|shopping).*")) return "mall";
        if (n.matches(".*(sport|décathlon|decathlon).*")) return "sports";
        if (n.matches(".*(hyper|super|market|marché|marche|alimentation|primeur).*")) return "supermarket";
        // big unlabelled commercial box -> supermarket-ish, small -> generic
        double area = Math.abs(Raster.area(b.ring)) / (Building.scaleHint * Building.scaleHint);
        // The area is the ring's absolute raster area divided by scaleHint squared, the same
        // conversion style uses for its areaM2. An untagged footprint over 5000 becomes a
        // supermarket. A shop whose tag matched nothing stays generic at any size.
        if (area > 5000 && b.shopType == null) return "supermarket";
        return "generic";
    }

    /**
     * Resolves the kind in layers, each acting only while the previous layer left OTHER: the type
     * tag, then BD TOPO nature and usage, then the POI tag, then size and height. Later
     * adjustments move buildings between kinds and may set b.store, and b.warehouse is written as
     * a side effect. The caller supplies areaM2 and shared, and shared is compared against 0.05,
     * 0.1 and 0.22.
     */
    public static Kind classify(Building b, double areaM2, double shared, String poi) {
        // A missing type is read as the generic "yes", which no arm below names, so it lands in
        // OTHER.
        String t = b.type == null ? "yes" : b.type;
        Kind k = switch (t) {
            case "church", "cathedral", "chapel", "basilica", "mosque", "synagogue", "temple", "religious" -> Kind.CHURCH;
            case "house", "detached", "semidetached_house", "bungalow", "villa", "cabin", "farmhouse" -> Kind.HOUSE;
            case "terrace", "townhouse" -> Kind.TERRACED;
            case "apartments", "dormitory", "hotel" -> Kind.APARTMENTS;
            case "retail", "commercial", "supermarket", "kiosk", "shop" -> Kind.SHOP;
            case "industrial", "warehouse", "hangar", "manufacture", "factory", "storage_tank", "service", "transportation" -> Kind.INDUSTRIAL;
            case "barn", "farm_auxiliary", "cowshed", "stable", "sty", "greenhouse", "silo", "farm" -> Kind.FARM;
            case "garage", "garages", "shed", "carport", "hut", "roof", "toilets", "allotment_house" -> Kind.ANNEX;
            case "school", "public", "civic", "townhall", "government", "hospital", "university",
                    "college", "kindergarten", "train_station", "sports_hall", "office",
                    "fire_station", "library", "museum" -> Kind.PUBLIC;
            default -> Kind.OTHER;
        };

        // --- BD TOPO attributes for unclassified buildings ---
        if (k == Kind.OTHER) {
            // Nature prefixes are checked before usage, so a nature starting with Eglise makes a
            // church even when usage says Résidentiel.
            String nature = b.f.tag("bdtopo:nature");
            String usage = b.f.tag("bdtopo:usage");
            // parseInt turns a missing or non-numeric count into 0, so only an explicit value of 4
            // or more forces apartments.
            int logements = parseInt(b.f.tag("bdtopo:logements"));
            if (nature != null && (nature.startsWith("Eglise") || nature.startsWith("Chapelle")))
                k = Kind.CHURCH;
            else if (nature != null && (nature.startsWith("Château") || nature.startsWith("Fort") || nature.startsWith("Tour")))
                k = Kind.PUBLIC;
            else if (nature != null && (nature.startsWith("Serre") || nature.startsWith("Silo")))
                k = Kind.FARM;
            else if (usage != null) k = switch (usage) {
                case "Religieux" -> Kind.CHURCH;
                case "Agricole" -> Kind.FARM;
                // Wall height is total height minus roof height. A 12 m building with a 3 m roof
                // has 9 m of wall, which is under 9.5, so with fewer than 4 dwellings it stays a
                // HOUSE.
                case "Résidentiel" -> logements >= 4 || b.heightM - b.roofHeightM >= 9.5 ? Kind.APARTMENTS : Kind.HOUSE;
                // Large, low commercial boxes (over 700 m² and under 13 m) become industrial
                // shells, and they can regain a store category further down.
                case "Commercial et services" -> areaM2 > 700 && b.heightM < 13 ? Kind.INDUSTRIAL : Kind.SHOP;
                case "Industriel" -> Kind.INDUSTRIAL;
                case "Annexe" -> Kind.ANNEX;
                case "Sportif" -> Kind.PUBLIC;
                default -> Kind.OTHER;          // 'Indifférenciée': fall through to geometry
            };
            // Only takes effect when usage was null or unmatched and therefore left OTHER.
            if (k == Kind.OTHER && nature != null && nature.startsWith("Industriel")) k = Kind.INDUSTRIAL;
        }

        // --- geometry fallbacks for generic "yes" tags ---
        if (k == Kind.OTHER && poi != null) {
            // Only an exact place_of_worship tag makes a church, while the civic amenities match
            // by prefix. Any other POI on an otherwise unclassified building is taken as a shop.
            if (poi.equals("amenity=place_of_worship")) k = Kind.CHURCH;
            else if (poi.startsWith("amenity=townhall") || poi.startsWith("amenity=school")
                    || poi.startsWith("amenity=hospital") || poi.startsWith("amenity=college")
                    || poi.startsWith("amenity=university")) k = Kind.PUBLIC;
            else k = Kind.SHOP;
        }
        // Every branch below assigns a kind, so OTHER never survives this block. The order
        // matters: a 20 m² light shed becomes an ANNEX before the barn test is reached. The barn
        // test needs a usage starting with Indiff, 150–700 m², shared under 0.05 and at most 8 m
        // of wall.
        if (k == Kind.OTHER) {
            if (areaM2 < 30 || "yes".equals(b.f.tag("bdtopo:legere")))
                // tiny or light structures are annexes
                k = Kind.ANNEX;
            else if (b.f.tag("bdtopo:usage") != null && b.f.tag("bdtopo:usage").startsWith("Indiff")
                    && areaM2 >= 150 && areaM2 <= 700
                    && shared < 0.05 && b.heightM - b.roofHeightM <= 8)
                k = Kind.FARM;                  // unlabelled detached outbuildings are taken as farm barns
            else if (areaM2 > 700 && b.heightM <= 12) k = Kind.INDUSTRIAL;
            else if (b.heightM - b.roofHeightM >= 10
                    || (b.levels != null && b.levels >= 4)) k = Kind.APARTMENTS;
            else k = Kind.HOUSE;
        }
        // a tall box not tagged as industrial is a shop rather than a shed
        if (k == Kind.INDUSTRIAL && b.heightM >= 16
                && !Set.of("industrial", "warehouse", "hangar", "manufacture", "factory", "storage_tank").contains(t))
            k = Kind.SHOP;
        // Only houses are promoted. For example, shared 0.3 turns a HOUSE into TERRACED, and none
        // of the later steps act on TERRACED.
        if (k == Kind.HOUSE && shared > 0.22) k = Kind.TERRACED;

        // --- civic override: civic uses turn shop/industrial readings into public buildings ---
        boolean civic = b.townhall || b.shopType != null && b.shopType.matches("cinema|theatre|hotel|museum|library")
                || poi != null && poi.matches("amenity=(townhall|school|kindergarten|college|university|hospital|clinic|library|police|fire_station|place_of_worship|community_centre|courthouse)");
        // Operator precedence makes the civic test three alternatives: the townhall flag, a
        // cultural shopType, or a civic amenity POI, each matched against the whole string. A
        // building that already has a store, or is tagged with an industrial type, keeps its shop
        // or industrial kind.
        if (civic && (k == Kind.SHOP || k == Kind.INDUSTRIAL) && b.store == null
                && !Set.of("industrial", "warehouse", "hangar", "manufacture", "factory").contains(t))
            k = Kind.PUBLIC;
        // large shop-polygon -> big box
        if (k == Kind.SHOP && areaM2 > 900) {
            // A shop over 900 m² becomes an industrial shell with a store category. For example,
            // type retail at 1200 m² goes SHOP, then INDUSTRIAL, with a store from storeCategory.
            // The branding block below is then skipped because store is no longer null.
            k = Kind.INDUSTRIAL; b.store = storeCategory(b);
        }
        // store branding: commercial big boxes (BD TOPO 'Commercial et services', retail tags or a
        // shop POI) get a store category and fit-out, but keep the plain-block shell.
        if (k == Kind.INDUSTRIAL && b.store == null && !civic
                && !Set.of("industrial", "warehouse", "hangar", "manufacture", "factory", "storage_tank").contains(t)
                && ("Commercial et services".equals(b.f.tag("bdtopo:usage"))
                    || Set.of("retail", "commercial", "supermarket").contains(t)
                    || "shop".equals(poi))) {
            // Only reached for industrial shells that still lack a store, are not civic, and are
            // not explicitly industrial-typed.
            b.store = storeCategory(b);
        }
        // True only for INDUSTRIAL buildings without a store category. It is set before the final
        // step, which can only turn a SHOP into a HOUSE.
        b.warehouse = k == Kind.INDUSTRIAL && b.store == null;
        // a tiny detached commercial mark with no signage reads as a house
        if (k == Kind.SHOP && poi == null && shared < 0.1 && areaM2 < 150) k = Kind.HOUSE;
        return k;
    }

    /** Bounding boxes {minLat, minLon, maxLat, maxLon} of cities whose mid-rise blocks read as Haussmann. */
    static boolean haussmannCity(double lat, double lon) {
        // Each row is {minLat, minLon, maxLat, maxLon}, and all bounds are inclusive.
        double[][] boxes = {{48.815, 2.225, 48.905, 2.470}, {45.745, 4.815, 45.775, 4.860},
                {43.285, 5.365, 43.305, 5.395}, {44.832, -0.585, 44.848, -0.565},
                {49.437, 1.085, 49.447, 1.105}, {50.630, 3.055, 50.642, 3.075},
                {43.693, 7.255, 43.705, 7.280}, {47.210, -1.565, 47.220, -1.545},
                {48.575, 7.740, 48.590, 7.770}};
        for (double[] bx : boxes)
            if (lat >= bx[0] && lat <= bx[2] && lon >= bx[1] && lon <= bx[3]) return true;
        return false;
    }

    /**
     * Returns 0 for null or unparseable input, including decimal text such as "4.0".
     */
    private static int parseInt(String s) {
        try { return s == null ? 0 : Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Alternating xor-shifts by 33 and 64-bit multiplications spread every input bit across the
     * output, so neighbouring ids and salts give unrelated values. Overflow in the multiplications
     * wraps, as Java long arithmetic does, and is part of the mixing.
     */
    static long mix(long x) {
        x ^= x >>> 33; x *= 0xff51afd7ed558ccdL; x ^= x >>> 33; x *= 0xc4ceb9fe1a85ec53L; x ^= x >>> 33; return x; }
    /**
     * Combines seed and salt, mixes them, keeps the top 53 bits and scales by 2^-53. The result is
     * a double in [0, 1) fixed entirely by the two inputs. Each distinct salt used in style acts
     * as its own independent draw for the same building.
     */
    static double rnd(long seed, int salt) { return (mix(seed * 31 + salt) >>> 11) * (1.0 / (1L << 53)); }
    /**
     * The index is floor(rnd × size), which always lies in 0..size-1 because rnd stays below 1, so
     * the list must be non-empty. Reusing the same seed and salt repeats the same pick.
     */
    static <T> T pick(List<T> l, long seed, int salt) { return l.get((int) (rnd(seed, salt) * l.size())); }
    /**
     * Weighted choice: x is drawn from [0, total) and the weights are subtracted in list order
     * until x goes negative. With NORMANDIE houses (30, 25, 10, 15, 10, 10) and rnd 0.42, x is 42.
     * After subtracting 30 it is 12, after 25 it is -13, so the second recipe is returned. Salt 1
     * is fixed, so a building always gets the same recipe.
     */
    static Recipe pickRecipe(List<Recipe> l, long seed) {
        int total = 0; for (Recipe r : l) total += r.weight;
        double x = rnd(seed, 1) * total;
        for (Recipe r : l) { x -= r.weight; if (x < 0) return r; }
        // Reached only if x never goes negative, for example when every weight is 0.
        return l.get(l.size() - 1);
    }

    /** A recipe implied by a real ``building:material``, reconciled to the region. */
    static Recipe recipeFromMaterial(String m, Region reg, Recipe base) {
        // Returns null when the material is missing or unrecognised, and style then keeps the
        // regional recipe. base is that regional pick, and it is reused wherever the material
        // agrees with it.
        if (m == null) return null;
        return switch (m) {
            case "stone", "sandstone", "limestone", "granite" -> new Recipe(reg.stone, null, null, null, 1);
            // A brick material keeps a regional brick recipe intact. Otherwise it swaps the wall
            // to bricks but keeps base's corner block.
            case "brick" -> base.wall.equals("minecraft:bricks") ? base
                    : new Recipe("minecraft:bricks", null, base.corner, null, 1);
            // A wood material gives half-timbered calcite in NORMANDIE and ALSACE and spruce
            // cladding elsewhere, both on the regional stone plinth.
            case "wood" -> new Recipe(reg == Region.NORMANDIE || reg == Region.ALSACE
                    ? "minecraft:calcite" : "minecraft:spruce_planks",
                    reg == Region.NORMANDIE || reg == Region.ALSACE ? "minecraft:dark_oak_planks" : null, null, reg.stone, 1);
            // Timber framing keeps the base wall only when base already had timber, and calcite
            // otherwise. The plinth is bricks in NORMANDIE and regional stone elsewhere.
            case "timber_framing" -> new Recipe(base.timber != null ? base.wall : "minecraft:calcite",
                    "minecraft:dark_oak_planks", null,
                    reg == Region.NORMANDIE ? "minecraft:bricks" : reg.stone, 1);
            // Plaster or render keeps base when it is neither timbered nor brick. Otherwise it
            // gives a plain rendered wall chosen from the three listed blocks.
            case "plaster", "render" -> base.timber == null && !base.wall.equals("minecraft:bricks")
                    ? base : new Recipe(pick(List.of("minecraft:white_terracotta", "minecraft:smooth_sandstone",
                            "minecraft:calcite"), 0, 0), null, null, null, 1);
            case "concrete", "cement_block" -> new Recipe("minecraft:light_gray_concrete", null, null, null, 1);
            default -> null;
        };
    }

    static String roofFromMaterial(String m, Region reg) {
        // A null or unrecognised material returns null, so style tries roof:colour next.
        if (m == null) return null;
        return switch (m) {
            case "slate" -> "minecraft:deepslate_tiles";
            // Tile colour depends on the region: polished granite in MEDITERRANEE and SUD_OUEST,
            // red nether bricks in NORMANDIE and ALSACE, and bricks elsewhere.
            case "tile", "roof_tiles", "tiles" -> reg == Region.MEDITERRANEE || reg == Region.SUD_OUEST
                    ? "minecraft:polished_granite" : reg == Region.NORMANDIE || reg == Region.ALSACE
                    ? "minecraft:red_nether_bricks" : "minecraft:bricks";
            case "zinc", "metal" -> "minecraft:polished_andesite";
            case "copper" -> "minecraft:oxidized_cut_copper";
            case "concrete" -> "minecraft:gray_concrete";
            case "thatch" -> "minecraft:hay_block";
            case "grass", "plants" -> "minecraft:moss_block";
            default -> null;
        };
    }

    /** Decide roof, height and wall palette. */
    public static void style(Building b, Settings s, double rectangularity, double halfWidthM) {
        // Reads b.kind and b.region, set earlier, plus the rectangularity and halfWidthM figures
        // from the caller. The feature id is the seed, so every random draw below repeats for this
        // building.
        Region reg = b.region;
        long seed = b.f.id;
        Kind k = b.kind;
        // Data attributes beat our guesses: a present roof:shape overrides the heuristic tree.
        boolean dataRoof = b.f.has("roof:height") || b.f.has("bdtopo:hauteur");
        // A roof:shape on a BD TOPO building is only trusted when an Overture roof backs a non-flat shape.
        boolean osmShape = b.f.has("roof:shape")
                && (!b.f.has("bdtopo:hauteur") || b.f.has("overture:roof") && !"flat".equals(b.f.tag("roof:shape")));
        // shape starts as the data roof shape. It is kept when a trusted roof:shape exists or when
        // the tag says flat.
        String shape = b.roofShape;

        // The heuristic tree runs unless osmShape holds or roof:shape is flat, so an explicit flat
        // tag skips it.
        if (!(osmShape || "flat".equals(b.f.tag("roof:shape")))) {
            // A rectangularity of 0.82 or more counts as rectangular, and houses, shops and farms
            // then get gabled rather than hipped roofs.
            boolean rect = rectangularity >= 0.82;
            shape = switch (k) {
                case HOUSE, TERRACED, SHOP, FARM -> rect ? "gabled" : "hipped";
                case CHURCH -> "gabled";
                // Apartments over 24 m get flat roofs, CENTRE apartments over 14 m get a mansard,
                // and all other apartments get hipped roofs.
                case APARTMENTS -> b.heightM > 24 ? "flat"
                        : reg == Region.CENTRE && b.heightM > 14 ? "mansard"
                        : "hipped";
                case PUBLIC -> rect ? "hipped" : "hipped";
                // Industrial and annex roofs stay flat unless the data supplies a roof height of
                // at least 0.8 m.
                case INDUSTRIAL -> dataRoof && b.roofHeightM >= 0.8 ? "gabled" : "flat";
                case ANNEX -> dataRoof && b.roofHeightM >= 0.8 ? rect ? "gabled" : "skillion" : "flat";
                default -> b.roofShape;
            };
            // Building parts keep their data shape even after the heuristic has run.
            if (b.part) shape = b.roofShape;   // exact, possibly curved, roof from the data
        }

        // Wall height never drops below 2.6 m, even when the data roof height is close to the
        // total height.
        double wallH = Math.max(2.6, b.heightM - b.roofHeightM);
        double roofH = b.roofHeightM;
        // With a mapped roof:height, the data value is kept as it is. Otherwise a rise is derived
        // from half-width times a pitch chosen by kind.
        if (!b.f.has("roof:height")) {
            double pitch = switch (k) {
                case CHURCH -> Math.max(1.0, reg.pitch);
                case HOUSE, TERRACED, FARM, SHOP, OTHER -> reg.pitch;
                case APARTMENTS, PUBLIC -> Math.min(0.8, reg.pitch);
                case ANNEX -> 0.35;             // sheds have light shallow pitches
                case INDUSTRIAL -> 0.18;        // low long-span pitches, not quarter-span gables
            };
            // A NORMANDIE house with a 4 m half-width gets 4 × 1.0 = 4 m. An ALSACE church with an
            // 8 m half-width uses max(1.0, 1.3) × 8 = 10.4 m, under the 14 m church cap. An
            // industrial hall with a 15 m half-width gets 15 × 0.18 = 2.7 m. Mansards take the
            // half-width, up to 4.5 m.
            roofH = "flat".equals(shape) ? 0 : "mansard".equals(shape)
                    ? Math.min(4.5, halfWidthM)
                    // roof rise is capped, higher for churches
                    : Math.min(halfWidthM * pitch, k == Kind.CHURCH ? 14 : 9);
            // Low sheds under 4.5 m are squeezed to between 2.4 and 3 m of wall.
            if (k == Kind.ANNEX && b.heightM < 4.5) wallH = Math.max(2.4, Math.min(wallH, 3));
        }
        // Large irregular footprints without a mapped roof height get a capped roof height.
        double areaM2 = Math.abs(Raster.area(b.ring)) / (Building.scaleHint * Building.scaleHint);
        // Only derived heights are capped at 3.5 m. A mapped roof:height is left untouched.
        if (!b.f.has("roof:height") && rectangularity < 0.7 && areaM2 > 250 && !"flat".equals(shape))
            roofH = Math.min(roofH, 3.5);

        // silos and storage tanks get a dome roof
        boolean silo = "silo".equals(b.type) || "storage_tank".equals(b.type)
                || b.f.is("man_made", "silo")
                || b.f.tag("bdtopo:nature") != null && b.f.tag("bdtopo:nature").startsWith("Silo")
                || b.f.is("man_made", "storage_tank");
        // Silos and tanks become domes unless a trusted roof:shape exists. The rise is half the
        // half-width, clamped to 1–4 m, so a 3 m half-width gives 1.5 m.
        if (silo && !osmShape) { shape = "dome"; roofH = Math.max(1, Math.min(halfWidthM * 0.5, 4)); }
        // Any non-flat roof under 0.8 m becomes flat. A MEDITERRANEE house with a 2 m half-width
        // gets 0.7 m and is flattened.
        if (!"flat".equals(shape) && roofH < 0.8) shape = "flat";

        b.roofShape = shape;
        // A flat roof stores a height of 0, so the roof part drops out of the total below.
        b.roofHeightM = "flat".equals(shape) ? 0 : roofH;
        // The total is rebuilt from its parts with at least 2.4 m of wall above minHeightM. For
        // example, minHeightM 0, wall 6 and roof 4 give 10 m, while minHeightM 5 with wall 6 gives
        // 5 + 2.4 + roof.
        b.heightM = b.minHeightM + Math.max(wallH - b.minHeightM, 2.4) + b.roofHeightM;
        // Keeps a part that starts above ground at least 2 m taller than its base.
        if (b.minHeightM > 0 && b.heightM < b.minHeightM + 2)
            b.heightM = b.minHeightM + 2;

        // Churches use regional stone, or calcite in NORMANDIE. Public buildings keep a town wall
        // but take stone corners and plinth. Industrial shells are light grey or white concrete at
        // even odds.
        Recipe rec = switch (k) {
            case HOUSE, FARM -> pickRecipe(reg.houses, seed);
            case TERRACED -> pickRecipe(reg.town, seed);
            case APARTMENTS, SHOP, OTHER -> pickRecipe(reg.town, seed);
            case CHURCH -> new Recipe(reg == Region.NORMANDIE ? "minecraft:calcite" : reg.stone, null, null, null, 1);
            case PUBLIC -> { Recipe cr = pickRecipe(reg.town, seed); yield new Recipe(cr.wall, null, reg.stone, reg.stone, 1); }
            case INDUSTRIAL -> new Recipe(rnd(seed, 3) < 0.5
                    ? "minecraft:light_gray_concrete" : "minecraft:white_concrete", null, null, null, 1);
            // Annexes are spruce-clad 35% of the time. Otherwise they borrow only the wall block
            // of a house recipe.
            case ANNEX -> rnd(seed, 3) < 0.35 ? r("minecraft:spruce_planks", 1)
                    : new Recipe(pickRecipe(reg.houses, seed).wall, null, null, null, 1);
        };
        // the building's real material rules over the regional recipe (except industrial
        // shells and churches)
        if (k != Kind.INDUSTRIAL && k != Kind.CHURCH) {
            // A recognised building:material replaces the regional recipe for every kind except
            // industrial and church.
            Recipe m = recipeFromMaterial(b.f.tag("building:material"), reg, rec);
            if (m != null) rec = m;
        }
        // a mapped facade colour only re-picks the wall for buildings without BD TOPO heights
        String colour = b.f.tag("building:colour");
        String wall = rec.wall;
        // A parseable colour maps to the nearest wall block, but only when the building has no BD
        // TOPO height.
        if (colour != null && Materials.parseColour(colour) != null && !b.f.has("bdtopo:hauteur")) {
            int[] c = Materials.parseColour(colour);
            wall = Materials.nearestWall(c[0], c[1], c[2]);
        }

        FacadeStyle st = new FacadeStyle(wall);
        double sc = s.scale;
        // Sizes scale with s.scale and are rounded to whole blocks. At scale 1, floors are 3 high
        // and windows are 1 wide and 2 tall for houses, terraces and shops (1 tall for others),
        // repeating every 3. At scale 2 the values are 6, 2, 3 and 6.
        st.floorHeight = Math.max(2, (int) Math.round(3 * sc));
        st.windowWidth = Math.max(1, (int) Math.round(1.1 * sc));
        st.windowHeight = Math.max(1, (int) Math.round((k == Kind.HOUSE || k == Kind.TERRACED || k == Kind.SHOP ? 1.6 : 1.4) * sc));
        // The period always exceeds the window width by at least one, leaving a wall column
        // between windows.
        st.windowPeriod = Math.max(st.windowWidth + 1, (int) Math.round(3 * sc));
        // At LOW detail the recipe's timber, corner and plinth are dropped, along with every
        // detail-gated step below. That covers shutters, era changes, store fronts, Haussmann and
        // glass offices, fascias, apartment doors, eaves, dormers and chimneys.
        boolean detail = s.detail != Settings.Detail.LOW;
        if (detail) {
            st.timber = rec.timber;
            st.corner = rec.corner;
            st.plinth = rec.plinth;
        }

        // Per-kind adjustments. CHURCH, INDUSTRIAL, FARM and ANNEX also force b.levels to 1.
        switch (k) {
            case APARTMENTS -> {
                // Stone trim is added only at HIGH detail and only on walls that are not concrete.
                if (s.detail == Settings.Detail.HIGH && !wall.contains("concrete")) st.trim = reg.stone;
            }
            case SHOP -> {
                st.shopfront = true;
            }
            case CHURCH -> {
                // Church windows are spaced wider, every 4 blocks at scale 1 and never fewer than
                // 3, and are glazed light blue.
                st.windowPeriod = Math.max(3, (int) Math.round(4 * sc));
                st.window = "minecraft:light_blue_stained_glass_pane";
                b.levels = 1;
            }
            case PUBLIC -> {
                st.windowWidth = Math.max(1, (int) Math.round(1.6 * sc));
                st.windowPeriod = Math.max(st.windowWidth + 1, (int) Math.round(3.5 * sc));
                if (s.detail == Settings.Detail.HIGH) st.trim = reg.stone;
            }
            case INDUSTRIAL -> {
                st.stripe = wall.equals("minecraft:white_concrete")
                        ? "minecraft:light_gray_concrete" : "minecraft:andesite";
                // Plain industrial shells get high windows, and branded stores do not.
                st.highWindows = b.store == null;
                if (b.store != null && detail) {
                    // big-box store: light facade, coloured fascia, tall front windows
                    st.storeFront = true;
                    // Store shells are repainted white concrete or quartz. The fascia colour
                    // follows the storeCategory result, with cyan for generic or any unlisted
                    // value.
                    st.wall = rnd(seed, 31) < 0.5 ? "minecraft:white_concrete" : "minecraft:smooth_quartz";
                    st.stripe = "minecraft:light_gray_concrete";
                    st.shopBand = switch (b.store) {
                        case "supermarket" -> "minecraft:red_concrete";
                        case "diy" -> "minecraft:orange_concrete";
                        case "garden" -> "minecraft:green_concrete";
                        case "furniture" -> "minecraft:blue_concrete";
                        case "electronics" -> "minecraft:black_concrete";
                        case "mall" -> "minecraft:gray_concrete";
                        case "sports" -> "minecraft:light_blue_concrete";
                        case "fashion" -> "minecraft:magenta_concrete";
                        default -> "minecraft:cyan_concrete";
                    };
                }
                st.windowPeriod = Math.max(3, (int) Math.round(5 * sc));
                st.floorsHint = 1;
                b.levels = 1;
            }
            case FARM -> {
                // half the farm buildings are wood-clad barns
                if (rnd(seed, 5) < 0.5) {
                    st.wall = "minecraft:spruce_planks";
                    st.stripe = "minecraft:dark_oak_planks";
                    st.timber = null;
                }
                // Farm windows are sparse: every 6 blocks at scale 1, and never fewer than 4.
                st.windowPeriod = Math.max(4, (int) Math.round(6 * sc));
                st.floorsHint = 1;
                b.levels = 1;
            }
            case ANNEX -> {
                // Annexes are windowless and lose their timber and corner blocks.
                st.blind = true;
                st.timber = null;
                st.corner = null;
                b.levels = 1;
            }
            default -> {}
        }

        // silos/tanks: no windows, plain concrete or metal shells
        if (silo) {
            // Tanks are white concrete and other silos are iron blocks, both blind, one level tall
            // and on a smooth stone plinth. This runs after the kind switch, so it overrides the
            // farm or industrial facade.
            boolean tank = "storage_tank".equals(b.type) || b.f.is("man_made", "storage_tank");
            st.wall = tank ? "minecraft:white_concrete" : "minecraft:iron_block";
            st.stripe = tank ? "minecraft:light_gray_concrete" : "minecraft:light_gray_concrete";
            st.blind = true;
            st.timber = null;
            st.corner = null;
            st.plinth = "minecraft:smooth_stone";
            b.levels = 1;
        }

        // window shutters at the region's rate
        if (detail && (k == Kind.HOUSE || k == Kind.TERRACED || k == Kind.SHOP || k == Kind.APARTMENTS)
                && rnd(seed, 7) < reg.shutterChance)
            st.shutter = pick(reg.shutters, seed, 8);

        // construction era (BD TOPO) overrides material & profile
        Integer year = b.year;
        // Only applies above LOW detail, with a known year, to houses, terraces and apartments.
        // Before 1914, a building still without shutters gets a second 50% chance. That pick
        // reuses salt 8, so it yields the same block the earlier shutter pick would have.
        if (detail && year != null && (k == Kind.HOUSE || k == Kind.TERRACED || k == Kind.APARTMENTS)) {
            // From 1945 to 1979, apartments switch to concrete while houses keep their wall. All
            // three kinds lose timber, corners and trim and get wider windows, 2.2 × scale for
            // apartments and 1.6 × scale otherwise. Apartments also lose their shutters.
            if (year >= 1945 && year < 1980) {
                st.wall = k == Kind.APARTMENTS
                        ? (rnd(seed, 21) < 0.5 ? "minecraft:light_gray_concrete" : "minecraft:white_concrete") : st.wall;
                st.timber = null; st.corner = null;
                st.windowWidth = Math.max(1, (int) Math.round((k == Kind.APARTMENTS ? 2.2 : 1.6) * sc));
                st.windowPeriod = Math.max(st.windowWidth + 1, (int) Math.round(3.2 * sc));
                st.shutter = k == Kind.APARTMENTS ? null : st.shutter;
                st.trim = null;
            } else if (year >= 1980) {
                // From 1980, walls become white concrete 60% of the time and calcite otherwise,
                // windows widen, and there is a 60% chance of dropping shutters.
                st.wall = rnd(seed, 22) < 0.6 ? "minecraft:white_concrete" : "minecraft:calcite";
                st.timber = null; st.corner = null;
                st.trim = null;
                st.windowWidth = Math.max(1, (int) Math.round(1.8 * sc));
                st.windowPeriod = Math.max(st.windowWidth + 1, (int) Math.round(3.4 * sc));
                if (rnd(seed, 23) < 0.6) st.shutter = null;
            } else if (year < 1914 && st.shutter == null && rnd(seed, 24) < 0.5 && !reg.shutters.isEmpty())
                st.shutter = pick(reg.shutters, seed, 8);
        }

        // Haussmann: pre-1935 mid-rise apartment blocks in the listed cities -- cream
        // stone, zinc mansard, stone trim; most get a shopfront at street level
        boolean haussmann = detail && (k == Kind.APARTMENTS || k == Kind.SHOP && b.heightM >= 13)
                && haussmannCity(b.lat, b.lon) && b.heightM >= 13 && b.heightM <= 30
                && (year == null || year < 1935) && !b.part;
        // Requires detail, an apartment block or a shop of 13–30 m, a point inside a haussmannCity
        // box, no year or a year before 1935, and not a building part. A 20 m apartment block from
        // 1890 inside a listed box qualifies, and one from 1950 does not.
        if (haussmann) {
            st.haussmann = true;
            st.wall = "minecraft:smooth_sandstone";
            st.timber = null; st.corner = null; st.shutter = null;
            st.plinth = "minecraft:cut_sandstone"; st.trim = "minecraft:cut_sandstone";
            st.windowWidth = Math.max(1, (int) Math.round(1.2 * sc));
            st.windowHeight = Math.max(2, (int) Math.round(2.2 * sc));
            st.windowPeriod = Math.max(st.windowWidth + 1, (int) Math.round(3 * sc));
            st.wideDoor = true; st.door = "minecraft:dark_oak_door";
            // 70% of these get a shopfront with a polished blackstone fascia, which the later
            // fascia pick leaves in place.
            if (rnd(seed, 25) < 0.7) { st.shopfront = true; st.shopBand = "minecraft:polished_blackstone"; }
            // The roof is replaced by a mansard of min(4.5, halfWidthM) while the wall height is
            // kept. A 22 m block with a 4 m roof and a 6 m half-width becomes 18 + 4.5 = 22.5 m.
            // The local shape is updated too, so the roof checks below see a mansard.
            shape = "mansard"; double mh = Math.min(4.5, halfWidthM);
            b.heightM = b.heightM - b.roofHeightM + mh; b.roofHeightM = mh; b.roofShape = "mansard";
        }

        // glass office towers / curtain walls: offices and tall modern commercial buildings
        String ty = b.type == null ? "" : b.type;
        // Curtain walls go to office types, to commercial types of 12 m or more, and to BD TOPO
        // commercial use of 15 m or more. The last case also needs a year from 1965 on, or no year
        // and a point outside the Haussmann boxes. They are never applied to Haussmann blocks,
        // parts, churches or industrial kinds.
        boolean office = detail && !haussmann && !b.part && (ty.equals("office")
                || ty.equals("commercial") && b.heightM >= 12
                || "Commercial et services".equals(b.f.tag("bdtopo:usage")) && b.heightM >= 15
                    && (year == null ? !haussmannCity(b.lat, b.lon) : year >= 1965))
                && k != Kind.CHURCH && k != Kind.INDUSTRIAL;
        if (office) {
            st.curtainWall = true;
            st.wall = rnd(seed, 26) < 0.5 ? "minecraft:light_gray_concrete" : "minecraft:gray_concrete";
            st.window = rnd(seed, 27) < 0.5
                    ? "minecraft:light_blue_stained_glass_pane" : "minecraft:gray_stained_glass_pane";
            st.groundWindow = "minecraft:glass_pane";
            st.timber = null; st.corner = null; st.shutter = null; st.trim = null; st.plinth = null;
            st.door = "minecraft:iron_door"; st.wideDoor = true;
        }

        // shopfront: a coloured fascia keeps stores legible from the street
        if (st.shopfront && st.shopBand == null && detail)
            st.shopBand = pick(List.of("minecraft:polished_blackstone", "minecraft:green_terracotta",
                    "minecraft:red_terracotta", "minecraft:blue_terracotta",
                    "minecraft:black_concrete", "minecraft:brown_terracotta"), seed, 28);
        // A fascia is chosen above only when neither Haussmann nor a store set one. Every
        // shopfront ends with a door, birch unless Haussmann or the office step already set one.
        if (st.shopfront && st.door == null) st.door = "minecraft:birch_door";
        // apartment blocks: ground-floor entrances are wide, heavier doors by era
        if (k == Kind.APARTMENTS && !st.wideDoor && detail) {
            // Apartment doors are iron for concrete walls or for buildings from 1960 on, and dark
            // oak otherwise. This is skipped when Haussmann or the office step already set a wide
            // door.
            st.wideDoor = true;
            st.door = st.wall.contains("concrete") || year != null && year >= 1960
                    ? "minecraft:iron_door" : "minecraft:dark_oak_door";
        }

        // The facade style is attached now, while the steps below still change b.roofShape, the
        // heights and the roof block.
        b.style = st;
        // explicit OSM roof material beats both the regional guess and roof:colour
        String roof = roofFromMaterial(b.f.tag("roof:material"), reg);
        // The roof block is taken from roof:material first, then roof:colour, then a default by
        // kind. The Haussmann, silo and curtain-wall overrides come afterwards and win over all
        // three.
        if (roof == null) roof = Materials.roofFromColour(b.f.tag("roof:colour"));
        if (roof == null) roof = switch (k) {
            // Pitched roofs draw from the region's roof list with salt 10, so a building always
            // gets the same entry.
            case HOUSE, TERRACED, FARM, SHOP, OTHER -> "flat".equals(shape) ? "minecraft:gray_concrete" : pick(reg.roofs, seed, 10);
            case APARTMENTS -> "mansard".equals(shape) ? "minecraft:polished_andesite"
                    : "flat".equals(shape) ? "minecraft:gray_concrete" : pick(reg.roofs, seed, 10);
            case CHURCH, PUBLIC -> reg == Region.MEDITERRANEE || reg == Region.SUD_OUEST
                    ? "minecraft:polished_granite" : "minecraft:deepslate_tiles";
            case INDUSTRIAL -> "flat".equals(shape) ? "minecraft:gray_concrete" : "minecraft:andesite";
            // Pitched annex roofs are plain andesite half the time and a regional roof otherwise.
            case ANNEX -> "flat".equals(shape) ? "minecraft:gray_concrete"
                    : rnd(seed, 9) < 0.5 ? "minecraft:andesite" : pick(reg.roofs, seed, 10);
        };
        if (st.haussmann) roof = "minecraft:polished_andesite";
        // Silo roofs match their shell: iron on iron silos, and light grey concrete on white
        // tanks.
        if (silo) roof = st.wall.equals("minecraft:iron_block") ? "minecraft:iron_block" : "minecraft:light_gray_concrete";
        if (st.curtainWall) {
            shape = "flat"; b.roofShape = "flat";
            // Curtain-wall buildings lose any pitched roof, and its height comes off the total. A
            // 30 m building with a 4 m roof ends at 26 m.
            b.heightM -= b.roofHeightM; b.roofHeightM = 0;
            roof = "minecraft:gray_concrete";
        }
        // a flat roof takes no stair-capable roof block other than slate
        if ("flat".equals(shape) && Materials.stairsOf(roof) != null && !roof.equals("minecraft:deepslate_tiles"))
            roof = "minecraft:gray_concrete";
        // b.roofBlock is final here, and the flags below depend only on shape, kind, detail and
        // random draws.
        b.roofBlock = roof;
        boolean pitched = !"flat".equals(shape);
        // Eaves need detail and a pitched roof, and are never drawn on industrial or annex
        // buildings.
        b.eaves = detail && pitched && k != Kind.INDUSTRIAL && k != Kind.ANNEX;
        // Haussmann blocks always get dormers at detail. Otherwise 55% of gabled houses, terraces,
        // shops and apartments with at least 3.5 m of roof rise get them.
        b.dormers = (detail && st.haussmann)
                || detail && "gabled".equals(shape) && b.roofHeightM >= 3.5
                && (k == Kind.HOUSE || k == Kind.TERRACED || k == Kind.SHOP || k == Kind.APARTMENTS)
                && rnd(seed, 14) < 0.55;
        // Chimneys appear on 80% of pitched houses, terraces and shops. A wood or oil heating tag
        // below forces one on any pitched building at detail that is neither industrial nor an
        // annex, including apartments and churches.
        b.chimney = detail && pitched && (k == Kind.HOUSE || k == Kind.TERRACED || k == Kind.SHOP)
                && rnd(seed, 11) < 0.8;
        // a wood or oil heating type (DPE) confirms the flue
        String heat = b.f.tag("dpe:chauffage");
        if (detail && pitched && ("bois".equals(heat) || "fioul".equals(heat))
                && k != Kind.INDUSTRIAL && k != Kind.ANNEX)
            b.chimney = true;
    }

}
