/*
 * Converts map features into landmark block structures (water towers, lighthouses, windmills,
 * minarets, wind turbines) and into high-voltage lines with lattice pylons, writing blocks through
 * a Landmarks.Ctx. find classifies features and merges near duplicates. replaces reports whether a
 * building footprint is covered by a non-turbine item. build anchors each item with a
 * Landmarks.Placed one block above ground and hands it to its per-kind builder. powerLines is a
 * separate pass: it collects tower points, picks pylon positions along each line, builds every
 * pylon, then joins neighbours with cables whose attachment heights follow the same fractions as
 * pylon's crossarms.
 */
package realworld.gen;

import java.util.ArrayList;
import java.util.List;

import realworld.data.Osm;
import realworld.geo.Raster;

/**
 * Ouvrages particuliers : château d'eau, phare, moulin, minaret,
 * éolienne ; pylônes haute tension avec leurs lignes.
 * <p>{@link #replaces} signale les bâtiments qui recouvrent l'un de ces
 * ouvrages.
 */
final class Structures {
    private Structures() {}

    enum Kind { WATER_TOWER, LIGHTHOUSE, WINDMILL, MINARET, WIND_TURBINE }

    /**
     * radiusM is 0 for point features, otherwise the radius of a disc with the outer ring's area;
     * id selects material and pattern variants through floorMod, which also keeps negative ids in
     * range.
     */
    record Item(Kind kind, double x, double z, double heightM, double radiusM, long id) {}

    static String tag(Osm.Feature f, String k) {
        return f.tag(k);
    }

    /**
     * Falls back to def both when Building.meters yields null and when it yields zero or a
     * negative value, so a height tag of "0" still gets the kind's default height.
     */
    private static double num(String v, double def) {
        Double d = Building.meters(v);
        return d == null || d <= 0 ? def : d;
    }

    static List<Item> find(List<Osm.Feature> feats) {
        List<Item> out = new ArrayList<>();
        for (Osm.Feature f : feats) {
            Kind k = null;
            String mm = f.tag("man_made"), b = f.tag("building");
            // The first matching test wins, so a feature tagged both as a water tower and as a
            // minaret becomes a water tower.
            if ("water_tower".equals(mm) || "water_tower".equals(b)) k = Kind.WATER_TOWER;
            else if ("lighthouse".equals(mm)) k = Kind.LIGHTHOUSE;
            else if ("windmill".equals(mm)) k = Kind.WINDMILL;
            else if ("minaret".equals(mm) || "minaret".equals(b)
                    || "minaret".equals(f.tag("tower:type"))) k = Kind.MINARET;
            else if (f.is("power", "generator") && "wind".equals(f.tag("generator:source")))
                k = Kind.WIND_TURBINE;
            if (k == null) continue;
            double[] c;
            double r;
            // Point features keep their own coordinates with radius 0; ways use the centroid of
            // their first outer ring and are skipped if they have none.
            if (f.point != null) { c = f.point; r = 0; }
            else {
                if (f.outers.isEmpty()) continue;
                c = Raster.centroid(f.outers.get(0));
                // Taking the absolute area makes the radius independent of ring winding; an area
                // of 154 gives r = sqrt(154/π) ≈ 7.
                r = Math.sqrt(Math.abs(Raster.area(f.outers.get(0))) / Math.PI);
            }
            // Default heights apply when the height tag is missing or not positive.
            double def = switch (k) {
                case WATER_TOWER -> 30;
                case LIGHTHOUSE -> 30;
                case WINDMILL -> 14;
                case MINARET -> 35;
                case WIND_TURBINE -> 90;
            };
            out.add(new Item(k, c[0], c[1], num(f.tag("height"), def), r, f.id));
        }
        // dédupliquer : un même ouvrage peut être capté deux fois
        // (nœud ponctuel puis bâtiment)
        List<Item> dedup = new ArrayList<>();
        // Keeps the first item in input order and drops any later item of the same kind within 12
        // units of a kept one; items of different kinds are never merged.
        for (Item it : out) {
            boolean dup = false;
            for (Item d : dedup)
                if (d.kind == it.kind && Math.hypot(d.x - it.x, d.z - it.z) < 12) { dup = true; break; }
            if (!dup) dedup.add(it);
        }
        return dedup;
    }

    /** Vrai si un ouvrage recouvre l'empreinte du bâtiment. */
    static boolean replaces(List<Item> items, double[][] ring, double scale) {
        // The ring centroid serves as a second test for footprints that contain no item centre.
        double[] c = Raster.centroid(ring);
        for (Item it : items) {
            // Wind turbines never cover a building.
            if (it.kind == Kind.WIND_TURBINE) continue;
            // A point item has radius 0, so at scale 1 it covers a building whose centroid lies
            // within 6 units even when it falls outside the ring.
            if (Raster.inside(it.x, it.z, ring)
                    || Math.hypot(it.x - c[0], it.z - c[1]) < Math.max(6, it.radiusM) * scale)
                return true;
        }
        return false;
    }

    static void build(List<Item> items, Landmarks.Ctx c, double scale) {
        for (Item it : items) {
            // Item coordinates are floored to look up the ground column, and the base is set one
            // block above it with no rotation.
            int x = (int) Math.floor(it.x), z = (int) Math.floor(it.z);
            Landmarks.Placed p = new Landmarks.Placed(it.kind.name(), it.x, it.z, scale, 0,
                    c.ground(x, z) + 1);
            switch (it.kind) {
                case WATER_TOWER -> waterTower(p, c, it);
                case LIGHTHOUSE -> lighthouse(p, c, it);
                case WINDMILL -> windmill(p, c, it);
                case MINARET -> minaret(p, c, it);
                case WIND_TURBINE -> windTurbine(p, c, it);
            }
        }
    }

    static void waterTower(Landmarks.Placed p, Landmarks.Ctx c, Item it) {
        // Height is at least 12, and the radius is clamped to 4–12 with 7 used for point features;
        // a 20-unit footprint radius gives R = 12.
        double H = Math.max(12, it.heightM);
        double R = Math.max(4, Math.min(12, it.radiusM > 0 ? it.radiusM : 7));
        String m = new String[]{"minecraft:smooth_stone", "minecraft:white_concrete",
                "minecraft:light_gray_concrete"}[Math.floorMod(it.id, 3)];
        // fût conique + cuve évasée + cuve droite + toit conique
        Landmarks.frustum(p, c, 0, 0, R * 0.38, R * 0.32, 0, H * 0.66, m, 0);
        Landmarks.frustum(p, c, 0, 0, R * 0.32, R, H * 0.66, H * 0.76, m, 0);
        Landmarks.frustum(p, c, 0, 0, R, R, H * 0.76, H * 0.96, m, 1);
        Landmarks.frustum(p, c, 0, 0, R + 0.3, 0.6, H * 0.96, H, "minecraft:polished_andesite", 0);
    }

    static void lighthouse(Landmarks.Placed p, Landmarks.Ctx c, Item it) {
        double H = Math.max(12, it.heightM);
        // The base radius is at least 3 or 13% of the height, and the top radius is 65% of it; for
        // H = 30, r0 = 3.9 and r1 ≈ 2.54.
        double r0 = Math.max(3, H * 0.13), r1 = r0 * 0.65;
        boolean bands = Math.floorMod(it.id, 3) == 0;
        // The shaft radius shrinks linearly with h. Cells outside it return null, and cells deeper
        // than 1.2 inside it become air, which leaves a hollow shell.
        Landmarks.solid(p, c, -r0, r0, -r0, r0, 0, H * 0.86, (x, y, h) -> {
            double rr = r0 + (r1 - r0) * h / (H * 0.86);
            double d = Math.hypot(x, y);
            if (d > rr) return null;
            if (d < rr - 1.2) return "minecraft:air";
            // Bands are 0.172H tall, so the 0.86H shaft holds five of them, and bands 1 and 3 turn
            // red when id mod 3 is 0.
            return bands && Math.floorMod((int) Math.floor(h / (H * 0.172)), 2) == 1
                    ? "minecraft:red_concrete" : "minecraft:white_concrete";
        });
        // lanterne vitrée + toit + lampe animée
        Landmarks.frustum(p, c, 0, 0, r1 + 1.2, r1 + 1.2, H * 0.86, H * 0.86 + 1, "minecraft:polished_blackstone", 0);
        Landmarks.frustum(p, c, 0, 0, r1 + 1.2, r1 + 1.2, H * 0.86 + 1, H * 0.86 + 2, "minecraft:iron_bars", 1);
        Landmarks.frustum(p, c, 0, 0, r1 * 0.8, r1 * 0.8, H * 0.86 + 1, H * 0.95, "minecraft:glass", 1);
        Landmarks.frustum(p, c, 0, 0, 0.8, 0.8, H * 0.86 + 1, H * 0.95, "minecraft:sea_lantern", 0);
        // The lamp position is the local origin converted to world coordinates; the rotor sits at
        // 0.9H, inside the glass lantern.
        double[] lamp = p.world(0, 0);
        c.rotor(lamp[0], p.y(H * 0.9) + 0.5, lamp[1], 1, 60.0 * p.scale, 0);
        // toit de la lanterne
        Landmarks.frustum(p, c, 0, 0, r1 * 0.85, 0.4, H * 0.95, H,
                bands ? "minecraft:red_concrete" : "minecraft:black_concrete", 0);
    }

    static void windmill(Landmarks.Placed p, Landmarks.Ctx c, Item it) {
        double H = Math.max(8, it.heightM);
        Landmarks.frustum(p, c, 0, 0, 4.5, 3.6, 0, H * 0.75, "minecraft:white_terracotta", 1);
        Landmarks.frustum(p, c, 0, 0, 4.2, 0.6, H * 0.75, H, "minecraft:dark_oak_planks", 0);
        // quatre ailes en croix sur la face avant (saillie -x)
        double hub = H * 0.72, L = H * 0.75;
        for (int k = 0; k < 4; k++) {
            double a = Math.toRadians(45 + 90 * k);
            double sv = Math.sin(a), sh = Math.cos(a);
            Landmarks.line(p, c, -5, 0, hub, -5, sv * L, hub + sh * L, "minecraft:spruce_fence");
            // The wool strip runs parallel to its spar, starting 1.2 out along it and shifted 1.2
            // sideways, perpendicular to the spar.
            Landmarks.line(p, c, -5, sv * 1.2 + sh * 1.2, hub + sh * 1.2 - sv * 1.2,
                    -5, sv * L + sh * 1.2, hub + sh * L - sv * 1.2, "minecraft:white_wool");
        }
    }

    static void minaret(Landmarks.Placed p, Landmarks.Ctx c, Item it) {
        // The balcony is a one-block slab of radius 3.4 at 0.76H with one layer of bars on it. A
        // slimmer upper shaft rises to 0.9H under a copper cone.
        double H = Math.max(15, it.heightM);
        String w = "minecraft:calcite";
        Landmarks.frustum(p, c, 0, 0, 2.4, 2.0, 0, H * 0.76, w, 1);
        Landmarks.frustum(p, c, 0, 0, 3.4, 3.4, H * 0.76, H * 0.76 + 1, w, 0);
        Landmarks.frustum(p, c, 0, 0, 3.4, 3.4, H * 0.76 + 1, H * 0.76 + 2, "minecraft:iron_bars", 1);
        Landmarks.frustum(p, c, 0, 0, 1.6, 1.4, H * 0.76 + 1, H * 0.9, w, 1);
        Landmarks.frustum(p, c, 0, 0, 1.8, 0.2, H * 0.9, H, "minecraft:oxidized_cut_copper", 0);
    }

    /** Éolienne moderne : mât haut de 40 à 160 m, rotor animé. */
    static void windTurbine(Landmarks.Placed p, Landmarks.Ctx c, Item it) {
        double H = Math.max(40, Math.min(160, it.heightM));
        // Blade length is 55% of the mast height; a 90 m mast gives R = 49.5.
        double R = H * 0.55;
        String w = "minecraft:white_concrete";
        Landmarks.frustum(p, c, 0, 0, 2.4, 1.5, 0, H, w, 0);
        Landmarks.box(p, c, -2, 7, -1.8, 1.8, H - 1.5, H + 2.5, w); // nacelle
        double[] hub = p.world(-3.2, 0);
        // The yaw passed to rotor is the negated angle of the placement's (ux, uz) axis in
        // degrees; if rotor returns true, no block blades are built.
        if (c.rotor(hub[0], p.y(H + 0.5) + 0.5, hub[1], 0, R * p.scale, -Math.toDegrees(Math.atan2(p.ux, p.uz))))
            return; // rotor animé posé : pas de pales en blocs
        // ogive + pales figées
        Landmarks.dome(p, c, -2.5, 0, 1.6, 1.6, H - 1, 3.0, w, 0);
        // The starting blade angle comes from id mod 120 degrees, so neighbouring turbines differ.
        // Each of the three blades, 120° apart, is a thick inner half-tube and a thinner outer
        // half-tube.
        double base = Math.floorMod(it.id, 120);
        for (int k = 0; k < 3; k++) {
            double a = Math.toRadians(base + 120 * k);
            Monuments.tube(p, c, -3, 0, H + 0.5, -3, Math.sin(a) * R * 0.5, H + 0.5 + Math.cos(a) * R * 0.5, 1, w);
            Monuments.tube(p, c, -3, Math.sin(a) * R * 0.5, H + 0.5 + Math.cos(a) * R * 0.5,
                    -3, Math.sin(a) * R, H + 0.5 + Math.cos(a) * R, 0.55, w);
        }
    }

    // ---- lignes aériennes haute tension ----

    static void powerLines(List<Osm.Feature> feats, Landmarks.Ctx c, double scale) {
        // All tower points are gathered first so that every line can match against every tower.
        List<double[]> towers = new ArrayList<>(); // x, z, height (0 = défaut)
        for (Osm.Feature f : feats)
            if (f.point != null && f.is("power", "tower"))
                towers.add(new double[]{f.point[0], f.point[1], num(f.tag("height"), 0)});
        for (Osm.Feature f : feats) {
            if (!f.is("power", "line") || f.outers.isEmpty()) continue;
            // The voltage tag is divided by 1000 to get kV; a missing tag gives 0, which is kept
            // and falls to the 30 default height.
            double kv = num(f.tag("voltage"), 0) / 1000.0;
            if (kv > 0 && kv < 45) continue; // lignes de moins de 45 kV ignorées
            // Default pylon heights are 48 at 200 kV or more, 32 from 60 kV, and 30 otherwise.
            double defH = kv >= 200 ? 48 : kv >= 60 ? 32 : 30;
            double[][] l = f.outers.get(0);
            // pylônes répertoriés recalés le long du tracé (triés par abscisse
            // croissante) ; sinon un pylône tous les ~40 m
            List<double[]> pts = new ArrayList<>();
            List<double[]> real = new ArrayList<>();
            // Each tower is projected onto every segment. u is clamped to the segment, d is the
            // distance to the projected point, and bt keeps the arc length along the line of the
            // closest projection.
            for (double[] tw : towers) {
                double best = Double.MAX_VALUE, bt = 0, acc = 0;
                for (int k = 0; k + 1 < l.length; k++) {
                    double dx = l[k + 1][0] - l[k][0], dz = l[k + 1][1] - l[k][1], len = Math.hypot(dx, dz);
                    if (len < 1e-9) continue;
                    double u = Math.max(0, Math.min(len, ((tw[0] - l[k][0]) * dx + (tw[1] - l[k][1]) * dz) / len));
                    double d = Math.hypot(l[k][0] + dx * u / len - tw[0], l[k][1] + dz * u / len - tw[1]);
                    if (d < best) { best = d; bt = acc + u; }
                    acc += len;
                }
                // Towers farther than 3.5 × scale from the line are ignored for this line.
                if (best < 3.5 * scale) real.add(new double[]{bt, tw[0], tw[1]});
            }
            // Two or more matched towers are ordered by arc length and used as pylon sites.
            // Otherwise line vertices are thinned: the first one is kept, and each later one only
            // if it is over 40 × scale from the last kept. Long straight segments therefore get no
            // pylons between their vertices.
            if (real.size() >= 2) {
                real.sort((a, b) -> Double.compare(a[0], b[0]));
                for (double[] r : real) pts.add(new double[]{r[1], r[2]});
            } else {
                for (double[] q : l)
                    if (pts.isEmpty() || Math.hypot(q[0] - pts.get(pts.size() - 1)[0],
                            q[1] - pts.get(pts.size() - 1)[1]) > 40 * scale)
                        pts.add(q);
            }
            // At least two pylons are needed to span a cable.
            if (pts.size() < 2) continue;
            List<Landmarks.Placed> pyl = new ArrayList<>();
            List<Double> hs = new ArrayList<>();
            for (int i = 0; i < pts.size(); i++) {
                double[] q = pts.get(i);
                // The heading runs from the previous to the next point, with endpoints using
                // themselves, and is rounded to a multiple of 90°; 50° becomes 90°.
                double[] a = pts.get(Math.max(0, i - 1)), b = pts.get(Math.min(pts.size() - 1, i + 1));
                double rot = Math.round(Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0])) / 90) * 90;
                double h = defH;
                // The first tower with a known height within 15 × scale overrides the default
                // height.
                for (double[] t : towers)
                    if (t[2] > 0 && Math.hypot(t[0] - q[0], t[1] - q[1]) < 15 * scale) { h = t[2]; break; }
                Landmarks.Placed p = new Landmarks.Placed("pylône", q[0], q[1], scale, rot,
                        c.ground((int) Math.floor(q[0]), (int) Math.floor(q[1])) + 1);
                pyl.add(p);
                hs.add(h);
                pylon(p, c, h);
            }
            // Cables join only consecutive pylons, each end using its own height.
            for (int i = 0; i + 1 < pyl.size(); i++)
                cables(pyl.get(i), hs.get(i), pyl.get(i + 1), hs.get(i + 1), c, scale);
        }
    }

    /** Points d'attache des câbles le long d'un pylône treillis (+x, +z). */
    static double[][] attach(double h) {
        // Six attachment points, given as (offset along the crossarm, height), in ± pairs at the
        // three crossarm heights used by pylon. Each sits 2 below its arm, near the foot of the
        // hanging chain. cables joins the k-th point of one pylon to the k-th point of the next,
        // so the order sets which sides connect.
        return new double[][]{
                {h * 0.24, h * 0.76 - 2}, {-h * 0.24, h * 0.76 - 2},
                {h * 0.30, h * 0.62 - 2}, {-h * 0.30, h * 0.62 - 2},
                {h * 0.18, h * 0.88 - 2}, {-h * 0.18, h * 0.88 - 2},
        };
    }

    /** Pylône treillis : montants coniques, traverses, isolateurs. */
    static void pylon(Landmarks.Placed p, Landmarks.Ctx c, double H) {
        // Half-width at the base is at least 2.5 or 10% of the height.
        double b0 = Math.max(2.5, H * 0.1);
        Landmarks.solid(p, c, -b0, b0, -b0, b0, 0, H, (x, y, h) -> {
            // Half-width shrinks linearly from b0 at ground level to 1.1 at 0.7H, then to 0.6 at
            // the top.
            double half = h < H * 0.7 ? b0 + (1.1 - b0) * h / (H * 0.7)
                    : 1.1 - 0.5 * (h - H * 0.7) / (H * 0.3);
            double ax = Math.abs(x), ay = Math.abs(y);
            if (ax > half || ay > half) return null;
            // Only a 0.9-thick outer shell is filled; cells close to two faces at once are corner
            // posts.
            double rim = Math.min(half - ax, half - ay);
            if (rim > 0.9) return null;
            if (half - ax < 0.9 && half - ay < 0.9)
                return "minecraft:andesite_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]";
            // treillis : croisillons losangés sur les quatre faces
            int k = (int) Math.floor((half - ax < 0.9 ? y : x) * p.scale);
            int z = (int) Math.floor(h * p.scale);
            return Math.floorMod(k + z, 3) == 0 || Math.floorMod(k - z, 3) == 0
                    ? "minecraft:iron_bars" : null;
        });
        // traverses et isolateurs suspendus
        for (double[] a : new double[][]{{H * 0.76, H * 0.24}, {H * 0.62, H * 0.30}, {H * 0.88, H * 0.18}}) {
            Landmarks.line(p, c, 0, -a[1], a[0], 0, a[1], a[0],
                    "minecraft:andesite_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]");
            for (int s = -1; s <= 1; s += 2)
                Landmarks.line(p, c, 0, s * a[1], a[0] - 1, 0, s * a[1], a[0] - 2.2, "minecraft:chain[axis=y,waterlogged=false]");
        }
    }

    /** Câbles entre les attaches de deux pylônes voisins. */
    static void cables(Landmarks.Placed a, double ha, Landmarks.Placed b, double hb, Landmarks.Ctx c, double scale) {
        double[][] ta = attach(ha), tb = attach(hb);
        for (int k = 0; k < ta.length; k++) {
            // Attachment offsets are local to each pylon, so rotated pylons turn their arms with
            // them; heights scale from baseY.
            double[] wa = a.world(0, ta[k][0]), wb = b.world(0, tb[k][0]);
            double ya = a.baseY + ta[k][1] * scale, yb = b.baseY + tb[k][1] * scale;
            double dist = Math.hypot(wb[0] - wa[0], wb[1] - wa[1]);
            // Spans shorter than 2 are skipped.
            if (dist < 2) continue;
            // à défaut de câble rendu par le contexte, on pose des chaînes
            int sx = (int) Math.floor(wa[0]), sz = (int) Math.floor(wa[1]);
            // If the start column is in the grid, a real cable of radius 0.09 × max(1, scale) is
            // requested, and chains follow only if that call returns false. Outside the grid, only
            // a call with all-zero arguments is made, and chains follow only if it returns false.
            if (!((!c.inGrid(sx, sz) || !c.cable(wa[0], ya, wa[1], wb[0], yb, wb[1], 0.09 * Math.max(1, scale)))
                    && (c.inGrid(sx, sz) || !c.cable(0, 0, 0, 0, 0, 0, 0)))) continue;
            // The chain axis follows the span's dominant horizontal direction.
            String axis = Math.abs(wb[0] - wa[0]) >= Math.abs(wb[1] - wa[1]) ? "x" : "z";
            String chain = "minecraft:chain[axis=" + axis + ",waterlogged=false]";
            // About 1.5 samples per unit of span, with the endpoints excluded.
            int n = (int) Math.ceil(dist * 1.5);
            // Sag peaks mid-span, where 4t(1−t) equals 1; a 40-unit span dips by 1.2.
            double sag = 0.03 * dist; // flèche parabolique
            for (int i = 1; i < n; i++) {
                double t = (double) i / n;
                int x = (int) Math.floor(wa[0] + (wb[0] - wa[0]) * t);
                int z = (int) Math.floor(wa[1] + (wb[1] - wa[1]) * t);
                if (!c.inGrid(x, z)) continue;
                int y = (int) Math.floor(ya + (yb - ya) * t - sag * 4 * t * (1 - t));
                // Chains are placed only when more than two blocks above the ground, so low
                // sagging cables leave gaps.
                if (y > c.ground(x, z) + 2) c.set(x, y, z, chain);
            }
        }
    }
}
