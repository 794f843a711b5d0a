/*
 * Generates partitions and furniture for the inside of a building, one storey at a time, by
 * writing block states into a BlockWorld. furnish walks the storeys and picks a Use for each one;
 * floor marks the usable cells, split carves them into rooms with partition walls and doors,
 * assign gives each room a Role, and furnishRoom hands each room to a fixture recipe. The
 * per-storey state (y, h, salt, doorPt, partitions, reserved) and the current room are instance
 * fields, so floor must set them before any helper runs. Every random choice comes from rnd, keyed
 * on the feature id and the current salt, so the same input always gives the same layout.
 */
package realworld.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import realworld.world.BlockWorld;

/**
 * Interior layouts for ordinary buildings (houses, flats, offices, shops,
 * cafés, agencies, stores, warehouses, terminals). The free footprint of a
 * floor is carved into rooms with partitions, each room gets a role from the
 * floor's use, and fixtures are placed against real walls while door cells
 * stay clear.
 */
final class Interiors {

    /**
     * The purpose of a storey, chosen in furnish. It sets the cut limits in split, the role rules
     * in assign and the wall material in partitionBlock.
     */
    enum Use {HOME_GROUND, HOME_UPPER, HOME_SINGLE, FLAT, FLAT_LOBBY, OFFICE, SHOP, CAFE, AGENCY,
        STORE, SHOWROOM, MALL, WAREHOUSE, WORKSHOP, TERMINAL}

    /** A room's role — drives which furnishings go in. */
    enum Role {LIVING, KITCHEN, DINING, LIVING_KITCHEN, BEDROOM, KIDS, BATHROOM, WC,
        HALL, LOBBY, STUDY, OPEN_SPACE, MEETING, STORAGE, SALES, CAFE_ROOM, PRO_KITCHEN, AGENCY_ROOM,
        STORE_FLOOR, STOCKROOM, MALL_HALL, WAREHOUSE_HALL, WORKSHOP_HALL, TERMINAL_HALL}

    /**
     * Neighbour offsets in the order +x, -x, +z, -z. Loops that keep the first or the last wall
     * direction they find depend on this order.
     */
    private static final int[][] N4 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private final BlockWorld world;
    private final Building b;
    /**
     * Taken from b.f.id, so each feature gets its own stable random stream.
     */
    private final long seed;
    /**
     * y is the walkable level of the current storey (fixtures sit at y and y+1), h is its usable
     * height in blocks, and salt mixes the storey and room index into rnd. floor rewrites all
     * three.
     */
    private int y, h, salt;
    /**
     * Cells turned into wall on this storey: split lines, office cabins and mall fronts. wallAt
     * treats them like the outer ring, so later fixtures can back onto them.
     */
    private final Set<Long> partitions = new HashSet<>();
    /**
     * Cells that must stay empty: both sides of each partition door, counter backs, café aisles,
     * and store and warehouse entrances. free and clear refuse them, and nearestReserved uses them
     * to tell where the doorways are.
     */
    private final Set<Long> reserved = new HashSet<>();
    /** Emit realworldmc mod blocks instead of vanilla stand-ins. */
    private final boolean modBlocks;

    Interiors(BlockWorld world, Building b, boolean modBlocks) {
        this.world = world;
        this.b = b;
        this.seed = b.f.id;
        this.modBlocks = modBlocks;
    }

    /**
     * A rectangle (x0..x1, z0..z1, inclusive) and the usable cells inside it. cells keeps the
     * x-major order that plants and the fixture scans follow, while set holds the same cells
     * packed by key for constant-time membership tests. For rooms made by split the rectangle is
     * the cut rectangle, not a tight box, so it can be larger than the cells.
     */
    private static final class Room {
        int x0, z0, x1, z1;
        final List<int[]> cells = new ArrayList<>();
        final Set<Long> set = new HashSet<>();
        Role role;
        /** Shop category for mall units. */
        String type;

        /**
         * Counts cells, not the rectangle, so partition lines and excluded cells do not add to the
         * area.
         */
        int area() {
            return cells.size();
        }

        /**
         * Mean of the cell centres: cells (0,0) and (1,0) give (0.5 + 1.5) / 2 = 1.0. The max
         * guards against an empty room, which yields 0.
         */
        double cx() {
            double s = 0;
            for (int[] c : cells) s += c[0] + 0.5;
            return s / Math.max(1, cells.size());
        }

        double cz() {
            double s = 0;
            for (int[] c : cells) s += c[1] + 0.5;
            return s / Math.max(1, cells.size());
        }
    }

    /**
     * Packs x into the high 32 bits and z, taken as unsigned, into the low ones; nearestReserved
     * unpacks with k >> 32 and (int) k. For x=3, z=-1 the low word is 0xffffffff, and (int) turns
     * it back into -1.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Mixes the building seed, the current salt and a per-call salt2. Callers scale the result by
     * array lengths as a fraction below 1. Because salt changes per room, a given salt2 differs
     * between rooms but gives the same value for every call inside one room.
     */
    private double rnd(int salt2) {
        return Architecture.rnd(seed * 1000003L + salt * 7919L, salt2);
    }

    static String facing(int dx, int dz) {
        return BuildingGenerator.facing(dx, dz);
    }

    /**
     * A cell is on the outer ring when any of its four neighbours lies outside the footprint.
     * floor never uses such cells, and wallAt counts them as the building's walls.
     */
    private boolean edge(int x, int z) {
        for (int[] d : N4) if (!b.in(x + d[0], z + d[1])) return true;
        return false;
    }

    /** Whether this building gets an interior layout at all. */
    static boolean furnished(Building b) {
        // The building is furnished when its kind, shopfront style, office type, store category,
        // warehouse flag or terminal flag asks for it; otherwise furnish returns at once.
        Architecture.Kind k = b.kind;
        return k == Architecture.Kind.HOUSE || k == Architecture.Kind.TERRACED
                || k == Architecture.Kind.APARTMENTS || k == Architecture.Kind.SHOP
                || b.style.shopfront || isOffice(b)
                || b.store != null || b.warehouse || b.terminal;
    }

    /**
     * Office and commercial types count as offices unless the kind is SHOP, which takes the shop
     * route instead.
     */
    private static boolean isOffice(Building b) {
        return ("office".equals(b.type) || "commercial".equals(b.type))
                && b.kind != Architecture.Kind.SHOP;
    }

    /**
     * The regex must match the whole string, so a compound value such as "cafe;bar" is not a café.
     * A null type is neither a café nor an agency.
     */
    private static boolean isCafe(String t) {
        return t != null && t.matches("cafe|bar|pub|beer|biergarten|restaurant|fast_food|ice_cream|food_court");
    }

    private static boolean isAgency(String t) {
        return t != null && t.matches("bank|post_office|post|travel_agency|estate_agent|insurance"
                + "|employment_agency|lawyer|notary|accountant");
    }

    /**
     * Furnish each floor. {@code ladder} / {@code well} are kept
     * clear; {@code door} is the entrance cell (front = the room where it lands).
     */
    void furnish(int floorY0, int fh, int floors, int wallTop, int[] ladder, int[] well, double[] door) {
        // floor gets fh - 1 as its height, so a storey under 3 blocks would leave fewer than two
        // free levels.
        if (fh < 3 || !furnished(b)) return;
        Architecture.Kind k = b.kind;
        boolean home = k == Architecture.Kind.HOUSE || k == Architecture.Kind.TERRACED;
        // Retail ground floors: shop kinds, shopfront styles, and apartment blocks that carry a
        // shop type.
        boolean shopGround = k == Architecture.Kind.SHOP || b.style.shopfront
                || (b.shopType != null && k == Architecture.Kind.APARTMENTS);
        boolean office = isOffice(b);
        for (int f = 0; f < floors; f++) {
            // Each storey's walkable level sits one block above its slab. With floorY0=64 and
            // fh=4, storey 1 starts at 69.
            int yy = floorY0 + f * fh + 1;
            // Two air levels are needed below the wall top, so the loop stops at the first storey
            // that would reach it.
            if (yy + 1 >= wallTop) break;
            // Terminals, stores and warehouses are single halls. Only storey 0 is furnished, with
            // a height cap of 10 or 12 blocks instead of the storey height, and the loop ends
            // right after.
            if (b.terminal) {
                if (f <= 0) floor(yy, Math.min(wallTop - yy, 10), Use.TERMINAL, f, ladder, well, door);
                break;
            }
            if (b.store != null || b.warehouse) {
                if (f <= 0) {
                    // The store category gives MALL for "mall", SHOWROOM for "furniture" and STORE
                    // otherwise. Warehouses become WORKSHOP for manufacture, factory or industrial
                    // types.
                    Use u = b.store != null ? switch (b.store) {
                                case "mall" -> Use.MALL;
                                case "furniture" -> Use.SHOWROOM;
                                default -> Use.STORE;
                            }
                            : ("manufacture".equals(b.type) || "factory".equals(b.type) || "industrial".equals(b.type)
                                    ? Use.WORKSHOP : Use.WAREHOUSE);
                    floor(yy, Math.min(wallTop - yy, 12), u, f, ladder, well, door);
                }
                break;
            }
            // Priority for ordinary buildings: a shop ground floor beats office, office beats
            // home, and everything else is flats. A flat lobby needs a ground floor with a wide
            // door and an entrance point.
            Use use;
            if (f == 0 && shopGround)
                use = isCafe(b.shopType) ? Use.CAFE : isAgency(b.shopType) ? Use.AGENCY : Use.SHOP;
            else if (office)
                use = Use.OFFICE;
            else if (home)
                use = floors == 1 ? Use.HOME_SINGLE : (f == 0 ? Use.HOME_GROUND : Use.HOME_UPPER);
            else
                use = (f == 0 && b.style.wideDoor && door != null) ? Use.FLAT_LOBBY : Use.FLAT;
            // Only storey 0 receives the entrance, so upper storeys have no front room and doorPt
            // is null there.
            floor(yy, Math.min(fh - 1, wallTop - yy), use, f, ladder, well, f == 0 ? door : null);
        }
    }

    // ---- zoning ----------------------------------------------------------

    /** Carve the footprint into rooms, assign roles, then furnish. */
    private void floor(int yy, int hh, Use use, int f, int[] ladder, int[] well, double[] door) {
        // Per-storey state read by every helper below. salt starts as the storey index and is
        // reset for each room later.
        this.y = yy;
        this.h = hh;
        this.salt = f;
        // With fewer than two levels no fixture can carry anything on top.
        if (h < 2) return;
        partitions.clear();
        reserved.clear();
        // Kept in a field because split and the store and terminal recipes read it. Those recipes
        // also read indices 2 to 5, so an entrance array that reaches a store or terminal storey
        // must hold six values.
        this.doorPt = door;
        // ok marks usable cells in footprint-local order (lz * b.w + lx). split clears cells as it
        // turns them into partitions.
        boolean[] ok = new boolean[b.w * b.h];
        int n = 0, mx0 = Integer.MAX_VALUE, mz0 = Integer.MAX_VALUE, mx1 = Integer.MIN_VALUE, mz1 = Integer.MIN_VALUE;
        for (int lz = 0; lz < b.h; lz++)
            for (int lx = 0; lx < b.w; lx++) {
                if (!b.cells[lz * b.w + lx]) continue;
                int x = b.x0 + lx, z = b.z0 + lz;
                if (edge(x, z)) continue;                  // the outer ring stays free
                // Keeps free the ladder cell and its four neighbours, a 5×5 square around the
                // well, and a 2.2-cell radius around the entrance.
                if (ladder != null && Math.abs(ladder[0] - x) + Math.abs(ladder[1] - z) <= 1) continue;
                if (well != null && Math.abs(well[0] - x) <= 2 && Math.abs(well[1] - z) <= 2) continue;
                if (door != null && Math.hypot(x + 0.5 - door[0], z + 0.5 - door[1]) < 2.2) continue;
                // Cells that already hold blocks at floor or head height are skipped.
                if (!world.isAir(x, y, z) || !world.isAir(x, y + 1, z)) continue;
                ok[lz * b.w + lx] = true;
                n++;
                // The bounding box of the usable cells is the first rectangle passed to split.
                mx0 = Math.min(mx0, x);
                mz0 = Math.min(mz0, z);
                mx1 = Math.max(mx1, x);
                mz1 = Math.max(mz1, z);
            }
        // Below six usable cells nothing is partitioned or furnished.
        if (n < 6) return;
        List<Room> rooms = new ArrayList<>();
        split(mx0, mz0, mx1, mz1, ok, use, rooms, 0);
        // Slivers under three cells are dropped, and their cells stay empty.
        rooms.removeIf(r -> r.area() < 3);
        if (rooms.isEmpty()) return;
        assign(rooms, use, door);
        for (Room r : rooms) {
            // Each room gets its own salt, so rnd gives different picks per room while staying
            // repeatable. indexOf follows the largest-first order that assign sorted into.
            salt = f * 131 + rooms.indexOf(r);
            furnishRoom(r);
        }
        // merge counts storeys per use across all buildings, so only the first DEBUG_MAX of each
        // use are dumped.
        if (DEBUG != null && DEBUG_COUNT.merge(use, 1, Integer::sum).intValue() <= DEBUG_MAX) dump(use, rooms);
    }

    /**
     * Debug aid: set {@code -Drealworld.debugInteriors=N} to print an ASCII
     * map of the first N furnished floors of each use.
     */
    private static final String DEBUG = System.getProperty("realworld.debugInteriors");
    /**
     * The property must parse as an integer; otherwise class initialisation throws
     * NumberFormatException.
     */
    private static final int DEBUG_MAX = DEBUG == null ? 0 : Integer.parseInt(DEBUG);
    private static final Map<Use, Integer> DEBUG_COUNT = new ConcurrentHashMap<>();

    /**
     * Draws the storey as a character grid from ch applied to the floor and head levels, with
     * blanks outside the footprint. The whole map goes into one StringBuilder and is printed in a
     * single call.
     */
    private synchronized void dump(Use use, List<Room> rooms) {
        StringBuilder sb = new StringBuilder("=== " + use + " " + b.kind + " " + b.shopType
                + " (" + b.w + "×" + b.h + ") y=" + y + " :");
        for (Room r : rooms) sb.append(' ').append(r.role).append('(').append(r.area()).append(')');
        sb.append(System.lineSeparator());
        for (int z = b.z0; z < b.z0 + b.h; z++) {
            for (int x = b.x0; x < b.x0 + b.w; x++) {
                char c = !b.in(x, z) ? ' ' : ch(world.getState(x, y, z), world.getState(x, y + 1, z));
                sb.append(c);
            }
            sb.append(System.lineSeparator());
        }
        System.out.print(sb);
    }

    /**
     * Strips the namespace and the properties, then maps the block name to one character. The
     * tests run in order and the first match wins: an air floor with a door above reads 'D', a
     * slab with a pane above reads 'S' for a screen desk, and anything unmatched reads '#'.
     */
    private static char ch(String s, String up) {
        s = s.replace("minecraft:", "").replace("realworldmc:", "");
        int q = s.indexOf('[');
        String name = q < 0 ? s : s.substring(0, q);
        if (name.equals("air")) {
            return up.contains("door") ? 'D' : '·';
        }
        if (name.endsWith("_bed")) return 'B';
        if (name.equals("white_concrete") || name.equals("light_gray_concrete")) return '%';
        if (name.endsWith("_door") && !name.contains("trap")) return 'D';
        if (name.endsWith("_stairs")) return 'h';
        if (name.endsWith("_fence")) return 'T';
        if (name.equals("smooth_quartz")) return 'q';
        if (name.equals("smoker")) return 'O';
        if (name.endsWith("cauldron")) return 'U';
        if (name.equals("iron_block")) return 'F';
        if (name.equals("bookshelf")) return 'L';
        if (name.equals("chiseled_bookshelf")) return 'l';
        if (name.equals("barrel")) return 'b';
        if (name.endsWith("_carpet")) return '.';
        if (name.endsWith("_slab")) return up.contains("pane") ? 'S' : 's';
        if (name.startsWith("potted_") || name.equals("flower_pot") || name.equals("flowering_azalea")) return 'v';
        if (name.equals("vitrine") || name.contains("glass")) return ':';
        if (name.equals("ladder")) return 'H';
        if (name.startsWith("stripped_dark_oak")) return 'W';
        if (name.equals("dark_oak_planks")) return 'R';
        if (name.equals("cake") || name.endsWith("candle")) return '*';
        if (name.equals("melon") || name.equals("pumpkin")) return 'o';
        return '#';
    }

    /**
     * Bounds-checked lookup in ok. Cells outside the footprint box count as unusable.
     */
    private boolean okAt(boolean[] ok, int x, int z) {
        int lx = x - b.x0, lz = z - b.z0;
        return lx >= 0 && lz >= 0 && lx < b.w && lz < b.h && ok[lz * b.w + lx];
    }

    /**
     * Has no bounds check; it is only called for cells that okAt has already accepted.
     */
    private void setOk(boolean[] ok, int x, int z, boolean v) {
        ok[(z - b.z0) * b.w + (x - b.x0)] = v;
    }

    /** Partition material for a given use. */
    private String partitionBlock(Use use) {
        return switch (use) {
            case OFFICE, SHOP, CAFE, AGENCY, STORE, MALL, WAREHOUSE, WORKSHOP -> "minecraft:light_gray_concrete";
            default -> "minecraft:white_concrete";
        };
    }

    /**
     * Recursive binary split. A rectangle is cut across its longer side when that side is long
     * enough, it holds more usable cells than the use's room limit, and the depth limit is not
     * reached; otherwise it becomes one Room. Each cut builds a partition wall with one door and
     * recurses into both sides, leaving out the wall line.
     */
    private void split(int x0, int z0, int x1, int z1, boolean[] ok, Use use, List<Room> out, int depth) {
        int area = 0;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) if (okAt(ok, x, z)) area++;
        boolean alongX = (x1 - x0) >= (z1 - z0);
        int len = (alongX ? x1 - x0 : z1 - z0) + 1;
        int minLen, maxRoom;
        // minLen is the shortest side worth cutting and maxRoom the largest area kept whole. MALL,
        // WAREHOUSE, WORKSHOP and TERMINAL get values no floor reaches, so they stay one hall.
        // SHOWROOM is not limited to a single cut, so it can split into bays of about 45 cells.
        switch (use) {
            case OFFICE -> {
                minLen = 14;
                maxRoom = 90;
            }
            case SHOP, CAFE, AGENCY -> {
                minLen = 12;
                maxRoom = 70;
            }
            case STORE -> {
                minLen = 20;
                maxRoom = 160;
            }
            case SHOWROOM -> {
                minLen = 9;
                maxRoom = 45;
            }
            case MALL, WAREHOUSE, WORKSHOP, TERMINAL -> {
                minLen = 9999;
                maxRoom = Integer.MAX_VALUE;
            }
            default -> {
                minLen = 8;
                maxRoom = 32;
            }
        }
        boolean shopUse = use == Use.SHOP || use == Use.CAFE || use == Use.AGENCY || use == Use.STORE;
        // Shop-like uses allow one cut only, giving a front and a back room; other uses allow up
        // to seven levels.
        int maxDepth = shopUse ? 1 : 7;
        if (depth < maxDepth && len >= minLen && area > maxRoom) {
            int lo = alongX ? x0 : z0, hi = alongX ? x1 : z1;
            // By default the cut falls at 40 to 60 % of the span, picked per depth.
            double target = 0.4 + rnd(10 + depth) * 0.2;
            if (use == Use.SHOP || use == Use.CAFE || use == Use.AGENCY || use == Use.STORE) {
                double dc = doorPt == null ? hi : (alongX ? doorPt[0] : doorPt[1]);
                double front = use == Use.STORE ? 0.82 : 0.68;   // the room by the door gets the larger share
                target = dc > (lo + hi) / 2.0 ? 1.0 - front : front;
            }
            List<Integer> cands = new ArrayList<>();
            // Candidates leave at least three lines on each side and are tried nearest to want
            // first.
            for (int s = lo + 3; s <= hi - 3; s++) cands.add(s);
            double want = lo + (hi - lo) * target;
            cands.sort(Comparator.comparingDouble(s -> Math.abs(s - want)));
            for (int s : cands) {
                int a = 0, c = 0;
                List<int[]> line = new ArrayList<>();
                for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                    if (!okAt(ok, x, z)) continue;
                    int v = alongX ? x : z;
                    if (v == s) line.add(new int[]{x, z});
                    else if (v < s) a++;
                    else c++;
                }
                // A cut is rejected when either side would have fewer than nine usable cells or
                // the line has fewer than two.
                if (a < 9 || c < 9 || line.size() < 2) continue;
                // wall along the line with a door near its middle
                int px = alongX ? 1 : 0, pz = alongX ? 0 : 1;
                int[] dw = null;
                double mid = 0;
                for (int[] q : line) mid += alongX ? q[1] : q[0];
                mid /= line.size();
                double bd = Double.MAX_VALUE;
                // The door goes on a line cell whose cells on both sides are usable. The chosen
                // cell is the one nearest the middle of the line, with up to half a cell of random
                // jitter.
                for (int[] q : line) {
                    if (!okAt(ok, q[0] + px, q[1] + pz) || !okAt(ok, q[0] - px, q[1] - pz)) continue;
                    double d = Math.abs((alongX ? q[1] : q[0]) - mid) + rnd(20 + q[0] * 7 + q[1]) * 0.5;
                    if (d < bd) {
                        bd = d;
                        dw = q;
                    }
                }
                // A line with no such cell is skipped, and the next candidate is tried.
                if (dw == null) continue;
                String wall = partitionBlock(use);
                // Every line cell leaves ok, so neither side room includes it. All cells except
                // the door become wall from floor to ceiling and join partitions.
                for (int[] q : line) {
                    setOk(ok, q[0], q[1], false);
                    if (q == dw) continue;
                    for (int yy = y; yy < y + h; yy++) world.set(q[0], yy, q[1], wall);
                    partitions.add(key(q[0], q[1]));
                }
                // The door is two blocks high, and the wall is filled in above it up to the
                // ceiling.
                world.set(dw[0], y, dw[1], "minecraft:spruce_door[facing=" + facing(px,
                        pz) + ",half=lower,hinge=left,open=false,powered=false]");
                world.set(dw[0], y + 1, dw[1], "minecraft:spruce_door[facing=" + facing(px,
                        pz) + ",half=upper,hinge=left,open=false,powered=false]");
                for (int yy = y + 2; yy < y + h; yy++) world.set(dw[0], yy, dw[1], wall);
                // The cells on both sides of the door are reserved, so no fixture can block the
                // doorway.
                reserved.add(key(dw[0] + px, dw[1] + pz));
                reserved.add(key(dw[0] - px, dw[1] - pz));
                if (alongX) {
                    split(x0, z0, s - 1, z1, ok, use, out, depth + 1);
                    split(s + 1, z0, x1, z1, ok, use, out, depth + 1);
                } else {
                    split(x0, z0, x1, s - 1, ok, use, out, depth + 1);
                    split(x0, s + 1, x1, z1, ok, use, out, depth + 1);
                }
                // After a successful cut, this rectangle never becomes a room itself.
                return;
            }
        }
        // Leaf case: the rectangle's remaining usable cells become a room, in x-major order.
        Room r = new Room();
        r.x0 = x0;
        r.z0 = z0;
        r.x1 = x1;
        r.z1 = z1;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            if (okAt(ok, x, z)) {
                r.cells.add(new int[]{x, z});
                r.set.add(key(x, z));
            }
        out.add(r);
    }

    /**
     * Entrance of the current storey, set by floor. [0] and [1] are its position. The store and
     * terminal code also reads [2],[3] as a vector pointing out of the building and [4],[5] as the
     * lateral axis.
     */
    private double[] doorPt;

    // ---- role assignment -------------------------------------------------

    private void assign(List<Room> rooms, Use use, double[] door) {
        // Largest first. The size-order loops below, the salt index in floor, and the choice of
        // largest and smallest all rely on this order.
        rooms.sort(Comparator.comparingInt(Room::area).reversed());
        Room front = null;
        // The front room is the one whose centroid lies nearest the entrance. Without an entrance
        // it stays null, and each use falls back to the largest room.
        if (door != null) {
            double bd = Double.MAX_VALUE;
            for (Room r : rooms) {
                double d = Math.hypot(r.cx() - door[0], r.cz() - door[1]);
                if (d < bd) {
                    bd = d;
                    front = r;
                }
            }
        }
        Room largest = rooms.get(0), smallest = rooms.get(rooms.size() - 1);
        int n = rooms.size();
        switch (use) {
            // Rooms are walked from largest to smallest. With areas 30, 20, 12 and 8 and the
            // 12-cell room in front: 30 becomes LIVING, 20 KITCHEN, 12 HALL (front, under 14
            // cells, at least three rooms) and 8 WC.
            case HOME_GROUND -> {
                if (n == 1) {
                    largest.role = Role.LIVING_KITCHEN;
                    break;
                }
                boolean living = false, kitchen = false, wc = false, dining = false;
                for (Room r : rooms) {
                    if (r == front && r.area() < 14 && n >= 3) {
                        r.role = Role.HALL;
                        continue;
                    }
                    if (r.area() < 10 && !wc) {
                        r.role = Role.WC;
                        wc = true;
                        continue;
                    }
                    if (!living) {
                        r.role = Role.LIVING;
                        living = true;
                        continue;
                    }
                    if (!kitchen) {
                        r.role = Role.KITCHEN;
                        kitchen = true;
                        continue;
                    }
                    if (!dining && r.area() >= 12) {
                        r.role = Role.DINING;
                        dining = true;
                        continue;
                    }
                    r.role = r.area() < 10 ? Role.STORAGE : Role.STUDY;
                }
                // Without a separate kitchen, the living room takes both roles.
                if (!kitchen) for (Room r : rooms) if (r.role == Role.LIVING) r.role = Role.LIVING_KITCHEN;
            }
            case HOME_UPPER -> {
                boolean bath = false, master = false;
                // The bathroom is sought from the smallest room upward. With three or more rooms
                // the smallest always gets it; with two rooms only if it has at most 16 cells; a
                // single room never does.
                for (int i = n - 1; i >= 0; i--) {
                    Room r = rooms.get(i);
                    if (!bath && n >= 2 && (r.area() <= 16 || n >= 3)) {
                        r.role = Role.BATHROOM;
                        bath = true;
                    }
                }
                // The remaining rooms go in size order: the largest becomes the main BEDROOM, and
                // the others become KIDS, or STORAGE below 8 cells.
                for (Room r : rooms) {
                    if (r.role != null) continue;
                    if (!master) {
                        r.role = Role.BEDROOM;
                        master = true;
                    } else r.role = r.area() < 8 ? Role.STORAGE : Role.KIDS;
                }
            }
            case HOME_SINGLE, FLAT, FLAT_LOBBY -> {
                // The lobby claims the front room first, so the living-kitchen and bathroom rules
                // skip it.
                if (use == Use.FLAT_LOBBY && front != null) front.role = Role.LOBBY;
                if (largest.role == null) largest.role = Role.LIVING_KITCHEN;
                if (n >= 2 && smallest.role == null) smallest.role = Role.BATHROOM;
                int i = 0;
                boolean master = false;
                for (Room r : rooms) {
                    if (r.role != null) continue;
                    // In HOME_SINGLE only the first remaining room can become BEDROOM; rooms under
                    // 8 cells become WC, and later ones STUDY below 12 cells, else KIDS. In flats,
                    // rooms under 9 cells become bathrooms, every third larger room is another
                    // living-kitchen, and the rest are bedrooms.
                    if (use == Use.HOME_SINGLE)
                        r.role = r.area() < 8 ? Role.WC : (!master ? Role.BEDROOM
                                : (r.area() < 12 ? Role.STUDY : Role.KIDS));
                    else r.role = r.area() < 9 ? Role.BATHROOM : ((i++ % 3) == 2 ? Role.LIVING_KITCHEN : Role.BEDROOM);
                    master = true;
                }
            }
            // The largest room is OPEN_SPACE. Rooms under 12 cells become STORAGE or KITCHEN; salt
            // does not change during assign, so rnd(30) gives the same answer for all of them on
            // one storey. The first room of 16 cells or more becomes MEETING, and the rest are
            // open space.
            case OFFICE -> {
                boolean meeting = false;
                for (Room r : rooms) {
                    if (r == largest) r.role = Role.OPEN_SPACE;
                    else if (r.area() < 12) r.role = rnd(30) < 0.5 ? Role.STORAGE : Role.KITCHEN;
                    else if (!meeting && r.area() >= 16) {
                        r.role = Role.MEETING;
                        meeting = true;
                    } else r.role = Role.OPEN_SPACE;
                }
            }
            case SHOP, CAFE, AGENCY -> {
                // The sales room is the front room, or the largest without an entrance. In a café
                // the first other room in size order becomes the kitchen; agencies use back rooms
                // as studies, and shops use them as storage.
                Room sales = front != null ? front : largest;
                boolean kitchen = false;
                for (Room r : rooms) {
                    if (r == sales) r.role = use == Use.SHOP ? Role.SALES
                            : (use == Use.CAFE ? Role.CAFE_ROOM : Role.AGENCY_ROOM);
                    else if (use == Use.CAFE && !kitchen) {
                        r.role = Role.PRO_KITCHEN;
                        kitchen = true;
                    } else r.role = use == Use.AGENCY ? Role.STUDY : Role.STORAGE;
                }
            }
            case STORE, SHOWROOM -> {
                // Showroom bays cycle through these home settings in order; stores use their back
                // rooms as stockrooms.
                Role[] vignettes = {Role.LIVING, Role.BEDROOM, Role.KITCHEN, Role.DINING, Role.STUDY, Role.KIDS, Role.BATHROOM};
                int i = 0;
                for (Room r : rooms)
                    r.role = r == (front != null ? front : largest) ? Role.STORE_FLOOR
                            : (use == Use.SHOWROOM ? vignettes[i++ % vignettes.length] : Role.STOCKROOM);
            }
            case MALL -> {
                for (Room r : rooms) r.role = Role.MALL_HALL;
            }
            case WAREHOUSE -> {
                for (Room r : rooms) r.role = Role.WAREHOUSE_HALL;
            }
            case WORKSHOP -> {
                for (Room r : rooms) r.role = Role.WORKSHOP_HALL;
            }
            case TERMINAL -> {
                for (Room r : rooms) r.role = Role.TERMINAL_HALL;
            }
        }
        // Makes sure every room has a role before furnishRoom switches on it.
        for (Room r : rooms) if (r.role == null) r.role = Role.STORAGE;
    }

    // ---- fixture toolkit -------------------------------------------------

    /** Room currently being furnished. */
    private Room room;

    /**
     * A cell can take a fixture only when it belongs to the current room, is not reserved, and has
     * air at floor and head level. Anything placed earlier therefore blocks it.
     */
    private boolean free(int x, int z) {
        return room.set.contains(key(x, z)) && !reserved.contains(key(x, z))
                && world.isAir(x, y, z) && world.isAir(x, y + 1, z);
    }

    /**
     * Cells outside the footprint, on the outer ring, or on a partition all count as wall.
     */
    private boolean wallAt(int x, int z) {
        return !b.in(x, z) || edge(x, z) || partitions.contains(key(x, z));
    }

    /**
     * Glass, vitrines and doors in a wall count as openings that tall fixtures must not cover.
     */
    private boolean windowAt(int x, int yy, int z) {
        String s = world.getState(x, yy, z);
        return s.contains("glass") || s.contains("vitrine") || s.contains("_door");
    }

    /** True when the wall behind the cell has no window or door at the two lowest levels. */
    private boolean tallOk(int x, int z, int[] d) {
        return !windowAt(x + d[0], y, z + d[1]) && !windowAt(x + d[0], y + 1, z + d[1]);
    }

    private void put(int x, int yy, int z, String state) {
        world.set(x, yy, z, state);
    }

    /** Place along a wall: returns {@code len} cells + final cell = wall dir, else null. */
    private int[][] wallRun(int len, boolean tall, int salt2) {
        List<int[]> starts = new ArrayList<>(room.cells);
        starts.sort(Comparator.comparingDouble(c -> rnd(salt2 * 31 + c[0] * 7 + c[1] * 13)));
        for (int[] s : starts) {
            for (int[] d : N4) {
                if (!wallAt(s[0] + d[0], s[1] + d[1])) continue;
                int tx = -d[1], tz = d[0];
                int[][] run = new int[len + 1][];
                boolean good = true;
                for (int i = 0; i < len && good; i++) {
                    int x = s[0] + tx * i, z = s[1] + tz * i;
                    good = free(x, z) && wallAt(x + d[0], z + d[1]) && (!tall || tallOk(x, z, d));
                    run[i] = new int[]{x, z};
                }
                if (!good) continue;
                // don't block an existing doorway
                boolean blocks = false;
                for (int i = 0; i < len; i++)
                    if (reserved.contains(key(run[i][0] - d[0], run[i][1] - d[1]))) blocks = true;
                if (blocks && len > 1) continue;
                run[len] = d;
                return run;
            }
        }
        return null;
    }

    /** A free cell whose neighbourhood is free too (circulation / sight lines). */
    private boolean clear(int x, int z, int margin) {
        for (int dx = -margin; dx <= margin; dx++)
            for (int dz = -margin; dz <= margin; dz++) {
                int xx = x + dx, zz = z + dz;
                if (!room.set.contains(key(xx, zz)) || !world.isAir(xx, y, zz)) return false;
                if (dx == 0 && dz == 0 && reserved.contains(key(xx, zz))) return false;
            }
        return true;
    }

    /** A clear `w`×`l` block nearest the room centre, or null. */
    private int[] center(int w, int l, boolean alongX) {
        double cx = room.cx() - 0.5, cz = room.cz() - 0.5;
        int[] best = null;
        double bd = Double.MAX_VALUE;
        for (int[] c : room.cells) {
            boolean good = true;
            for (int i = 0; i < l && good; i++)
                for (int j = 0; j < w && good; j++) {
                    int x = c[0] + (alongX ? i : j), z = c[1] + (alongX ? j : i);
                    good = clear(x, z, 1);
                }
            if (!good) continue;
            double d = Math.hypot(c[0] + (alongX ? (l - 1) / 2.0 : (w - 1) / 2.0) - cx,
                    c[1] + (alongX ? (w - 1) / 2.0 : (l - 1) / 2.0) - cz);
            if (d < bd) {
                bd = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * Pane connections follow the tangent: a non-zero tx links east and west, otherwise north and
     * south.
     */
    private static String pane(String color, int tx, int tz) {
        boolean x = tx != 0;
        return "minecraft:" + color + "_stained_glass_pane[east=" + x + ",west=" + x
                + ",north=" + !x + ",south=" + !x + ",waterlogged=false]";
    }

    /**
     * The stair facing comes from facing applied to the given back vector.
     */
    private static String stairs(String wood, int[] back) {
        return "minecraft:" + wood + "_stairs[facing=" + facing(back[0], back[1])
                + ",half=bottom,shape=straight,waterlogged=false]";
    }

    private static final String[] BED_COLORS = {"red", "blue", "white", "light_blue", "green", "gray", "yellow", "pink", "cyan"};
    private static final String[] RUGS = {"red", "brown", "gray", "light_gray", "blue", "green", "white", "cyan"};
    private static final String[] PLANTS = {"potted_fern", "potted_bamboo", "potted_azalea_bush", "potted_red_tulip", "potted_cactus"};

    /**
     * rnd(5) is fixed within a room, so every rug in one room has the same colour.
     */
    private String rug() {
        return "minecraft:" + RUGS[(int) (rnd(5) * RUGS.length)] + "_carpet";
    }

    // ---- room recipes ----------------------------------------------------

    private void furnishRoom(Room r) {
        room = r;
        switch (r.role) {
            case LIVING -> {
                living();
                bookshelves(2);
                plants(2);
            }
            case KITCHEN -> {
                kitchen(5);
                if (r.area() >= 16) table(rnd(1) < 0.5 ? 2 : 1);
                plants(1);
            }
            case DINING -> {
                table(r.area() >= 24 ? 3 : 2);
                sideboard();
                plants(2);
            }
            case LIVING_KITCHEN -> {
                kitchen(4);
                living();
                if (r.area() >= 30) table(2);
                plants(1);
            }
            case BEDROOM -> {
                bed(true);
                wardrobe();
                if (r.area() >= 20) desk(false);
                plants(1);
            }
            case KIDS -> {
                bed(false);
                desk(false);
                wardrobe();
                toys();
            }
            case BATHROOM -> {
                bathroom(true);
            }
            case WC -> {
                bathroom(false);
            }
            case HALL -> {
                hall(false);
            }
            case LOBBY -> {
                hall(true);
            }
            case STUDY -> {
                desk(false);
                bookshelves(3);
                plants(1);
            }
            case OPEN_SPACE -> {
                wallDesks();
                deskIslands();
                plants(3);
            }
            case MEETING -> {
                meeting();
                plants(2);
            }
            case STORAGE -> {
                storage();
            }
            case SALES -> {
                sales();
            }
            case CAFE_ROOM -> {
                cafe();
            }
            case PRO_KITCHEN -> {
                kitchen(6);
                kitchen(5);
                island();
            }
            case AGENCY_ROOM -> {
                agency();
                bookshelves(2);
                plants(2);
            }
            case STORE_FLOOR -> {
                storeFloor();
            }
            case STOCKROOM -> {
                stockroom();
            }
            case MALL_HALL -> {
                mall();
            }
            case WAREHOUSE_HALL -> {
                warehouse(false);
            }
            case WORKSHOP_HALL -> {
                warehouse(true);
            }
            case TERMINAL_HALL -> {
                terminal();
            }
        }
    }

    // ---- fixtures --------------------------------------------------------

    private void living() {
        // The sofa is a row of three stairs along a wall, or two when no three-cell run fits.
        int[][] run = wallRun(3, false, 1);
        if (run == null) run = wallRun(2, false, 2);
        if (run == null) return;
        int len = run.length - 1;
        int[] d = run[len];
        int tx = -d[1], tz = d[0];
        for (int i = 0; i < len; i++) put(run[i][0], y, run[i][1], stairs("spruce", d));
        // TV on the opposite wall, facing the sofa
        int[] mid = run[len / 2];
        for (int k = 1; k <= 10; k++) {
            int x = mid[0] - d[0] * k, z = mid[1] - d[1] * k;
            if (!room.set.contains(key(x, z))) break;
            if (!wallAt(x - d[0], z - d[1])) continue;    // walk on until the opposite wall
            if (k >= 3 && free(x, z) && !windowAt(x - d[0], y + 1, z - d[1])) {
                put(x, y, z, "minecraft:dark_oak_slab[type=top,waterlogged=false]");
                put(x, y + 1, z, pane("black", tx, tz));
            }
            break;
        }
        // coffee table + rug in front
        int ax = mid[0] - d[0], az = mid[1] - d[1];
        if (free(ax, az) && room.set.contains(key(ax - d[0], az - d[1]))) {
            String rug = rug();
            for (int i = -1; i <= 1; i++) {
                int x = ax + tx * i, z = az + tz * i;
                if (free(x, z)) put(x, y, z, rug);
            }
            put(ax, y, az, "minecraft:spruce_slab[type=bottom,waterlogged=false]");
        }
        // armchair beside the sofa
        int fx = run[len - 1][0] + tx - d[0], fz = run[len - 1][1] + tz - d[1];
        if (free(fx, fz) && rnd(3) < 0.6) put(fx, y, fz, stairs("spruce", new int[]{tx, tz}));
    }

    /**
     * Tries run lengths from maxLen down to 3, each with its own salt2.
     */
    private void kitchen(int maxLen) {
        int[][] run = null;
        for (int l = maxLen; l >= 3 && run == null; l--) run = wallRun(l, false, 3 + l);
        if (run == null) return;
        int len = run.length - 1;
        int[] d = run[len];
        String away = facing(-d[0], -d[1]);
        // fridge at the start of the run when the wall behind is solid
        boolean fridge = tallOk(run[0][0], run[0][1], d);
        for (int i = 0; i < len; i++) {
            int x = run[i][0], z = run[i][1];
            if (i == 0 && fridge) {
                put(x, y, z, "minecraft:iron_block");
                put(x, y + 1, z, "minecraft:iron_block");
                continue;
            }
            // k numbers the appliances after the fridge. With a fridge and length 5 the run is
            // fridge, counter, smoker, sink, counter. Without a fridge, k starts at 1, so the
            // first cell is a counter.
            int k = fridge ? i : i + 1;
            String s = switch (k) {
                case 1 -> "minecraft:smooth_quartz";
                case 2 -> "minecraft:smoker[facing=" + away + ",lit=false]";
                case 3 -> "minecraft:water_cauldron[level=3]";
                default -> "minecraft:smooth_quartz";
            };
            put(x, y, z, s);
            // Wall cabinets go at y+2 only when h allows a third level and the wall behind has no
            // window. An iron trapdoor sits over the smoker, and nothing over the sink.
            if (h >= 3 && tallOk(x, z, d) && y + 2 < y + h) {
                if (k == 2)
                    put(x, y + 2, z, "minecraft:iron_trapdoor[facing=" + away
                            + ",half=top,open=false,powered=false,waterlogged=false]");
                else if (k != 3)
                    put(x, y + 2, z, "minecraft:spruce_trapdoor[facing=" + away
                            + ",half=top,open=false,powered=false,waterlogged=false]");
            }
        }
    }

    /**
     * Tries lengths from len down to 1 at the clearest central spot and keeps the length that
     * fitted. Each cell gets a fence post with a pressure plate as its top, plus chairs on free
     * cells to either side. Tables of two or more cells also get a chair at each end.
     */
    private void table(int len) {
        boolean alongX = (room.x1 - room.x0) >= (room.z1 - room.z0);
        int[] c = null;
        for (int l = len; l >= 1 && c == null; l--) {
            c = center(1, l, alongX);
            if (c != null) len = l;
        }
        if (c == null) return;
        int ax = alongX ? 1 : 0, az = alongX ? 0 : 1;
        int nx = az, nz = ax;
        for (int i = 0; i < len; i++) {
            int x = c[0] + ax * i, z = c[1] + az * i;
            put(x, y, z, "minecraft:spruce_fence[east=false,west=false,north=false,south=false,waterlogged=false]");
            put(x, y + 1, z, "minecraft:spruce_pressure_plate[powered=false]");
            for (int s = -1; s <= 1; s += 2) {
                int cx = x + nx * s, cz = z + nz * s;
                if (free(cx, cz)) put(cx, y, cz, stairs("spruce", new int[]{nx * s, nz * s}));
            }
        }
        if (len >= 2) {
            for (int s = 0; s <= 1; s++) {
                int ex = s == 0 ? c[0] - ax : c[0] + ax * len, ez = s == 0 ? c[1] - az : c[1] + az * len;
                if (free(ex, ez)) put(ex, y, ez, stairs("spruce", new int[]{s == 0 ? -ax : ax, s == 0 ? -az : az}));
            }
        }
    }

    /**
     * Two barrels facing into the room, with a pot on the first.
     */
    private void sideboard() {
        int[][] run = wallRun(2, false, 9);
        if (run == null) return;
        int[] d = run[2];
        for (int i = 0; i < 2; i++)
            put(run[i][0], y, run[i][1], "minecraft:barrel[facing=" + facing(-d[0], -d[1]) + ",open=false]");
        put(run[0][0], y + 1, run[0][1], "minecraft:flower_pot");
    }

    /**
     * Cells are sorted so the ones farthest from reserved cells come first (nearestReserved caps
     * at 12), with up to 0.8 of jitter. A double bed is tried before a single. Each head cell must
     * be free with wall behind it, its foot cell must be free, and the cell beyond the foot must
     * be in the room and not reserved, so the bed can be reached.
     */
    private void bed(boolean dbl) {
        String col = BED_COLORS[(int) (rnd(7) * BED_COLORS.length)];
        List<int[]> cells = new ArrayList<>(room.cells);
        cells.sort(Comparator.comparingDouble(c -> -nearestReserved(c[0], c[1]) + rnd(c[0] * 3 + c[1]) * 0.8));
        for (int width = dbl ? 2 : 1; width >= 1; width--) {
            for (int[] s : cells) for (int[] d : N4) {
                int tx = -d[1], tz = d[0];
                boolean good = true;
                for (int i = 0; i < width && good; i++) {
                    int x = s[0] + tx * i, z = s[1] + tz * i;
                    good = free(x, z) && wallAt(x + d[0], z + d[1]) && free(x - d[0], z - d[1])
                            && room.set.contains(key(x - 2 * d[0], z - 2 * d[1]))
                            && !reserved.contains(key(x - 2 * d[0], z - 2 * d[1]));
                }
                if (!good) continue;
                String face = facing(d[0], d[1]);
                for (int i = 0; i < width; i++) {
                    int x = s[0] + tx * i, z = s[1] + tz * i;
                    // Bed halves are placed through world.entity with a second id, the head
                    // against the wall and the foot one cell into the room.
                    world.entity(x, y, z, "minecraft:" + col + "_bed[facing=" + face + ",occupied=false,part=head]",
                            "minecraft:bed");
                    world.entity(x - d[0], y, z - d[1], "minecraft:" + col + "_bed[facing=" + face + ",occupied=false,part=foot]",
                            "minecraft:bed");
                }
                // nightstands at both ends of the headboard
                for (int e = 0; e <= 1; e++) {
                    // The left end gets a candle and the right end a pot. An end is skipped if it
                    // is not free or has no wall behind it.
                    int x = e == 0 ? s[0] - tx : s[0] + tx * width, z = e == 0 ? s[1] - tz : s[1] + tz * width;
                    if (!free(x, z) || !wallAt(x + d[0], z + d[1])) continue;
                    put(x, y, z, "minecraft:spruce_slab[type=top,waterlogged=false]");
                    put(x, y + 1, z, e == 0 ? "minecraft:white_candle[candles=1,lit=false,waterlogged=false]"
                            : "minecraft:flower_pot");
                }
                // rug centred in front
                String rug = rug();
                // The rug runs width+2 cells across, two cells out from the wall, just past the
                // foot of the bed.
                for (int i = -1; i <= width; i++) {
                    int x = s[0] + tx * i - 2 * d[0], z = s[1] + tz * i - 2 * d[1];
                    if (free(x, z)) put(x, y, z, rug);
                }
                return;
            }
        }
    }

    /**
     * Distance to the nearest reserved cell inside the current room, capped at 12. Reserved cells
     * in other rooms are ignored. Every reserved key is visited on each call.
     */
    private double nearestReserved(int x, int z) {
        double best = 12;
        for (long k : reserved) {
            int rx = (int) (k >> 32), rz = (int) k;
            if (room.set.contains(k)) best = Math.min(best, Math.hypot(rx - x, rz - z));
        }
        return best;
    }

    /**
     * A wardrobe two blocks high, on a run of two cells or else one. The run is tall, so the wall
     * behind has no window.
     */
    private void wardrobe() {
        int[][] run = wallRun(2, true, 11);
        if (run == null) run = wallRun(1, true, 12);
        if (run == null) return;
        for (int i = 0; i < run.length - 1; i++) {
            put(run[i][0], y, run[i][1], "minecraft:stripped_dark_oak_wood[axis=y]");
            put(run[i][0], y + 1, run[i][1], "minecraft:stripped_dark_oak_wood[axis=y]");
        }
    }

    /** One work place: chair facing the wall, desk slab under a screen / candle. */
    private void desk(boolean screen) {
        List<int[]> cells = new ArrayList<>(room.cells);
        cells.sort(Comparator.comparingDouble(c -> rnd(40 + c[0] * 5 + c[1] * 11)));
        for (int[] s : cells) for (int[] d : N4) {
            if (deskAt(s, d, screen)) return;
        }
    }

    private boolean deskAt(int[] s, int[] d, boolean screen) {
        // s = desk cell against the wall, the chair sits behind it
        int cx = s[0] - d[0], cz = s[1] - d[1];
        // The desk cell must be free with wall behind it, the chair cell must be free, and one
        // more room cell must lie behind the chair so it can be pulled out. On success all three
        // blocks are placed and true is returned.
        if (!free(s[0], s[1]) || !wallAt(s[0] + d[0], s[1] + d[1])
                || !free(cx, cz) || !room.set.contains(key(cx - d[0], cz - d[1]))) return false;
        put(s[0], y, s[1], "minecraft:spruce_slab[type=top,waterlogged=false]");
        put(s[0], y + 1, s[1], screen ? pane("black", -d[1], d[0])
                : "minecraft:white_candle[candles=1,lit=false,waterlogged=false]");
        // The chair's stairs get the vector that points back into the room.
        put(cx, y, cz, stairs("dark_oak", new int[]{-d[0], -d[1]}));
        return true;
    }

    /**
     * Tall shelves two high. If n cells do not fit, n-1 are tried.
     */
    private void bookshelves(int n) {
        int[][] run = wallRun(n, true, 13);
        if (run == null && n > 1) run = wallRun(n - 1, true, 14);
        if (run == null) return;
        for (int i = 0; i < run.length - 1; i++) {
            put(run[i][0], y, run[i][1], "minecraft:bookshelf");
            put(run[i][0], y + 1, run[i][1], "minecraft:bookshelf");
        }
    }

    /**
     * Cells are scanned in room order, not at random. Only cells with walls on at least two sides
     * qualify, so plants go into corners and narrow nooks. About 30 % are flowering azaleas; the
     * rest are potted plants.
     */
    private void plants(int n) {
        int placed = 0;
        for (int[] c : room.cells) {
            if (placed >= n) return;
            int walls = 0;
            for (int[] d : N4) if (wallAt(c[0] + d[0], c[1] + d[1])) walls++;
            if (walls < 2 || !free(c[0], c[1])) continue;     // corners, not mid-aisle
            put(c[0], y, c[1], rnd(50 + placed) < 0.3 ? "minecraft:flowering_azalea"
                    : "minecraft:" + PLANTS[(int) (rnd(51 + placed) * PLANTS.length)]);
            placed++;
        }
    }

    /**
     * One barrel against a wall, topped with candles in one of four colours.
     */
    private void toys() {
        int[][] run = wallRun(1, false, 15);
        if (run == null) return;
        put(run[0][0], y, run[0][1], "minecraft:barrel[facing=up,open=false]");
        put(run[0][0], y + 1, run[0][1], "minecraft:" + new String[]{"red", "yellow", "lime", "light_blue"}[(int) (rnd(16) * 4)]
                + "_candle[candles=3,lit=false,waterlogged=false]");
    }

    /**
     * The bath is two full cauldrons (full bathrooms only). The sink is a one-level cauldron with
     * a pane above it as a mirror when the wall has no window at that height. The toilet is quartz
     * stairs, and full bathrooms also get a rug at the centre. Each piece uses its own salt2, and
     * each later wallRun avoids the cells already filled.
     */
    private void bathroom(boolean full) {
        if (full) {
            int[][] tub = wallRun(2, false, 17);
            if (tub != null)
                for (int i = 0; i < 2; i++)
                    put(tub[i][0], y, tub[i][1], "minecraft:water_cauldron[level=3]");
        }
        int[][] sink = wallRun(1, false, 18);
        if (sink != null) {
            int[] d = sink[1];
            put(sink[0][0], y, sink[0][1], "minecraft:water_cauldron[level=1]");
            if (!windowAt(sink[0][0] + d[0], y + 1, sink[0][1] + d[1]))
                put(sink[0][0], y + 1, sink[0][1], pane("light_blue", -d[1], d[0]));
        }
        int[][] wc = wallRun(1, false, 19);
        if (wc != null) put(wc[0][0], y, wc[0][1], stairs("quartz", wc[1]));   // "toilet"
        // rug near the room centre
        if (full) {
            int[] c = center(1, 1, true);
            if (c != null) put(c[0], y, c[1], "minecraft:light_blue_carpet");
        }
    }

    private void hall(boolean lobby) {
        // lobby: chiseled bookshelves as letter boxes, about one per 12 dwellings; hall: a shelf with a pot
        int homes = 0;
        try {
            // A missing tag counts as 0, and a non-numeric value also leaves 0 through the catch.
            homes = Integer.parseInt(b.f.tag("bdtopo:logements") == null ? "0" : b.f.tag("bdtopo:logements"));
        } catch (NumberFormatException ignored) {
        }
        // Zero or unknown gives 3 boxes. Otherwise it is one per started twelve, limited to 1..6:
        // 30 gives 41/12 = 3, and 100 gives 9, capped to 6.
        int boxes = homes > 0 ? Math.max(1, Math.min(6, (homes + 11) / 12)) : 3;
        // Lobby runs are tall, so the two-high box stacks never cover a window. A hall uses a
        // single cell.
        int[][] run = wallRun(lobby ? boxes : 1, lobby, 20);
        if (run != null) {
            int[] d = run[run.length - 1];
            String away = facing(-d[0], -d[1]);
            for (int i = 0; i < run.length - 1; i++)
                if (lobby) {
                    put(run[i][0], y, run[i][1], "minecraft:chiseled_bookshelf[facing=" + away
                            + ",slot_0_occupied=false,slot_1_occupied=true,slot_2_occupied=false,slot_3_occupied=true,"
                            + "slot_4_occupied=false,slot_5_occupied=false]");
                    put(run[i][0], y + 1, run[i][1], "minecraft:chiseled_bookshelf[facing=" + away
                            + ",slot_0_occupied=true,slot_1_occupied=false,slot_2_occupied=false,slot_3_occupied=false,"
                            + "slot_4_occupied=true,slot_5_occupied=false]");
                } else {
                    put(run[i][0], y, run[i][1], "minecraft:spruce_slab[type=top,waterlogged=false]");
                    put(run[i][0], y + 1, run[i][1], "minecraft:flower_pot");
                }
        }
        plants(lobby ? 2 : 1);
        // runner rug along the hall
        String rug = lobby ? "minecraft:gray_carpet" : rug();
        // The first six free, unreserved cells in room order get the runner.
        int n = 0;
        for (int[] c : room.cells) {
            if (n >= 6 || !free(c[0], c[1]) || !clear(c[0], c[1], 0)) continue;
            put(c[0], y, c[1], rug);
            n++;
        }
    }

    /** Open plan: desks against the walls (chairs facing them). */
    private void wallDesks() {
        // Only cells with an even x+z are tried; the % test rejects odd sums even when they are
        // negative. This leaves gaps between work places. Each cell takes the first direction
        // where deskAt succeeds, up to 12 desks.
        int placed = 0;
        for (int[] c : room.cells) {
            if (placed >= 12) return;
            if ((c[0] + c[1]) % 2 != 0) continue;
            for (int[] d : N4)
                if (deskAt(c, d, true)) {
                    placed++;
                    break;
                }
        }
    }

    /** Open plan: rows of desk islands in the middle, monitors on top. */
    private void deskIslands() {
        // u measures across the long axis from the room's low edge. Islands start where u is 2 mod
        // 6 and skip every fifth position along the axis (v mod 5 == 4). An island is four cells
        // across: chair, two desks with monitors, chair. All four cells must be free and
        // unreserved with room cells on both sides along the axis, and the cells just before and
        // after the island must be in the room.
        boolean alongX = (room.x1 - room.x0) >= (room.z1 - room.z0);
        int ax = alongX ? 1 : 0, az = alongX ? 0 : 1;
        int nx = az, nz = ax;
        int lo = alongX ? room.z0 : room.x0;
        for (int[] c : room.cells) {
            int u = (alongX ? c[1] : c[0]) - lo;               // across the room
            int v = alongX ? c[0] : c[1];                       // along the room
            if (Math.floorMod(u - 2, 6) != 0 || Math.floorMod(v, 5) == 4) continue;
            // island: chair, two desk slabs with monitors, chair
            int[][] cell = new int[4][];
            boolean good = true;
            for (int i = 0; i < 4 && good; i++) {
                cell[i] = new int[]{c[0] + nx * i, c[1] + nz * i};
                good = free(cell[i][0], cell[i][1]) && clear(cell[i][0], cell[i][1], 0)
                        && room.set.contains(key(cell[i][0] - ax, cell[i][1] - az))
                        && room.set.contains(key(cell[i][0] + ax, cell[i][1] + az));
            }
            if (!good || !room.set.contains(key(c[0] - nx, c[1] - nz))
                    || !room.set.contains(key(c[0] + nx * 4, c[1] + nz * 4))) continue;
            put(cell[0][0], y, cell[0][1], stairs("dark_oak", new int[]{-nx, -nz}));
            put(cell[3][0], y, cell[3][1], stairs("dark_oak", new int[]{nx, nz}));
            for (int i = 1; i <= 2; i++) {
                put(cell[i][0], y, cell[i][1], "minecraft:smooth_quartz_slab[type=top,waterlogged=false]");
                put(cell[i][0], y + 1, cell[i][1], pane("black", ax, az));
            }
        }
    }

    /**
     * Table length is the long span minus four, clamped to 1..6; a 9-cell span gives 5. center
     * finds the clearest central spot, and the length shrinks until one fits.
     */
    private void meeting() {
        boolean alongX = (room.x1 - room.x0) >= (room.z1 - room.z0);
        int span = (alongX ? room.x1 - room.x0 : room.z1 - room.z0) + 1;
        int len = Math.max(1, Math.min(6, span - 4));
        int[] c = null;
        for (int l = len; l >= 1 && c == null; l--) {
            c = center(1, l, alongX);
            if (c != null) len = l;
        }
        if (c == null) return;
        int ax = alongX ? 1 : 0, az = alongX ? 0 : 1;
        int nx = az, nz = ax;
        for (int i = 0; i < len; i++) {
            int x = c[0] + ax * i, z = c[1] + az * i;
            put(x, y, z, "minecraft:dark_oak_slab[type=top,waterlogged=false]");
            for (int s = -1; s <= 1; s += 2)
                if (free(x + nx * s, z + nz * s))
                    put(x + nx * s, y, z + nz * s, stairs("dark_oak", new int[]{nx * s, nz * s}));
        }
        // screen at the end wall
        for (int k = 1; k <= 6; k++) {
            // Walks past the table's end along the axis for up to six cells. The first cell with a
            // wall beyond it gets the screen if it is free and its wall has no window. Leaving the
            // room ends the search.
            int x = c[0] + ax * (len - 1 + k), z = c[1] + az * (len - 1 + k);
            if (!room.set.contains(key(x, z))) break;
            if (!wallAt(x + ax, z + az)) continue;
            if (free(x, z) && !windowAt(x + ax, y + 1, z + az)) {
                put(x, y, z, "minecraft:dark_oak_slab[type=top,waterlogged=false]");
                put(x, y + 1, z, pane("black", nx, nz));
            }
            break;
        }
    }

    /** Storage room: barrels along the walls, some stacked two high. */
    private void storage() {
        // Up to 14 barrels, in room order, on free cells touching any wall. wd ends as the last
        // wall direction in N4 order. A second barrel goes on top with 60 % probability when that
        // wall has no window.
        int placed = 0;
        for (int[] c : room.cells) {
            if (placed >= 14 || !free(c[0], c[1])) continue;
            int[] wd = null;
            for (int[] d : N4) if (wallAt(c[0] + d[0], c[1] + d[1])) wd = d;
            if (wd == null) continue;
            put(c[0], y, c[1], "minecraft:barrel[facing=up,open=false]");
            if (rnd(60 + placed) < 0.6 && tallOk(c[0], c[1], wd))
                put(c[0], y + 1, c[1], "minecraft:barrel[facing=up,open=false]");
            placed++;
        }
    }

    /** Shelf fixtures facing into the room, typed by shop category. */
    private String[] shelf(String ty, int i, String away, int tx, int tz) {
        // Returns the block for the floor level and the one above; a null second entry leaves that
        // level empty. i counts the fixtures, so alternating patterns (cake and barrel, a smoker
        // every third) follow the order along the walls. Unknown types get the default chiseled
        // shelves.
        String c = new String[]{"white", "black", "red", "blue", "light_gray", "brown", "green"}[(int) (rnd(70 + i) * 7)];
        return switch (ty) {
            case "bakery", "pastry", "confectionery", "chocolate" -> new String[]{"minecraft:spruce_slab[type=top,waterlogged=false]",
                    i % 2 == 0 ? "minecraft:cake[bites=0]" : "minecraft:barrel[facing=up,open=false]"};
            case "butcher", "deli", "cheese", "seafood" -> new String[]{"minecraft:white_concrete",
                    i % 3 == 0 ? "minecraft:smoker[facing=" + away + ",lit=false]" : null};
            case "pharmacy", "chemist", "optician", "cosmetics", "perfumery", "beauty", "hearing_aids" ->
                    new String[]{chiseled(away, i), chiseled(away, i + 1)};
            case "supermarket", "convenience", "greengrocer", "grocery", "alcohol", "wine", "beverages" ->
                    new String[]{i % 2 == 0 ? "minecraft:barrel[facing=" + away + ",open=false]" : chiseled(away, i),
                            chiseled(away, i + 2)};
            case "florist", "garden_centre" -> new String[]{i % 3 == 0 ? "minecraft:flowering_azalea"
                    : "minecraft:" + new String[]{"potted_red_tulip", "potted_white_tulip", "potted_allium",
                    "potted_blue_orchid"}[i % 4], null};
            case "clothes", "shoes", "boutique", "fashion", "bag", "second_hand", "tailor", "fabric" ->
                    new String[]{"minecraft:spruce_slab[type=top,waterlogged=false]", "minecraft:" + c + "_wool"};
            case "books", "stationery", "newsagent", "library", "music" ->
                    new String[]{"minecraft:bookshelf", "minecraft:bookshelf"};
            case "toys", "gift", "games" -> new String[]{chiseled(away, i),
                    "minecraft:" + c + "_candle[candles=3,lit=false,waterlogged=false]"};
            case "electronics", "mobile_phone", "computer", "video_games", "hifi" ->
                    new String[]{"minecraft:smooth_quartz_slab[type=top,waterlogged=false]", pane("black", tx, tz)};
            case "hardware", "doityourself", "paint" -> new String[]{"minecraft:barrel[facing=" + away + ",open=false]",
                    "minecraft:chain[axis=y,waterlogged=false]"};
            case "jewelry", "watches" -> new String[]{"minecraft:glass", null};
            default -> new String[]{chiseled(away, i), chiseled(away, i + 1)};
        };
    }

    /**
     * Each of the six slots is filled when its own rnd value is below 0.7. The salt comes from i
     * and the slot index.
     */
    private String chiseled(String away, int i) {
        StringBuilder s = new StringBuilder("minecraft:chiseled_bookshelf[facing=" + away);
        for (int k = 0; k < 6; k++) s.append(",slot_").append(k).append("_occupied=").append(rnd(80 + i * 6 + k) < 0.7);
        return s.append(']').toString();
    }

    /** Retail hall: counter toward the door + wall fixtures by category. */
    private void sales() {
        // Mall units carry their own type; otherwise the building's shop type is used, and an
        // empty string falls to the default fixtures.
        String ty = room.type != null ? room.type : (b.shopType == null ? "" : b.shopType);
        // The counter goes first, so it takes the wall nearest a doorway before the shelves fill
        // the walls.
        counter();
        int i = 0;
        for (int[] c : room.cells) {
            if (!free(c[0], c[1])) continue;
            int[] wd = null;
            for (int[] d : N4) if (wallAt(c[0] + d[0], c[1] + d[1])) {
                wd = d;
                break;
            }
            // Walls with glass, a vitrine or a door at floor level are left bare, which keeps shop
            // windows and doors clear.
            if (wd == null || windowAt(c[0] + wd[0], y, c[1] + wd[1])) continue;
            String away = facing(-wd[0], -wd[1]);
            String[] s = shelf(ty, i++, away, -wd[1], wd[0]);
            put(c[0], y, c[1], s[0]);
            if (s[1] != null && tallOk(c[0], c[1], wd)) put(c[0], y + 1, c[1], s[1]);
        }
        // centre counters / racks
        boolean alongX = (room.x1 - room.x0) >= (room.z1 - room.z0);
        int lo = alongX ? room.z0 : room.x0;
        for (int[] c : room.cells) {
            int u = (alongX ? c[1] : c[0]) - lo, v = alongX ? c[0] : c[1];
            if (Math.floorMod(u, 3) != 0 || Math.floorMod(v, 6) == 5 || !clear(c[0], c[1], 1)) continue;
            String[] s = centerFixture(ty, c);
            put(c[0], y, c[1], s[0]);
            if (s[1] != null) put(c[0], y + 1, c[1], s[1]);
        }
    }

    private String[] centerFixture(String ty, int[] c) {
        // The colour index comes from rnd keyed on the cell position, so neighbouring racks can
        // differ.
        String col = new String[]{"white", "black", "red", "blue", "light_gray", "pink"}[(int) (rnd(90 + c[0] + c[1] * 3) * 6)];
        return switch (ty) {
            case "supermarket", "convenience", "grocery" -> new String[]{chiseled("north", c[0] + c[1]), null};
            case "clothes", "shoes", "boutique", "fashion", "bag", "second_hand" ->
                    new String[]{"minecraft:spruce_slab[type=top,waterlogged=false]", "minecraft:" + col + "_carpet"};
            case "greengrocer" -> new String[]{Math.floorMod(c[0], 2) == 0 ? "minecraft:melon" : "minecraft:pumpkin",
                    null};
            case "florist", "garden_centre" ->
                    new String[]{"minecraft:spruce_slab[type=top,waterlogged=false]",
                            "minecraft:" + new String[]{"potted_red_tulip", "potted_orange_tulip", "potted_white_tulip",
                                    "potted_oxeye_daisy"}[Math.floorMod(c[0] + c[1], 4)]};
            case "books", "stationery", "newsagent" ->
                    new String[]{"minecraft:spruce_slab[type=top,waterlogged=false]", "minecraft:" + col + "_carpet"};
            case "jewelry", "watches", "optician" -> new String[]{"minecraft:glass", null};
            default -> new String[]{"minecraft:spruce_slab[type=top,waterlogged=false]", null};
        };
    }

    /** A three-block till counter near the doorway, with a register screen. */
    private void counter() {
        // Cells nearest the reserved doorway cells come first, with 0.3 of jitter. A start needs
        // solid, windowless wall at floor level. Three cells along it must be free with wall
        // behind them, the cells one step in must be free, and the cells two steps in must be in
        // the room. The counter takes the inner row with the register pane on its middle, and the
        // wall-side row is reserved as the staff aisle.
        List<int[]> cells = new ArrayList<>(room.cells);
        cells.sort(Comparator.comparingDouble(c -> nearestReserved(c[0], c[1]) + rnd(c[0] + c[1] * 7) * 0.3));
        for (int[] s : cells) for (int[] d : N4) {
            if (!wallAt(s[0] + d[0], s[1] + d[1]) || windowAt(s[0] + d[0], y, s[1] + d[1])) continue;
            int tx = -d[1], tz = d[0];
            boolean good = true;
            for (int i = 0; i < 3 && good; i++) {
                int x = s[0] + tx * i, z = s[1] + tz * i;
                good = free(x, z) && free(x - d[0], z - d[1])
                        && wallAt(x + d[0], z + d[1])
                        && room.set.contains(key(x - 2 * d[0], z - 2 * d[1]));
            }
            if (!good) continue;
            for (int i = 0; i < 3; i++) put(s[0] + tx * i - d[0], y, s[1] + tz * i - d[1], "minecraft:smooth_quartz");
            put(s[0] + tx - d[0], y + 1, s[1] + tz - d[1], pane("black", tx, tz));
            for (int i = 0; i < 3; i++) reserved.add(key(s[0] + tx * i, s[1] + tz * i));
            return;
        }
    }

    /** Café: counter with stools against a wall + tables in the middle. */
    private void cafe() {
        // serving bar along a wall with stools in front
        int[][] bar = null;
        // The bar tries lengths 5 to 3, with salts 26 down to 24. The brewing stand sits on its
        // first cell and a screen on its last.
        for (int l = 5; l >= 3 && bar == null; l--) bar = wallRun(l, false, 21 + l);
        if (bar != null) {
            int len = bar.length - 1;
            int[] d = bar[len];
            facing(-d[0], -d[1]);
            for (int i = 0; i < len; i++) {
                put(bar[i][0], y, bar[i][1], "minecraft:dark_oak_planks");
                if (i == 0) put(bar[i][0], y + 1, bar[i][1],
                        "minecraft:brewing_stand[has_bottle_0=true,has_bottle_1=false,has_bottle_2=true]");
                else if (i == len - 1)
                    put(bar[i][0], y + 1, bar[i][1], pane("black", -d[1], d[0]));
            }
            // Stools go on every second cell in front of the bar, where free.
            for (int i = 0; i < len; i += 2) {
                int x = bar[i][0] - d[0], z = bar[i][1] - d[1];
                if (free(x, z)) put(x, y, z, stairs("dark_oak", new int[]{-d[0], -d[1]}));
            }
            // stacked kegs for a bar or pub
            if (b.shopType != null && b.shopType.matches("bar|pub|beer")) {
                int[][] kegs = wallRun(2, true, 27);
                if (kegs != null)
                    for (int i = 0; i < 2; i++) {
                        put(kegs[i][0], y, kegs[i][1], "minecraft:barrel[facing=" + facing(-kegs[2][0],
                                -kegs[2][1]) + ",open=false]");
                        put(kegs[i][0], y + 1, kegs[i][1], "minecraft:barrel[facing=" + facing(-kegs[2][0],
                                -kegs[2][1]) + ",open=false]");
                    }
            }
        }
        // tables with stairs-chairs, nearest the centre first (≈ 1 per 9 cells)
        List<int[]> cand = new ArrayList<>(room.cells);
        double ccx = room.cx() - 0.5, ccz = room.cz() - 0.5;
        cand.sort(Comparator.comparingDouble(c -> Math.hypot(c[0] - ccx, c[1] - ccz)));
        // Cells are tried nearest the room centre first. The table count is area/9, at least 1, so
        // a 40-cell room gets 4.
        int tables = 0, maxTables = Math.max(1, room.area() / 9);
        for (int[] c : cand) {
            if (tables >= maxTables) break;
            for (int dir = 0; dir < 2; dir++) {
                // The first attempt lays the row along the room's long axis, the second across it.
                boolean along = (dir == 0) == ((room.x1 - room.x0) >= (room.z1 - room.z0));
                int ax = along ? 1 : 0, az = along ? 0 : 1, nx = az, nz = ax;
                int[][] row = {{c[0] - ax, c[1] - az}, {c[0], c[1]}, {c[0] + ax, c[1] + az}};
                boolean good = true;
                // Every row cell must be free, and both of its side cells must be in the room with
                // air at floor level. Once good turns false it stays false.
                for (int[] q : row) {
                    good &= free(q[0], q[1]);
                    for (int s = -1; s <= 1 && good; s += 2)
                        good = room.set.contains(key(q[0] + nx * s, q[1] + nz * s))
                                && world.isAir(q[0] + nx * s, y, q[1] + nz * s);
                }
                if (!good) continue;
                put(c[0], y, c[1], "minecraft:spruce_fence[east=false,west=false,north=false,south=false,waterlogged=false]");
                put(c[0], y + 1, c[1], "minecraft:spruce_pressure_plate[powered=false]");
                put(row[0][0], y, row[0][1], stairs("spruce", new int[]{-ax, -az}));
                put(row[2][0], y, row[2][1], stairs("spruce", new int[]{ax, az}));
                // The side cells and the two cells past the row ends are reserved. This keeps an
                // aisle around each table, so later tables and plants cannot crowd it.
                for (int[] q : row) for (int s = -1; s <= 1; s += 2) reserved.add(key(q[0] + nx * s, q[1] + nz * s));
                reserved.add(key(row[0][0] - ax, row[0][1] - az));
                reserved.add(key(row[2][0] + ax, row[2][1] + az));
                tables++;
                break;
            }
        }
        plants(2);
    }

    /**
     * Three quartz blocks along the long axis at the clearest central spot, with a one-cell margin
     * all around.
     */
    private void island() {
        boolean alongX = (room.x1 - room.x0) >= (room.z1 - room.z0);
        int[] c = center(1, 3, alongX);
        if (c == null) return;
        for (int i = 0; i < 3; i++)
            put(c[0] + (alongX ? i : 0), y, c[1] + (alongX ? 0 : i), "minecraft:smooth_quartz");
    }

    /** Agency: up to three client desks along the walls, away from the doorways. */
    private void agency() {
        // Cells farthest from doorways come first. Each desk needs a free client cell at the wall,
        // free desk and staff-chair cells further in, and one more room cell behind the staff
        // chair. The cells two steps either way along the wall must be air, which keeps desks
        // apart. At most three desks are placed.
        int placed = 0;
        List<int[]> cells = new ArrayList<>(room.cells);
        cells.sort(Comparator.comparingDouble(c -> -nearestReserved(c[0], c[1])));
        for (int[] s : cells) {
            if (placed >= 3) break;
            for (int[] d : N4) {
                // s = client chair at the wall, then the desk slab, then the staff chair
                int dx = s[0] - d[0], dz = s[1] - d[1];
                int cx = s[0] - 2 * d[0], cz = s[1] - 2 * d[1];
                if (!free(s[0], s[1]) || !wallAt(s[0] + d[0], s[1] + d[1])
                        || !free(dx, dz) || !free(cx, cz)
                        || !room.set.contains(key(cx - d[0], cz - d[1])))
                    continue;
                boolean crowded = false;
                for (int k = -1; k <= 1; k++)
                    if (!world.isAir(s[0] - d[1] * k * 2, y, s[1] + d[0] * k * 2) && k != 0) crowded = true;
                if (crowded) continue;
                put(s[0], y, s[1], stairs("dark_oak", d));                 // client chair at the wall
                put(dx, y, dz, "minecraft:dark_oak_slab[type=top,waterlogged=false]");
                put(dx, y + 1, dz, pane("black", -d[1], d[0]));
                put(cx, y, cz, stairs("spruce", new int[]{-d[0], -d[1]}));  // staff chair facing them
                placed++;
                break;
            }
        }
    }

    // ---- shared surfaces -------------------------------------------------

    /** Unit direction pointing into the building from the entrance. */
    private int[] inward() {
        // The cast truncates, so the entrance vector needs whole unit components for the result to
        // be a single step.
        return doorPt == null ? null : new int[]{(int) -doorPt[2], (int) -doorPt[3]};
    }

    /** Signed depth of a cell relative to the entrance plane (0 = at the door, grows inward). */
    private double depthFromDoor(int x, int z) {
        // Without an entrance the depth is 99: outside nearEntrance and the produce zone, and
        // inside the terminal's seat zone. Example: a door at (10.5, 0.5) with outward vector
        // (0,-1) gives cell (10,5) a depth of 0 + 5 × 1 = 5.
        if (doorPt == null) return 99;
        return (x + 0.5 - doorPt[0]) * -doorPt[2] + (z + 0.5 - doorPt[1]) * -doorPt[3];
    }

    /** Lateral offset (left-right) from the entrance. */
    private double lateral(int x, int z) {
        // Dot product of the offset with the lateral axis in doorPt[4] and doorPt[5]; 0 without an
        // entrance.
        return doorPt == null ? 0
                : (x + 0.5 - doorPt[0]) * doorPt[4] + (z + 0.5 - doorPt[1]) * doorPt[5];
    }

    /**
     * True for cells in front of the entrance, less than depth deep, and within 26 cells to either
     * side.
     */
    private boolean nearEntrance(int x, int z, double depth) {
        double d = depthFromDoor(x, z);
        return d >= 0 && d < depth && Math.abs(lateral(x, z)) < 26;
    }

    /** The realworldmc block when mod blocks are enabled, else the vanilla stand-in. */
    private String mod(String id, String vanilla) {
        return modBlocks ? ("realworldmc:" + id) : vanilla;
    }

    /** A stack of a block `n` high at (x, z), capped below the ceiling. */
    private void stack(int x, int z, String state, int n) {
        // Capped at h-1, so the top level stays open: with h=3, a request for five blocks gives
        // two.
        for (int k = 0; k < Math.min(n, h - 1); k++) put(x, y + k, z, state);
    }

    // ---- big stores ------------------------------------------------------

    /**
     * Store sales floor: checkouts and trolleys by the entrance, goods along
     * the walls and in aisle rows, all chosen by store category.
     */
    private void storeFloor() {
        String cat = b.store == null ? "generic" : b.store;
        int[] in = inward();
        // The tangent is the inward vector turned a quarter turn. Without an entrance it defaults
        // to +x.
        int tx = in == null ? 1 : -in[1], tz = in == null ? 0 : in[0];
        // ---- checkout line at ~4.5 m of depth, on the room's own floor ----
        int caisses = 0;
        if (in != null) {
            List<int[]> line = new ArrayList<>();
            for (int[] c : room.cells) {
                // Checkout candidates lie in the band 4 < depth < 5 and within 24 cells to either
                // side, sorted along the entrance.
                if (Math.abs(depthFromDoor(c[0], c[1]) - 4.5) < 0.5
                        && Math.abs(lateral(c[0], c[1])) < 24) line.add(c);
            }
            line.sort(Comparator.comparingDouble(c -> (c[0] - doorPt[0]) * tx + (c[1] - doorPt[1]) * tz));
            // Furniture, electronics, fashion and sports stores get at most 3 checkouts; other
            // stores get 8.
            int max = cat.equals("furniture") || cat.equals("electronics") || cat.equals("fashion")
                    || cat.equals("sports") ? 3 : 8;
            for (int i = 0; i < line.size() && caisses < max; i++) {
                int[] c = line.get(i);
                // every third cell along the line, leaving the door lane open
                if (Math.floorMod((int) Math.round((c[0] - doorPt[0]) * tx + (c[1] - doorPt[1]) * tz), 3) != 0
                        || !free(c[0], c[1])) continue;
                if (Math.abs((c[0] + 0.5 - doorPt[0]) * tx + (c[1] + 0.5 - doorPt[1]) * tz) < 1.5) continue;
                put(c[0], y, c[1], mod("caisse[facing=" + facing(in[0], in[1]) + "]",
                        "minecraft:smooth_quartz"));
                caisses++;
            }
            // Fallback when the band had no room: free, clear cells 3.5 to 9 cells from the door,
            // nearest first. At most min(4, max) are placed, each at least 3 apart in Manhattan
            // distance.
            if (caisses == 0) {
                List<int[]> near = new ArrayList<>(room.cells);
                near.sort(Comparator.comparingDouble(c -> Math.hypot(c[0] + 0.5 - doorPt[0], c[1] + 0.5 - doorPt[1])));
                List<int[]> placedC = new ArrayList<>();
                for (int[] c : near) {
                    double d = Math.hypot(c[0] + 0.5 - doorPt[0], c[1] + 0.5 - doorPt[1]);
                    if (d < 3.5) continue;
                    if (d > 9 || placedC.size() >= Math.min(4, max)) break;
                    boolean close = false;
                    for (int[] q : placedC) if (Math.abs(q[0] - c[0]) + Math.abs(q[1] - c[1]) < 3) close = true;
                    if (close || !free(c[0], c[1]) || !clear(c[0], c[1], 0)) continue;
                    put(c[0], y, c[1], mod("caisse[facing=" + facing(in[0], in[1]) + "]",
                            "minecraft:smooth_quartz"));
                    placedC.add(c);
                    caisses++;
                }
            }
            // shopping trolleys just inside the doors
            int trolleys = 0;
            // Trolleys go on up to 8 cells within three cells of the entrance that touch a wall
            // lying along the tangent, that is, the side walls next to the door. Furniture and
            // electronics stores get none.
            if (!cat.equals("furniture") && !cat.equals("electronics")) for (int[] c : room.cells) {
                if (trolleys >= 8 || !nearEntrance(c[0], c[1], 3.0)) continue;
                boolean wall = false;
                for (int[] d : N4)
                    if (wallAt(c[0] + d[0], c[1] + d[1])
                            && (d[0] == tx || d[0] == -tx) && (d[1] == tz || d[1] == -tz)
                            && (tx != 0 ? d[0] != 0 : d[1] != 0)) wall = true;
                if (!wall || !free(c[0], c[1])) continue;
                put(c[0], y, c[1], mod("chariot[facing=" + facing(-in[0], -in[1]) + "]",
                        "minecraft:hopper[enabled=true,facing=down]"));
                trolleys++;
            }
            // keep the entrance area open
            for (int[] c : room.cells)
                if (nearEntrance(c[0], c[1], 6.5)) reserved.add(key(c[0], c[1]));
        }
        // ---- goods along the walls, family-specific ----
        for (int[] c : room.cells) {
            if (!free(c[0], c[1])) continue;
            int[] wd = null;
            for (int[] d : N4)
                if (wallAt(c[0] + d[0], c[1] + d[1])) { wd = d; break; }
            if (wd == null || windowAt(c[0] + wd[0], y, c[1] + wd[1])) continue;
            String face = facing(-wd[0], -wd[1]);
            // back wall, opposite the entrance
            boolean back = in != null && wd[0] == in[0] && wd[1] == in[1];
            // Supermarket back walls get cold cabinets (the mod block with air cleared above it,
            // or else two white concrete); their other walls get stocked shelves. Electronics
            // walls add a third screen when h is at least 4. DIY racks ask for four blocks, or
            // three barrels, and stack caps the height.
            switch (cat) {
                case "supermarket" -> {
                    if (back) {
                        if (modBlocks) {                      // cold wall
                            put(c[0], y, c[1], "realworldmc:frigo[facing=" + face + "]");
                            put(c[0], y + 1, c[1], "minecraft:air");
                        } else stack(c[0], c[1], "minecraft:white_concrete", 2);
                    } else {
                        put(c[0], y, c[1], chiseled(face, c[0] + c[1]));
                        put(c[0], y + 1, c[1], chiseled(face, c[0] * 3 + c[1]));
                    }
                }
                case "electronics" -> {
                    put(c[0], y, c[1], "minecraft:dark_oak_slab[type=top,waterlogged=false]");
                    put(c[0], y + 1, c[1], pane("black", -wd[1], wd[0]));
                    if (h >= 4) put(c[0], y + 2, c[1], pane("black", -wd[1], wd[0]));
                }
                case "fashion", "sports" -> {
                    put(c[0], y, c[1], "minecraft:spruce_slab[type=top,waterlogged=false]");
                    put(c[0], y + 1, c[1], "minecraft:" + new String[]{"white", "black",
                            "red", "blue", "light_gray", "cyan"}[Math.floorMod(c[0] * 5 + c[1], 6)] + "_wool");
                }
                case "diy" -> {
                    if (modBlocks) stack(c[0], c[1], "realworldmc:rayonnage[facing=" + face + "]", 4);
                    else stack(c[0], c[1], "minecraft:barrel[facing=" + face + ",open=false]", 3);
                }
                case "garden" -> {
                    put(c[0], y, c[1], Math.floorMod(c[0] + c[1], 3) == 0
                            ? "minecraft:composter[level=8]"
                            : "minecraft:" + PLANTS[Math.floorMod(c[0] * 7 + c[1], PLANTS.length)]);
                }
                default -> {  // other categories: stocked shelves
                    put(c[0], y, c[1], chiseled(face, c[0] + c[1]));
                    put(c[0], y + 1, c[1], chiseled(face, c[0] * 3 + c[1]));
                }
            }
        }
        // ---- aisle rows of fixtures ----
        int ax = in == null ? 1 : Math.abs(in[0]), az = in == null ? 0 : Math.abs(in[1]);
        int period = cat.equals("diy") ? 4 : 3;
        for (int[] c : room.cells) {
            int u = ax != 0 ? c[1] : c[0], v = ax != 0 ? c[0] : c[1];
            int m = Math.floorMod(u, period);
            if (m > (cat.equals("diy") ? 1 : 0) || Math.floorMod(v, 14) == 13
                    || !free(c[0], c[1]) || !clear(c[0], c[1], 0)) continue;
            boolean nearWall = false;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                if (wallAt(c[0] + dx, c[1] + dz)) nearWall = true;
            // Any wall in the surrounding 3×3 keeps the cell empty, leaving a walkway along the
            // walls.
            if (nearWall) continue;
            // Racks face across the row: toward -1 on the first line and +1 on the second line of
            // a DIY double row.
            String side = facing(az != 0 ? (m == 0 ? -1 : 1) : 0, ax != 0 ? (m == 0 ? -1 : 1) : 0);
            switch (cat) {
                case "diy" -> {
                    if (modBlocks) stack(c[0], c[1], "realworldmc:rayonnage[facing=" + side + "]", 4);
                    else stack(c[0], c[1], "minecraft:barrel[facing=up,open=false]", 3);
                }
                case "fashion", "sports" -> {
                    put(c[0], y, c[1], "minecraft:spruce_slab[type=top,waterlogged=false]");
                    put(c[0], y + 1, c[1], "minecraft:" + new String[]{"white", "black",
                            "red", "blue", "gray", "pink"}[Math.floorMod(c[0] + c[1] * 3, 6)] + "_carpet");
                }
                case "electronics" -> {
                    put(c[0], y, c[1], "minecraft:smooth_quartz_slab[type=top,waterlogged=false]");
                    if (Math.floorMod(c[0] + c[1], 2) == 0) put(c[0], y + 1, c[1], pane("black", ax, az));
                }
                case "supermarket" -> {
                    if (depthFromDoor(c[0], c[1]) < 11)   // fresh produce near the entrance
                        put(c[0], y, c[1], new String[]{"minecraft:melon", "minecraft:pumpkin",
                                "minecraft:composter[level=8]", "minecraft:hay_block[axis=y]"}[
                                Math.floorMod(c[0] + c[1] * 3, 4)]);
                    else {
                        put(c[0], y, c[1], chiseled(side, c[0] * 7 + c[1]));
                        put(c[0], y + 1, c[1], chiseled(side, c[0] + c[1] * 5));
                    }
                }
                case "garden" -> put(c[0], y, c[1], Math.floorMod(c[0] * 3 + c[1], 4) == 0
                        ? "minecraft:flowering_azalea"
                        : "minecraft:" + PLANTS[Math.floorMod(c[0] + c[1] * 7, PLANTS.length)]);
                case "furniture" -> {
                    if (Math.floorMod(c[0] * 3 + c[1], 3) == 0)
                        put(c[0], y, c[1], stairs("spruce", new int[]{ax, az}));  // chair samples
                }
                default -> {
                    put(c[0], y, c[1], chiseled(side, c[0] * 7 + c[1]));
                    put(c[0], y + 1, c[1], chiseled(side, c[0] + c[1] * 5));
                }
            }
        }
        // Counts the filled and reserved cells of this room for the debug line.
        if (DEBUG != null) {
            int filled = 0, res = 0;
            for (int[] c : room.cells) {
                if (!world.isAir(c[0], y, c[1])) filled++;
                if (reserved.contains(key(c[0], c[1]))) res++;
            }
            System.out.println("[grande surface] " + cat + " : " + room.cells.size() + " cases, "
                    + filled + " occupées, " + res + " réservées, " + caisses + " caisses, porte "
                    + (doorPt == null ? "aucune" : Arrays.toString(doorPt))
                    + ", hauteur " + h + ", y " + y);
        }
        // supermarket bakery corner: a lit smoker between two slab counters
        if (cat.equals("supermarket")) {
            // A three-cell run with a lit smoker between two slab counters. It runs after all the
            // goods, so it takes whatever wall cells are still free.
            int[][] run = wallRun(3, false, 91);
            if (run != null) for (int i = 0; i < 3; i++)
                put(run[i][0], y, run[i][1], i == 1
                        ? "minecraft:smoker[facing=" + facing(-run[3][0], -run[3][1]) + ",lit=true]"
                        : "minecraft:spruce_slab[type=top,waterlogged=false]");
        }
        plants(4);
    }

    /** Back-of-house: shelving along every wall, plus a forklift. */
    private void stockroom() {
        // Every free cell touching a windowless wall gets a three-high rack, or barrels without
        // mod blocks, and then one forklift is parked.
        for (int[] c : room.cells) {
            if (!free(c[0], c[1])) continue;
            int[] wd = null;
            for (int[] d : N4)
                if (wallAt(c[0] + d[0], c[1] + d[1])) { wd = d; break; }
            if (wd == null || windowAt(c[0] + wd[0], y, c[1] + wd[1])) continue;
            stack(c[0], c[1], mod("rayonnage[facing=" + facing(-wd[0], -wd[1]) + "]",
                    "minecraft:barrel[facing=up,open=false]"), 3);
        }
        forklift(1);
    }

    /** Park up to `n` forklifts on clear cells of the room. */
    private void forklift(int n) {
        // Cells are tried in random order. Each forklift needs a clear 3×3 area and faces east or
        // west at random.
        int placed = 0;
        List<int[]> cells = new ArrayList<>(room.cells);
        cells.sort(Comparator.comparingDouble(c -> rnd(95 + c[0] * 3 + c[1])));
        for (int[] c : cells) {
            if (placed >= n || !clear(c[0], c[1], 1)) continue;
            put(c[0], y, c[1], mod("chariot_elevateur[facing="
                    + facing(rnd(96 + placed) < 0.5 ? 1 : -1, 0) + "]", "minecraft:yellow_concrete"));
            placed++;
        }
    }

    /** Distribution centres and factories: racks/machines + forklifts + office. */
    private void warehouse(boolean workshop) {
        // cells near the entry stay open
        for (int[] c : room.cells) if (nearEntrance(c[0], c[1], 5.5)) reserved.add(key(c[0], c[1]));
        // The office runs after the entrance cells are reserved. Its own test accepts reserved
        // room cells, so the cabin can still sit there, while the racks and machines below cannot.
        office();
        boolean alongX = (room.x1 - room.x0) >= (room.z1 - room.z0);
        int ax = alongX ? 1 : 0, az = alongX ? 0 : 1;
        int lo = alongX ? room.z0 : room.x0;
        String[] machines = {"minecraft:blast_furnace[facing=north,lit=false]",
                "minecraft:stonecutter[facing=north]", "minecraft:smithing_table",
                "minecraft:grindstone[face=floor,facing=north]",
                "minecraft:anvil[facing=east]", "minecraft:crafting_table",
                "minecraft:piston[extended=false,facing=up]"};
        for (int[] c : room.cells) {
            // Rows repeat every 5 cells across the long axis. Each is two lines wide (m 0 and 1)
            // with a three-line aisle between rows, and a cross aisle where v mod 16 == 15. Cells
            // next to any wall are skipped.
            int u = (alongX ? c[1] : c[0]) - lo, v = alongX ? c[0] : c[1];
            int m = Math.floorMod(u, 5);
            if (m > 1 || Math.floorMod(v, 16) == 15 || !free(c[0], c[1]) || !clear(c[0], c[1], 0)) continue;
            boolean nearWall = false;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                if (wallAt(c[0] + dx, c[1] + dz)) nearWall = true;
            if (nearWall) continue;
            String side = facing(az != 0 ? (m == 0 ? -1 : 1) : 0, ax != 0 ? (m == 0 ? -1 : 1) : 0);
            // In a workshop the m==0 line is a bench and the m==1 line holds a machine chosen by a
            // position hash. Warehouses get racks five high, capped at h-1.
            if (workshop) {
                if (m == 0) put(c[0], y, c[1], "minecraft:spruce_slab[type=top,waterlogged=false]");
                else put(c[0], y, c[1], machines[Math.floorMod(c[0] * 7 + c[1] * 3, machines.length)]);
            } else stack(c[0], c[1], mod("rayonnage[facing=" + side + "]",
                    "minecraft:barrel[facing=up,open=false]"), 5);
        }
        forklift(workshop ? 1 : 2);
    }

    /**
     * Public transport terminal: boards high on the walls, a counter row
     * near the entrance, marked-out areas and rows of seats further in.
     */
    private void terminal() {
        int[] in = inward();
        // Without an entrance the inward vector defaults to +z, which makes the tangent (-1, 0).
        int ix = in == null ? 0 : in[0], iz = in == null ? 1 : in[1];
        int tx = -iz, tz = ix;
        // boards high on the walls
        for (int[] c : room.cells) {
            if (!free(c[0], c[1])) continue;
            int[] wd = null;
            for (int[] d : N4)
                if (wallAt(c[0] + d[0], c[1] + d[1])) { wd = d; break; }
            if (wd == null) continue;
            if (windowAt(c[0] + wd[0], y + 2, c[1] + wd[1])) continue;
            // Boards need h of at least 4 and appear only where (x+z) mod 6 is 0 to 2, as two
            // panes at y+2 and y+3 on walls with no window at y+2.
            if (Math.floorMod(c[0] + c[1], 6) > 2 || h < 4) continue;
            put(c[0], y + 2, c[1], pane("black", -wd[1], wd[0]));
            put(c[0], y + 3, c[1], pane("black", -wd[1], wd[0]));
        }
        // floor fittings by depth from the entrance
        for (int[] c : room.cells) {
            if (!free(c[0], c[1]) || !clear(c[0], c[1], 0)) continue;
            double d = depthFromDoor(c[0], c[1]);
            // u is the tangent position mod 12; v is the whole depth.
            int u = Math.floorMod(c[0] * tx + c[1] * tz, 12);
            int v = (int) Math.floor(d);
            // Depth 8 to 11 holds a counter row at depth 8 with a screen on every third cell and a
            // bench row at depth 9, with a two-cell gap every 12 along the tangent. Depth-10 cells
            // stay empty.
            if (d >= 8 && d < 11) {
                if (u >= 10) continue;
                if (v == 8) {          // counter row with screens
                    put(c[0], y, c[1], "minecraft:smooth_quartz");
                    if (u % 3 == 1) put(c[0], y + 1, c[1], pane("black", tx, tz));
                } else if (v == 9) put(c[0], y, c[1], "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
            } else if (d >= 16 && d < 24) {
                // carpet-outlined areas with slab seating inside
                int a = Math.floorMod(c[0] * tx + c[1] * tz, 16), bb = v - 16;
                if (a < 9 && bb < 5 && (a == 0 || a == 8 || bb == 0 || bb == 4))
                    put(c[0], y, c[1], "minecraft:black_carpet");
                if (a < 9 && bb < 5 && a > 0 && a < 8 && bb > 0 && bb < 4)
                    put(c[0], y, c[1], "minecraft:smooth_stone_slab[type=bottom,waterlogged=false]");
            } else if (d >= 28 && Math.floorMod(v, 3) != 2 && u < 10) {
                put(c[0], y, c[1], stairs("dark_oak", new int[]{Math.floorMod(v, 3) == 0 ? ix : -ix,
                        Math.floorMod(v, 3) == 0 ? iz : -iz}));
            }
        }
        plants(6);
    }

    /** A small glazed office in a room corner. */
    private void office() {
        // The anchor must have walls at -x and -z, which makes it a corner, and the 4×4 block from
        // it must be free or consist of reserved room cells.
        for (int[] c : room.cells) {
            // need a 4×4 corner free inside the room
            int x0 = c[0], z0 = c[1];
            if (!wallAt(x0 - 1, z0) || !wallAt(x0, z0 - 1)) continue;
            boolean ok = true;
            for (int dx = 0; dx < 4 && ok; dx++) for (int dz = 0; dz < 4 && ok; dz++)
                ok = free(x0 + dx, z0 + dz) || (reserved.contains(key(x0 + dx, z0 + dz))
                        && room.set.contains(key(x0 + dx, z0 + dz)));
            if (!ok) continue;
            // glass cabin walls on the two far sides, one door
            for (int i = 0; i < 4; i++) for (int yy = y; yy < y + Math.min(h, 3); yy++) {
                if (i != 1 || yy >= y + 2)
                    put(x0 + 3, yy, z0 + i, i == 1 ? "minecraft:light_gray_concrete"
                            : "minecraft:glass");
                put(x0 + i, yy, z0 + 3, "minecraft:glass");
            }
            // All seven cabin wall cells, door included, join partitions, so later fixtures see
            // the cabin as wall.
            partitions.add(key(x0 + 3, z0 + 1));
            partitions.add(key(x0 + 3, z0 + 0));
            partitions.add(key(x0 + 3, z0 + 2));
            partitions.add(key(x0 + 3, z0 + 3));
            partitions.add(key(x0, z0 + 3));
            partitions.add(key(x0 + 1, z0 + 3));
            partitions.add(key(x0 + 2, z0 + 3));
            put(x0 + 3, y, z0 + 1, "minecraft:iron_door[facing=east,half=lower,hinge=left,open=false,powered=false]");
            put(x0 + 3, y + 1, z0 + 1, "minecraft:iron_door[facing=east,half=upper,hinge=left,open=false,powered=false]");
            // desk + monitor + chair + plant
            put(x0, y, z0, "minecraft:spruce_slab[type=top,waterlogged=false]");
            put(x0, y + 1, z0, pane("black", 1, 0));
            put(x0 + 1, y, z0, "minecraft:spruce_slab[type=top,waterlogged=false]");
            put(x0, y, z0 + 1, stairs("dark_oak", new int[]{0, 1}));
            put(x0 + 2, y, z0 + 2, "minecraft:" + PLANTS[0]);
            return;
        }
    }

    /**
     * Shopping mall: a central corridor along the long axis with benches and
     * planters; the cells on each side split into 7-cell shop units with
     * glazed fronts and a doorway onto the corridor. Each unit gets a
     * pseudo-random type: "cafe" units get tables, the rest shop fixtures.
     */
    private void mall() {
        boolean alongX = (room.x1 - room.x0) >= (room.z1 - room.z0);
        int ax = alongX ? 1 : 0, az = alongX ? 0 : 1;     // corridor axis
        int nx = az, nz = ax;                              // storefront axis
        double mid = alongX ? (room.z0 + room.z1) / 2.0 : (room.x0 + room.x1) / 2.0;
        String[] types = {"clothes", "shoes", "books", "electronics", "jewelry", "cosmetics",
                "toys", "cafe", "sports", "optician", "mobile_phone", "bakery"};
        // bucket cells: side of the corridor × 7-cell unit index along it
        Map<Long, List<int[]>> units = new HashMap<>();
        Set<Long> corridor = new HashSet<>();
        // Cells within two of the mid line form a five-wide corridor. The rest are grouped by side
        // and by floorDiv(v, 7): v=15 lands in unit 2, which spans 14 to 20.
        for (int[] c : room.cells) {
            double u = (alongX ? c[1] : c[0]) - mid;
            if (Math.abs(u) <= 2) {
                corridor.add(key(c[0], c[1]));
                continue;
            }
            int side = u > 0 ? 1 : -1;
            int v = Math.floorDiv(alongX ? c[0] : c[1], 7);
            // The group key packs the side and the unit index the same way key packs coordinates.
            units.computeIfAbsent(((long) side << 32) ^ (v & 0xffffffffL), k -> new ArrayList<>()).add(c);
        }
        int n = 0;
        for (var e : units.entrySet()) {
            List<int[]> cells = e.getValue();
            // Groups under 8 cells do not become shops and stay empty.
            if (cells.size() < 8) continue;
            int side = (int) (e.getKey() >> 32);
            Room unit = new Room();
            // The unit type is Architecture.mix of seed plus the group key, taken mod 12.
            unit.type = types[Math.floorMod(Architecture.mix(seed + e.getKey()), types.length)];
            // glazed shopfront facing the corridor + dividers at the unit ends
            unit.x0 = Integer.MAX_VALUE;
            unit.z0 = Integer.MAX_VALUE;
            unit.x1 = Integer.MIN_VALUE;
            unit.z1 = Integer.MIN_VALUE;
            for (int[] c : cells) {
                // A front cell has corridor as its next cell toward the corridor. A party cell is
                // the first line of each seven-cell group (v mod 7 == 0) that is not on the front,
                // and it becomes a divider. All other cells form the unit's interior, with a tight
                // bounding box.
                boolean front = corridor.contains(key(c[0] - nx * side, c[1] - nz * side));
                int v = alongX ? c[0] : c[1];
                boolean party = Math.floorMod(v, 7) == 0 && !front;
                if (!front && !party) {
                    unit.cells.add(c);
                    unit.set.add(key(c[0], c[1]));
                    unit.x0 = Math.min(unit.x0, c[0]);
                    unit.z0 = Math.min(unit.z0, c[1]);
                    unit.x1 = Math.max(unit.x1, c[0]);
                    unit.z1 = Math.max(unit.z1, c[1]);
                    continue;
                }
                // The front cell at v mod 7 == 3 is the doorway and is reserved. Other front cells
                // get glass or a vitrine for three levels with concrete above, and dividers get
                // concrete, up to four levels; all of them join partitions. The vitrine variant n
                // & 3 counts units in HashMap iteration order.
                boolean doorway = front && Math.floorMod(v, 7) == 3;
                if (!doorway) {
                    for (int yy = y; yy < y + Math.min(h, 4); yy++)
                        put(c[0], yy, c[1], front && yy < y + 3
                                ? (modBlocks ? "realworldmc:vitrine[facing="
                                + facing(-nx * side, -nz * side) + ",family=0,var=" + (n & 3) + ",open=true]"
                                : "minecraft:glass") : "minecraft:light_gray_concrete");
                    partitions.add(key(c[0], c[1]));
                } else reserved.add(key(c[0], c[1]));
            }
            // keep the cell just inside each doorway free
            for (int[] c : unit.cells)
                for (int[] d : N4)
                    if (reserved.contains(key(c[0] + d[0], c[1] + d[1]))
                            && corridor.contains(key(c[0] + 2 * d[0], c[1] + 2 * d[1])))
                        reserved.add(key(c[0], c[1]));
            // The hall is swapped out so cafe and sales work on the unit's cells, with salt taken
            // from the low 16 bits of the group key. room is restored afterwards.
            Room hall = room;
            room = unit;
            salt = (int) (e.getKey() & 0xffff);
            if (unit.type.equals("cafe")) cafe();
            else sales();
            room = hall;
            n++;
        }
        // corridor centre line: planters and benches every 8 cells
        for (int[] c : room.cells) {
            if (!corridor.contains(key(c[0], c[1])) || !world.isAir(c[0], y, c[1])) continue;
            double u = (alongX ? c[1] : c[0]) - mid;
            int v = alongX ? c[0] : c[1];
            // Only centre-line cells within half a cell of the mid line qualify, every 8 cells
            // where v mod 8 == 4. An azalea goes where v mod 16 == 4 and a bench at the positions
            // in between.
            if (Math.abs(u) > 0.5 || Math.floorMod(v, 8) != 4) continue;
            put(c[0], y, c[1], Math.floorMod(v, 16) == 4 ? "minecraft:flowering_azalea"
                    : (modBlocks ? "realworldmc:banc[facing=" + facing(nx, nz) + "]"
                    : stairs("spruce", new int[]{nx, nz})));
        }
    }
}
