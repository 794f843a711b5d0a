package realworld.gen;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.Http;
import realworld.util.Json;
import realworld.world.BlockWorld;

public final class WorldGenerator {

    private final Settings s;
    private Projection p;
    private BlockWorld world = new BlockWorld();

    private int gx0, gz0, W, H;

    private int[] ground, waterTop;
    private byte[] treeDensity;
    private boolean earth = false;
    private byte[] cover;
    private boolean[] paved;

    private int[] occupant;
    private Map<Long, Integer> builtDensity = Map.of();

    private byte[] roadMask;            // 0 base, 1 remblai (hors voie), 2 bande circulée

    private void syntheticUnderground(Osm.Feature e) {
        int ex = (int) Math.floor(e.point[0]), ez = (int) Math.floor(e.point[1]);
        if (!inGrid(ex, ez)) return;
        double sc = s.scale;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int[] best = null; int bestScore = Integer.MIN_VALUE;
        // Ties keep the earlier direction in dirs, because only a strictly higher score replaces
        // it.
        for (int[] d : dirs) {
            int score = 0;
            // Nine samples from 4 to 20 blocks out. One water sample (−10) already pushes a
            // direction past the −6 cut unless occupied parcels offset it.
            for (int k = 4; k <= 20; k += 2) {
                int x = ex + d[0] * k, z = ez + d[1] * k;
                if (!inGrid(x, z)) { score -= 2; continue; }
                int i = idx(x, z);
                if (roadMask[i] == 2) score -= 3;          // rentrer dans une bande circulée = percer la route
                if (occupant[i] >= 0) score += 2;          // une parcelle occupée attend une entrée de parking
                if (waterTop[i] != Integer.MIN_VALUE) score -= 10;
            }
            if (score > bestScore) { bestScore = score; best = d; }
        }
        if (best == null || bestScore < -6) return;        // encerclé d'eau : rien à poser
        int gs = earth ? rawGround(ex, ez) : groundAt(ex, ez);   // earth : niveau du terrain brut
        // At scale 1 the slab is 24 blocks long and 16 wide (half = 8), starting 16 blocks from
        // the entrance along the chosen direction.
        double start = 16, len = 24 * sc, half = 8 * sc;
        double ux = best[0], uz = best[1];
        double vx = -uz, vz = ux;
        double ox = ex + 0.5 + ux * start, oz = ez + 0.5 + uz * start;
        // The ring is closed (last corner repeats the first), like the feature rings it replaces.
        double[][] rect = {
            {ox + vx * half, oz + vz * half},
            {ox + ux * len + vx * half, oz + uz * len + vz * half},
            {ox + ux * len - vx * half, oz + uz * len - vz * half},
            {ox - vx * half, oz - vz * half},
            {ox + vx * half, oz + vz * half}};
        Osm.Feature f = e.copy();
        f.point = null;
        f.outers.clear();
        f.outers.add(rect);
        f.tags.put("amenity", "parking");
        f.tags.put("parking", "underground");
        undergroundParkingAt(f, List.of(e.point), gs);
    }

    // ===== Terrains équipés : terrains de sport =====

    /** Rectangle orienté d'un terrain : centre, axe long (ux,uz), demi-longueurs (lu,lv) de l'emprise. */
    private static double[] frame(double[][] ring) {
        double[] ax = longestEdgeAxis(ring);
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE, vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
        for (double[] q : ring) {
            double u = q[0]*ax[0] + q[1]*ax[1], v = -q[0]*ax[1] + q[1]*ax[0];
            umin=Math.min(umin,u); umax=Math.max(umax,u); vmin=Math.min(vmin,v); vmax=Math.max(vmax,v);
        }
        // Maps the box centre back from (u,v) with the inverse rotation x = u·ax − v·az, z = u·az
        // + v·ax, the same one the helper "at" in pitch uses.
        double uc=(umin+umax)/2, vc=(vmin+vmax)/2, cx=uc*ax[0]-vc*ax[1], cz=uc*ax[1]+vc*ax[0];
        double lu=(umax-umin)/2, lv=(vmax-vmin)/2;
        // Swapping the axis for its 90° turn keeps u as the long side whatever edge was longest,
        // so the sport thresholds and goal ends always use lu as length.
        if (lv>lu) { ax=new double[]{-ax[1],ax[0]}; double t=lu; lu=lv; lv=t; }   // assure u = longueur
        return new double[]{cx,cz,ax[0],ax[1],lu,lv};
    }

    /** Terrain de sport : surface + lignes + équipements (buts, filet, paniers). */
    private void pitch(Osm.Feature f) {
        double[] fr = frame(f.outers.get(0));
        double cx=fr[0], cz=fr[1], ax=fr[2], az=fr[3], lu=fr[4], lv=fr[5];
        double sc = s.scale;
        String sport = f.tag("sport"), sp;
        // Inference only applies without a sport tag. lu and lv are half-lengths, hence ×2. Order
        // matters: a 30×20 ground becomes tennis before the basketball test is reached.
        if (sport != null) {
            sp = sport;
        } else if (lu*2 >= 60*sc && lv*2 >= 35*sc) {
            sp = "soccer";
        } else if (lu*2 >= 18*sc && lu*2 <= 42*sc && lv*2 <= 22*sc) {
            sp = "tennis";
        } else if (lu*2 >= 24*sc && lu*2 <= 34*sc) {
            sp = "basketball";
        } else {
            sp = "multi";
        }
        String surf;
        switch (sp) {
            case "tennis"     -> surf = Architecture.rnd(f.id, 30) < 0.6 ? "minecraft:terracotta" : "minecraft:green_terracotta";
            case "basketball", "multi" -> surf = "minecraft:gray_concrete";
            default           -> surf = f.is("surface", "artificial_turf") ? "minecraft:green_concrete" : "minecraft:moss_block";
        }
        short line = world.id("minecraft:white_concrete"), base = world.id(surf);
        double R = Math.min(9.15*sc, lv*0.4);          // cercle du foot, borné par la largeur dispo
        Raster.fillPolygon(f.outers, f.inners, gx0, gz0, gx0+W-1, gz0+H-1, (x, z) -> {
            if (!inGrid(x, z)) return;
            int i = idx(x, z);
            // Water and traffic bands keep their blocks; the pitch surface only replaces dry
            // off-road ground.
            if (waterTop[i] != Integer.MIN_VALUE || roadMask[i] == 2) return;
            double px = x + .5 - cx, pz = z + .5 - cz;
            double u = px*ax + pz*az, v = -px*az + pz*ax;
            double eu = lu - Math.abs(u), ev = lv - Math.abs(v);
            // Edge line is the outermost block inside the footprint. Lines are 1 block wide
            // because each test accepts |distance| < 0.5.
            boolean mark = (eu < 1.0 || ev < 1.0) && eu >= 0 && ev >= 0;       // limite emprise OSM
            switch (sp) {
                case "soccer" -> {
                    mark |= Math.abs(u) < 0.5;                                  // ligne médiane
                    mark |= Math.abs(Math.hypot(u, v) - R) < 0.5;               // rond central
                    double bd = 16.5*sc, bw = Math.min(20.15*sc, lv*0.75);      // surface de réparation
                    mark |= Math.abs(eu - bd) < 0.5 && Math.abs(v) <= bw;
                    mark |= eu <= bd && Math.abs(Math.abs(v) - bw) < 0.5;
                }
                case "tennis" -> {
                    // Bounded by lv − 1 and lu − 1 so the singles and service lines stay inside
                    // the edge line on small courts.
                    double sv = Math.min(4.11*sc, lv - 1), sl = Math.min(6.4*sc, lu - 1);
                    mark |= Math.abs(Math.abs(v) - sv) < 0.5;                   // couloirs simple
                    mark |= Math.abs(Math.abs(u) - sl) < 0.5 && Math.abs(v) <= sv;
                    mark |= Math.abs(v) < 0.5 && Math.abs(u) <= sl;             // ligne médiane de service
                }
                case "basketball" -> {
                    mark |= Math.abs(u) < 0.5;                                  // ligne médiane
                    mark |= Math.abs(Math.hypot(u, v) - 1.8*sc) < 0.5;          // rond central
                    // Three-point arc: a circle centred on the end-line midpoint, kept only in the
                    // last 6.75·scale of the court so it does not close on itself.
                    mark |= Math.abs(Math.hypot(lu - Math.abs(u), v)
                            - Math.min(6.75*sc, lv - 1)) < 0.5 && Math.abs(u) > lu - 6.75*sc;
                }
                default -> {}
            }
            world.set(x, ground[i], z, mark ? line : base);
            paved[i] = true;
            cover[i] = 0;
            treeDensity[i] = 0;
        });
        BiFunction<Double, Double, int[]> at =
                (u, v) -> new int[]{(int)Math.floor(cx + u*ax - v*az), (int)Math.floor(cz + u*az + v*ax)};
        switch (sp) {
            case "soccer" -> {
                double gw = Math.min(3.66*sc, lv*0.3);
                // At least 2 blocks tall so very small scales still leave a walkable goal.
                int gh = Math.max(2, (int)Math.round(2.44*sc));
                for (int side = -1; side <= 1; side += 2) {
                    // Goal sits half a block inside the end line. The crossbar is set on every
                    // sample, posts only where |v| is within 0.3 of gw.
                    double u = side * (lu - 0.5);
                    for (double v = -gw; v <= gw + 0.01; v += 0.5) {
                        int[] cc = at.apply(u, v);
                        if (!inGrid(cc[0], cc[1])) continue;
                        int g = ground[idx(cc[0], cc[1])];
                        boolean post = Math.abs(Math.abs(v) - gw) < 0.3;
                        if (post) for (int y = 1; y <= gh; y++)
                            world.set(cc[0], g + y, cc[1], "minecraft:white_concrete");
                        world.set(cc[0], g + gh + 1, cc[1], "minecraft:white_concrete");
                        if (!post) {  // filets entre les poteaux : derrière le but
                            // Net goes one block beyond the goal line (u + side), never on a
                            // traffic band.
                            int[] n = at.apply(u + side, v);
                            if (inGrid(n[0], n[1]) && roadMask[idx(n[0], n[1])] != 2)
                                for (int y = 1; y <= gh; y++) connectable(n[0], ground[idx(n[0], n[1])] + y,
                                        n[1], "minecraft:white_stained_glass_pane");
                        }
                    }
                }
            }
            case "tennis" -> {
                // Net reaches 0.9·scale past the singles line on each side.
                double sv = Math.min(4.11*sc, lv - 1) + 0.9*sc;   // filet au milieu du court
                for (double v = -sv; v <= sv + 0.01; v += 0.5) {
                    int[] cc = at.apply(0.0, v);
                    if (inGrid(cc[0], cc[1])) connectable(cc[0], ground[idx(cc[0], cc[1])] + 1,
                            cc[1], "minecraft:white_stained_glass_pane");
                }
            }
            case "basketball" -> {
                for (int side = -1; side <= 1; side += 2) {
                    int[] cc = at.apply(side * (lu - 1.2*sc), 0.0);
                    if (!inGrid(cc[0], cc[1])) continue;
                    int g = ground[idx(cc[0], cc[1])];
                    for (int y = 1; y <= 3; y++) world.set(cc[0], g + y, cc[1], "minecraft:iron_bars");
                    world.set(cc[0], g + 4, cc[1], "minecraft:white_concrete");
                    // Board uses the pole's ground height g, not its own cell's, so it lines up
                    // with the top of the bars.
                    int[] h = at.apply(side * (lu - 2.2*sc), 0.0);              // panneau
                    if (inGrid(h[0], h[1])) world.set(h[0], g + 3, h[1], "minecraft:orange_stained_glass_pane");
                }
            }
            default -> {}
        }
    }

    /** Clôture le long du contour d'enceinte ; une ouverture de portail est laissée au milieu
     *  des côtés proches d'une route. */
    private void enclosure(Osm.Feature f, String block, int height) {
        double[][] ring = f.outers.get(0);
        for (int k = 0; k + 1 < ring.length; k++) {
            double[] a = ring[k], c = ring[k + 1];
            // Segments under half a block are skipped; they would only redraw a point.
            if (Math.hypot(c[0]-a[0], c[1]-a[1]) < 0.5) continue;
            double mx = (a[0]+c[0])/2, mz = (a[1]+c[1])/2;
            // Tested once per segment at its midpoint, so a gate is either on a side's middle or
            // absent from that side.
            boolean front = nearRoad((int)Math.floor(mx), (int)Math.floor(mz), 3);   // secteur du portail
            Raster.thickLine(new double[][]{a, c}, 1.0, (x, z) -> {
                if (!inGrid(x, z)) return;
                int i = idx(x, z);
                // Any road mask, including embankment, stops the fence as well as parcels and
                // water.
                if (occupant[i] >= 0 || waterTop[i] != Integer.MIN_VALUE || roadMask[i] != 0) return;
                // Radius 1.6 around the midpoint leaves a gap about three blocks wide.
                if (front && Math.hypot(x + 0.5 - mx, z + 0.5 - mz) < 1.6) return;   // ouverture de portail
                for (int y = 1; y <= height; y++) connectable(x, ground[i] + y, z, block);
                cover[i] = 0;
                treeDensity[i] = 0;
                paved[i] = true;
            });
        }
    }

    // ===== Piscines : contour bassin =====

    /** Bord de bassin : anneau carrelé et dégagé autour de l'anneau d'eau. */
    private void poolEdge(Osm.Feature f) {
        for (double[][] r : f.outers)
            Raster.thickLine(r, Math.max(2.0, 2.5 * s.scale), (x, z) -> {
                if (!inGrid(x, z)) return;
                int i = idx(x, z);
                if (waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0) return;
                world.set(x, ground[i], z, "minecraft:smooth_quartz");
                paved[i] = true;
                cover[i] = 0;
                treeDensity[i] = 0;
            });
    }

    // ===== Urbain vs nature : tissu bâti voisin =====

    private boolean urbanAt(double x, double z) {
        int cx = (int) Math.floor(x / dcell()), cz = (int) Math.floor(z / dcell()), n = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            n += builtDensity.getOrDefault(cell32(cx + dx, cz + dz), 0);
        // Six built units summed over the 3×3 cells around the point count as urban.
        return n >= 6;
    }

    /** Largeur de chaussée en mètres selon la classe. */
    public static double roadWidthM(String hw) {
        // No class gives 5 m; an unknown class gives 6 m.
        if (hw == null) return 5;
        return switch (hw) {
            case "motorway", "trunk" -> 14;
            case "primary" -> 11;
            case "secondary" -> 9;
            case "tertiary" -> 8;
            case "service", "track" -> 4;
            case "path", "footway", "cycleway", "pedestrian", "steps" -> 2;
            default -> 6;
        };
    }

    // ===== Mobilier urbain =====

    /** Emplacement dégagé en bord de voie : premier point du côté demandé, hors bande et hors eau,
     *  libre sur 4 blocs de haut. Retourne {x,z,nx,nz}. */
    private int[] roadside(double[] a, double[] b, double t, double dist, int side) {
        double dx = b[0]-a[0], dz = b[1]-a[1], len = Math.hypot(dx, dz);
        if (len < 1e-6) return null;
        // side (±1) picks the left or right normal. t is a distance along the segment from a, not
        // a 0–1 fraction.
        double nx = -dz/len * side, nz = dx/len * side;
        // Six samples outward from dist. Band or water pushes further out; a parcel, the grid edge
        // or a blocked column ends the search with null.
        for (double d = dist; d <= dist + 2.5; d += 0.5) {
            int x = (int) Math.floor(a[0] + dx*t/len + nx*d), z = (int) Math.floor(a[1] + dz*t/len + nz*d);
            if (!inGrid(x, z)) return null;
            int i = idx(x, z);
            if (roadMask[i] == 2 || waterTop[i] != Integer.MIN_VALUE) continue;      // bande ou eau : on s'écarte encore
            if (occupant[i] >= 0) return null;                                       // dans une parcelle bâtie
            int g = ground[i];
            for (int y = 1; y <= 4; y++)                                             // hauteur dégagée
                if (!world.isAir(x, g + y, z) && !isSmallPlant(world.getState(x, g + y, z))) return null;
            // The normal is rounded per component, so on a diagonal road both nx and nz can be
            // nonzero.
            return new int[]{x, z, (int) Math.round(nx), (int) Math.round(nz)};
        }
        return null;
    }

    /** Orientation (blockstate "facing") qui regarde le sens (ox,oz), axe dominant (convention
     *  wall_sign, cf. BuildingGenerator.facing). */
    private static String facingTo(double dx, double dz) {
        // x wins when |dx| = |dz|. A zero vector falls back to oz = −1.
        int ox = Math.abs(dx) >= Math.abs(dz) ? (int) Math.signum(dx) : 0;
        int oz = ox == 0 ? (int) Math.signum(dz) : 0;
        if (ox == 0 && oz == 0) oz = -1;
        return realworld.gen.BuildingGenerator.facing(ox, oz);
    }

    /** Densité bâtie cumulée des 3×3 cellules voisines (même portée que {@link #urbanAt}). */
    private int builtAround(double x, double z) {
        int cx = (int) Math.floor(x / dcell()), cz = (int) Math.floor(z / dcell()), n = 0;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            n += builtDensity.getOrDefault(cell32(cx + dx, cz + dz), 0);
        return n;
    }

    /** Case praticable (trottoir) : sol libre sur h blocs d'air (petites plantes tolérées), hors
     *  voie, parcelle, eau. */
    private boolean sidewalkFree(int x, int z, int h) {
        if (!inGrid(x, z)) return false;
        int i = idx(x, z);
        if (roadMask[i] == 2 || waterTop[i] != Integer.MIN_VALUE || occupant[i] >= 0) return false;
        for (int y = 1; y <= h; y++)
            if (!world.isAir(x, ground[i] + y, z) && !isSmallPlant(world.getState(x, ground[i] + y, z))) return false;
        return true;
    }

    /** Poteau + panonceau en hauteur : tige de deux blocs surmontée du bloc {@code sign} orienté
     *  vers (ox,oz). Si un nom est donné et que les panneaux sont activés, un panneau mural au nom
     *  est posé devant le panonceau. */
    private void signPost(int x, int z, String sign, double ox, double oz, String name) {
        int g = ground[idx(x, z)];
        clearPlants(x, g + 1, g + 3, z);           // dégage les plantes sur la hauteur du poteau
        world.set(x, g + 1, z, "realworldmc:poteau");
        world.set(x, g + 2, z, "realworldmc:poteau");
        String face = facingTo(ox, oz);
        world.set(x, g + 3, z, "realworldmc:" + sign + "[facing=" + face + "]");
        if (name != null && s.signs) {
            // étiquette sur la case voisine dans le sens dominant, à hauteur du panonceau
            int fx = Math.abs(ox) >= Math.abs(oz) ? (int) Math.signum(ox) : 0;
            int fz = fx == 0 ? (int) Math.signum(oz) : 0;
            if (inGrid(x + fx, z + fz) && world.isAir(x + fx, g + 3, z + fz))
                world.sign(x + fx, g + 3, z + fz,
                        "minecraft:birch_wall_sign[facing=" + face + ",waterlogged=false]",
                        signLines(name.toUpperCase(Locale.FRANCE)), "black");
        }
    }

    /** Ville/village de rattachement : le lieu nommé (place) le plus proche parmi les objets,
     *  sinon repli Nominatim. */
    private String townAt(List<Osm.Feature> feats, double x, double z) {
        // Search limit is 6000·scale. Villages count 1.6× farther, so a town up to 1.6 times as
        // distant still wins.
        String best = null; double bd = 6000 * s.scale;
        for (Osm.Feature f : feats) {
            if (f.point == null || !f.has("place") || f.tag("name") == null) continue;
            double d = Math.hypot(f.point[0] - x, f.point[1] - z) * (f.is("place", "village") ? 1.6 : 1.0);
            if (d < bd) { bd = d; best = f.tag("name"); }
        }
        if (best != null) return best;
        try {
            // Rounding to two decimals makes nearby points build the same request URL.
            double lat = Math.round(p.lat(z) * 100.0) / 100.0, lon = Math.round(p.lon(x) * 100.0) / 100.0;
            String url = String.format(Locale.ROOT,
                    "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=10&accept-language=fr"
                            + "&lat=%.2f&lon=%.2f", lat, lon);
            Map<String, Object> r = Json.obj(Json.parse(new String(
                    Http.get(url, "Nominatim", true), StandardCharsets.UTF_8)));
            Map<String, Object> a = Json.obj(r.get("address"));
            for (String k : new String[]{"city", "town", "village", "municipality"})
                if (a.get(k) != null) return a.get(k).toString();
        } catch (Exception ignored) { }
        return null;
    }

    /** Famille de mobilier urbain d'un objet ponctuel, null = ignoré. */
    private static String streetKind(Osm.Feature f) {
        if (f.point == null) return null;
        String k = f.tag("street");
        // An existing street tag overrides every other tag.
        if (k != null) return k;                // déjà classé
        String a = f.tag("amenity");
        if (a != null) switch (a) {
            case "waste_basket", "bicycle_parking", "bicycle_rental",
                    "drinking_water", "recycling", "post_box", "charging_station",
                    "bench", "toilets", "atm", "telephone", "fuel" -> { return a; }
            default -> {}
        }
        if (f.is("barrier", "bollard")) return "bollard";
        if (f.is("historic", "memorial") || f.is("historic", "monument")) return "memorial";
        if (f.is("leisure", "marina")) return "marina";
        // Information points other than map or board return null without testing further tags.
        if (f.is("tourism", "information"))
            return f.is("information", "map") ? "info_map"
                    : f.is("information", "board") ? "info_board" : null;
        return null;
    }

    /** Case praticable libre ({@link #sidewalkFree} sur h blocs d'air) la plus proche du point
     *  dans un rayon r. Score : proximité, préférence trottoir (remblai de voie) sur le reste. */
    private int[] nearFree(double px, double pz, int r, int h) {
        int fx = (int) Math.floor(px), fz = (int) Math.floor(pz);
        int[] best = null; int bestScore = Integer.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            int x = fx + dx, z = fz + dz;
            if (!sidewalkFree(x, z, h)) continue;
            // A non-embankment cell pays 6 extra: an embankment cell at squared distance 2 (score
            // 8) beats another at distance 1 (score 10). Ties keep the first cell scanned.
            int score = (dx*dx + dz*dz) * 4 + (roadMask[idx(x, z)] == 1 ? 0 : 6);   // trottoir (remblai) d'abord
            if (score < bestScore) { bestScore = score; best = new int[]{x, z}; }
        }
        return best;
    }

    /** Voisinage 4-connexe. */
    private static final int[][] N4W = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Direction (nx,nz) cardinale vers une route circulée à portée (r²≤25), sinon null. */
    private int[] towardRoad(int x, int z) {
        int bx = 0, bz = 0, bd = Integer.MAX_VALUE;
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            int d = dx*dx + dz*dz;
            // Skipping d ≥ bd keeps the nearest band cell; equal distances keep the first in scan
            // order.
            if (d == 0 || d > 25 || d >= bd || !inGrid(x+dx, z+dz)) continue;
            if (roadMask[idx(x+dx, z+dz)] == 2) { bd = d; bx = dx; bz = dz; }
        }
        if (bd == Integer.MAX_VALUE) return null;
        // Only the dominant axis is kept, x on a tie, giving one of four cardinal directions.
        return Math.abs(bx) >= Math.abs(bz) ? new int[]{Integer.signum(bx), 0} : new int[]{0, Integer.signum(bz)};
    }

}
