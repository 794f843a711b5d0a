/*
 * Holds a fixed table of landmark models together with the procedural builders that turn each
 * model into blocks. Each entry in ALL pairs a name, a latitude and longitude, three size numbers
 * and a rotation with a builder that takes a Placed p and a Ctx c. Builders work in local
 * coordinates: u runs along the long axis, v across it and h upward. Most shapes are per-cell
 * callbacks passed to Landmarks.solid, and each callback returns a block id, AIR or null. Shared
 * helpers (tube, pointed, round, rose, spire, gothic, tier, gaudiTower, pyramidOfGiza) let several
 * builders reuse the same geometry with different parameters.
 */
package realworld.gen;

import java.util.List;

/** Built-in landmark models, each drawn from its own blueprint. */
final class Monuments {
    /**
     * Callbacks return this id to carve hollow interiors and openings explicitly, which is
     * different from returning null, which names no block at all.
     */
    static final String AIR = "minecraft:air";

    /**
     * The private constructor means the class can only be used through its static data and builder
     * methods.
     */
    private Monuments() {
    }

    /** Stained-glass palette for windows. */
    static final String[] GLASS = {
            "minecraft:blue_stained_glass", "minecraft:red_stained_glass", "minecraft:purple_stained_glass",
            "minecraft:light_blue_stained_glass", "minecraft:yellow_stained_glass"
    };

    /** Long axis (len ‖ +u) from compass bearing. */
    static double rot(double bearing) {
        // Converts a compass bearing (degrees clockwise from north) into the rotation handed to lm
        // by subtracting 90. A long axis on bearing 112 becomes 22, and an east–west axis (bearing
        // 90) becomes 0.
        return bearing - 90.0;
    }

    /**
     * Built once as an immutable List.of, in the order listed. Each lm call takes a display name,
     * latitude, longitude, three further numbers, the rotation from rot and a builder reference.
     * The chained base, reserve and replacesBridges calls adjust an entry before it is stored.
     */
    static final List<Landmarks.Landmark> ALL = List.of(
            // ── cathedrals and Paris monuments ────────────────────────────────
            Landmarks.lm("Cathédrale Notre-Dame de Paris", 48.852968, 2.349902, 66, 26, 96, rot(112),
                    Monuments::notreDame),
            Landmarks.lm("Basilique du Sacré-Cœur", 48.886705, 2.343104, 46, 22, 84, rot(0),
                    Monuments::sacreCoeur),
            Landmarks.lm("Panthéon", 48.846222, 2.346414, 62, 44, 83, rot(92), Monuments::pantheon),
            Landmarks.lm("Dôme des Invalides", 48.855046, 2.312498, 36, 32, 107, rot(0), Monuments::invalides),
            Landmarks.lm("Pyramide du Louvre", 48.861033, 2.335799, 19, 19, 22, rot(114), Monuments::louvre)
                    .reserve(40),
            Landmarks.lm("Tour Montparnasse", 48.842088, 2.321978, 27, 18, 210, rot(160), Monuments::montparnasse),
            Landmarks.lm("Mont-Saint-Michel (abbaye)", 48.636063, -1.511457, 45, 30, 75, rot(90),
                    Monuments::montSaintMichel),
            // ── Gothic batch (rose windows, buttresses, asymmetric spires) ──
            Landmarks.lm("Cathédrale de Rouen", 49.440271, 1.094985, 70, 32, 151, rot(95), Monuments::rouen),
            Landmarks.lm("Cathédrale de Chartres", 48.447688, 1.487893, 66, 34, 113, rot(47), Monuments::chartres),
            Landmarks.lm("Cathédrale de Reims", 49.253842, 4.034026, 76, 31, 81, rot(120), Monuments::reims),
            Landmarks.lm("Cathédrale de Strasbourg", 48.581766, 7.750896, 57, 27, 142, rot(90), Monuments::strasbourg),
            // ── royal chateau ─────────────────────────────────────────────────
            Landmarks.lm("Château de Chambord", 47.616187, 1.517052, 80, 60, 56, rot(90), Monuments::chambord),
            // ── Loire Renaissance, straddles the river ──
            Landmarks.lm("Château de Chenonceau", 47.324947, 1.070359, 48, 12, 28, rot(170), Monuments::chenonceau)
                    .base(Landmarks.Base.MIN),

            // ── bridges (replace the generic span) ────────────────────────────
            Landmarks.lm("Viaduc de Millau", 44.0789, 3.02, 1232, 18, 343, rot(351), Monuments::millau)
                    .base(Landmarks.Base.ENDS).replacesBridges(),
            Landmarks.lm("Pont du Gard", 43.947437, 4.535387, 140, 7, 49, rot(165), Monuments::pontDuGard)
                    .base(Landmarks.Base.MIN).replacesBridges(),

            // ── icons ─────────────────────────────────────────────────────────
            Landmarks.lm("Big Ben", 51.500729, -0.124625, 8, 8, 96, rot(90), Monuments::bigBen),
            Landmarks.lm("Statue de la Liberté", 40.689247, -74.044502, 52, 52, 93, rot(135), Monuments::liberty),
            Landmarks.lm("Colisée", 41.890210, 12.492231, 96, 80, 48, rot(70), Monuments::colosseum),
            Landmarks.lm("Sagrada Família", 41.403629, 2.174356, 62, 35, 172, rot(135), Monuments::sagrada),
            Landmarks.lm("Burj Khalifa", 25.197139, 55.274111, 70, 70, 828, rot(90), Monuments::burj),
            Landmarks.lm("Golden Gate Bridge", 37.819900, -122.478300, 1000, 30, 227, rot(340),
                    Monuments::goldenGate).base(Landmarks.Base.SEA).replacesBridges(),

            // ── Pyramids of Giza and the Sphinx ──
            Landmarks.lm("Pyramide de Khéops", 29.979175, 31.134358, 116, 116, 139, rot(90), (p, c) -> {
                // Khéops uses base half-width 115.2 and a theoretical apex at 146.6, but is built
                // only up to 138.5, so its top is a flat truncation. A null casing keeps the
                // alternating courses all the way up.
                pyramidOfGiza(p, c, 115.2, 146.6, 138.5, null);
            }).base(Landmarks.Base.MIN),
            Landmarks.lm("Pyramide de Khéphren", 29.976083, 31.130836, 108, 108, 136, rot(90), (p, c) -> {
                // Khéphren passes a casing block, so every shell cell above 0.78 × 143.5 ≈ 111.9
                // uses smooth sandstone instead of the striped courses. The cut at 136.4 leaves
                // only a small flat top below the 143.5 apex.
                pyramidOfGiza(p, c, 107.5, 143.5, 136.4, "minecraft:smooth_sandstone");
            }).base(Landmarks.Base.MIN),
            Landmarks.lm("Pyramide de Mykérinos", 29.972508, 31.128350, 52, 52, 65, rot(90), (p, c) -> {
                // Mykérinos is cut at 61.0 of a 65.5 apex and has no casing, so it is striped
                // throughout.
                pyramidOfGiza(p, c, 51.6, 65.5, 61.0, null);
            }).base(Landmarks.Base.MIN),
            Landmarks.lm("Sphinx de Gizeh", 29.975278, 31.137611, 38, 8, 20, rot(90), Monuments::sphinx)
                    .base(Landmarks.Base.MIN)
    );

    static final String SAND = "minecraft:smooth_sandstone";
    static final String SLATE = "minecraft:deepslate_tiles";
    static final String LEAD = "minecraft:polished_andesite";
    static final String COPPER = "minecraft:oxidized_cut_copper";
    static final String WHITE_STONE = "minecraft:calcite";

    /**
     * Draws a capsule: every cell within distance r of the segment from (u0,v0,h0) to (u1,v1,h1)
     * gets block. The box handed to solid is the segment's extent padded by r on every axis, so
     * the callback only has to reject the corners of that box.
     */
    static void tube(Landmarks.Placed p, Landmarks.Ctx c, double u0, double v0, double h0, double u1, double v1,
                     double h1, double r, String block) {
        Landmarks.solid(p, c, Math.min(u0, u1) - r, Math.max(u0, u1) + r, Math.min(v0, v1) - r,
                Math.max(v0, v1) + r, Math.min(h0, h1) - r, Math.max(h0, h1) + r, (u, v, h) -> {
                    double du = u1 - u0, dv = v1 - v0, dh = h1 - h0;
                    // l2 is the squared segment length, used as the denominator of the projection.
                    double l2 = du * du + dv * dv + dh * dh;
                    // t is the cell's projection onto the segment as a fraction of its length,
                    // clamped to 0..1, so cells beyond an end measure to that end point and the
                    // ends come out rounded. A zero-length segment (l2 == 0) takes t = 0 and draws
                    // a ball around the start instead of dividing by zero.
                    double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((u - u0) * du + (v - v0) * dv + (h - h0) * dh) / l2));
                    // d is the distance from the cell to the nearest point of the segment.
                    // Example: for the segment (0,0,0)–(4,0,0) and the cell (2,1,0), t = 0.5 and d
                    // = 1, so with r = 0.35 that cell stays empty.
                    double d = Math.sqrt(Math.pow(u - u0 - du * t, 2) + Math.pow(v - v0 - dv * t, 2)
                            + Math.pow(h - h0 - dh * t, 2));
                    // null outside the radius lets the surrounding shapes show through the padded
                    // box.
                    return d <= r ? block : null;
                });
    }

    // ---- gothic cathedral module ---------------------------------------------------------

    /** Pointed arch of half-width w, straight sides up to hs, then two arcs of radius 2w. */
    static boolean pointed(double s, double h, double w, double hs) {
        // s is the horizontal offset from the arch axis and h the height above the springing base.
        // Anything wider than w, or below that base, lies outside the opening.
        if (Math.abs(s) > w || h < 0) {
            return false;
        }
        // Below hs the opening is a plain rectangle of width 2w.
        if (h <= hs) {
            return true;
        }
        // Each half's arc is centred on the opposite jamb (cx = −w for the right half, +w for the
        // left) with radius 2w, so the two arcs meet on the axis in a point. With w = 1 and hs =
        // 0, at s = 0 the test is hypot(1, h) ≤ 2, which holds up to h = √3 ≈ 1.73, the apex. At
        // the jamb (s = w) it holds only at h = hs.
        double cx = s >= 0 ? -w : w;
        return Math.hypot(s - cx, h - hs) <= 2 * w;
    }

    /**
     * Round arch: a rectangle up to hs, then a semicircle of radius w centred on the axis at hs,
     * so the crown sits at hs + w. Callers shift h and s so that any springing height and bay
     * centre can be used.
     */
    static boolean round(double s, double h, double w, double hs) {
        if (Math.abs(s) > w || h < 0) {
            return false;
        }
        return h <= hs || Math.hypot(s, h - hs) <= w;
    }

    /** 16-spoke rose with 4 rings — the Gothic signature. */
    static String rose(double dx, double dh, double r, String stone) {
        // dx and dh are offsets from the rose centre and d is the radial distance. Returning null
        // outside r lets each caller fall back to its own wall block.
        double d = Math.hypot(dx, dh);
        if (d > r) {
            return null;
        }
        // The outermost 0.8 of the radius is a solid stone frame.
        if (d > r - 0.8) {
            return stone; // frame
        }
        double a = Math.atan2(dh, dx);
        // ring cuts the glazed radius into four bands (0..3, because cells at d ≥ r − 0.8 were
        // already taken by the frame). spoke cuts the full turn into sixteen sectors. Their sum
        // modulo the five GLASS colours gives a pattern that changes colour both outward and
        // around.
        int ring = (int) (d / r * 4);
        // Adding π maps atan2's −π..π range onto 0..2π; dividing by 2π and multiplying by 16 gives
        // the sector index 0..15.
        int spoke = (int) Math.floor((a + Math.PI) / (2 * Math.PI) * 16);
        // |sin 8a| is near zero on sixteen directions π/8 apart, so the 0.12 tolerance draws
        // sixteen thin radial bars. The bars stop at a quarter of the radius, which leaves the hub
        // in coloured glass.
        if (Math.abs(Math.sin(8 * a)) < 0.12 && d > r * 0.25) {
            return stone; // dividing bars
        }
        // floorMod keeps the index inside 0..4 even if ring + spoke exceeds the palette length.
        return GLASS[Math.floorMod(ring + spoke, GLASS.length)];
    }

    /**
     * One facade tower. v is its centre across the axis and size its square side. h is the top of
     * its walls, and spireH is the height of an optional spire above that top (0 draws none).
     * spire is the spire block, octagon clips the upper stage, and openwork perforates the spire.
     */
    record Tower(double v, double size, double h, double spireH, String spire, boolean octagon, boolean openwork) {
    }

    /**
     * Parameter set for gothic. Lengths are local units with the facade at −len/2 and the apse at
     * +len/2, and naveW, aisleW and facadeHalfW are half-widths from the axis. transU is the
     * transept centre along u, and crossingH is the absolute top of the crossing spire, with 0
     * meaning no crossing spire.
     */
    record Gothic(double len, double naveW, double aisleW, double naveH, double roofH, double aisleH,
                  double transU, double transHalfLen, double transW,
                  double facadeHalfW, double facadeH, Tower[] towers,
                  double crossingH, String crossingBlock, boolean openSpire, String stone, String roof) {
    }

    /**
     * Builds a Gothic church from g in a fixed sequence: plinth, aisles, nave, transept, west
     * facade, facade towers with their spires, an optional crossing spire, then flying buttresses.
     * The aisle and nave passes share one plan rule. West of uA the distance from the axis is |v|;
     * east of it the distance is measured from the apse centre, so the east end rounds into a
     * semicircular apse.
     */
    static void gothic(Landmarks.Placed p, Landmarks.Ctx c, Gothic g) {
        // fd = 8 is the depth of the west facade block, so the main body starts 8 units behind the
        // front.
        double L2 = g.len / 2, fd = 8;
        // uA sits one aisle half-width before the east end, so the apse's outer wall reaches
        // exactly L2. For Notre-Dame (len 128, aisleW 22): L2 = 64, u0 = −56, uA = 42.
        double u0 = -L2 + fd, uA = L2 - g.aisleW; // end of the facade block; apse centre
        // halfV sizes the plinth across the axis: the widest of facade, transept and aisles (plus
        // 2), then 2 more. For Notre-Dame this is max(20.5, 24, 24) + 2 = 26.
        double halfV = Math.max(Math.max(g.facadeHalfW, g.transHalfLen), g.aisleW + 2) + 2;
        String stone = g.stone, floor = "minecraft:polished_andesite", roof = g.roof;

        Landmarks.plinth(p, c, -L2 - 2, L2 + 2, -halfV, halfV, stone);
        // aisles over the full length (apse = everything east of uA)
        Landmarks.solid(p, c, u0, L2, -g.aisleW, g.aisleW, 0, g.aisleH + 6, (u, v, h) -> {
            boolean apse = u > uA;
            double d = apse ? Math.hypot(u - uA, v) : Math.abs(v);
            // The aisle is the band between naveW and aisleW. Cells inside naveW return null here
            // and are left to the nave pass.
            if (d > g.aisleW || d <= g.naveW) {
                return null;
            }
            if (h < 1) {
                return floor;
            }
            // The lean-to aisle roof rises 5 units from the outer wall to the nave wall; the
            // max(1, …) guards against a zero or negative aisle width. For Notre-Dame (aisleH 11),
            // roofTop is 11 at d = 22 and 16 at d = 6.5.
            double roofTop = g.aisleH + 5 * (g.aisleW - d) / Math.max(1, g.aisleW - g.naveW);
            if (h > roofTop) {
                return null;
            }
            if (h > g.aisleH) {
                return roof;
            }
            // Only the outermost unit of the aisle is wall; the rest is open AIR.
            if (d > g.aisleW - 1) {
                // In the apse, angle times radius is arc length, so bays keep their 6-unit spacing
                // around the curve just as they do along the straight walls.
                double s = apse ? Math.atan2(v, u - uA) * g.aisleW : u; // bays unroll along the apse arc
                int bay = (int) Math.floor(s / 6);
                // Each 6-unit bay has a pointed window of half-width 1.2 centred 3 units into the
                // bay, starting 2.5 above the floor. The bay index picks the glass colour, and
                // floorMod keeps negative bay numbers in 0..4.
                return pointed(s - bay * 6 - 3, h - 2.5, 1.2, g.aisleH - 6) ? GLASS[Math.floorMod(bay, 5)] : stone;
            }
            return AIR;
        });
        // nave
        Landmarks.solid(p, c, u0, L2, -g.naveW, g.naveW, 0, g.naveH + g.roofH, (u, v, h) -> {
            boolean apse = u > uA;
            double d = apse ? Math.hypot(u - uA, v) : Math.abs(v);
            if (d > g.naveW) {
                return null;
            }
            if (h < 1) {
                return floor;
            }
            if (h > g.naveH) {
                // Gable roof: the height above naveH falls linearly from roofH on the axis to 0 at
                // the nave wall.
                return h <= g.naveH + g.roofH * (1 - d / g.naveW) ? roof : null;
            }
            // The nave wall is the outermost unit of the nave; in is the offset from the bay
            // centre, in −3..3.
            if (d > g.naveW - 1) {
                double s = apse ? Math.atan2(v, u - uA) * g.naveW : u;
                int bay = (int) Math.floor(s / 6);
                double in = s - bay * 6 - 3;
                if (h < g.aisleH) {
                    // Below aisle height the nave wall is an arcade. A pointed opening of
                    // half-width 2.2, with straight sides up to aisleH − 4, opens into the aisle,
                    // and |in| > 2.2 is the pier between arches.
                    return Math.abs(in) > 2.2 ? stone : pointed(in, h, 2.2, g.aisleH - 4) ? AIR : stone;
                }
                // The clerestory windows start 2 above aisleH, and their straight sides reach
                // naveH − aisleH − 7 above that.
                return pointed(in, h - g.aisleH - 2, 1.4, g.naveH - g.aisleH - 7)
                        ? GLASS[Math.floorMod(bay + 2, 5)] : stone; // high clerestory windows
            }
            return AIR;
        });
        // transept — a solid arm with a rose window in the end wall
        double rr = g.transW * 0.78, rh = g.naveH * 0.62;
        // The arm spans ±transW along u around transU and ±transHalfLen across. Below the roof it
        // has no null return, so every cell in its box gets either a block or AIR.
        Landmarks.solid(p, c, g.transU - g.transW, g.transU + g.transW, -g.transHalfLen, g.transHalfLen,
                0, g.naveH + g.roofH, (u, v, h) -> {
                    double au = Math.abs(u - g.transU), av = Math.abs(v);
                    if (h < 1) {
                        return floor;
                    }
                    if (h > g.naveH) {
                        // Here the slope runs along u, so the transept's roof ridge lies across
                        // the nave.
                        return h <= g.naveH + g.roofH * (1 - au / g.transW) ? roof : null;
                    }
                    if (av > g.transHalfLen - 1) {
                        // Each end wall has a door 5 units wide and 8 high on the arm's centre
                        // line.
                        if (au < 2.5 && h < 8) {
                            return AIR; // entry
                        }
                        // Cells of the end wall outside the rose circle fall back to plain stone.
                        String r = rose(u - g.transU, h - rh, rr, stone);
                        return r != null ? r : stone;
                    }
                    // Side walls are built only beyond aisleW, so the arm stays open where it
                    // crosses the aisles and the nave.
                    if (au > g.transW - 1 && av > g.aisleW) {
                        return stone;
                    }
                    return AIR;
                });
        // west facade: portals, rose window, gallery
        double fhw = g.facadeHalfW;
        // The facade block fills −L2 to u0 with stone, except where the portals and passage carve
        // AIR.
        Landmarks.solid(p, c, -L2, u0, -fhw, fhw, 0, g.facadeH, (u, v, h) -> {
            double av = Math.abs(v);
            // Ornament (rose, band, gallery) is drawn only in the front 1.2 units; deeper cells
            // stay plain stone.
            boolean front = u < -L2 + 1.2;
            // central portal (pointed, recessed)
            if (pointed(v, h, 3.2, 8) && u < -L2 + 4) {
                return AIR;
            }
            // side portals
            if (pointed(av - fhw * 0.55, h, 2.4, 6.5) && u < -L2 + 3) {
                return AIR;
            }
            // Behind the portal recess a passage 6 wide and 11 high runs through the rest of the
            // facade block into the nave.
            if (Math.abs(v) < 3 && h < 11 && u >= -L2 + 4) {
                return AIR;
            }
            if (front) {
                // The west rose has radius 0.85 naveW and shares the transept rose's height rh.
                String r = rose(v, h - rh, g.naveW * 0.85, stone);
                if (r != null) {
                    return r;
                }
                if (h > g.facadeH * 0.42 && h < g.facadeH * 0.47) {
                    // A horizontal band between 0.42 and 0.47 of facadeH alternates chiseled
                    // bricks and stone every 1/p.scale units of v.
                    return Math.floorMod((int) Math.floor(v * p.scale), 2) == 0 ? "minecraft:chiseled_stone_bricks" : stone;
                }
                if (h > g.facadeH - 1.2) {
                    // The top 1.2 units alternate stone and AIR at the same spacing, which forms
                    // the gallery corbels.
                    return Math.floorMod((int) Math.floor(v * p.scale), 2) == 0 ? stone : AIR; // gallery corbels
                }
            }
            return stone;
        });
        for (Tower t : g.towers) {
            // Each tower stands at the very front of the facade, its square running from −L2 to
            // −L2 + size.
            double hs = t.size / 2;
            Landmarks.solid(p, c, -L2, -L2 + t.size, t.v - hs, t.v + hs, 0, t.h + 1.5, (u, v, h) -> {
                // du and dv are offsets from the tower centre, at u = −L2 + hs and v = t.v.
                double du = u - (-L2 + hs), dv = v - t.v;
                double r = t.octagon && h > t.h * 0.6 ? hs * 0.92 : hs; // octagonal upper stage
                // Above 60% of its height an octagon tower shrinks to 0.92 of its half-size. It
                // also drops cells where |du| + |dv| > 1.42 r, which cuts off the square's
                // corners.
                if (t.octagon && h > t.h * 0.6 && Math.abs(du) + Math.abs(dv) > r * 1.42) {
                    return null;
                }
                // rim is the distance inward from the nearest face; a negative value means the
                // cell is outside the square.
                double rim = Math.min(r - Math.abs(du), r - Math.abs(dv));
                if (rim < 0) {
                    return null;
                }
                if (h > t.h) {
                    // Above the wall top, only the outer unit of the rim is kept, in alternating
                    // cells along du + dv, which forms the crenellation.
                    return rim < 1 && Math.floorMod((int) Math.floor((du + dv) * p.scale), 2) == 0 ? stone : null; // crenellation
                }
                // The top unit below t.h is a solid roof slab.
                if (h > t.h - 1) {
                    return stone;
                }
                if (rim < 1.5) { // tower walls with belfry openings
                    double s = Math.abs(du) > Math.abs(dv) ? dv : du;
                    // s is the coordinate along the face. Between 0.62 and 0.92 of the tower
                    // height, every other 3-unit slot is opened for the belfry.
                    if (h > t.h * 0.62 && h < t.h * 0.92 && Math.floorMod((int) Math.floor((s + hs) / 3), 2) == 1) {
                        return AIR;
                    }
                    return stone;
                }
                return AIR;
            });
            if (t.spireH > 0) {
                // The spire springs from the wall top at the tower centre. Its base radius is 0.85
                // of the half-size for octagon towers and 0.95 for square ones.
                spire(p, c, -L2 + hs, t.v, hs * (t.octagon ? 0.85 : 0.95), t.h, t.h + t.spireH, t.spire, t.openwork);
            }
        }
        // Chartres, Reims and Strasbourg pass 0 here, so they get no crossing spire.
        if (g.crossingH > 0) {
            double top = g.naveH + g.roofH;
            // A square base of half-size 0.55 naveW runs from 3 below to 4 above the roof ridge.
            // With openSpire it uses the wall stone instead of crossingBlock.
            Landmarks.box(p, c, g.transU - g.naveW * 0.55, g.transU + g.naveW * 0.55, -g.naveW * 0.55, g.naveW * 0.55,
                    top - 3, top + 4, g.openSpire ? stone : g.crossingBlock);
            // The spire rises from top + 4 to the absolute height crossingH; Rouen's rises from 42
            // to 151.
            spire(p, c, g.transU, 0, g.naveW * 0.55, top + 4, g.crossingH, g.crossingBlock, g.openSpire);
        }
        // flying buttresses over the aisle roofs
        for (double s = u0 + 3; s < uA; s += 6) {
            for (int side = -1; side <= 1; side += 2) {
                // vo puts the pier foot one unit outside the aisle wall on each side.
                double vo = side * (g.aisleW + 1);
                // The pier is 1.6 units thick, extending outward from vo, and rises to 6 above the
                // aisle eaves.
                Landmarks.box(p, c, s - 0.8, s + 0.8, Math.min(vo, vo + side * 1.6), Math.max(vo, vo + side * 1.6),
                        0, g.aisleH + 6, stone);
                // A small pyramid pinnacle of height 3 tops each pier.
                Landmarks.pyramid(p, c, s, vo + side * 0.8, 0.9, 0.9, g.aisleH + 6, g.aisleH + 9, stone, 0);
                // Two parallel flyers, one unit apart in height, run from the pier head to just
                // outside the nave wall at 0.82 of the nave height.
                Landmarks.line(p, c, s, vo, g.aisleH + 5, s, side * (g.naveW + 0.6), g.naveH * 0.82, stone);
                Landmarks.line(p, c, s, vo, g.aisleH + 4, s, side * (g.naveW + 0.6), g.naveH * 0.82 - 1, stone);
            }
        }
    }

    /** Tapering spire with a lightning-rod tip; optional stone-lace openwork. */
    static void spire(Landmarks.Placed p, Landmarks.Ctx c, double cu, double cv, double r, double h0, double h1,
                      String block, boolean openwork) {
        // k falls from 1 at h0 to 0 at h1 and scales the section radius; max(1e-6, …) keeps a
        // zero-height spire from dividing by zero.
        Landmarks.solid(p, c, cu - r, cu + r, cv - r, cv + r, h0, h1 + 1, (u, v, h) -> {
            double k = 1 - (h - h0) / Math.max(1e-6, h1 - h0);
            double rr = r * k;
            double du = Math.abs(u - cu), dv = Math.abs(v - cv);
            if (h > h1) {
                // The one unit above h1 holds a lightning rod in the central cell only.
                return du < 0.6 && dv < 0.6 ? "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]" : null;
            }
            // The section is a square of half-size rr with its corners clipped by the |du| + |dv|
            // test.
            if (du > rr || dv > rr || du + dv > rr * 1.42) {
                return null;
            }
            if (!openwork) {
                return block;
            }
            // openwork: hollow core, shell perforated in a lattice
            boolean shell = du > rr - 1.2 || dv > rr - 1.2 || du + dv > rr * 1.42 - 1.5;
            if (!shell) {
                return AIR;
            }
            double a = Math.atan2(v - cv, u - cu);
            // floor(a·4/π·2) = floor(8a/π) numbers sixteen angular sectors. Adding the height row
            // and taking the result modulo 3 opens one cell in three, giving a lattice that shifts
            // by one sector per row.
            return Math.floorMod((int) Math.floor(h * p.scale)
                    + (int) Math.floor(a * 4 / Math.PI * 2), 3) == 0 ? AIR : block;
        });
    }

    static void notreDame(Landmarks.Placed p, Landmarks.Ctx c) {
        // Notre-Dame: two flat-topped towers 69 high (spireH 0) and a solid polished-andesite
        // crossing spire rising to 96.
        gothic(p, c, new Gothic(128, 6.5, 22, 33, 11, 11, 2, 24, 7, 20.5, 45,
                new Tower[]{new Tower(-13.5, 14, 69, 0, null, false, false), new Tower(13.5, 14, 69, 0, null, false, false)},
                96, "minecraft:polished_andesite", false, "minecraft:smooth_sandstone", "minecraft:polished_andesite"));
    }

    static void rouen(Landmarks.Placed p, Landmarks.Ctx c) {
        // Rouen: one square tower with an 8-unit spire and one octagonal tower without a spire.
        // The openwork crossing spire reaches 151, and openSpire makes its base box calcite.
        gothic(p, c, new Gothic(137, 6, 15, 28, 10, 12, 12, 27, 7, 30.5, 34,
                new Tower[]{new Tower(-24, 13, 74, 8, "minecraft:deepslate_tiles", false, false),
                        new Tower(24, 14, 75, 0, null, true, false)},
                151, "minecraft:polished_blackstone", true, "minecraft:calcite", "minecraft:deepslate_tiles"));
    }

    static void chartres(Landmarks.Placed p, Landmarks.Ctx c) {
        // Chartres: the two towers reach 45 + 60 = 105 and 50 + 63 = 113, and crossingH 0 leaves
        // the crossing bare.
        gothic(p, c, new Gothic(130, 8, 16, 37, 14, 14, 8, 33, 7.5, 17, 40,
                // the asymmetric pair: a plain spire and an openwork one
                new Tower[]{new Tower(11, 16, 45, 60, "minecraft:smooth_sandstone", true, false),
                        new Tower(-11, 16, 50, 63, "minecraft:smooth_sandstone", true, true)},
                0, null, false, "minecraft:smooth_sandstone", "minecraft:oxidized_cut_copper"));
    }

    static void reims(Landmarks.Placed p, Landmarks.Ctx c) {
        // Reims: two matching spireless towers 81 high and no crossing spire.
        gothic(p, c, new Gothic(149, 7, 15, 38, 12, 15, 18, 30, 8, 23, 45,
                new Tower[]{new Tower(-16, 13, 81, 0, null, false, false), new Tower(16, 13, 81, 0, null, false, false)},
                0, null, false, "minecraft:smooth_sandstone", "minecraft:deepslate_tiles"));
    }

    static void strasbourg(Landmarks.Placed p, Landmarks.Ctx c) {
        String pink = "minecraft:granite"; // pink sandstone stand-in
        // Strasbourg: one octagonal openwork tower reaching 100 + 42 = 142 and a flat second tower
        // whose 66 equals the facade height.
        gothic(p, c, new Gothic(112, 8, 18, 32, 12, 14, 22, 25, 8, 25.5, 66,
                new Tower[]{new Tower(-17, 15, 100, 42, pink, true, true), // the tower with the openwork spire
                        new Tower(17, 15, 66, 0, null, false, false)},     // the unbuilt second tower
                0, null, false, pink, "minecraft:oxidized_cut_copper"));
    }

    // ---- Sacré-Cœur — round-arch Romanesque-Byzantine -------------------------------------

    static void sacreCoeur(Landmarks.Placed p, Landmarks.Ctx c) {
        String w = "minecraft:smooth_quartz"; // white stone stand-in
        // The plinth is wider than the nave box, leaving room for the narthex to the west and the
        // bell tower to the east.
        Landmarks.plinth(p, c, -46, 40, -22, 22, w);
        // nave block with window bands
        Landmarks.solid(p, c, -35, 32, -17, 17, 0, 22, (u, v, h) -> {
                    // The walls are the outer unit of the nave box plus a ceiling slab above 21.
                    boolean wall = Math.abs(v) > 16 || u < -34 || u > 31 || h > 21;
                    if (h < 1) return "minecraft:polished_diorite";
                    if (!wall) return AIR;
                    // Window bands run between heights 6 and 15. On the long walls (|v| > 16) the
                    // stripes follow u, on the end walls they follow v, and each odd 4-unit slot
                    // is glass.
                    if (h > 6 && h < 15 && Math.floorMod((int) Math.floor((Math.abs(v) > 16 ? u : v) / 4), 2) == 1) {
                        return "minecraft:light_blue_stained_glass";
                    }
                    return w;
                });
        // narthex: three deep arched porches
        Landmarks.solid(p, c, -43, -35, -14, 14, 0, 16, (u, v, h) -> {
                    // s is v measured from the nearest multiple of 9, giving porches centred on v
                    // = −9, 0 and 9; |v| < 13.5 keeps it to those three.
                    double s = v - Math.round(v / 9) * 9;
                    if (u < -40 && round(s, h, 3, 8) && Math.abs(v) < 13.5) {
                        return AIR;
                    }
                    // Above 15, only the middle 16 units across carry a parapet.
                    return h > 15 ? (Math.abs(v) < 8 ? w : null) : w;
                });
        // drum with a ring of windows
        Landmarks.solid(p, c, -16, 6, -11, 11, 22, 48, (u, v, h) -> {
                    // The drum is centred at u = −5, with a wall between radius 9.5 and 10.5.
                    double d = Math.hypot(u + 5, v);
                    if (d > 10.5) {
                        return null;
                    }
                    if (d > 9.5) {
                        // (angle + π)·6 divides the turn into about 37.7 slices. Every other slice
                        // is glass, but only between heights 30 and 44.
                        return Math.floorMod((int) Math.floor((Math.atan2(v, u + 5) + Math.PI) * 6), 2) == 0
                                && h > 30 && h < 44 ? "minecraft:white_stained_glass" : w;
                    }
                    return AIR;
                });
        // The main dome sits on the drum's centre at 48 and rises 24.
        Landmarks.dome(p, c, -5, 0, 11.5, 11.5, 48, 24, w, 1);
        Landmarks.frustum(p, c, -5, 0, 2.8, 2.6, 71, 78, w, 0);
        Landmarks.dome(p, c, -5, 0, 3, 3, 78, 5, w, 0);
        // The corner turrets stand at u = −24 or 14 and v = ±12, each with a drum, a dome and a
        // small lantern.
        for (int a = -1; a <= 1; a += 2) {
            for (int b = -1; b <= 1; b += 2) { // four domed corner turrets with lanterns
                double cu = a < 0 ? -24 : 14, cv = b * 12;
                Landmarks.frustum(p, c, cu, cv, 4, 4, 22, 30, w, 0);
                Landmarks.dome(p, c, cu, cv, 4.4, 4.4, 30, 8, w, 0);
                Landmarks.frustum(p, c, cu, cv, 1, 0.8, 37, 41, w, 0);
            }
        }
        // bell tower to the east
        Landmarks.solid(p, c, 30, 40, -5, 5, 0, 72, (u, v, h) -> {
                    // rim is the distance inward from the nearest face of the 10×10 tower centred
                    // on u = 35.
                    double rim = Math.min(5 - Math.abs(u - 35), 5 - Math.abs(v));
                    if (rim > 1) {
                        // The interior is solid except for the belfry chamber between 54 and 66.
                        return h > 54 && h < 66 ? AIR : w; // belfry chamber
                    }
                    // On each face a 4-unit-wide opening runs between 55 and 65. The chosen
                    // coordinate is v on faces normal to u, and u − 35 otherwise.
                    return h > 55 && h < 65 && Math.abs(Math.abs(u - 35) > 4 ? v : u - 35) < 2 ? AIR : w;
                });
        Landmarks.dome(p, c, 35, 0, 5, 5, 72, 10, w, 0);
    }

    // ---- Panthéon — neoclassical: portico, drum, dome --------------------------------------

    static void pantheon(Landmarks.Placed p, Landmarks.Ctx c) {
        String w = "minecraft:calcite";
        // The plinth reaches to −60 on the west to carry the portico.
        Landmarks.plinth(p, c, -60, 46, -43, 43, w);
        // Greek-cross plan
        Landmarks.solid(p, c, -45, 45, -42, 42, 0, 30, (u, v, h) -> {
                    // Greek-cross plan: two arms of half-width 17 along u and v; cells in neither
                    // arm get no block.
                    boolean armU = Math.abs(v) <= 17, armV = Math.abs(u) <= 17;
                    if (!armU && !armV) return null;
                    if (h < 1) return "minecraft:polished_andesite";
                    // The walls are the outer unit of each arm, the re-entrant faces where an arm
                    // meets the other, and a roof slab above 28.5.
                    boolean wall = h > 28.5
                            || (armU && (Math.abs(u) > 44 || Math.abs(v) > 16 && Math.abs(u) > 17))
                            || (armV && (Math.abs(v) > 41 || Math.abs(u) > 16 && Math.abs(v) > 17));
                    if (h > 27 && h < 28.5 && wall) return "minecraft:chiseled_stone_bricks"; // frieze
                    return wall ? w : AIR;
                });
        // west portico: columns under a pediment
        Landmarks.solid(p, c, -59, -45, -21, 21, 0, 31, (u, v, h) -> {
                    // The portico floor, an entablature from 20 to 23 and a triangular pediment 8
                    // high on the axis form its solid parts.
                    if (h < 1) return w;
                    if (h > 20 && h < 23) return w; // entablature
                    if (h >= 23) return h - 23 <= 8 * (1 - Math.abs(v) / 21) ? w : null;
                    // two rows of columns
                    double cv = Math.round((v + 18) / 7.2) * 7.2 - 18;
                    // There are two rows, at u = −57 and u = −49, chosen by which side of −52 the
                    // cell lies on. Each column has radius 1.1.
                    boolean col = Math.hypot(v - cv, u - (u < -52 ? -57 : -49)) < 1.1 && Math.abs(cv) <= 18.1;
                    return col ? w : null;
                });
        // drum with windows and a dome
        Landmarks.solid(p, c, -18, 18, -18, 18, 30, 52, (u, v, h) -> {
                    double d = Math.hypot(u, v), a = Math.atan2(v, u);
                    if (d > 18) {
                        return null;
                    }
                    if (h > 48) {
                        // Above 48 only a ring between radius 14 and 15.5 remains, a curb for the
                        // dome.
                        return d > 14 ? (d < 15.5 ? w : null) : AIR;
                    }
                    if (d > 16.5) { // colonnade around the drum
                        // |sin 16a| < 0.18 gives 32 column positions around the drum, tied
                        // together by a base below 31 and a ring above 46.5.
                        return (Math.abs(Math.sin(16 * a)) < 0.18) || h < 31 || h > 46.5 ? w : null;
                    }
                    if (d > 12 && d < 13.2) {
                        // |sin 8a| > 0.7 picks 16 window slots between 35 and 44 in the inner
                        // wall.
                        return h > 35 && h < 44 && Math.abs(Math.sin(8 * a)) > 0.7 ? "minecraft:white_stained_glass" : w;
                    }
                    // Inside radius 12 the drum is hollow; the gap between the inner wall and the
                    // colonnade has no block.
                    return d < 12 ? AIR : null;
                });
        // The dome springs from the drum top at 52, with base radius 14 and a rise of 20.
        Landmarks.dome(p, c, 0, 0, 14, 14, 52, 20, w, 1);
        Landmarks.frustum(p, c, 0, 0, 3, 3, 71, 79, w, 0);
        Landmarks.dome(p, c, 0, 0, 3.2, 3.2, 79, 4, w, 0);
    }

    // ---- Dôme des Invalides — square base, drum, gilt dome ---------------------------------

    static void invalides(Landmarks.Placed p, Landmarks.Ctx c) {
        String w = "minecraft:smooth_sandstone", gold = "minecraft:gold_block";
        String rib = "minecraft:polished_blackstone"; // the ribs read dark against the gilt
        Landmarks.plinth(p, c, -34, 30, -30, 30, w);
        // square base with window bands
        Landmarks.solid(p, c, -30, 30, -30, 30, 0, 28, (u, v, h) -> {
                    if (h < 1) return "minecraft:polished_andesite";
                    boolean wall = Math.abs(u) > 29 || Math.abs(v) > 29 || h > 27;
                    if (!wall) return AIR;
                    double s = Math.abs(u) > 29 ? v : u;
                    // s is the coordinate along the face, and every odd 5-unit slot between
                    // heights 6 and 20 is glazed.
                    return h > 6 && h < 20 && Math.floorMod((int) Math.floor(s / 5), 2) == 1
                            ? "minecraft:light_gray_stained_glass" : w;
                });
        // west portico: columns and pediment
        Landmarks.solid(p, c, -35, -30, -12, 12, 0, 30, (u, v, h) -> {
                    // Above 18 the portico is a pediment 6 high on the axis, falling to 0 at |v| =
                    // 12.
                    if (h > 18) return h - 18 <= 6 * (1 - Math.abs(v) / 12) ? w : null;
                    double cv = Math.round(v / 4) * 4;
                    // Columns stand every 4 units across at u = −33, with a floor below 1 and an
                    // entablature above 16.
                    return (Math.hypot(v - cv, u + 33) < 0.9 || h > 16 || h < 1) ? w : null;
                });
        // the core: drum with columns and windows
        Landmarks.solid(p, c, -15, 15, -15, 15, 28, 56, (u, v, h) -> {
                    double d = Math.hypot(u, v), a = Math.atan2(v, u);
                    if (d > 15) return null;
                    // Above 52 only a ring between 12.5 and 14 remains to carry the dome.
                    if (h > 52) return d > 12.5 && d < 14 ? w : (d <= 12.5 ? AIR : null);
                    // |sin 20a| < 0.2 gives 40 pilasters around the outer ring, joined at the top
                    // above 50.
                    if (d > 13.5) return (Math.abs(Math.sin(20 * a)) < 0.2) || h > 50 ? w : null;
                    // The inner wall has 20 window slots (|sin 10a| > 0.75) between 34 and 48.
                    if (d > 11 && d < 12.2) {
                        return h > 34 && h < 48 && Math.abs(Math.sin(10 * a)) > 0.75 ? "minecraft:white_stained_glass" : w;
                    }
                    return d < 11 ? AIR : null;
                });
        // gilt dome shell with ribs
        Landmarks.solid(p, c, -13.5, 13.5, -13.5, 13.5, 56, 77, (u, v, h) -> {
                    // e is the normalised distance in an ellipsoid with horizontal radius 13.5 and
                    // height 21 above 56; e = 1 is the outer surface, which reaches 77 on the
                    // axis.
                    double e = (u * u + v * v) / (13.5 * 13.5) + Math.pow((h - 56) / 21, 2); // ellipsoid
                    if (e > 1) {
                        return null;
                    }
                    // Keeping only 0.82 < e ≤ 1 leaves a shell; at the springing level its inner
                    // radius is 13.5·√0.82 ≈ 12.2.
                    if (e < 0.82) {
                        return AIR; // the hollow dome
                    }
                    // |sin 8a| < 0.16 marks 16 meridian ribs.
                    return Math.abs(Math.sin(8 * Math.atan2(v, u))) < 0.16 ? rib : gold;
                });
        // The lantern starts at 76, overlapping the dome top by one unit, and the needle above it
        // ends at 107.
        Landmarks.frustum(p, c, 0, 0, 3, 2.4, 76, 92, gold, 1);
        Landmarks.frustum(p, c, 0, 0, 1.2, 0.2, 92, 107, gold, 0);
    }

    // ---- Pyramide du Louvre — the glass pyramid --------------------------------------------

    static void louvre(Landmarks.Placed p, Landmarks.Ctx c) {
        // hu is the base half-width and H the apex height.
        double hu = 17.7, H = 21.6;
        Landmarks.solid(p, c, -hu, hu, -hu, hu, 0, H, (u, v, h) -> {
                    // k shrinks the half-width linearly from hu at the base to 0 at H.
                    double k = 1 - h / H, au = Math.abs(u), av = Math.abs(v);
                    if (au > hu * k || av > hu * k) {
                        return null;
                    }
                    // Only a 1.1-unit skin is glazed; the interior is AIR apart from a floor below
                    // 1.
                    boolean shell = au > hu * k - 1.1 || av > hu * k - 1.1;
                    if (!shell) {
                        return h < 1 ? "minecraft:smooth_stone" : AIR;
                    }
                    // Grid lines fall on every third 1/p.scale step in height and along the face,
                    // with the face coordinate chosen by which of |u| or |v| is larger.
                    boolean grid = Math.floorMod((int) Math.floor(h * p.scale), 3) == 0
                            || Math.floorMod((int) Math.floor((au > av ? v : u) * p.scale), 3) == 0;
                    // the four corner ridges
                    boolean edge = Math.abs(au - av) < 1;
                    // Where |u| ≈ |v| the cell lies on a corner ridge, which uses the frame glass
                    // like the grid.
                    return edge || grid ? "minecraft:light_gray_stained_glass" : "minecraft:glass";
                });
    }

    // ---- Tour Montparnasse — curtain-wall tower --------------------------------------------

    static void montparnasse(Landmarks.Placed p, Landmarks.Ctx c) {
        Landmarks.plinth(p, c, -27, 27, -18, 18, "minecraft:gray_concrete");
        Landmarks.solid(p, c, -25, 25, -16, 16, 0, 210, (u, v, h) -> {
                    // The plan is a lens whose half-width is 16·(1 − (u/25)²): 16 at the centre,
                    // 12 at u = ±12.5 and 0 at u = ±25.
                    double half = 16 * (1 - Math.pow(u / 25, 2)); // lens-shaped plan
                    double av = Math.abs(v);
                    if (av > half) {
                        return null;
                    }
                    // The shell is the outer 1.2 of the lens, the two tips and everything above
                    // 208.
                    boolean shell = av > half - 1.2 || Math.abs(u) > 24 || h > 208;
                    if (!shell) {
                        // Inside, every fourth 1/p.scale step in height is a floor slab.
                        return Math.floorMod((int) Math.floor(h * p.scale), 4) == 0
                                ? "minecraft:smooth_stone" : AIR; // floor slabs
                    }
                    if (h > 208) {
                        return "minecraft:polished_blackstone"; // roof crown
                    }
                    // spandrel band every 3.6 blocks, mullions between
                    if (Math.floorMod((int) Math.floor(h / 3.6), 1) == 0 && h % 3.6 < 0.7) {
                        return "minecraft:polished_blackstone";
                    }
                    // Every third 1/p.scale step along u is a concrete mullion; the rest is dark
                    // glass.
                    return Math.floorMod((int) Math.floor(u * p.scale), 3) == 0
                            ? "minecraft:gray_concrete" : "minecraft:black_stained_glass";
                });
        // antennas on the roof
        for (int k = -1; k <= 1; k++) {
            Landmarks.frustum(p, c, 8 * k, 0, 0.6, 0.3, 210, 225, "minecraft:iron_bars", 0);
        }
    }

    // ---- Mont-Saint-Michel — abbey on the rock ---------------------------------------------

    static void montSaintMichel(Landmarks.Placed p, Landmarks.Ctx c) {
        String g = "minecraft:stone_bricks";
        // The substructure occupies v −24..−9 and runs from 45 below the base up to 12.
        Landmarks.solid(p, c, -15, 25, -24, -9, -45, 12, (u, v, h) -> {
                    // The walls are where |v + 16.5| > 6.5 (v < −23 or v > −10), at the u ends, or
                    // above 11.
                    boolean shell = Math.abs(v + 16.5) > 6.5 || u < -14 || u > 24 || h > 11;
                    if (!shell) {
                        return h > -30 ? AIR : g; // some cellars hollowed, rest fill the rock
                    }
                    // Windows sit in odd 5-unit columns between −20 and 8, and in each 9-unit
                    // storey only the upper four units are glass.
                    return Math.floorMod((int) Math.floor(u / 5), 2) == 1 && h > -20 && h < 8
                            && Math.floorMod((int) Math.floor(h), 9) > 4 ? "minecraft:gray_stained_glass" : g;
                });
        // abbey church
        Landmarks.solid(p, c, -32, 40, -7, 7, 0, 26, (u, v, h) -> {
                    double av = Math.abs(v);
                    double wallTop = u < 18 ? 17 : 24; // higher choir at the east end
                    // The gable roof is 7 high at the ridge over a half-width of 7; the choir east
                    // of u = 18 starts it 7 units higher.
                    double roofTop = wallTop + 7 * (1 - av / 7);
                    if (av > 7) {
                        return null;
                    }
                    if (h > wallTop) {
                        return h <= roofTop ? "minecraft:deepslate_tiles" : null;
                    }
                    if (h < 1) {
                        return "minecraft:polished_andesite";
                    }
                    // The walls are the outer unit, with windows in odd 5-unit columns up to three
                    // units below the wall top.
                    if (av > 6 || u < -31 || u > 39) {
                        return Math.floorMod((int) Math.floor(u / 5), 2) == 1 && h > 6 && h < wallTop - 3
                                ? "minecraft:light_gray_stained_glass" : g;
                    }
                    return AIR;
                });
        // bell tower and spire
        Landmarks.box(p, c, 13, 23, -5, 5, 0, 42, g);
        // The spire on the tower centre rises from the tower top at 42 to 72.
        spire(p, c, 18, 0, 4.5, 42, 72, "minecraft:deepslate_tiles", false);
        // The statue occupies the same column as the lightning-rod cell that spire places just
        // above 72.
        Landmarks.box(p, c, 17.4, 18.6, -0.6, 0.6, 72, 75, "minecraft:gold_block"); // St-Michel
    }

    // ---- Château de Chambord — the French-renaissance silhouette --------------------------
    // Corner towers, chimneys and the central lantern make the skyline.

    static void chambord(Landmarks.Placed p, Landmarks.Ctx c) {
        String w = "minecraft:calcite";
        // The plinth spans 160 by 120, enough for the outer wings and their corner towers.
        Landmarks.plinth(p, c, -80, 80, -60, 60, w);
        // outer ring of wings with corner towers
        Landmarks.solid(p, c, -78, 78, -58, 58, 0, 18, (u, v, h) -> {
                    // The wings form a ring outside an inner rectangle of |u| ≤ 66 and |v| ≤ 46;
                    // cells inside the ring get no block here.
                    boolean ring = Math.abs(u) > 66 || Math.abs(v) > 46;
                    if (!ring) {
                        return null;
                    }
                    if (h > 16) {
                        return "minecraft:deepslate_tiles";
                    }
                    // The windows are odd 4-unit slots between heights 3 and 13, and in each
                    // 5-unit row only the upper three units are glass.
                    return Math.floorMod((int) Math.floor((Math.abs(u) > 66 ? v : u) / 4), 2) == 1
                            && h > 3 && h < 13 && Math.floorMod((int) Math.floor(h), 5) > 1
                            ? "minecraft:light_gray_stained_glass" : w;
                });
        for (int a = -1; a <= 1; a += 2) {
            for (int b = -1; b <= 1; b += 2) {
                // Corner towers of radius 11 stand at (±72, ±52) and are 22 high, each capped by a
                // cone from 22 to 34.
                Landmarks.frustum(p, c, 72 * a, 52 * b, 11, 11, 0, 22, w, 1.5);
                pyramidCone(p, c, 72 * a, 52 * b, 11.5, 22, 34, "minecraft:deepslate_tiles");
            }
        }
        // keep: one square block with four corner towers
        Landmarks.solid(p, c, -22, 22, -22, 22, 0, 32, (u, v, h) -> {
                    // The keep is hollow, with a one-unit shell, a floor and a roof slab.
                    boolean wall = Math.abs(u) > 21 || Math.abs(v) > 21 || h < 1 || h > 31;
                    if (!wall) {
                        return AIR;
                    }
                    double s = Math.abs(u) > 21 ? v : u;
                    // In each 8-unit storey the windows fill the upper five units of odd 4-unit
                    // slots.
                    return Math.floorMod((int) Math.floor(s / 4), 2) == 1 && Math.floorMod((int) Math.floor(h), 8) > 2 && h > 2
                            ? "minecraft:light_gray_stained_glass" : w;
                });
        for (int a = -1; a <= 1; a += 2) {
            for (int b = -1; b <= 1; b += 2) {
                Landmarks.frustum(p, c, 22 * a, 22 * b, 9.5, 9.5, 0, 32, w, 1.5);
                pyramidCone(p, c, 22 * a, 22 * b, 10, 32, 46, "minecraft:deepslate_tiles");
                // chimney pots
                for (int k = 0; k < 3; k++) {
                    // Three chimneys circle each keep tower at radius 6, at angles k·2.1 plus a
                    // (±1 radian). Their tops reach 44, 46 and 48.
                    double ang = k * 2.1 + a;
                    double cu = 22 * a + Math.cos(ang) * 6, cv = 22 * b + Math.sin(ang) * 6;
                    Landmarks.box(p, c, cu - 0.8, cu + 0.8, cv - 0.8, cv + 0.8, 32, 44 + k * 2, w);
                }
            }
        }
        // A hip roof 12 high covers the keep between the towers.
        Landmarks.pyramid(p, c, 0, 0, 22, 22, 32, 44, "minecraft:deepslate_tiles", 1.2); // hip roof
        // central lantern crowned with a dome
        Landmarks.frustum(p, c, 0, 0, 5, 4, 32, 48, w, 1);
        Landmarks.dome(p, c, 0, 0, 4.5, 4.5, 48, 5, "minecraft:deepslate_tiles", 0);
        Landmarks.frustum(p, c, 0, 0, 1.2, 0.3, 52, 56, w, 0);
    }

    static void pyramidCone(Landmarks.Placed p, Landmarks.Ctx c, double cu, double cv, double r, double h0,
                            double h1, String block) {
        // A cone roof: a frustum narrowing from r to a 0.2 tip between h0 and h1.
        Landmarks.frustum(p, c, cu, cv, r, 0.2, h0, h1, block, 0);
    }

    // ---- Château de Chenonceau — gallery bridging the river --------------------------------

    static void chenonceau(Landmarks.Placed p, Landmarks.Ctx c) {
        String w = "minecraft:calcite";
        // the gallery on arches over the river
        Landmarks.solid(p, c, -25, 35, -4, 4, -6, 18, (u, v, h) -> {
                    // s is u measured from the nearest multiple of 10, so the piers and arches
                    // repeat every 10 units.
                    double s = u - Math.round(u / 10) * 10;
                    if (h < 7) {
                        // Below 7 the gallery is solid except for round arches of half-width 3.5,
                        // measured from −6 with straight sides to 0, so each crown reaches 3.5.
                        return round(s, h + 6, 3.5, 6) ? null : w;
                    }
                    if (h > 14) {
                        // Above 14 a gable 4 high runs along the gallery.
                        return h - 14 <= 4 * (1 - Math.abs(v) / 4) ? "minecraft:deepslate_tiles" : null;
                    }
                    // u > 34.5 closes only the east end; the west end meets the main building,
                    // which spans u −45 to −25. Every fourth row is a solid course.
                    boolean wall = Math.abs(v) > 3 || (Math.abs(u) > 34.5 && u > 0) || h < 8
                            || Math.floorMod((int) Math.floor(h), 4) == 3; // string course
                    if (!wall) {
                        return AIR;
                    }
                    // The long walls get windows in odd 2.5-unit slots, only in rows where h mod 4
                    // is 1.
                    return Math.abs(v) > 3 && Math.floorMod((int) Math.floor(u / 2.5), 2) == 1
                            && Math.floorMod((int) Math.floor(h), 4) == 1
                            ? "minecraft:light_gray_stained_glass" : w;
                });
        // the main building: corner-turret pavilion
        Landmarks.solid(p, c, -45, -25, -10, 10, -4, 28, (u, v, h) -> {
                    if (h > 18) {
                        // The minimum of two linear slopes centred on u = −35 makes a four-sided
                        // pyramid roof 10 high.
                        return h - 18 <= 10 * Math.min(1 - Math.abs(v) / 10, 1 - Math.abs(u + 35) / 10)
                                ? "minecraft:deepslate_tiles" : null;
                    }
                    // The pavilion is hollow, with a one-unit shell, a floor below 2 and a ceiling
                    // above 17.
                    boolean wall = Math.abs(v) > 9 || u < -44 || u > -26 || h < 2 || h > 17;
                    return wall ? (Math.floorMod((int) Math.floor((Math.abs(v) > 9 ? u : v) / 3), 2) == 1
                            && h > 4 && h < 15 && Math.floorMod((int) Math.floor(h), 5) > 1
                            ? "minecraft:light_gray_stained_glass" : w) : AIR;
                });
        for (int a = -1; a <= 1; a += 2) {
            for (int b = -1; b <= 1; b += 2) {
                // Round turrets of radius 2.2 stand at the four corners (u = −45 or −25, v = ±10),
                // each with a cone from 20 to 27.
                Landmarks.frustum(p, c, -35 + 10 * a, 10 * b, 2.2, 2.2, -4, 20, w, 0);
                pyramidCone(p, c, -35 + 10 * a, 10 * b, 2.6, 20, 27, "minecraft:deepslate_tiles");
            }
        }
    }

    // ---- Viaduc de Millau — cable-stayed viaduct on seven piers ----------------------------

    static void millau(Landmarks.Placed p, Landmarks.Ctx c) {
        String white = "minecraft:white_concrete";
        // The seven piers are 342 apart and symmetric about the centre.
        double[] piers = {-1026, -684, -342, 0, 342, 684, 1026};
        // deck with wind screens
        Landmarks.solid(p, c, -1232, 1232, -16, 16, -4, 3, (u, v, h) -> {
                    double av = Math.abs(v);
                    // At and above 0 only the wind screens remain, as glass panes between |v| 15
                    // and 16, up to 3.
                    if (h >= 0) return av > 15 && av < 16 && h < 3 ? "minecraft:glass_pane" : null;
                    // The top layer is road surface. A lane line near |v| = 7 is drawn on every
                    // third 3-unit segment, and the edges beyond 14.5 are white.
                    if (h > -1) return av < 14.5
                            ? (Math.abs(av - 7) < 0.4 && Math.floorMod((int) Math.floor(u / 3), 3) == 0 ? white : "minecraft:gray_concrete") : white;
                    // Below the road the box girder narrows downward: its half-width is 2 + 14·(h
                    // + 4)/3, so 2 at −4 and 9 at −2.5.
                    return av < 2 + 14 * (h + 4) / 3 ? white : null;
                });
        for (double pu : piers) {
            // tapered pier, split in two in its upper part
            Landmarks.solid(p, c, pu - 14, pu + 14, -9, 9, -360, -4, (u, v, h) -> {
                        // Each pier widens with depth: half-widths 5.1 by 4.05 just under the
                        // deck, and 14 by 8.32 at −360.
                        double depth = -h, wu = 5 + depth * 0.025, wv = 4 + depth * 0.012;
                        if (Math.abs(u - pu) > wu || Math.abs(v) > wv) {
                            return null;
                        }
                        // In the top 90 units below the deck a 3-wide gap along the axis splits
                        // the pier into two legs.
                        return h > -90 && Math.abs(v) < 1.5 ? null
                                : "minecraft:light_gray_concrete";
                    });
            // pylon legs and mast
            for (int s = -1; s <= 1; s += 2) {
                // Two legs rise from v = ±4.5 at deck level and meet on the axis at 38.
                Landmarks.line(p, c, pu, s * 4.5, 0, pu, 0, 38, white);
            }
            // A single mast continues from 38 to 87.
            Landmarks.box(p, c, pu - 1, pu + 1, -1, 1, 38, 87, white);
            // stay cables fanning out on both sides
            for (int k = 0; k < 11; k++) {
                // Eleven cables on each side leave the mast at 48 + 3.5k and land on the deck
                // centre line at pier ± (14 + 14k); the last runs from 83 to 154 units away.
                for (int d = -1; d <= 1; d += 2) {
                    Landmarks.line(p, c, pu, 0, 48 + k * 3.5, pu + d * (14 + k * 14), 0, 0.5,
                            "minecraft:white_stained_glass");
                }
            }
        }
    }

    // ---- Pont du Gard — the three-tier Roman arcade ---------------------------------------

    static void pontDuGard(Landmarks.Placed p, Landmarks.Ctx c) {
        String s = "minecraft:sandstone", ring = "minecraft:cut_sandstone";
        // The tiers occupy −15..22, 22..42 and 42..49. The lowest starts below ground, but its
        // arches spring from 0, so the part below is a solid footing.
        tier(p, c, 142, 6, 6, -15, 22, 20, 9.3, s, ring);   // 6 large arches
        tier(p, c, 242, 11, 4.5, 22, 42, 40, 9, s, ring);  // 11 medium arches
        tier(p, c, 275, 35, 3.2, 42, 49, 47.5, 2.6, s, ring); // 35 small arches (the aqueduct)
        // The cornice spans the full 275 length of the top tier, at its crown height.
        Landmarks.box(p, c, -137.5, 137.5, -1.6, 1.6, 48.4, 49, ring); // cornice
    }

    /** One arcade tier: {@code n} arches of radius {@code r} along {@code len}, springing from max(h0, 0). */
    static void tier(Landmarks.Placed p, Landmarks.Ctx c, double len, int n, double halfW, double h0, double h1,
                     double archTop, double r, String block, String ring) {
        // pitch is the bay length; the first tier has 142 / 6 ≈ 23.7.
        double pitch = len / n;
        Landmarks.solid(p, c, -len / 2, len / 2, -halfW, halfW, h0, h1, (u, v, h) -> {
                    // k measures u from the tier's west end, so the bays start at 0.
                    double k = u + len / 2;
                    // s is the offset from the centre of the bay that contains k.
                    double s = k - (Math.floor(k / pitch) + 0.5) * pitch; // offset from the arch centre
                    // Arches spring from max(h0, 0) with straight sides up to archTop − r and then
                    // a semicircle of radius r, so the crown reaches archTop. For the first tier
                    // that means springing at 0, straight to 10.7, crown at 20. Cells at or below
                    // the springing level are never voided.
                    if (h > (h0 < 0 ? 0 : h0) && round(s, h - (h0 < 0 ? 0 : h0), r, archTop - (h0 < 0 ? 0 : h0) - r)) {
                        return null; // the void
                    }
                    // A band 0.8 wider than the opening, following the same arch shape, uses the
                    // ring block as voussoirs.
                    boolean arc = round(s, h - (h0 < 0 ? 0 : h0), r + 0.8, archTop - (h0 < 0 ? 0 : h0) - r);
                    return arc ? ring : block;
                });
    }

    // ---- Big Ben — clock tower ------------------------------------------------------------

    static void bigBen(Landmarks.Placed p, Landmarks.Ctx c) {
        String w = "minecraft:smooth_sandstone", trim = "minecraft:cut_sandstone";
        // The shaft is a 12-square, hollow tower up to 76 with a one-unit shell.
        Landmarks.solid(p, c, -6, 6, -6, 6, 0, 76, (u, v, h) -> {
                    double au = Math.abs(u), av = Math.abs(v);
                    boolean shell = au > 5 || av > 5;
                    if (!shell) {
                        return AIR;
                    }
                    // s is the coordinate along whichever face the cell lies on.
                    double s = au > 5 ? v : u;
                    if (h > 55 && h < 68) {
                        // Each face carries a clock centred at height 61.5 with radius 3.6.
                        double d = Math.hypot(s, h - 61.5);
                        // Only the outermost layer (beyond 5.05) gets the dial; the wall behind it
                        // stays trim.
                        if (d < 3.6 && (au > 5.05 || av > 5.05)) {
                            double a = Math.atan2(h - 61.5, s);
                            // clock face: gilt ring + hands
                            if (d < 0.6 || (d < 2.8 && Math.abs(Math.sin(a - 1.2)) < 0.12)
                                    || (d < 3.2 && Math.abs(Math.cos(a)) < 0.1 && a > 0)) {
                                return "minecraft:black_concrete";
                            }
                            // The outer 0.5 of the dial is a gold ring and the rest is white.
                            return d > 3.1 ? "minecraft:gold_block" : "minecraft:white_concrete";
                        }
                        return trim; // clock stage around the faces
                    }
                    if (h > 68) {
                        // Above 68 the trim wall has openings in odd 2-unit slots up to 74.
                        return Math.floorMod((int) Math.floor((s + 6) / 2), 2) == 1 && h < 74 ? AIR : trim; // belfry openings
                    }
                    // Every third 1/p.scale step along the face is a trim strip. Between the
                    // strips, glass bands sit in odd 6-unit storeys within 1.5 of the face centre.
                    return Math.floorMod((int) Math.floor((s + 6) * p.scale), 3) == 0 ? trim
                            : Math.floorMod((int) Math.floor(h / 6), 2) == 1 && Math.abs(s) < 1.5
                            ? "minecraft:gray_stained_glass" : w; // vertical window bands
                });
        // pyramid roof
        Landmarks.solid(p, c, -6, 6, -6, 6, 76, 97, (u, v, h) -> {
                    // k narrows the roof from half-width 6 at 76 to 0 at 96.
                    double k = 1 - (h - 76) / 20, au = Math.abs(u), av = Math.abs(v);
                    if (au > 6 * k || av > 6 * k) {
                        return null;
                    }
                    if (h > 95) {
                        return "minecraft:gold_block"; // finial
                    }
                    // Every sixth row of the roof is a gold band.
                    return Math.floorMod((int) Math.floor(h), 6) == 0 ? "minecraft:gold_block" : "minecraft:polished_blackstone";
                });
    }

    // ---- Statue de la Liberté — copper statue on a star-shaped fort -----------------------

    static void liberty(Landmarks.Placed p, Landmarks.Ctx c) {
        String granite = "minecraft:polished_andesite";
        String copper = "minecraft:oxidized_copper", fold = "minecraft:oxidized_cut_copper";
        // 11-point star fort
        Landmarks.solid(p, c, -50, 50, -50, 50, -3, 8, (u, v, h) -> {
                    // a and d are the polar angle and radius of the cell around the statue axis.
                    double a = Math.atan2(v, u), d = Math.hypot(u, v);
                    // 11 points: radius oscillates 30..48
                    double sector = (a + Math.PI) / (2 * Math.PI) * 11;
                    double f = Math.abs(sector - Math.floor(sector) - 0.5) * 2;
                    // sector divides the turn into 11 parts. f is 0 mid-sector and 1 at its edges,
                    // so R swings from 48 at each star point to 30 between points.
                    double R = 30 + 18 * (1 - f);
                    if (d > R) {
                        return null;
                    }
                    // Above 7 the outer 1.5 units form a parapet that alternates with gaps every
                    // 1/40 radian.
                    return h > 7 && d > R - 1.5 ? (Math.floorMod((int) Math.floor(a * 40), 2) == 0 ? granite : null) : granite;
                });
        // pedestal: stepped, then tapering
        Landmarks.solid(p, c, -20, 20, -20, 20, 8, 47, (u, v, h) -> {
                    // The pedestal half-width is 20 below 16, then 17.5 to 20, then it tapers from
                    // 16.5 to 14 at 47.
                    double half = h < 16 ? 20 : (h < 20 ? 17.5 : 16.5 - (h - 20) * 2.5 / 27);
                    if (Math.abs(u) > half || Math.abs(v) > half) {
                        return null;
                    }
                    return h > 44 && h < 45.5 ? "minecraft:chiseled_stone_bricks" : granite; // decorative band
                });
        // copper figure: tapering robed body — silhouette not anatomy
        Landmarks.solid(p, c, -9, 9, -7, 7, 47, 77, (u, v, h) -> {
                    double k1 = (h - 47) / 30;
                    double a = 8.5 - 4 * k1, b = 6.5 - 3 * k1;
                    // The robe's elliptical section shrinks from 8.5×6.5 to 4.5×3.5 and leans 0.6
                    // toward +u over its 30-unit height.
                    double e = Math.pow((u - 0.6 * k1) / a, 2) + Math.pow(v / b, 2);
                    if (e > 1) {
                        return null;
                    }
                    // On the outer skin (e > 0.85), one cell in three along a spiral of angle and
                    // height uses cut copper, giving draped folds.
                    return e > 0.85 && Math.floorMod((int) Math.floor(Math.atan2(v, u) * 7 + h * 0.3), 3) == 0
                            ? fold : copper; // fold line
                });
        Landmarks.dome(p, c, 0.5, 0, 6, 4.5, 75, 4, copper, 0); // shoulders
        // The head is an ellipsoid centred at (0.6, 0, 81) with radii 2.4, 2.2 and 3.
        Landmarks.solid(p, c, -3, 4, -3, 3, 78, 84, (u, v, h) -> // head
                Math.pow((u - 0.6) / 2.4, 2) + Math.pow(v / 2.2, 2) + Math.pow((h - 81) / 3, 2) <= 1 ? copper : null);
        // crown rays
        for (int k = 0; k < 7; k++) {
            // Seven rays fan from −75° to 75° in 25° steps, each 5 long and rising toward the
            // front.
            double ang = Math.toRadians(-75 + k * 25);
            tube(p, c, 0.6, 0, 82.5, 0.6 + Math.cos(ang) * 5, Math.sin(ang) * 5, 84.5 + Math.abs(Math.cos(ang)) * 1.5,
                    0.35, copper);
        }
        // torch arm + flame
        tube(p, c, 0, 3.4, 75, 1.2, 4.6, 88, 1.1, copper);
        tube(p, c, 1.2, 4.6, 88, 1.3, 4.7, 90.5, 1.5, fold);
        Landmarks.dome(p, c, 1.3, 4.7, 1.6, 1.6, 90.5, 3, "minecraft:gold_block", 0);
        // left arm
        tube(p, c, 0, -3.4, 74, 1.6, -4.4, 66, 1.0, copper);
        // tablet
        Landmarks.box(p, c, 0.8, 2.6, -6, -3.6, 61, 69.5, copper);
    }

    // ---- Colosseum — oval arcades around the arena -----------------------------------------

    static void colosseum(Landmarks.Placed p, Landmarks.Ctx c) {
        // a and b are the outer semi-axes, a2 and b2 the arena's.
        double a = 94, b = 78, a2 = 43, b2 = 27; // outer and arena semi-axes
        String trav = "minecraft:smooth_sandstone", inner = "minecraft:bricks", seat = "minecraft:sandstone";
        Landmarks.plinth(p, c, -a, a, -b, b, trav);
        // storeys of arcades: 80 arches around, rings every 11 blocks
        Landmarks.solid(p, c, -a, a, -b, b, -1, 48, (u, v, h) -> {
            // e is the normalised outer radius; cells with e > 1 lie outside the amphitheatre.
            double e = Math.sqrt(Math.pow(u / a, 2) + Math.pow(v / b, 2));
            if (e > 1) return null;
            double ei = Math.sqrt(Math.pow(u / a2, 2) + Math.pow(v / b2, 2));
            // The arena floor is sand on the west half and planks on the east, with AIR above.
            if (ei <= 1) return h < 0.5 ? (u < 0 ? "minecraft:sand" : "minecraft:spruce_planks") : AIR; // arena
            double fa = e / ei;
            // e/ei depends only on the direction of the ray from the centre and equals e at the
            // arena edge on that ray. w therefore rescales each ray to 0..1. Along +u, fa = 43/94
            // ≈ 0.457, and at u = 68.5 e ≈ 0.729, giving w ≈ 0.5.
            double w = (e - fa) / (1 - fa); // 0 at the arena edge, 1 at the outer wall
            // which ring and which bay
            double th = Math.atan2(v / b, u / a);
            boolean ruined = Math.sin(th) > 0.35; // the ruined flank
            // bay numbers the 80 arches 0..79 around the ellipse using the parametric angle th.
            int bay = (int) Math.floor((th + Math.PI) / (2 * Math.PI) * 80);
            double inBay = (th + Math.PI) / (2 * Math.PI) * 80 - bay - 0.5; // -0.5..0.5
            if (w > 0.965) { // outer wall
                if (ruined) {
                    return h < 2 ? trav : null;
                }
                double hh = h % 11;
                double t = Math.floor(h / 11);
                // Storeys are 11 high. In the lower three, each bay (inBay scaled by 7 to about
                // ±3.5) holds a round arch of half-width 2.3 with straight sides to 5.5 above the
                // storey base, and hh > 0.5 leaves a sill.
                if (t < 3 && round(inBay * 7, hh, 2.3, 5.5) && hh > 0.5) {
                    return AIR; // arcade openings of the lower three storeys
                }
                // In the attic storey, every even bay gets a small window between 40 and 42.5.
                if (t >= 3 && (bay % 2 == 0) && h > 40 && h < 42.5 && Math.abs(inBay) < 0.25) {
                    return AIR; // small windows in the attic storey
                }
                return trav;
            }
            if (w > 0.86 && w < 0.9) { // inner arcade ring
                // The inner ring stops at 44, or at 33 on the ruined flank.
                if (h > (ruined ? 33 : 44)) {
                    return null;
                }
                double hh = h % 11;
                return round(inBay * 7, hh, 2.3, 5.5) && hh > 0.5 && h < 33 ? AIR : (ruined ? trav : inner);
            }
            // seating cavea rising outward
            double top = 4 + 30 * w;
            if (h > top) {
                return null;
            }
            // Every eighth bay has a passage 3 below the seat surface.
            if (Math.floorMod(bay, 8) == 0 && Math.abs(inBay) < 0.3 && h < top - 3 && h > 0.5) {
                return AIR; // passages every 8 bays
            }
            return h > top - 1 ? seat : inner; // seat rows on top
        });
    }

    // ---- Sagrada Família -------------------------------------------------------------------

    static void gaudiTower(Landmarks.Placed p, Landmarks.Ctx c, double cu, double cv, double r0, double H,
                           String body, String tip) {
        Landmarks.solid(p, c, cu - r0, cu + r0, cv - r0, cv + r0, 0, H + 2, (u, v, h) -> {
                    // t runs from 0 at the base to 1 at H; r = r0·√(1 − t^2.2), so at t = 0.5 the
                    // radius is about 0.885·r0.
                    double t = h / H; // 0 at the base, 1 at the tip
                    double r = r0 * Math.sqrt(Math.max(0, 1 - Math.pow(t, 2.2))); // rounded taper
                    // Above H only a white pin of radius 0.8 remains, up to H + 2.
                    if (t > 1) {
                        return Math.hypot(u - cu, v - cv) < 0.8 && h < H + 2 ? "minecraft:white_concrete" : null;
                    }
                    double d = Math.hypot(u - cu, v - cv);
                    if (d > r) {
                        return null;
                    }
                    // The top 14% of the height is solid tip block.
                    if (t > 0.86) {
                        return tip; // coloured finial
                    }
                    // Inside the outer 1.2 units the tower is hollow.
                    if (d < r - 1.2) {
                        return AIR; // hollow shells
                    }
                    // spiralling openings
                    double a = Math.atan2(v - cv, u - cu);
                    // floor(a·6/π) gives 12 angular sectors and floor(h·p.scale/2) gives rows. One
                    // cell in four of the shell is opened, only between 0.25 and 0.8 of the
                    // height.
                    return t > 0.25 && t < 0.8 && Math.floorMod((int) Math.floor(h * p.scale / 2)
                            + (int) Math.floor(a * 6 / Math.PI), 4) == 0 ? AIR : body;
                });
    }

    static void sagrada(Landmarks.Placed p, Landmarks.Ctx c) {
        String old = "minecraft:sandstone", neu = "minecraft:polished_diorite";
        // The plinth spans u −60..62, enough for the apse tower at u = 28 and the nave ends.
        Landmarks.plinth(p, c, -60, 62, -35, 35, old);
        // nave with stained-glass bands and a pitched roof
        Landmarks.solid(p, c, -45, 45, -22, 22, 0, 60, (u, v, h) -> {
                    double av = Math.abs(v);
                    if (h > 45) {
                        // The pitched roof rises 15 over the half-width 22, striped every 6 units
                        // along u.
                        return h - 45 <= 15 * (1 - av / 22) ? (Math.floorMod((int) Math.floor(u / 6), 2) == 0 ? neu : "minecraft:green_terracotta") : null;
                    }
                    boolean wall = av > 21 || Math.abs(u) > 44 || h < 1;
                    if (!wall) {
                        return AIR;
                    }
                    // Odd 5-unit slots between 8 and 40 are glazed, and the slot index picks the
                    // GLASS colour.
                    return Math.floorMod((int) Math.floor(u / 5), 2) == 1 && h > 8 && h < 40
                            ? GLASS[Math.floorMod((int) Math.floor(u / 5), 5)] : old;
                });
        // transept block between the two facades
        Landmarks.box(p, c, -12, 12, -32, 32, 0, 45, old);
        String[] tips = {"minecraft:yellow_glazed_terracotta", "minecraft:red_glazed_terracotta",
                "minecraft:orange_glazed_terracotta", "minecraft:white_glazed_terracotta"};
        // The four facade towers on each side stand at u = −12, −4, 4 and 12; the inner pair is
        // taller.
        double[] us = {-12, -4, 4, 12}, hNat = {98, 107, 107, 98}, hPas = {100, 112, 112, 100};
        for (int i = 0; i < 4; i++) {
            gaudiTower(p, c, us[i], -30, 3.8, hNat[i], old, tips[i]); // Nativity facade
            // The Passion side uses the tip colours in reverse order.
            gaudiTower(p, c, us[i], 30, 3.8, hPas[i], old, tips[3 - i]); // Passion facade
        }
        // four corner towers around the crossing
        for (int a = -1; a <= 1; a += 2) {
            for (int b = -1; b <= 1; b += 2) {
                // The four crossing towers stand at (±12, ±12) and reach 135.
                gaudiTower(p, c, 12 * a, 12 * b, 5.5, 135, neu, "minecraft:white_concrete");
            }
        }
        // apse tower with a glowing tip
        gaudiTower(p, c, 28, 0, 6, 138, neu, "minecraft:sea_lantern");
        // central tower with its cross
        gaudiTower(p, c, 0, 0, 8.5, 172.5, neu, "minecraft:white_concrete");
        // The crossbar spans ±3 across v at 168–169.2, wider than the central tower's radius of
        // about 2 at that height, so its ends stand out.
        Landmarks.box(p, c, -0.6, 0.6, -3, 3, 168, 169.2, "minecraft:white_concrete");
    }

    // ---- Burj Khalifa — Y-plan, stepped setbacks, tapering spire --------------------------

    static void burj(Landmarks.Placed p, Landmarks.Ctx c) {
        String glass = "minecraft:light_blue_stained_glass", fin = "minecraft:iron_block";
        // The three wing directions are 120° apart.
        double[] dirs = {Math.toRadians(90), Math.toRadians(210), Math.toRadians(330)};
        Landmarks.solid(p, c, -64, 64, -64, 64, 0, 600, (u, v, h) -> {
                    // Each 22-unit band of height is a level, which drives the setbacks.
                    int level = (int) Math.floor(h / 22);
                    // Y-plan: three wings around a core, each stepping inward as it rises
                    boolean inside = Math.hypot(u, v) < (h < 585 ? 14 : 0);
                    boolean onEdge = false;
                    for (int k = 0; k < 3; k++) {
                        // wings step back in turn, one every third level
                        double len = 62 - 4.6 * Math.floor((level + (3 - k)) / 3.0);
                        // A wing shorter than the core (62 − 4.6n < 14, from n = 11) is dropped
                        // entirely.
                        if (len < 14) {
                            continue;
                        }
                        double du = Math.cos(dirs[k]), dv = Math.sin(dirs[k]);
                        // along and across are the cell's coordinates in the wing's own frame.
                        double along = u * du + v * dv, across = -u * dv + v * du;
                        // Each wing is 26 wide and starts at the centre.
                        if (along >= 0 && along <= len && Math.abs(across) <= 13) {
                            inside = true;
                            // The last 1.2 of length and the outer 1.2 of width form the wing's
                            // facade.
                            if (along > len - 1.2 || Math.abs(across) > 11.8) {
                                onEdge = true;
                            }
                        }
                    }
                    if (!inside) {
                        return null;
                    }
                    boolean shellCore = Math.hypot(u, v) > 12.8 && Math.hypot(u, v) < 14;
                    // Cells that are neither facade nor core wall are interior, with a floor slab
                    // at the bottom 0.8 of each level.
                    if (!onEdge && !(shellCore && h > 0)) {
                        // floor slabs every 22 blocks
                        return h % 22 < 0.8 ? "minecraft:smooth_stone" : null;
                    }
                    // One diagonal 1/p.scale step in three is a metal fin; the rest is glass.
                    return Math.floorMod((int) Math.floor((u + v) * p.scale), 3) == 0 ? fin : glass; // glazing mullions
                });
        // crown and spire
        Landmarks.frustum(p, c, 0, 0, 14, 7, 585, 640, glass, 1.2);
        Landmarks.frustum(p, c, 0, 0, 6, 0.6, 640, 828, fin, 0);
    }

    // ---- Golden Gate Bridge — suspension bridge --------------------------------------------

    static void goldenGate(Landmarks.Placed p, Landmarks.Ctx c) {
        String red = "minecraft:red_terracotta", deck = "minecraft:gray_concrete";
        // span is the half main span; the towers stand at ±640 and the anchorages 343 further out.
        double span = 640, side = 343; // half main span, side span
        double deckTop = 67, towerH = 227;
        // deck: thin box truss
        Landmarks.solid(p, c, -span - side, span + side, -13.5, 13.5, 58, deckTop, (u1, v, h) -> {
                    double av = Math.abs(v);
                    // The top unit is road, with dashed white lines near |v| = 6, red edges beyond
                    // 12.5 and grey lanes within.
                    if (h > deckTop - 1) {
                        return av < 12.5 ? (Math.abs(av - 6) < 0.3 && Math.floorMod((int) Math.floor(u1 / 3), 3) == 0
                                ? "minecraft:white_concrete" : deck) : red;
                    }
                    if (av > 12.5) {
                        double k = Math.floorMod((int) Math.floor(u1 * p.scale), 8);
                        // (h − 58)/8·8 equals h − 58, the height within the truss.
                        double hh = (h - 58) / 8 * 8;
                        // Diagonals are drawn where the position k within each 8-step panel
                        // matches the height or its mirror, which forms an X in each panel. The
                        // bottom chord lies below 59.
                        return (Math.abs(k - hh) < 1 || Math.abs(8 - k - hh) < 1 || h < 59) ? red : null; // diagonals
                    }
                    // Between the trusses, floor beams sit every fourth step along u.
                    return h < 59 && Math.floorMod((int) Math.floor(u1 * p.scale), 4) == 0 ? red : null;
                });
        for (int s = -1; s <= 1; s += 2) {
            double tu = s * span;
            // tower foundation
            Landmarks.box(p, c, tu - 16, tu + 16, -26, 26, -25, 5, "minecraft:light_gray_concrete");
            Landmarks.solid(p, c, tu - 8, tu + 8, -20, 20, 5, towerH, (u1, v, h) -> {
                        // Both leg dimensions shrink to 0.55 of their base size at the top.
                        double k = 1 - 0.45 * h / towerH; // taper upward (1.0 at the base → 0.55)
                        double lu = 8 * k, lv = 5 * k;
                        // The legs are centred at |v| = 14.
                        boolean leg = Math.abs(u1 - tu) <= lu && Math.abs(Math.abs(v) - 14) <= lv;
                        // Cross struts sit at 75, 113, 151 and 189, with a top beam in the last 6
                        // units.
                        boolean strut = Math.abs(u1 - tu) <= lu * 0.6 && Math.abs(v) < 14
                                && (Math.abs(h - 75) < 3 || Math.abs(h - 113) < 3 || Math.abs(h - 151) < 3
                                || Math.abs(h - 189) < 3 || h > towerH - 6); // cross struts + top beam
                        return leg || strut ? red : null;
                    });
        }
        // main cables: parabola between the towers, falling to the anchorages; hangers every 15 units
        for (int sv = -1; sv <= 1; sv += 2) {
            double cv = sv * 13.5;
            double prevU = -span - side;
            // Samples are taken every 0.4/p.scale units, so the step shrinks as p.scale grows.
            for (double u = -span - side; u <= span + side; u += 0.4 / p.scale) {
                double au = Math.abs(u);
                // In the main span the cable is a parabola from 70 at midspan up to 227 at the
                // towers; at au = 320 it is 70 + 157·0.25 ≈ 109. In the side spans it falls from
                // 227 to 77 at the anchorages.
                double hc = au <= span ? (deckTop + 3 + (towerH - deckTop - 3) * Math.pow(au / span, 2))
                        : (towerH - (towerH - deckTop - 10) * Math.pow((au - span) / side, 1.15));
                // The cable is placed cell by cell through p.world and p.y rather than through
                // solid.
                double[] w = p.world(u, cv);
                int x = (int) Math.floor(w[0]), z = (int) Math.floor(w[1]);
                // Samples whose cell falls outside c's grid are skipped.
                if (c.inGrid(x, z)) {
                    c.set(x, p.y(hc), z, red);
                }
                // A hanger is dropped whenever u crosses a multiple of 15, by comparing its
                // 15-unit bucket with the previous sample's.
                if (Math.floor(u / 15) != Math.floor(prevU / 15) && c.inGrid(x, z)) {
                    // Each chain runs from one above the deck to one below the cable.
                    for (int y = p.y(deckTop) + 1; y < p.y(hc); y++) { // suspender hangers
                        c.set(x, y, z, "minecraft:chain[axis=y,waterlogged=false]");
                    }
                }
                prevU = u;
            }
        }
        // anchorages at both ends
        for (int s = -1; s <= 1; s += 2) {
            // The anchorage blocks, 30 by 40, sit on the cable ends and rise to 6 above the deck.
            Landmarks.box(p, c, s * (span + side) - 15, s * (span + side) + 15, -20, 20, -10, deckTop + 6,
                    "minecraft:light_gray_concrete");
        }
    }

    // ---- Pyramids of Giza ------------------------------------------------------------------

    /** Straight-sided pyramid: {@code fullH} to apex, base {@code half} square, only to {@code cutH} built. */
    static void pyramidOfGiza(Landmarks.Placed p, Landmarks.Ctx c, double half, double fullH, double cutH,
                              String casing) {
        Landmarks.solid(p, c, -half, half, -half, half, 0, cutH, (u, v, h) -> {
                    // k narrows the half-width linearly from half at the base to 0 at fullH.
                    double k = 1 - h / fullH;
                    double au = Math.abs(u), av = Math.abs(v);
                    if (au > half * k || av > half * k) {
                        return null;
                    }
                    // The walls are 4 units thick, and the interior is left with no block.
                    boolean shell = au > half * k - 4 || av > half * k - 4;
                    if (!shell) {
                        return null; // hollow interior
                    }
                    if (casing != null && h > fullH * 0.78) {
                        return casing; // surviving casing near the top
                    }
                    // courses: alternate stripes per block row
                    return Math.floorMod((int) Math.floor(h * p.scale), 2) == 0 ? "minecraft:sandstone" : "minecraft:smooth_sandstone";
                });
    }

    // ---- Great Sphinx of Giza --------------------------------------------------------------

    static void sphinx(Landmarks.Placed p, Landmarks.Ctx c) {
        String s = "minecraft:sandstone", cut = "minecraft:cut_sandstone";
        // lion body with paws forward (+u)
        Landmarks.box(p, c, -36, 20, -6, 6, 0, 10, s); // body/legs
        Landmarks.box(p, c, 20, 36, -6, -2, 0, 3, s); // paw
        Landmarks.box(p, c, 20, 36, 2, 6, 0, 3, s); // paw
        Landmarks.box(p, c, 21, 29, -6, 6, 10, 17, cut); // chest
        // head
        Landmarks.box(p, c, 23, 30, -3.5, 3.5, 10, 20, s);
        // The face is a thin box on the front of the head that reaches half a unit past it.
        Landmarks.box(p, c, 29.5, 30.5, -1, 1, 13, 15, cut); // face
    }
}
