package realworld.gen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import realworld.data.BdTopo;
import realworld.data.Elevation;
import realworld.data.Ortho;
import realworld.data.Osm;
import realworld.geo.Projection;
import realworld.geo.Raster;

public final class WorldGenerator {

    private final Settings s;
    private final Job job;

    private Projection p;
    private Elevation elev;

    private boolean[] paved;               // vrai sous l'emprise d'un bâtiment
    private int[] occupant;                // indice du bâtiment qui occupe chaque cellule
    private List<Landmarks.Placed> landmarks = List.of();
    private List<Structures.Item> structures = List.of();

    /**
     * When set, buildings sit on their footprint base and progress logs are suppressed.
     */
    private boolean earth = false;
    /** Contours de bâtiments remplacés par leurs parties ({@code building:part}). */
    private final List<Building> outlinesWithParts = new ArrayList<>();

    private List<Building> collectBuildings(List<Osm.Feature> feats) {
        List<Building> out = new ArrayList<>();
        // Parkings à étages : un bâtiment dont le centre y tombe devient un parking.
        List<double[][]> garages = new ArrayList<>();
        for (Osm.Feature f : feats)
            if (f.is("amenity", "parking") && f.is("parking", "multi-storey") && f.isClosed())
                garages.add(f.outers.get(0));
        for (Osm.Feature f : feats) {
            if (!f.has("building") && !f.has("building:part") || !f.isClosed() || f.is("building", "no")
                    || f.is("building:part", "no") || f.has("location") && f.is("location", "underground")
                    || f.is("building", "construction") && s.detail == Settings.Detail.LOW) continue;
            Building b = new Building(f);
            // Only whole buildings not already tagged parking are tested, using the centroid
            // against each multi-storey parking ring.
            if (!b.part && !"parking".equals(b.type) && !garages.isEmpty()) {
                double[] bc0 = Raster.centroid(b.ring);
                for (double[][] gr : garages)
                    if (Raster.inside(bc0[0], bc0[1], gr)) { b.type = "parking"; break; }
            }
            if (earth) b.baseY = footprintBase(b);
            // Les cellules hors de la grille ne comptent pas.
            for (int lz = 0; lz < b.h; lz++)
                for (int lx = 0; lx < b.w; lx++)
                    if (b.cells[lz * b.w + lx] && !inGrid(b.x0 + lx, b.z0 + lz)) {
                        b.cells[lz * b.w + lx] = false;
                        b.count--;
                    }
            if (b.count == 0) continue;
            double[] bc = Raster.centroid(b.ring);
            boolean replaced = false;
            for (Landmarks.Placed pl : landmarks)
                if (pl.covers(bc[0], bc[1])) { replaced = true; break; }
            // Only footprints under 900 m² at the current scale can give way to a placed
            // structure.
            if (!replaced && !structures.isEmpty() && Math.abs(Raster.area(b.ring)) < 900 * s.scale * s.scale
                    && Structures.replaces(structures, b.ring, s.scale)) replaced = true;
            if (!replaced) out.add(b);
        }
        // Un contour qui contient des parties laisse la place à ces parties.
        List<Building> parts = out.stream().filter(b1 -> b1.part).toList();
        List<Building> result = new ArrayList<>();
        for (Building b : out) {
            if (!b.part) {
                boolean hasParts = false;
                for (Building pt : parts) {
                    double[] c = Raster.centroid(pt.ring);
                    if (Raster.inside(c[0], c[1], b.ring)) { hasParts = true; break; }
                }
                if (hasParts) { outlinesWithParts.add(b); continue; }
            }
            result.add(b);
        }
        for (int bi = 0; bi < result.size(); bi++) {
            Building b = result.get(bi);
            for (int lz = 0; lz < b.h; lz++)
                for (int lx = 0; lx < b.w; lx++)
                    if (b.cells[lz * b.w + lx] && inGrid(b.x0 + lx, b.z0 + lz)) {
                        int i = idx(b.x0 + lx, b.z0 + lz);
                        // Full buildings overwrite any earlier claim, while parts take only cells
                        // still free, so an outline wins over an overlapping part. The stored
                        // index points into the returned list, not into the features.
                        if (occupant[i] < 0 || !b.part) occupant[i] = bi;
                        paved[i] = true;
                    }
        }
        return result;
    }

    /** Estime la hauteur des bâtiments sans hauteur connue d'après leur surface et leurs voisins. */
    private void estimateHeights(List<Building> buildings) {
        double sc = Building.scaleHint;
        Map<Long, List<Building>> grid = new HashMap<>();
        for (Building b : buildings) {
            if (b.part) continue;
            double[] c = Raster.centroid(b.ring);
            // This index files buildings by centroid cell only. The 5x5 window around a centroid
            // reaches at least 64 units on every side.
            grid.computeIfAbsent(cell32((int) Math.floor(c[0] / 32), (int) Math.floor(c[1] / 32)),
                    k -> new ArrayList<>()).add(b);
        }
        int n = 0;
        for (Building b : buildings) {
            if (b.heightKnown || b.part || b.f.has("bdtopo:hauteur")) continue;
            double[] c = Raster.centroid(b.ring);
            int cx = (int) Math.floor(c[0] / 32), cz = (int) Math.floor(c[1] / 32);
            List<Double> known = new ArrayList<>();
            int dense = 0;
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    for (Building o : grid.getOrDefault(cell32(cx + dx, cz + dz), List.of())) {
                        if (o == b) continue;
                        double[] oc = Raster.centroid(o.ring);
                        double d = Math.hypot(oc[0] - c[0], oc[1] - c[1]);
                        if (d <= 64 * sc) dense++;
                        // Neighbours contribute wall height only, total minus roof, so the
                        // estimate can be recombined with this building's own roof.
                        if (d <= 40 * sc && (o.heightKnown || o.f.has("bdtopo:hauteur")))
                            known.add(o.heightM - o.roofHeightM);
                    }
            // Dividing by scale squared turns ring area back into square metres for the fixed
            // thresholds.
            double area = Math.abs(Raster.area(b.ring)) / (sc * sc);
            double wall;
            // Order matters: tiny sheds first, then the upper median of at least three measured
            // neighbours, then large halls, then density. The clamp applies to every branch, so a
            // 100 m² house among 15 m neighbours still gets 9 m.
            if (area < 30) wall = 2.8;
            else if (known.size() >= 3) { Collections.sort(known); wall = known.get(known.size() / 2); }
            else if (area > 1500) wall = 8.0;
            else wall = dense >= 60 ? 12.0 : dense >= 25 ? 7.5 : 5.5;
            wall = Math.max(2.5, Math.min(wall, area < 120 ? 9.0 : 40.0));
            // Heights are rebuilt as base plus wall plus roof, matching how neighbour wall heights
            // were extracted.
            b.heightM = b.minHeightM + wall + b.roofHeightM;
            n++;
        }
        if (!earth && n > 0) job.log(n + " hauteurs de b\u00e2timents estim\u00e9es (voisins, densit\u00e9)");
    }

    private final List<double[][]> aprons = new ArrayList<>();

    private static final String LEAF = "[persistent=true,distance=1,waterlogged=false]";

    /** Renseigne région, année, type et style de chaque bâtiment, puis sa toiture. */
    private void assignDefaultStyles(List<Building> buildings, List<Osm.Feature> feats) {
        for (Osm.Feature f : feats)
            if (f.is("aeroway:area", "apron") && !f.outers.isEmpty() && f.isClosed())
                aprons.add(f.outers.get(0));
        // Index des bâtiments en cellules de 32 m.
        Map<Long, List<Building>> grid = new HashMap<>();
        // Each building is filed under every 32-unit cell its bounding box touches, so a
        // single-cell lookup of a point finds every ring that could contain it. sharedFraction
        // relies on this.
        for (Building b : buildings) {
            if (b.part) continue;
            double[] bb = bbox(b.ring);
            for (int cx = (int) Math.floor(bb[0] / 32); cx <= (int) Math.floor(bb[2] / 32); cx++)
                for (int cz = (int) Math.floor(bb[1] / 32); cz <= (int) Math.floor(bb[3] / 32); cz++)
                    grid.computeIfAbsent(cell32(cx, cz), k -> new ArrayList<>()).add(b);
        }
        // Un POI déclaré sous l'empreinte d'un bâtiment nomme l'enseigne : l'œil du joueur va toujours
        // vers le panonceau, rarement vers la teinte de la façade.
        Map<Building, String> poi = new IdentityHashMap<>();
        for (Osm.Feature f : feats) {
            if (f.point == null || !(f.has("shop") || f.has("amenity"))) continue;
            // Shops are keyed without their value, while amenities keep theirs.
            String tag = f.has("amenity") ? "amenity=" + f.tag("amenity") : "shop";
            boolean inside = false;
            for (Building b : grid.getOrDefault(cell32((int) Math.floor(f.point[0] / 32),
                    (int) Math.floor(f.point[1] / 32)), List.of()))
                if (Raster.inside(f.point[0], f.point[1], b.ring)) {
                    inside = true;
                    if (f.has("shop")) b.shopCount++;
                    break;
                }
            // Service public posé hors bâtiment : il baptise le bâtiment assez grand le plus proche (≤ 25 m).
            if (!inside && tag.matches("amenity=(fire_station|police|hospital)")) {
                Building near = null;
                double bd = 25 * s.scale;
                int pcx = (int) Math.floor(f.point[0] / 32), pcz = (int) Math.floor(f.point[1] / 32);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        for (Building b : grid.getOrDefault(cell32(pcx + dx, pcz + dz), List.of())) {
                            if (b.count < 60 * s.scale * s.scale) continue;
                            double d = ringDistance(f.point, b.ring);
                            if (d < bd) { bd = d; near = b; }
                        }
                if (near != null && near.service == null) {
                    near.service = f.tag("amenity");
                    if (near.shopType == null) near.shopType = f.tag("amenity");
                    if (near.shopName == null) near.shopName = f.tag("name");
                    poi.put(near, tag);
                }
            }
            // Une enseigne posée près d'un grand bâtiment sans commerce le baptise.
            if (!inside && f.has("shop")) {
                Building near = null;
                double bd = 20 * s.scale;
                int pcx = (int) Math.floor(f.point[0] / 32), pcz = (int) Math.floor(f.point[1] / 32);
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        for (Building b : grid.getOrDefault(cell32(pcx + dx, pcz + dz), List.of())) {
                            // Only large buildings of at least 600·scale² cells with no shop type
                            // yet qualify. putIfAbsent keeps any POI tag already set.
                            if (b.count < 600 * s.scale * s.scale || b.shopType != null) continue;
                            double d = ringDistance(f.point, b.ring);
                            if (d < bd) { bd = d; near = b; }
                        }
                if (near != null) {
                    if (near.shopName == null) near.shopName = f.tag("name");
                    near.shopType = f.tag("shop");
                    poi.putIfAbsent(near, tag);
                }
            }
            // This second lookup fills only the building that contains the point. Place-of-worship
            // tags replace an existing POI tag; other tags keep the first one.
            for (Building b : grid.getOrDefault(cell32((int) Math.floor(f.point[0] / 32),
                    (int) Math.floor(f.point[1] / 32)), List.of()))
                if (Raster.inside(f.point[0], f.point[1], b.ring)) {
                    if (!poi.containsKey(b) || tag.startsWith("amenity=place_of_worship")) poi.put(b, tag);
                    if (b.shopName == null && f.tag("name") != null
                            && (f.has("shop") || tag.matches(
                                    "amenity=(restaurant|cafe|bar|pub|fast_food|pharmacy|bank|post_office)")))
                        b.shopName = f.tag("name");
                    if (b.shopType == null)
                        b.shopType = f.has("shop") ? f.tag("shop") : f.tag("amenity");
                    if (f.is("amenity", "townhall")) b.townhall = true;
                    // Unlike the nearby-building fallback, a service inside a building always
                    // overwrites any earlier service.
                    if (tag.matches("amenity=(fire_station|police|hospital)")) b.service = f.tag("amenity");
                    break;
                }
        }
        double sc = Building.scaleHint;
        Map<String, Integer> counts = new TreeMap<>();
        for (Building b : buildings) {
            double[] c = Raster.centroid(b.ring);
            double lat = p.lat(c[1]), lon = p.lon(c[0]);
            // Elevation falls back to 0 when no elevation model is loaded.
            b.region = Architecture.regionOf(lat, lon, elev != null ? elev.at(lat, lon) : 0);
            b.lat = lat; b.lon = lon;
            String an = b.f.tag("bdtopo:annee");
            if (an == null) an = b.f.tag("start_date");
            // Only four leading digits count: "1890-05" gives 1890, "vers 1890" gives no year.
            // bdtopo:annee takes precedence over start_date.
            if (an != null && an.length() >= 4 && an.substring(0, 4).matches("[0-9]{4}"))
                b.year = Integer.parseInt(an.substring(0, 4));
            double area = Math.abs(Raster.area(b.ring)) / (sc * sc);
            // Parts are never classified; they inherit OTHER.
            b.kind = b.part ? Architecture.Kind.OTHER
                    : Architecture.classify(b, area, sharedFraction(b, grid), poi.get(b));
            // Aérogare : grand bâtiment qui touche une aire de stationnement d'avions.
            if (!b.part && area > 2500 && !aprons.isEmpty()) {
                double[] cc = Raster.centroid(b.ring);
                for (double[][] ap : aprons) {
                    double[] ab = bbox(ap);
                    if (cc[0] < ab[0] - 120 || cc[0] > ab[2] + 120
                            || cc[1] < ab[1] - 120 || cc[1] > ab[3] + 120) continue;
                    boolean touch = false;
                    for (double[] q : b.ring)
                        if (ringDistance(q, ap) < 25 * s.scale || Raster.inside(q[0], q[1], ap)) {
                            touch = true; break;
                        }
                    if (touch && Boolean.getBoolean("realworld.debugStreetLife"))
                        System.out.printf(Locale.ROOT, "[ici] a\u00e9rogare %.6f,%.6f%n", b.lat, b.lon);
                    // Being a terminal overrides the classification: it becomes PUBLIC and loses
                    // its store and warehouse roles.
                    if (touch) { b.terminal = true; b.kind = Architecture.Kind.PUBLIC; b.store = null;
                        b.warehouse = false; break; }
                }
            }
            // Style must come after kind, including the terminal override, and before
            // roofFromPhoto, which returns early while style is null.
            Architecture.style(b, s, rectangularity(b), b.halfWidthMeters());
            roofFromPhoto(b);
            counts.merge(b.kind.name(), 1, Integer::sum);
        }
        // Only the first building's region is reported.
        if (!earth && !buildings.isEmpty()) job.log("Types : " + counts + " ; style r\u00e9gional "
                + buildings.get(0).region.label);
    }

    /**
     * Teinte la toiture d'après la photo aérienne, échantillonnée au centre et vers les sommets du
     * contour. Ne retient que les couleurs dont un matériau Minecraft s'approche. Les toits étiquetés
     * OSM gardent leur matériau.
     */
    private void roofFromPhoto(Building b) {
        if (s.detail == Settings.Detail.LOW || b.f.has("roof:material")
                || b.f.has("roof:colour") || b.style == null) return;
        // Ni les immeubles haussmanniens ni les églises, et seulement là où la BD TOPO couvre.
        if (b.style.haussmann || b.kind == Architecture.Kind.CHURCH
                || !BdTopo.covers(b.lat, b.lon)) return;
        double[] c = Raster.centroid(b.ring);
        long sr = 0, sg = 0, sb = 0; int n = 0;
        // Index -1 samples the centroid; the others sample up to eight vertices, excluding the
        // closing duplicate, pulled 55% of the way in. Points that fall outside a concave ring are
        // skipped.
        for (int i = -1; i < Math.min(8, b.ring.length - 1); i++) {
            double px = c[0], pz = c[1];
            if (i >= 0) { px = c[0] + (b.ring[i][0] - c[0]) * .55; pz = c[1] + (b.ring[i][1] - c[1]) * .55; }
            if (!Raster.inside(px, pz, b.ring)) continue;
            int rgb = Ortho.rgb(p.lat(pz), p.lon(px));
            if (rgb < 0) return;          // pas de photo ici : on abandonne
            int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255;
            double lum = .299 * r + .587 * g + .114 * bl;
            // On écarte les pixels sombres (ombres) et nettement verts (végétation).
            if (lum < 38 || (g > r + 12 && g > bl + 8)) continue;
            sr += r; sg += g; sb += bl; n++;
        }
        // A single clean sample is not trusted.
        if (n < 2) return;
        int r = (int) (sr / n), g = (int) (sg / n), bl = (int) (sb / n);
        int mx = Math.max(r, Math.max(g, bl)), dn = Math.min(r, Math.min(g, bl));
        double lum = .299 * r + .587 * g + .114 * bl, sat = mx == 0 ? 0 : (mx - dn) / (double) mx;
        boolean flat = "flat".equals(b.roofShape);
        String roof;
        // Example: an average of (150,90,70) has saturation 0.53 and luminance 105.7, so a pitched
        // roof outside the southern regions becomes bricks.
        if (r > g + 18 && r > bl + 22 && sat > .22) {
            boolean south = b.region == Architecture.Region.MEDITERRANEE
                    || b.region == Architecture.Region.SUD_OUEST
                    || b.region == Architecture.Region.PAYS_BASQUE;
            roof = flat ? "minecraft:red_terracotta" : south ? "minecraft:polished_granite"
                    : lum < 105 ? "minecraft:red_nether_bricks" : "minecraft:bricks";
        } else if (flat && g >= r && g > bl + 5 && sat > .12) roof = "minecraft:moss_block";   // toit végétalisé
        else if (sat < .18) roof = flat ? (lum < 95 ? "minecraft:gray_concrete"
                    : lum < 160 ? "minecraft:light_gray_concrete" : "minecraft:smooth_stone")
                : (lum < 100 ? "minecraft:deepslate_tiles" : "minecraft:polished_andesite");
        else if (r >= g && g >= bl && !flat) roof = lum < 90 ? "minecraft:dark_oak_planks" : "minecraft:red_nether_bricks";
        else return;                      // teinte ambiguë : on n'y touche pas
        b.roofBlock = roof;
    }

    /**
     * The cz mask keeps a negative cz from sign-extending over the cx half: cx=1, cz=-1 gives
     * 0x00000001_FFFFFFFF, distinct from every other pair.
     */
    private static long cell32(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    private static double ringDistance(double[] p, double[][] ring) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < ring.length; i++) {
            double ax = ring[i][0], az = ring[i][1];
            double dx = ring[i + 1][0] - ax, dz = ring[i + 1][1] - az;
            double l2 = dx * dx + dz * dz;
            // Projection is clamped to the segment, and a zero-length segment measures to its
            // start vertex. A ring with fewer than two points yields Double.MAX_VALUE.
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - ax) * dx + (p[1] - az) * dz) / l2));
            best = Math.min(best, Math.hypot(p[0] - ax - t * dx, p[1] - az - t * dz));
        }
        return best;
    }

    private static double[] bbox(double[][] r) {
        // Returns {minX, minZ, maxX, maxZ}.
        double a = Double.MAX_VALUE, b = a, c = -Double.MAX_VALUE, d = c;
        for (double[] q : r) { a = Math.min(a, q[0]); b = Math.min(b, q[1]);
            c = Math.max(c, q[0]); d = Math.max(d, q[1]); }
        return new double[]{a, b, c, d};
    }

    /** Fraction du contour mitoyenne d'un autre bâtiment. */
    private static double sharedFraction(Building b, Map<Long, List<Building>> grid) {
        int n = 0, shared = 0;
        for (int i = 0; i + 1 < b.ring.length; i++) {
            double[] a = b.ring[i], e = b.ring[i + 1];
            double dx = e[0] - a[0], dz = e[1] - a[1], len = Math.hypot(dx, dz);
            if (len < 1e-6) continue;
            double nx = dz / len, nz = -dx / len;
            // Probes every unit from 0.5 along each edge. The side is flipped if the first guess
            // lands inside the ring itself, so either winding works.
            for (double t = 0.5; t < len; t += 1.0) {
                double px = a[0] + dx * t / len, pz = a[1] + dz * t / len;
                // Sonde à 0,7 m du bord, du côté extérieur.
                double ox = px + nx * 0.7, oz = pz + nz * 0.7;
                if (Raster.inside(ox, oz, b.ring)) { ox = px - nx * 0.7; oz = pz - nz * 0.7; }
                n++;
                for (Building o : grid.getOrDefault(cell32((int) Math.floor(ox / 32), (int) Math.floor(oz / 32)), List.of()))
                    if (o != b && Raster.inside(ox, oz, o.ring)) { shared++; break; }
            }
        }
        // A ring with no usable edge counts as not shared.
        return n == 0 ? 0 : (double) shared / n;
    }

    /** Surface réelle sur surface de son boîtier autour de l'axe principal. */
    private static double rectangularity(Building b) {
        double[] ax = b.mainAxis();
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE, vmin = umin, vmax = -umin;
        for (double[] q : b.ring) {
            double u = q[0] * ax[0] + q[1] * ax[1];
            double v = -q[0] * ax[1] + q[1] * ax[0];
            umin = Math.min(umin, u); umax = Math.max(umax, u);
            vmin = Math.min(vmin, v); vmax = Math.max(vmax, v);
        }
        double box = (umax - umin) * (vmax - vmin);
        // An axis-aligned rectangle gives 1, an L filling three quarters of its box gives 0.75,
        // and a degenerate box gives 0.
        return box <= 0 ? 0 : Math.abs(Raster.area(b.ring)) / box;
    }

}
