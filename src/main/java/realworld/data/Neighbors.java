/*
 * Fetches building attributes from one national source, picked by the country at the request box's
 * centre, and merges them into OSM building features. fetch returns projected records wrapped in
 * Data, or null when no source applies or the request fails; apply joins them onto the features,
 * and enrich runs both in order. Netherlands records are footprint polygons carrying height, roof,
 * year and level tags, while Swiss records are points carrying levels, year and building type. The
 * join buckets records into 32-block grid cells, then for each closed building keeps the best
 * record whose centroid or point falls inside it and copies its tags onto a copy of that building.
 */
package realworld.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import realworld.geo.Countries;
import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/** Authoritative building attributes layered onto OSM footprints.
 *  <p>One source per region, same contract (best-effort; OSM untouched on failure):</p><ul>
 *   <li><b>Netherlands</b> (3D BAG) — height, {@code b3_bouwlagen} → levels, year; slanted roofs get
 *       {@code roof:height = 2 × (h_max - h_50p)};</li>
 *   <li><b>Switzerland</b> (RegBL) — point-shaped attributes only (floors, year, class).</li></ul>
 *  Overlay is containment-based: a record whose centroid or point lies inside the OSM footprint. */
public final class Neighbors {
    
    private Neighbors() {}
    
    /** Country this point would use an attribute source ("NLD"/"CHE"), or {@code null} if none. */
    public static String source(double lat, double lon) {
        String c = Countries.of(lat, lon);
        return "NLD".equals(c) || "CHE".equals(c) ? c : null;
    }
    
    /** Fetched records awaiting application, in scene coordinates: footprints when {@code polygons},
     * otherwise points. */
    public record Data(List<Osm.Feature> recs, boolean polygons) {}
    
    /** Region-dispatched fetch; any transport failure → null (OSM untouched). */
    public static Data fetch(double south, double west, double north, double east,
                             Projection p) {
        // Only the box centre is tested, so a box straddling a border takes the centre's country
        // for its whole area.
        String c = source((south + north) / 2, (west + east) / 2);
        if (c == null)
            return null;
        try {
            return switch (c) {
                case "NLD" -> new Data(bag3d(south, west, north, east, p), true);
                case "CHE" -> new Data(gwr(south, west, north, east, p), false);
                default -> null;
            };
        } catch (UserError | RuntimeException _) {
            return null;
        }
    }
    
    /** Apply fetched records onto the buildings. */
    public static List<Osm.Feature> apply(List<Osm.Feature> feats, Data d) {
        return d == null ? feats : match(feats, d.recs(), d.polygons());
    }
    
    /** Fetch + apply in one step. */
    public static List<Osm.Feature> enrich(List<Osm.Feature> feats, double south, double west,
                                           double north, double east, Projection p) {
        return apply(feats, fetch(south, west, north, east, p));
    }
    
    /** 3D BAG WFS, paged at 1000 per request up to 20 000 features, in WGS84 (srsName=EPSG:4326). */
    private static List<Osm.Feature> bag3d(double s, double w, double n, double e,
                                           Projection p) throws UserError {
        List<Osm.Feature> recs = new ArrayList<>();
        // Pages start at 0, 1000, … 19000, so there are at most 20 requests; a page shorter than
        // 1000 ends the loop early.
        for (int start = 0; start < 20000; start += 1000) {
            // The bbox is written latitude first (south, west, north, east), matching the
            // EPSG:4326 URN appended after it.
            String url = String.format(Locale.ROOT, "https://data.3dbag.nl/api/BAG3D/wfs?service=WFS&version=2.0.0&request=GetFeature&typeNames=BAG3D:lod12&outputFormat=application/json&srsName=EPSG:4326&count=1000&startIndex=%d&bbox=%.6f,%.6f,%.6f,%.6f" + ",urn:ogc:def:crs:EPSG::4326", start, s, w, n, e);
            List<Object> fs = Json.arr(Json.obj(Json.parse(new String(Http.get(url, "3D BAG", true), StandardCharsets.UTF_8))).get("features"));
            for (Object o : fs) {
                Map<String, Object> f = Json.obj(o);
                Map<String, Object> pr = Json.obj(f.get("properties"));
                Map<String, String> t = new HashMap<>();
                Double hMax = num(pr.get("b3_h_max")), h50 = num(pr.get("b3_h_50p")), ground = num(pr.get("b3_h_maaiveld"));
                // All three heights are required, because both the building height and the roof
                // height derive from them.
                if (hMax == null || h50 == null || ground == null)
                    continue;
                // Height is measured above the ground level: hMax 12.3 and ground 1.1 give 11.2,
                // stored as "11.2".
                double height = hMax - ground;
                // Sanity bounds on the height.
                if (height < 1.5 || height > 400)
                    continue;
                boolean slanted = "slanted".equals(pr.get("b3_dak_type"));
                // Roof height is clamped to between 0 and height − 2.5. With height 11.2, hMax
                // 12.3 and h50 9.8 it is min(8.7, 5.0) = 5.0; with height 4 and the same gap it
                // drops to 1.5.
                double roofH = slanted ? Math.max(0, Math.min(height - 2.5, 2 * (hMax - h50))) : 0;
                t.put("height", fmt(height));
                // roof:height is written for every record, as "0.0" when the roof is not slanted.
                t.put("roof:height", fmt(roofH));
                if (!slanted)
                    t.put("roof:shape", "flat");
                Double year = num(pr.get("oorspronkelijkbouwjaar"));
                // The year goes under the same bdtopo:annee key as in the Swiss branch, truncated
                // to an integer.
                if (year != null && year > 1000 && year < 2100)
                    t.put("bdtopo:annee", String.valueOf(year.intValue()));
                Double lv = num(pr.get("b3_bouwlagen"));
                if (lv != null && lv > 0)
                    t.put("building:levels", String.valueOf(lv.intValue()));
                // polygon yields null for missing geometry or rings with fewer than four vertices,
                // and those records are dropped.
                Osm.Feature g = polygon(Json.obj(f.get("geometry")), t, p);
                if (g != null)
                    recs.add(g);
            }
            if (fs.size() < 1000)
                break;
        }
        return recs;
    }
    
    /** geo.admin.ch RegBL identify: tile the bbox 4×4 and fetch the tiles concurrently, paged at 200 per
     * request. A failing tile abandons its rest silently. */
    private static List<Osm.Feature> gwr(double s, double w, double n, double e,
                                         Projection p) {
        // Sixteen parallel tasks add to this list, so it is synchronized; the result is copied
        // into a plain list on return.
        List<Osm.Feature> recs = Collections.synchronizedList(new ArrayList<>());
        IntStream.range(0, 16).parallel().forEach(i -> {
            // i / 4 picks the row from south to north and i % 4 the column; i = 6 gives row 1 and
            // column 2, so tileS = s + (n−s)/4, tileN = s + (n−s)/2 and tileW = w + (e−w)/2.
            double tileS = s + (n - s) * (i / 4) / 4, tileN = s + (n - s) * (i / 4 + 1) / 4;
            double tileW = w + (e - w) * (i % 4) / 4, tileE = w + (e - w) * (i % 4 + 1) / 4;
            // Offsets run up to 3800, allowing at most 4000 records per tile.
            for (int off = 0; off < 4000; off += 200) {
                // Unlike the 3D BAG request, this envelope is written longitude first (west,
                // south, east, north).
                String url = String.format(Locale.ROOT, "https://api3.geo.admin.ch/rest/services/ech/MapServer/identify?geometryType=esriGeometryEnvelope&geometry=%.6f,%.6f,%.6f,%.6f&sr=4326" + "&layers=all:ch.bfs.gebaeude_wohnungs_register&tolerance=0&returnGeometry=true&geometryFormat=geojson&limit=200&offset=%d", tileW, tileS, tileE, tileN, off);
                List<Object> rs;
                try {
                    rs = Json.arr(Json.obj(Json.parse(new String(Http.get(url, "geo.admin.ch (RegBL)", true), StandardCharsets.UTF_8))).get("results"));
                } catch (UserError | RuntimeException ex) {
                    // return leaves only this tile's lambda; records from earlier pages of the
                    // tile stay in the list.
                    return;
                }
                for (Object o : rs) {
                    Map<String, Object> f = Json.obj(o);
                    Map<String, Object> pr = Json.obj(f.get("properties"));
                    List<Object> c = Json.arr(Json.obj(f.get("geometry")).get("coordinates"));
                    if (c.size() < 2)
                        continue;
                    Map<String, String> t = new HashMap<>();
                    Double floors = num(pr.get("gastw")), year = num(pr.get("gbauj")), cls = num(pr.get("gklas"));
                    if (floors != null && floors > 0 && floors < 100)
                        t.put("building:levels", String.valueOf(floors.intValue()));
                    if (year != null && year > 1000 && year < 2100)
                        t.put("bdtopo:annee", String.valueOf(year.intValue()));
                    String type = cls == null ? null : swissType(cls.intValue());
                    if (type != null)
                        t.put("building", type);
                    // A record with no usable attribute would change nothing, so it is skipped.
                    if (t.isEmpty())
                        continue;
                    Osm.Feature pt = new Osm.Feature("node", 0L, t);
                    // The GeoJSON point is longitude then latitude, projected to scene x and z.
                    pt.point = new double[]{p.x(num(c.get(0))), p.z(num(c.get(1)))};
                    recs.add(pt);
                }
                if (rs.size() < 200)
                    break;
            }
        });
        return new ArrayList<>(recs);
    }
    
    /** RegBL building class → OSM-style value (unknown classes → null,
     * keeping only the generic attributes). */
    static String swissType(int k) {
        // Classes not listed map to null, so the record keeps only its levels and year.
        return switch (k) {
            case 1110 -> "house";
            case 1121 -> "semidetached_house";
            case 1122, 1130 -> "apartments";
            case 1211, 1212 -> "hotel";
            case 1220 -> "office";
            case 1230 -> "retail";
            case 1241 -> "transportation";
            case 1242 -> "garage";
            case 1251 -> "industrial";
            case 1252 -> "warehouse";
            case 1261 -> "civic";
            case 1263 -> "school";
            case 1264 -> "hospital";
            case 1265 -> "sports_hall";
            case 1271 -> "farm_auxiliary";
            case 1272 -> "church";
            default -> null;
        };
    }
    
    /** Grid-indexed containment join. A containing polygon record must also be comparably sized; among the
     *  candidates the best record wins — more floors for point records, footprint agreement for polygons. */
    private static List<Osm.Feature> match(List<Osm.Feature> feats, List<Osm.Feature> recs,
                                           boolean polygons) {
        if (recs.isEmpty())
            return feats;
        Map<Long, List<Osm.Feature>> grid = new HashMap<>();
        for (Osm.Feature r : recs) {
            // Polygons are indexed by the centroid of their first outer ring and points by their
            // position, the same reference point later tested for containment.
            double[] c = polygons ? Overture.centroid(r.outers.get(0)) : r.point;
            grid.computeIfAbsent(cell(c[0], c[1]), k -> new ArrayList<>()).add(r);
        }
        List<Osm.Feature> out = new ArrayList<>(feats.size());
        for (Osm.Feature f : feats) {
            if (!f.has("building") || !f.isClosed()) {
                out.add(f);
                continue;
            }
            // Raster.area's sign depends on ring orientation, so its absolute value is taken.
            double area = Math.abs(Raster.area(f.outers.get(0)));
            Osm.Feature best = null;
            double bestScore = 0;
            double[] bb = bbox(f);
            // The scan covers the cells of the footprint's bounding box plus one ring around them:
            // x from 40 to 70 gives cx = 0 … 3.
            for (int cx = (int) Math.floor(bb[0] / 32) - 1; cx <= (int) Math.floor(bb[2] / 32) + 1; cx++)
                for (int cz = (int) Math.floor(bb[1] / 32) - 1; cz <= (int) Math.floor(bb[3] / 32) + 1; cz++)
                    for (Osm.Feature r : grid.getOrDefault(((long) cx << 32) ^ (cz & 0xFFFFFFFFL), List.of())) {
                        double[] c = polygons ? Overture.centroid(r.outers.get(0)) : r.point;
                        if (!Overture.contains(f, c[0], c[1]))
                            continue;
                        double score = 1;
                        if (polygons) {
                            // max(1, area) avoids dividing by zero. A 150 footprint on a 100
                            // building gives ratio 1.5, which passes, and scores 1 / (1 + ln 1.5)
                            // ≈ 0.71; an exact match scores 1.
                            double ratio = Math.abs(Raster.area(r.outers.get(0))) / Math.max(1, area);
                            if (ratio < 0.4 || ratio > 2.5)
                                continue;
                            score = 1 / (1 + Math.abs(Math.log(ratio)));
                        } else if (r.has("building:levels"))
                            score = 1 + Integer.parseInt(r.tag("building:levels")) / 100.0;
                        // Because the comparison is strict, ties keep the first candidate met in
                        // scan order.
                        if (score > bestScore) {
                            bestScore = score;
                            best = r;
                        }
                    }
            if (best == null) {
                out.add(f);
                continue;
            }
            // The input feature is left untouched and an enriched copy replaces it in the output.
            Osm.Feature g = f.copy();
            for (Map.Entry<String, String> t : best.tags.entrySet()) {
                String k = t.getKey();
                // Measured 3D BAG heights overwrite existing OSM tags, other tags only fill gaps,
                // and building replaces only the generic "yes".
                boolean measured = polygons && (k.equals("height") || k.equals("roof:height"));
                if (k.equals("building")) {
                    if ("yes".equals(g.tag("building")))
                        g.tags.put(k, t.getValue());
                } else if (measured || !g.has(k))
                    g.tags.put(k, t.getValue());
            }
            // Marks features whose heights came from a polygon match.
            if (polygons)
                g.tags.put("nl:3dbag", "yes");
            out.add(g);
        }
        return out;
    }
    
    private static long cell(double x, double z) {
        // The x cell fills the high 32 bits, and the z cell is masked to the low 32 so a negative
        // value does not spill into them: x 70, z −5 gives (2 << 32) ^ 0xFFFFFFFF.
        return ((long) Math.floor(x / 32) << 32) ^ ((long) Math.floor(z / 32) & 0xFFFFFFFFL);
    }
    
    private static double[] bbox(Osm.Feature f) {
        // Starting at the extremes lets the first vertex set all four bounds.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] q : f.outers.get(0)) {
            b[0] = Math.min(b[0], q[0]);
            b[1] = Math.min(b[1], q[1]);
            b[2] = Math.max(b[2], q[0]);
            b[3] = Math.max(b[3], q[1]);
        }
        return b;
    }
    
    /** GeoJSON (Polygon / MultiPolygon first part) → projected feature; holes dropped. */
    private static Osm.Feature polygon(Map<String, Object> geom, Map<String, String> tags,
                                       Projection p) {
        if (geom == null)
            return null;
        List<Object> rings = Json.arr(geom.get("coordinates"));
        // Only the first polygon of a MultiPolygon is kept.
        if ("MultiPolygon".equals(geom.get("type")) && !rings.isEmpty())
            rings = Json.arr(rings.get(0));
        if (rings.isEmpty())
            return null;
        // Only the outer ring is read, so holes are ignored.
        List<Object> ring = Json.arr(rings.get(0));
        double[][] pts = new double[ring.size()][];
        for (int i = 0; i < pts.length; i++) {
            List<Object> c = Json.arr(ring.get(i));
            pts[i] = new double[]{p.x(num(c.get(0))), p.z(num(c.get(1)))};
        }
        // GeoJSON rings repeat their first point, so four points is the smallest ring, a triangle.
        if (pts.length < 4)
            return null;
        Osm.Feature f = new Osm.Feature("way", 0L, tags);
        f.outers.add(pts);
        return f;
    }
    
    private static Double num(Object o) {
        // Accepts numbers and numeric strings and gives null for anything else, which callers
        // treat as missing.
        if (o instanceof Number d)
            return d.doubleValue();
        if (o instanceof String s) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException _) {
                return null;
            }
        }
        return null;
    }
    
    private static String fmt(double d) {
        // The ROOT locale keeps "." as the decimal separator, whatever the default locale.
        return String.format(Locale.ROOT, "%.1f", d);
    }
}
