package realworld.gen;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.live.VehicleType;
import realworld.world.BlockWorld;

/** Projette les features OSM sur une grille de blocs. */
public final class WorldGenerator {
    private final Settings s;
    private Projection p;
    private BlockWorld world = new BlockWorld();
    private int gx0, gz0, W, H;
    private int[] ground;
    private int[] waterTop;        // surface d'eau si > MIN_VALUE, sinon sans eau
    private String[] surface;      // bloc de surface
    private byte[] treeDensity;
    private boolean[] paved;
    private int[] occupant;        // occupant de la cellule (< 0 = libre)
    private byte[] cover;
    /** Masque de voirie : 0 = hors voirie. */
    private byte[] roadMask;
    /** Cellules réservées. */
    private boolean[] reserved;
    private boolean earth = false;

    /** Clôtures des jardins : haie, barrière ou muret sur les parcelles cadastrales bâties. */
    private void gardenBoundaries(List<Osm.Feature> feats, List<Building> buildings) {
        List<Osm.Feature> parcels = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.has("cadastre:parcel") && !f.outers.isEmpty()) {
                parcels.add(f);
            }
        }
        if (parcels.isEmpty()) {
            return;
        }
        // Later parcels see the blocks placed by earlier ones through the isAir checks. Sorting by
        // id makes the result independent of input order.
        parcels.sort(Comparator.comparingLong(parcel -> parcel.id));
        // Centres des maisons, rangés par cellule de 32 blocs.
        Map<Long, List<double[]>> grid = new HashMap<>();
        for (Osm.Feature f : feats) {
            if (f.has("building") && !f.outers.isEmpty() && f.isClosed() && houseLike(f)) {
                double[] c = Raster.centroid(f.outers.get(0));
                // Floor, not truncation: a centroid at x = -5 goes to cell -1, not 0, so negative
                // coordinates land in the cells the parcel bbox scan visits.
                grid.computeIfAbsent(cell32((int) Math.floor(c[0] / 32.0), (int) Math.floor(c[1] / 32.0)),
                        k -> new ArrayList<>()).add(c);
            }
        }
        // Centres des bâtiments agricoles, même découpage.
        Map<Long, List<double[]>> farms = new HashMap<>();
        for (Osm.Feature f : feats) {
            if (f.has("building") && !f.outers.isEmpty() && f.isClosed()) {
                String t = f.tag("building");
                if (!"Agricole".equals(f.tag("bdtopo:usage"))
                        && !Set.of("farm", "farmhouse", "barn", "farm_auxiliary", "cowshed", "stable").contains(t)) {
                    continue;
                }
                double[] c = Raster.centroid(f.outers.get(0));
                farms.computeIfAbsent(cell32((int) Math.floor(c[0] / 32.0), (int) Math.floor(c[1] / 32.0)),
                        k -> new ArrayList<>()).add(c);
            }
        }
        for (Osm.Feature f : parcels) {
            double[][] ring = f.outers.get(0);
            double[] bb = bbox(ring);
            // bb is {minX, minZ, maxX, maxZ}. Only parcels lying wholly outside the grid are
            // skipped.
            if (bb[2] < gx0 || bb[0] > gx0 + W || bb[3] < gz0 || bb[1] > gz0 + H) {
                continue;
            }
            boolean house = false;
            search:
            for (int cx = (int) Math.floor(bb[0] / 32.0); cx <= (int) Math.floor(bb[2] / 32.0); cx++) {
                for (int cz = (int) Math.floor(bb[1] / 32.0); cz <= (int) Math.floor(bb[3] / 32.0); cz++) {
                    for (double[] c : grid.getOrDefault(cell32(cx, cz), List.of())) {
                        if (Raster.inside(c[0], c[1], ring)) {
                            house = true;
                            break search;
                        }
                    }
                }
            }
            double[] pc = Raster.centroid(ring);
            Architecture.Region reg = Architecture.regionOf(p.lat(pc[1]), p.lon(pc[0]), 0.0);
            // This is checked before the house test, so a large Normandy parcel with a farm
            // building inside becomes a clos-masure even without a house. Area divided by scale
            // squared is in square metres: at scale 2, 16000 block² is 4000 m².
            if (reg == Architecture.Region.NORMANDIE
                    && Math.abs(Raster.area(ring)) / (s.scale * s.scale) > 4000.0
                    && farmIn(farms, bb, ring)) {
                if (Boolean.getBoolean("realworld.debugFarms")) {
                    System.err.println("[fermes] clos-masure parcelle " + f.id);
                }
                closMasure(f, ring);
                continue;
            }
            if (!house) {
                continue;
            }
            boolean bocage = reg == Architecture.Region.NORMANDIE || reg == Architecture.Region.BRETAGNE;
            double r = Architecture.rnd(f.id, 21);
            // Hedge/fence/wall odds: 50/25/25 in bocage regions, 30/30/40 elsewhere. Salts 21, 22
            // and 23 keep each per-parcel draw independent and repeatable.
            String kind = r < (bocage ? 0.5 : 0.3) ? "hedge" : r < (bocage ? 0.75 : 0.6) ? "fence" : "wall";
            final String block;
            switch (kind) {
                case "hedge":
                    block = "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]";
                    break;
                case "fence":
                    block = Architecture.rnd(f.id, 22) < 0.5 ? "minecraft:spruce_fence" : "minecraft:dark_oak_fence";
                    break;
                default:
                    // Walls are always brick in Normandie and Nord. Elsewhere they are brick 30%
                    // of the time.
                    block = reg != Architecture.Region.NORMANDIE && reg != Architecture.Region.NORD
                            && !(Architecture.rnd(f.id, 23) < 0.3) ? "minecraft:cobblestone_wall"
                            : "minecraft:brick_wall";
                    break;
            }
            for (int k = 0; k + 1 < ring.length; k++) {
                double[] a = ring[k];
                double[] c = ring[k + 1];
                double len = Math.hypot(c[0] - a[0], c[1] - a[1]);
                if (len < 0.5) {
                    continue;
                }
                double mx = (a[0] + c[0]) / 2.0;
                double mz = (a[1] + c[1]) / 2.0;
                // Côté rue : un passage reste ouvert au milieu du segment.
                boolean front = nearRoad((int) Math.floor(mx), (int) Math.floor(mz), 3);
                Raster.thickLine(new double[][]{a, c}, 1.0, (x, z) -> {
                    if (!inGrid(x, z)) {
                        return;
                    }
                    int i = idx(x, z);
                    // Fences only go on free, dry, non-road, unpaved cells, so they never cut
                    // buildings, water or streets.
                    if (occupant[i] < 0 && waterTop[i] == Integer.MIN_VALUE && roadMask[i] == 0 && !paved[i]) {
                        // Near a road, cells whose centre lies within 1.3 of the segment midpoint
                        // stay open as a gate.
                        if (front && Math.hypot(x + 0.5 - mx, z + 0.5 - mz) < 1.3) {
                            return;
                        }
                        int y = ground[i] + 1;
                        if (!world.isAir(x, y, z)) {
                            String cur = world.getState(x, y, z);
                            if (!isSmallPlant(cur)) {
                                return;
                            }
                            // Tall grass has a top half at y + 1. It is cleared so no half-plant
                            // is left floating over the fence.
                            if (cur.contains("tall_grass")) {
                                world.set(x, y + 1, z, "minecraft:air");
                            }
                        }
                        connectable(x, y, z, block);
                    }
                });
            }
        }
    }

    private static boolean farmIn(Map<Long, List<double[]>> farms, double[] bb, double[][] ring) {
        for (int cx = (int) Math.floor(bb[0] / 32.0); cx <= (int) Math.floor(bb[2] / 32.0); cx++) {
            for (int cz = (int) Math.floor(bb[1] / 32.0); cz <= (int) Math.floor(bb[3] / 32.0); cz++) {
                for (double[] c : farms.getOrDefault(cell32(cx, cz), List.of())) {
                    if (Raster.inside(c[0], c[1], ring)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Clos-masure : talus planté en bordure et pommiers en quinconce à l'intérieur. */
    private void closMasure(Osm.Feature f, double[][] ring) {
        for (int k = 0; k + 1 < ring.length; k++) {
            double[] a = ring[k];
            double[] c = ring[k + 1];
            double mx = (a[0] + c[0]) / 2.0;
            double mz = (a[1] + c[1]) / 2.0;
            boolean front = nearRoad((int) Math.floor(mx), (int) Math.floor(mz), 4);
            // The bank is at least one block wide and grows with scale: 1.6 blocks at scale 1.
            Raster.thickLine(new double[][]{a, c}, Math.max(1.0, 1.6 * s.scale), (x, z) -> {
                if (!inGrid(x, z)) {
                    return;
                }
                int i = idx(x, z);
                if (occupant[i] < 0 && waterTop[i] == Integer.MIN_VALUE && roadMask[i] == 0 && !paved[i]) {
                    if (front && Math.hypot(x + 0.5 - mx, z + 0.5 - mz) < 2.5) {
                        return;
                    }
                    int y = ground[i] + 1;
                    if (!world.isAir(x, y, z) && !isSmallPlant(world.getState(x, y, z))) {
                        return;
                    }
                    // The bank is raised one block above ground. 55% of bank cells carry a hedge,
                    // and the rest carry short grass where the cell above is air.
                    world.set(x, y, z, "minecraft:grass_block");
                    if (hash01(x, z, 78) < 0.55) {
                        world.set(x, y + 1, z, "minecraft:oak_leaves[persistent=true,distance=1,waterlogged=false]");
                    } else if (world.isAir(x, y + 1, z)) {
                        world.set(x, y + 1, z, "minecraft:short_grass");
                    }
                }
            });
            treesAlong(new double[][]{a, c}, 6.0 * s.scale, (byte) 1, 79);
        }
        double[] bb = bbox(ring);
        // Orchard spacing: 8 blocks at scale 1, never below 5 (scale 0.5 gives round(4) = 4,
        // raised to 5).
        int step = Math.max(5, (int) Math.round(8.0 * s.scale));
        for (int x = (int) Math.floor(bb[0]); x <= bb[2]; x++) {
            for (int z = (int) Math.floor(bb[1]); z <= bb[3]; z++) {
                // floorMod keeps the grid aligned across negative coordinates. About a quarter of
                // the grid points are dropped by hash to break up the pattern.
                if (Math.floorMod(x, step) == 0 && Math.floorMod(z, step) == 0 && inGrid(x, z)
                        && Raster.inside(x + 0.5, z + 0.5, ring) && clearAround(x, z, 3) && !(hash01(x, z, 80) < 0.25)
                        && (world.isAir(x, ground[idx(x, z)] + 1, z)
                        || isSmallPlant(world.getState(x, ground[idx(x, z)] + 1, z)))) {
                    appleTree(x, z);
                }
            }
        }
    }

    /** Maison individuelle, d'après le tag building ou l'usage BDTopo et la surface. */
    private boolean houseLike(Osm.Feature f) {
        String t = f.tag("building");
        if (t != null && Set.of("house", "detached", "semidetached_house", "terrace", "bungalow", "farmhouse", "villa")
                .contains(t)) {
            return true;
        }
        String u = f.tag("bdtopo:usage");
        double area = Math.abs(Raster.area(f.outers.get(0))) / (s.scale * s.scale);
        if (u != null) {
            // When a BD TOPO usage tag exists it decides alone: residential, under 400 m², and not
            // a light structure.
            return u.equals("R\u00e9sidentiel") && area < 400.0 && !"yes".equals(f.tag("bdtopo:legere"));
        }
        // Generic building tags count as houses only between 40 and 250 m².
        return ("yes".equals(t) || "residential".equals(t)) && area >= 40.0 && area < 250.0;
    }

    private boolean nearRoad(int x, int z, int r) {
        // Square search: any road cell within r on both axes counts, so diagonal reach is r·√2.
        // Off-grid cells are ignored.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (inGrid(x + dx, z + dz) && roadMask[idx(x + dx, z + dz)] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cellules d'une voie ferrée décalée de off ; un pas en diagonale ajoute une cellule de coin. */
    private static LinkedHashSet<Long> railPath(double[][] line, double off) {
        LinkedHashSet<Long> out = new LinkedHashSet<>();
        // Integer.MIN_VALUE marks "no previous cell yet", so the first sampled cell never gets a
        // corner cell.
        int px = Integer.MIN_VALUE;
        int pz = 0;
        for (int k = 0; k + 1 < line.length; k++) {
            double[] a = line[k];
            double[] b = line[k + 1];
            double dx = b[0] - a[0];
            double dz = b[1] - a[1];
            double len = Math.hypot(dx, dz);
            if (len < 1e-06) {
                continue;
            }
            // The offset runs along the left normal (-dz, dx) of each segment; a negative off
            // shifts to the other side.
            double nx = -dz / len * off;
            double nz = dx / len * off;
            // Sampling every quarter block makes it very unlikely that a cell the line crosses is
            // skipped. The LinkedHashSet drops repeats and keeps path order.
            for (double t = 0.0; t <= len; t += 0.25) {
                int x = (int) Math.floor(a[0] + nx + dx * t / len);
                int z = (int) Math.floor(a[1] + nz + dz * t / len);
                if (x != px || z != pz) {
                    if (px != Integer.MIN_VALUE && x != px && z != pz) {
                        // On a diagonal step the corner cell (new x, previous z) is added too, so
                        // consecutive rail cells always share an edge and railState can see each
                        // one's neighbours.
                        out.add(((long) x << 32) ^ (pz & 0xffffffffL));
                    }
                    // Key layout: x in the high 32 bits, z masked to the low 32 bits, so negative
                    // z does not overwrite x. railState builds the same keys.
                    out.add(((long) x << 32) ^ (z & 0xffffffffL));
                    px = x;
                    pz = z;
                }
            }
        }
        return out;
    }

    private int railGround(int x, int z) {
        // Off-grid cells return MIN_VALUE, which never equals a real ground value plus one, so no
        // slope points off the grid.
        return inGrid(x, z) ? ground[idx(x, z)] : Integer.MIN_VALUE;
    }

    /** État du rail selon ses voisins sur le tracé, en pente si le sol monte d'un bloc. */
    private static String railState(Set<Long> path, int x, int z, IntBinaryOperator gnd) {
        boolean n = path.contains(((long) x << 32) ^ ((z - 1) & 0xffffffffL));
        boolean sth = path.contains(((long) x << 32) ^ ((z + 1) & 0xffffffffL));
        boolean e = path.contains(((long) (x + 1) << 32) ^ (z & 0xffffffffL));
        boolean w = path.contains(((long) (x - 1) << 32) ^ (z & 0xffffffffL));
        String shape;
        // Outer test: with a north or south neighbour and no east or west one, the rail is
        // north_south.
        if (!n && !sth || e || w) {
            // With an east or west neighbour and no north or south one, the rail is east_west.
            // Other cases try the curves.
            if (!e && !w || n || sth) {
                if (n && e && !sth && !w) {
                    shape = "north_east";
                } else if (n && w && !sth && !e) {
                    shape = "north_west";
                } else if (sth && e && !n && !w) {
                    shape = "south_east";
                } else if (sth && w && !n && !e) {
                    shape = "south_west";
                } else {
                    // A curve needs exactly two perpendicular neighbours. Otherwise the rail falls
                    // back to straight, and a cell with no neighbour at all becomes east_west.
                    shape = !n && !sth ? "east_west" : "north_south";
                }
            } else {
                shape = "east_west";
            }
        } else {
            shape = "north_south";
        }
        // A null ground function gives flat rails. The slope faces the neighbour whose ground is
        // exactly one block higher; larger steps stay flat.
        if (gnd != null) {
            int g = gnd.applyAsInt(x, z);
            if (shape.equals("north_south")) {
                if (gnd.applyAsInt(x, z - 1) == g + 1) {
                    shape = "ascending_north";
                } else if (gnd.applyAsInt(x, z + 1) == g + 1) {
                    shape = "ascending_south";
                }
            } else if (shape.equals("east_west")) {
                if (gnd.applyAsInt(x + 1, z) == g + 1) {
                    shape = "ascending_east";
                } else if (gnd.applyAsInt(x - 1, z) == g + 1) {
                    shape = "ascending_west";
                }
            }
        }
        return "minecraft:rail[shape=" + shape + ",waterlogged=false]";
    }

    /** Quais maçonnés le long de l'eau en zone urbaine. */
    private void placeQuays() {
        // Skipping the border row and column keeps i±1 and i±W inside the array and on the same
        // row.
        for (int z = 1; z < H - 1; z++) {
            for (int x = 1; x < W - 1; x++) {
                int i = z * W + x;
                if (waterTop[i] != Integer.MIN_VALUE || roadMask[i] == 2) {
                    continue;
                }
                boolean edge = waterTop[i - 1] != Integer.MIN_VALUE || waterTop[i + 1] != Integer.MIN_VALUE
                        || waterTop[i - W] != Integer.MIN_VALUE || waterTop[i + W] != Integer.MIN_VALUE;
                if (!edge) {
                    continue;
                }
                int wx = gx0 + x;
                int wz = gz0 + z;
                if (!urbanAt(wx + 0.5, wz + 0.5)) {
                    continue;
                }
                int g = ground[i];
                // Parement maçonné entre l'eau voisine et le niveau du quai.
                for (int n : new int[]{i - 1, i + 1, i - W, i + W}) {
                    if (waterTop[n] != Integer.MIN_VALUE) {
                        int nx = gx0 + n % W;
                        int nz = gz0 + n / W;
                        // The facing fills from just above the neighbour's water up to just below
                        // the quay. Nothing is placed when the ground is at most one block above
                        // the water.
                        for (int y = waterTop[n] + 1; y < g; y++) {
                            world.set(nx, y, nz, "minecraft:stone_bricks");
                        }
                    }
                }
                world.set(wx, g, wz, "minecraft:stone_bricks");
                surface[i] = "minecraft:stone_bricks";
                // Marking the quay paved and clearing cover and trees keeps later passes from
                // planting on it.
                paved[i] = true;
                cover[i] = 0;
                treeDensity[i] = 0;
                if (world.isAir(wx, g + 1, wz) && s.detail != Settings.Detail.LOW) {
                    connectable(wx, g + 1, wz, "minecraft:stone_brick_wall");
                }
            }
        }
    }

    private final List<double[]> playgrounds = new ArrayList<>();

    private void placeLeisure(List<Osm.Feature> feats) {
        // Quays are placed even at LOW detail. The other leisure features are not.
        placeQuays();
        if (s.detail == Settings.Detail.LOW) {
            return;
        }
        List<double[][]> airside = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.has("aeroway:area") && !f.outers.isEmpty() && f.isClosed()) {
                airside.add(f.outers.get(0));
            }
        }
        for (Osm.Feature f : feats) {
            // Underground parkings are left to placeUnderground.
            if (!isArea(f) || f.outers.isEmpty() || (f.is("amenity", "parking") && f.is("parking", "underground"))) {
                continue;
            }
            // Parkings en zone aéroportuaire ignorés.
            if (f.is("amenity", "parking") && !airside.isEmpty()) {
                double[] c = Raster.centroid(f.outers.get(0));
                boolean onAirside = false;
                for (double[][] r : airside) {
                    if (Raster.inside(c[0], c[1], r)) {
                        onAirside = true;
                        break;
                    }
                }
                if (onAirside) {
                    continue;
                }
            }
            if (f.is("leisure", "pitch")) {
                pitch(f);
            } else if (f.is("landuse", "cemetery") || f.is("amenity", "grave_yard")) {
                enclosure(f, "minecraft:stone_brick_wall", 2);
            } else if (f.is("amenity", "school") || f.is("amenity", "kindergarten")) {
                enclosure(f, "minecraft:iron_bars", 2);
            } else if (f.is("leisure", "swimming_pool")) {
                poolEdge(f);
            } else if (f.is("amenity", "parking")) {
                parking(f);
            } else if (f.is("leisure", "playground")
                    && !duplicate(playgrounds, Raster.centroid(f.outers.get(0)), 5.0)) {
                playground(f);
            }
        }
    }

    /** Places de stationnement le long des allées de parking hors emprise de parking. */
    private void aisleParkings(List<Osm.Feature> feats) {
        if (s.detail == Settings.Detail.LOW) {
            return;
        }
        List<double[][]> lots = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.is("amenity", "parking") && f.isClosed()) {
                lots.add(f.outers.get(0));
            }
        }
        double sc = s.scale;
        int stallW = Math.max(3, (int) Math.round(2.5 * sc));
        int depth = Math.max(4, (int) Math.round(5.0 * sc));
        short white = world.id("minecraft:white_concrete");
        for (Osm.Feature f : feats) {
            if (!f.is("service", "parking_aisle") || f.outers.isEmpty() || f.has("tunnel") || f.has("bridge")) {
                continue;
            }
            double[][] l = f.outers.get(0);
            double[] mid = l[l.length / 2];
            boolean inLot = false;
            for (double[][] r : lots) {
                if (Raster.inside(mid[0], mid[1], r)) {
                    inLot = true;
                    break;
                }
            }
            if (inLot) {
                continue;
            }
            // Stalls start half a block beyond the service road's half-width, just clear of the
            // carriageway.
            double half = roadWidthM("service") * sc / 2.0 + 0.5;
            for (int k = 0; k + 1 < l.length; k++) {
                double dx = l[k + 1][0] - l[k][0];
                double dz = l[k + 1][1] - l[k][1];
                double len = Math.hypot(dx, dz);
                // Segments shorter than a stall plus two blocks are skipped, leaving a one-block
                // margin at each end, matching the t range below.
                if (len < stallW + 2) {
                    continue;
                }
                double ux = dx / len;
                double uz = dz / len;
                int stallIdx = 0;
                for (double t = 1.0; t + stallW <= len - 1.0; t += stallW) {
                    for (int side = -1; side <= 1; side += 2) {
                        double nx = -uz * side;
                        double nz = ux * side;
                        boolean free = true;
                        // {x, z, 1 si marquage blanc}
                        List<int[]> cells = new ArrayList<>();
                        // Two samples per block along both axes catch every cell the rotated stall
                        // covers, though a cell may appear several times.
                        for (double a = 0.25; a < stallW; a += 0.5) {
                            for (double b = 0.25; b < depth; b += 0.5) {
                                int x = (int) Math.floor(l[k][0] + ux * (t + a) + nx * (half + b));
                                int z = (int) Math.floor(l[k][1] + uz * (t + a) + nz * (half + b));
                                if (!inGrid(x, z)) {
                                    free = false;
                                    break;
                                }
                                int i = idx(x, z);
                                if (occupant[i] >= 0 || roadMask[i] == 2 || waterTop[i] != Integer.MIN_VALUE
                                        || reserved[i]) {
                                    free = false;
                                    break;
                                }
                                // Only the first sample line along the aisle is marked white,
                                // which draws the line between neighbouring stalls.
                                cells.add(new int[]{x, z, a < 0.6 ? 1 : 0});
                            }
                        }
                        // A stall is all or nothing: if any cell is blocked or off-grid, nothing
                        // of it is written.
                        if (!free) {
                            continue;
                        }
                        for (int[] c : cells) {
                            int i = idx(c[0], c[1]);
                            paved[i] = true;
                            cover[i] = 0;
                            treeDensity[i] = 0;
                            surface[i] = "minecraft:gray_concrete";
                            world.set(c[0], ground[i], c[1],
                                    c[2] == 1 ? white : world.id(asphaltAt(c[0], c[1])));
                        }
                        if (s.furniture && s.modBlocks) {
                            // The seed mixes parking aisle, segment, stall and side, so each stall
                            // draws its own repeatable values. About 60% of stalls get a car.
                            long seed = f.id * 31L + k * 7919L + stallIdx * 104729L + side;
                            if (!(Architecture.rnd(seed, 2) > 0.6)) {
                                double cx = l[k][0] + ux * (t + stallW / 2.0) + nx * (half + depth / 2.0);
                                double cz = l[k][1] + uz * (t + stallW / 2.0) + nz * (half + depth / 2.0);
                                int gx = (int) Math.floor(cx);
                                int gz = (int) Math.floor(cz);
                                boolean forward = Architecture.rnd(seed, 3) < 0.6;
                                double fx = forward ? nx : -nx;
                                double fz = forward ? nz : -nz;
                                // (nx, nz) points away from the aisle. The yaw atan2(-fx, fz)
                                // gives 0 when facing +z and 90 when facing -x, matching
                                // Minecraft's yaw.
                                world.mob("realworldmc:car", cx, ground[idx(gx, gz)] + 1, cz,
                                        (float) Math.toDegrees(Math.atan2(-fx, fz)),
                                        VehicleType.parked(Architecture.rnd(seed, 7), urbanAt(cx, cz),
                                        false).spawnData());
                            }
                        }
                    }
                    // Incremented once per position, so both sides share the index and side alone
                    // tells them apart in the seed.
                    stallIdx++;
                }
            }
        }
    }

    private void placeUnderground(List<Osm.Feature> feats) {
        // Runs before the LOW and earth checks below. aisleParkings does its own LOW check.
        aisleParkings(feats);
        if (s.detail == Settings.Detail.LOW || (earth && !s.modBlocks)) {
            return;
        }
        List<double[]> entrances = new ArrayList<>();
        List<Osm.Feature> entranceFeats = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.point != null && f.is("amenity", "parking_entrance") && !f.is("parking", "multi-storey")
                    && !f.is("parking", "surface")) {
                entrances.add(f.point);
                entranceFeats.add(f);
            }
        }
        // Cleared before each run, so entrances recorded by a previous call do not suppress
        // synthetic parkings now.
        usedEntrances.clear();
        for (Osm.Feature f : feats) {
            if (isArea(f) && !f.outers.isEmpty() && f.is("amenity", "parking") && f.is("parking", "underground")) {
                undergroundParking(f, entrances);
            }
        }
        // Entrées non rattachées à un parking souterrain : parking synthétique.
        for (Osm.Feature e : entranceFeats) {
            // Membership is by array reference, not coordinates: only the very point object taken
            // from the feature counts as used.
            if (!usedEntrances.contains(e.point)) {
                syntheticUnderground(e);
            }
        }
    }

    /**
     * Identity-based on purpose: two entrances at equal coordinates are still tracked separately.
     */
    private final Set<double[]> usedEntrances = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final String LAMP_POST = "minecraft:polished_blackstone_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]";
    private boolean realBins;
    private boolean realBikes;
}
