package realworld.gen;

import java.util.ArrayList;
import java.util.List;

import realworld.geo.Projection;

/**
 * Monuments emblématiques reconstitués dans le monde Minecraft. Chaque
 * monument : ancre lat/lon, emprise au sol, hauteur en m, rotation, et un
 * builder qui pose ses blocs.
 */
public final class Landmarks {
    private Landmarks() {}

    /** Accès au monde pour les builders. */
    public interface Ctx {
        void set(int x, int y, int z, String block);
        boolean inGrid(int x, int z);
        int ground(int x, int z);      // hauteur du sol de la colonne
        int[] bounds();                // {x0, z0, x1, z1} colonnes accessibles
        int seaY();                    // niveau de la mer du monde
        /** Câble optionnel ; false par défaut. */
        default boolean cable(double ax, double ay, double az,
                              double bx, double by, double bz, double thick) { return false; }
        /** Rotor optionnel ; false par défaut. */
        default boolean rotor(double x, double y, double z,
                              int kind, double radius, double heading) { return false; }
    }

    /** Choix de la hauteur de base du monument. */
    enum Base { MIN, CENTER, SEA, ENDS }

    interface Builder { void build(Placed p, Ctx c); }

    /** Un monument : demi-dimensions AU SOL (u = façade, v = profondeur) + rotation + base. */
    record Landmark(String name, double lat, double lon, double radiusM, double heightM, double rotDeg,
                    Builder builder, double halfU, double halfV, double reserveM, Base base,
                    boolean bridges) {
        /**
         * Short form: no rectangle (halfU 0, so covers() uses the disk), a reserve equal to the
         * radius, and base MIN.
         */
        Landmark(String name, double lat, double lon, double radiusM, double heightM, double rotDeg, Builder builder) {
            this(name, lat, lon, radiusM, heightM, rotDeg, builder, 0, 0, radiusM, Base.MIN, false);
        }
        Landmark reserve(double r) {
            return new Landmark(name, lat, lon, radiusM, heightM, rotDeg, builder,
                    halfU, halfV, r, base, bridges);
        }
        Landmark base(Base b) {
            return new Landmark(name, lat, lon, radiusM, heightM, rotDeg, builder,
                    halfU, halfV, reserveM, b, bridges);
        }
        Landmark replacesBridges() {
            return new Landmark(name, lat, lon, radiusM, heightM, rotDeg, builder,
                    halfU, halfV, reserveM, base, true);
        }
    }

    /** Monument rectangulaire : base au sol du centre. */
    static Landmark lm(String name, double lat, double lon, double halfU, double halfV,
                       double heightM, double rotDeg, Builder b) {
        // The radius is the half-diagonal plus 5 m; e.g. halfU 30 and halfV 40 give 55 m. The
        // reserve is 0 here.
        return new Landmark(name, lat, lon, Math.hypot(halfU, halfV) + 5, heightM, rotDeg, b,
                halfU, halfV, 0, Base.CENTER, false);
    }

    /** Monument placé résolu par projection (échelle m→blocs à la latitude du lieu). */
    public static final class Placed {
        public final String name;
        public final double cx, cz;        // ancre (centre de base) en blocs
        public final double scale;          // blocs par mètre
        public final double radius;         // rayon d'emprise en blocs
        public final double height;         // hauteur en blocs
        public final double reserve;        // rayon réservé en blocs
        final double ux, uz, vx, vz;        // axes u (façade) / v (profondeur), en planimétrie
        final double halfU, halfV;          // demi-dimensions au sol, en mètres
        /** Le monument remplace les ponts de sa zone. */
        public final boolean bridges;
        final Builder builder;
        final Base base;
        int baseY;

        Placed(Landmark l, Projection p) {
            name = l.name;
            cx = p.x(l.lon);
            cz = p.z(l.lat);
            // With Mercator, blocks per metre grow as 1/cos(lat) relative to the reference
            // latitude lat0; e.g. lat0 45° and a landmark at 60° gives 0.707 / 0.5 ≈ 1.41 times
            // the nominal scale. Otherwise the projection's uniform scale applies.
            scale = p.isMercator() ? p.nominalScale() * Math.cos(Math.toRadians(p.lat0))
                                            / Math.cos(Math.toRadians(l.lat)) : p.scale;
            radius = l.radiusM * scale;
            height = l.heightM * scale;
            reserve = l.reserveM * scale;
            halfU = l.halfU; halfV = l.halfV;
            base = l.base; bridges = l.bridges;
            // u = (cos a, sin a) and v is its perpendicular in the x/z plane; local() applies the
            // transpose, so it inverts world().
            double a = Math.toRadians(l.rotDeg);
            ux = Math.cos(a); uz = Math.sin(a);
            vx = -Math.sin(a); vz = Math.cos(a);
            builder = l.builder;
        }

        /** Repère placé directement (échelle, rotation et base données), sans builder. */
        Placed(String name, double cx, double cz, double scale, double rotDeg, int baseY) {
            this.name = name;
            this.cx = cx;
            this.cz = cz;
            this.scale = scale;
            this.radius = 0; this.height = 0; this.reserve = 0;
            this.halfU = 0; this.halfV = 0;
            // There is no builder, so this marker must not be passed to build().
            this.base = Base.CENTER; this.bridges = false; this.builder = null;
            double a = Math.toRadians(rotDeg);
            ux = Math.cos(a); uz = Math.sin(a);
            vx = -Math.sin(a); vz = Math.cos(a);
            this.baseY = baseY;
        }

        /** (u, v) en mètres, au sol, pour une colonne MC. */
        double[] local(int x, int z) {
            // The +0.5 samples the block centre, not its corner.
            double dx = (x + 0.5 - cx) / scale, dz = (z + 0.5 - cz) / scale;
            return new double[]{dx * ux + dz * uz, dx * vx + dz * vz};
        }

        /** Colonne MC couverte ? Rectangle (u,v) s'il est défini, sinon disque plein. */
        public boolean covers(double x, double z) {
            // halfU ≤ 0 marks a disk-only landmark, tested in blocks; the rectangle test is in
            // metres, with a 3 m margin on each side.
            if (halfU <= 0) return Math.hypot(x - cx, z - cz) <= radius;
            double dx = (x - cx) / scale, dz = (z - cz) / scale;
            double u = dx * ux + dz * uz, v = dx * vx + dz * vz;
            return Math.abs(u) <= halfU + 3 && Math.abs(v) <= halfV + 3;
        }

        /** (u,v) mètres au sol → (x,z) monde. */
        double[] world(double u, double v) {
            return new double[]{cx + (u * ux + v * vx) * scale, cz + (u * uz + v * vz) * scale};
        }

        /**
         * Depends on baseY, which build() sets just before calling the builder.
         */
        int y(double h) { return baseY + (int) Math.floor(h * scale); }
    }

    /** Forme d'un monument : renvoie le bloc à (u,v,h m) ou null. */
    interface Vox { String at(double u, double v, double h); }

    // ───────────────────────── Registre ─────────────────────────

    /** Tous les monuments (voir {@link Monuments}). */
    static final List<Landmark> ALL = all();

    // ───── Palette des monuments ─────
    private static final String E_FRAME = "minecraft:spruce_planks";
    private static final String E_LATTICE = "minecraft:spruce_fence";
    private static final String E_FLOOR = "minecraft:stripped_spruce_wood[axis=y]";
    private static final String E_LIGHT = "minecraft:ochre_froglight[axis=y]";

    private static List<Landmark> all() {
        List<Landmark> l = new ArrayList<>();
        l.add(new Landmark("Tour Eiffel", 48.858260, 2.294499, 70, 330, -2.1, Landmarks::eiffel));
        l.add(new Landmark("Arc de Triomphe", 48.873792, 2.295028, 28, 50,
                Math.toDegrees(Math.atan2(0.407, 0.913)) + 90, Landmarks::arc));
        l.addAll(Monuments.ALL);
        return List.copyOf(l);
    }

    public static List<String> names() {
        return ALL.stream().map(Landmark::name).toList();
    }

    /** Monuments proches dont l'emprise touche la fenêtre (en blocs). */
    public static List<Placed> in(Projection p, int x0, int z0, int x1, int z1) {
        List<Placed> out = new ArrayList<>();
        for (Landmark l : ALL) {
            // Cheap degree filter before projecting: landmarks more than 5° of latitude or 8° of
            // longitude from the projection centre are skipped.
            if (Math.abs(l.lat - p.lat0) > 5 || Math.abs(l.lon - p.lon0) > 8) continue;
            Placed pl = new Placed(l, p);
            // Inclusive overlap of the footprint's bounding square with the window.
            if (pl.cx + pl.radius >= x0 && pl.cx - pl.radius <= x1
                    && pl.cz + pl.radius >= z0 && pl.cz - pl.radius <= z1) out.add(pl);
        }
        return out;
    }

    // ───────────────────────── Moteur ─────────────────────────

    /** Calcule la base au sol du monument, puis délègue à son builder. */
    public static void build(Placed pl, Ctx c) {
        // With r ≥ 0 the MIN grid samples at least (-r, -r), so every branch replaces this start
        // value.
        int base = Integer.MAX_VALUE;
        switch (pl.base) {
            case CENTER -> base = c.ground((int) Math.floor(pl.cx), (int) Math.floor(pl.cz));
            case SEA -> base = c.seaY();
            case ENDS -> { // moyenne du sol aux extrémités u = ±halfU
                double[] a = pl.world(-pl.halfU, 0), b = pl.world(pl.halfU, 0);
                // Integer division truncates the mean of the two end grounds.
                base = (c.ground((int) Math.floor(a[0]), (int) Math.floor(a[1]))
                        + c.ground((int) Math.floor(b[0]), (int) Math.floor(b[1]))) / 2;
            }
            default -> { // MIN : sol le plus bas sur un quadrillage de l'empreinte
                // Ground is sampled every 4 blocks over a square of 70 % of the radius; e.g.
                // radius 50 gives r 35 and 18 × 18 samples.
                int r = (int) Math.ceil(pl.radius * 0.7);
                for (int dz = -r; dz <= r; dz += 4) for (int dx = -r; dx <= r; dx += 4) {
                    base = Math.min(base, c.ground((int) Math.floor(pl.cx) + dx,
                                                   (int) Math.floor(pl.cz) + dz));
                }
            }
        }
        pl.baseY = base;
        // baseY must be set first, since every y() call inside the builder offsets from it.
        pl.builder.build(pl, c);
    }

    static void solid(Placed p, Ctx c, double u0, double u1, double v0, double v1,
                      double h0, double h1, Vox f) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[] q : new double[][]{p.world(u0, v0), p.world(u0, v1),
                p.world(u1, v0), p.world(u1, v1)}) {
            minX = Math.min(minX, q[0]); maxX = Math.max(maxX, q[0]);
            minZ = Math.min(minZ, q[1]); maxZ = Math.max(maxZ, q[1]);
        }
        int[] b = c.bounds();
        // The corners of the rotated rectangle give its bounding box, grown by one block and
        // clipped to the accessible bounds. The per-column test below then keeps only block
        // centres inside the rectangle.
        int x0 = Math.max(b[0], (int) Math.floor(minX) - 1), x1 = Math.min(b[2], (int) Math.ceil(maxX) + 1);
        int z0 = Math.max(b[1], (int) Math.floor(minZ) - 1), z1 = Math.min(b[3], (int) Math.ceil(maxZ) + 1);
        int y0 = p.y(h0), y1 = p.y(h1);
        for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
            double[] l = p.local(x, z);
            if (l[0] < u0 || l[0] > u1 || l[1] < v0 || l[1] > v1) continue;
            for (int y = y0; y <= y1; y++) {
                // Height is taken at the block centre and converted back to metres above the base.
                String s = f.at(l[0], l[1], (y - p.baseY + 0.5) / p.scale);
                // Null leaves the existing block in place; shapes return "minecraft:air" to clear
                // one.
                if (s != null) c.set(x, y, z, s);
            }
        }
    }

    /** Boîte pleine entre les hauteurs h0 et h1 (m). */
    static void box(Placed p, Ctx c, double u0, double u1, double v0, double v1,
                    double h0, double h1, String block) {
        solid(p, c, u0, u1, v0, v1, h0, h1, (u, v, h) -> block);
    }

    /**
     * Fût conique (rayon r0 en h0 → r1 en h1), creux si t > 0 (paroi d'épaisseur t). Centre
     * (cu, cv) en mètres.
     */
    static void frustum(Placed p, Ctx c, double cu, double cv, double r0, double r1,
                        double h0, double h1, String block, double t) {
        double r = Math.max(r0, r1);
        solid(p, c, cu - r, cu + r, cv - r, cv + r, h0, h1, (u, v, h) -> {
            // The 1e-6 floor avoids a division by zero when h0 equals h1.
            double rr = r0 + (r1 - r0) * (h - h0) / Math.max(1e-6, (h1 - h0));
            double d = Math.hypot(u - cu, v - cv);
            if (d > rr) return null;
            // With t > 0, points deeper than t inside the wall become air, carving out whatever
            // was there.
            if (t <= 0 || d > rr - t) return block;
            return "minecraft:air";
        });
    }

    /** Dôme / coupole (demi-ellipsoïde) de base (cu, cv) à la hauteur h0, hauteur hh. */
    static void dome(Placed p, Ctx c, double cu, double cv, double rx, double ry,
                     double h0, double hh, String block, double t) {
        solid(p, c, cu - rx, cu + rx, cv - ry, cv + ry, h0, h0 + hh, (u, v, h) -> {
            double e = Math.pow((u - cu) / rx, 2) + Math.pow((v - cv) / ry, 2)
                     + Math.pow((h - h0) / hh, 2);
            if (e > 1) return null;
            if (t <= 0) return block;
            // Inner radii are floored at 0.5 m, so a shell thicker than the dome still gives
            // finite, positive radii.
            double ei = Math.pow((u - cu) / Math.max(0.5, rx - t), 2)
                      + Math.pow((v - cv) / Math.max(0.5, ry - t), 2)
                      + Math.pow((h - h0) / Math.max(0.5, hh - t), 2);
            return ei > 1 ? block : "minecraft:air";
        });
    }

    /** Pyramide à section rectangulaire, sommet (apex) au point (cu, cv) en h1. */
    static void pyramid(Placed p, Ctx c, double cu, double cv, double hu, double hv,
                        double h0, double h1, String block, double t) {
        solid(p, c, cu - hu, cu + hu, cv - hv, cv + hv, h0, h1, (u, v, h) -> {
            // k runs from 1 at h0 to 0 at h1, shrinking both half-extents linearly to the apex.
            double k = 1 - (h - h0) / Math.max(1e-6, (h1 - h0));
            double au = Math.abs(u - cu), av = Math.abs(v - cv);
            if (au > hu * k || av > hv * k) return null;
            if (t <= 0) return block;
            if (au > hu * k - t || av > hv * k - t) return block;
            return "minecraft:air";
        });
    }

    /** Segment de blocs d'un point (u, v, h en m) à un autre. */
    static void line(Placed p, Ctx c, double u0, double v0, double h0, double u1, double v1,
                     double h1, String block) {
        double len = Math.sqrt(Math.pow(u1 - u0, 2) + Math.pow(v1 - v0, 2)
                                        + Math.pow(h1 - h0, 2)) * p.scale;
        // About 2.5 samples per block of length, so diagonal segments have no gaps; e.g. a segment
        // 10 blocks long gives 26 points.
        int n = Math.max(1, (int) Math.ceil(len * 2.5));
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            double[] w = p.world(u0 + (u1 - u0) * t, v0 + (v1 - v0) * t);
            int x = (int) Math.floor(w[0]), z = (int) Math.floor(w[1]);
            if (!c.inGrid(x, z)) continue;
            c.set(x, p.y(h0 + (h1 - h0) * t), z, block);
        }
    }

    /** Remplit sous l'emprise, du sol jusqu'à la base du monument. */
    static void plinth(Placed p, Ctx c, double u0, double u1, double v0, double v1, String block) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[] q : new double[][]{p.world(u0, v0), p.world(u0, v1),
                p.world(u1, v0), p.world(u1, v1)}) {
            minX = Math.min(minX, q[0]); maxX = Math.max(maxX, q[0]);
            minZ = Math.min(minZ, q[1]); maxZ = Math.max(maxZ, q[1]);
        }
        int[] b = c.bounds();
        for (int z = Math.max(b[1], (int) Math.floor(minZ)); z <= Math.min(b[3], (int) Math.ceil(maxZ)); z++)
        for (int x = Math.max(b[0], (int) Math.floor(minX)); x <= Math.min(b[2], (int) Math.ceil(maxX)); x++) {
            double[] l = p.local(x, z);
            if (l[0] < u0 || l[0] > u1 || l[1] < v0 || l[1] > v1) continue;
            int g = c.ground(x, z);
            // Fills from one block below the ground up to baseY − 1; columns whose ground is above
            // baseY get nothing.
            for (int y = g - 1; y < p.baseY; y++) c.set(x, y, z, block);
        }
    }

    // ───────── Architecture paramétrique (formes partagées par les monuments) ─────────

    /** (x, z) de chaque colonne de l'empreinte, avec (u, v) locaux en mètres. */
    private interface Column { void at(int x, int z, double u, double v); }
    private static void columns(Placed p, Ctx c, Column col) {
        // A square of radius + 1 blocks around the anchor, clipped to the bounds and then to
        // inGrid.
        int r = (int) Math.ceil(p.radius) + 1;
        int[] b = c.bounds();
        for (int z = Math.max(b[1], (int) Math.floor(p.cz) - r);
             z <= Math.min(b[3], (int) Math.floor(p.cz) + r); z++)
        for (int x = Math.max(b[0], (int) Math.floor(p.cx) - r);
             x <= Math.min(b[2], (int) Math.floor(p.cx) + r); x++) {
            if (!c.inGrid(x, z)) continue;
            double[] l = p.local(x, z);
            col.at(x, z, l[0], l[1]);
        }
    }

    // ───────── Tour Eiffel ─────────

    /** Demi-largeur extérieure (m) de la tour à l'altitude h. */
    static double eiffelOuter(double h) { return 8.5 + 54.0 * Math.exp(-h / 70.0); }
    /** Largeur (m) d'une jambe à l'altitude h. */
    static double eiffelLeg(double h) { return 25.0 * Math.exp(-h / 320.0); }

    /**
     * Tour Eiffel : 4 jambes en treillis, arches entre les jambes, plateformes
     * aux 3 étages, sommet et antenne.
     */
    static void eiffel(Placed p, Ctx c) {
        final double H1 = 57.6, H2 = 115.7, H3 = 276.0, TOP = 300.0, ANT = 330.0;
        // Stepping h by one block visits each y about once, so tests written "< step" mean one
        // block thick.
        double step = 1.0 / p.scale; // un bloc, en mètres
        columns(p, c, (x, z, u, v) -> {
            double au = Math.abs(u), av = Math.abs(v);
            for (double h = 0; h <= ANT; h += step) {
                int y = p.y(h);
                double o = eiffelOuter(h), leg = eiffelLeg(h), in = o - leg;
                String b = null;
                if (h < TOP) {
                    // Enveloppe : parois des 4 jambes.
                    boolean inside = au <= o && av <= o;
                    if (inside) {
                        // Once the inner gap is 1.5 m or less, the whole square counts as leg and
                        // only the outer faces form walls.
                        boolean legZone = in > 1.5 ? au >= in && av >= in : true;
                        double edge = Math.min(Math.min(o - au, o - av),
                                in > 1.5 ? Math.min(au - in, av - in) : 99);
                        if (legZone && edge < step) {
                            boolean corner = (o - au < step && o - av < step)
                                    || (in > 1.5 && (au - in < step || av - in < step)
                                        && (o - au < step || o - av < step))
                                    || (in > 1.5 && au - in < step && av - in < step);
                            // Corner posts get a light block every 12 y levels; floorMod keeps
                            // this spacing regular below y 0.
                            if (corner) b = Math.floorMod(y, 12) == 0 ? E_LIGHT : E_FRAME;
                            else {
                                // Treillis en diagonales croisées.
                                double t = (o - au < step || (in > 1.5 && au - in < step)) ? v : u;
                                int k = (int) Math.floor(t * p.scale);
                                // k + y and k − y modulo 4 draw two families of diagonals that
                                // cross, placing one lattice block in four along each.
                                b = (Math.floorMod(k + y, 4) == 0 || Math.floorMod(k - y, 4) == 0)
                                        ? E_LATTICE : null;
                            }
                        }
                    }
                    // Arche entre deux jambes, sur les faces extérieures.
                    boolean onU = (o - au) >= 0 && (o - au) < 1.2 * step && av < in;
                    boolean onV = (o - av) >= 0 && (o - av) < 1.2 * step && au < in;
                    if (b == null && h > 30 && h < H1 && in > 1.5 && (onU || onV)) {
                        double t = onU ? av : au;
                        // Elliptical arch: its top is 18 m below the first floor midway between
                        // the legs (39.6 m) and reaches the floor at the legs' inner edge.
                        double archTop = H1 - 18.0 * Math.sqrt(Math.max(0, 1 - (t / in) * (t / in)));
                        if (h >= archTop && h < archTop + 1.6) b = E_FRAME;
                        else if (h >= archTop + 1.6 && Math.floorMod((int) Math.floor(t * p.scale) + y, 3) == 0)
                            b = E_LATTICE;
                    }
                    // Plateformes des étages.
                    double ph = h >= H1 && h < H1 + 5 ? H1
                              : h >= H2 && h < H2 + 2.5 ? H2
                              : h >= H3 && h < H3 + 4 ? H3 : -1;
                    if (ph > 0) {
                        // Platforms overhang the tower outline by 3 m at the first floor and 1.5 m
                        // elsewhere.
                        double po = eiffelOuter(ph) + (ph == H1 ? 3.0 : 1.5);
                        if (au <= po && av <= po) {
                            // The first floor has an open centre, edged only by a lattice railing.
                            boolean hole = ph == H1 && au < in - 1 && av < in - 1;
                            double rim = Math.min(po - au, po - av);
                            if (hole) { if (rim < step) b = E_LATTICE; }
                            else if (h < ph + step) b = E_FLOOR;
                            else if (rim < step) b = (ph == H3 ? "minecraft:light_gray_stained_glass"
                                    : Math.floorMod(y, 2) == 0 ? E_FRAME : E_LATTICE);
                            else if (ph == H1 && h < ph + 4) { if (rim < 4 && rim >= step)
                                   b = (h < ph + 2 * step ? E_FLOOR : null); }
                            else if (h >= ph + 4 - step && ph == H3) b = E_FRAME; // 3ᵉ étage
                        }
                    }
                } else if (h < TOP + 6 && au <= 3 && av <= 3) {
                    // Lanterne du sommet : parois en treillis, plancher en bas.
                    if (au > 3 - step || av > 3 - step) b = E_LATTICE;
                    else if (h < TOP + step) b = E_FRAME;
                } else if (h >= TOP + 6 && h < TOP + 7 && au <= 2.5 && av <= 2.5) b = E_FRAME; // coiffe
                else if (au < step && av < step) b = (h > ANT - 2
                        ? "minecraft:lightning_rod[facing=up,powered=false,waterlogged=false]"
                        : "minecraft:iron_bars");
                else if (h < TOP + 10 && au <= 0.8 && av <= 0.8) b = "minecraft:red_concrete"; // pied d'antenne
                if (b != null) c.set(x, y, z, b);
            }
        });
    }

    // ───────── Arc de Triomphe ─────────

    /**
     * L'Arc de l'Étoile : 45 m de large (u), 22 m de profond (v), 50 m de haut.
     * Grande arche le long de v, arche transversale le long de u, frises en
     * <chiseled_sandstone>, parement en <cut_sandstone>, attique creux et
     * balustrade <sandstone_wall> sur les façades.
     */
    static void arc(Placed p, Ctx c) {
        final double W = 22.5, D = 11.0, H = 50.0; // demis (u, v) et hauteur
        double step = 1.0 / p.scale;
        columns(p, c, (x, z, u, v) -> {
            double au = Math.abs(u), av = Math.abs(v);
            if (au > W || av > D) return;
            double h = 0;
            for (; h <= H; h += step) {
                int y = p.y(h);
                // The main arch has half-width 7.3 m (7.3² = 53.29), springs at 21.9 m and crowns
                // at 29.2 m. The cross arch has half-width 4.2 m (4.2² = 17.64), springs at 14.5 m
                // and crowns at 18.7 m. Their voids are skipped, not set to air.
                boolean main = au < 7.3 && h < 21.9 + Math.sqrt(Math.max(0, 53.29 - u * u));
                boolean cross = av < 4.2 && h < 14.5 + Math.sqrt(Math.max(0, 17.64 - v * v));
                if (main || cross) continue; // vides des arches
                boolean skin = (W - au < step || D - av < step); // parement des façades
                String b = "minecraft:smooth_sandstone";
                if ((h >= 29 && h < 30.5) || (h >= 37 && h < 38.5) || h >= H - step)
                    b = "minecraft:chiseled_sandstone"; // frises + entablement
                else if (skin && h > 6 && h < 26 && Math.abs(au - 15) < 4
                        && Math.floorMod((int) Math.floor(h * p.scale), 3) != 0)
                    b = "minecraft:cut_sandstone";
                else if (!skin && h > 2 && h < H - 3) b = (h > 30 && h < 48 ? "minecraft:air" : b);
                c.set(x, y, z, b);
            }
            // Balustrade au sommet, sur les façades seulement.
            if (W - au < step || D - av < step)
                c.set(x, p.y(H) + 1, z, "minecraft:sandstone_wall[up=true,east=none,west=none,north=none,south=none,waterlogged=false]");
        });
    }

    /** Hauteur (m) du monument le plus haut dans l'emprise de la projection (marge 0,01°). */
    public static double maxHeightNear(Projection p) {
        double m = 0;
        // Returns 0 when no landmark lies within the bounds.
        for (Landmark l : ALL) if (l.lat >= p.south - .01 && l.lat <= p.north + .01
                && l.lon >= p.west - .01 && l.lon <= p.east + .01) m = Math.max(m, l.heightM);
        return m;
    }
}
