/*
 * Fetches GeoJSON features of one named layer inside a latitude/longitude box, one page at a time,
 * and turns them into projected geometry items. Each page URL is formatted, downloaded and parsed.
 * An unreadable body is evicted from the HTTP cache and downloaded once more, and a reply carrying
 * an error is raised as a user error. Polygons, lines and points become Items in block space,
 * while other geometry types are skipped. Paging stops at the first page shorter than the page
 * size, or after the page limit.
 */
package realworld.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import realworld.geo.Projection;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Client WFS 2.0 → GeoJSON, générique, pour la géoplateforme data.geopf.fr : seul le TYPENAMES change.
 * Requêtes GET paginées (COUNT/STARTINDEX).
 */
public final class Wfs {
    /**
     * Placeholders are filled in order: type name, south, west, north, east (latitude first, as
     * the EPSG:4326 URN requires), page size and start index.
     */
    public static final String URL =
            "https://data.geopf.fr/wfs/ows?SERVICE=WFS&VERSION=2.0.0&REQUEST=GetFeature"
                    + "&TYPENAMES=%s&SRSNAME=EPSG:4326&OUTPUTFORMAT=application/json"
                    + "&BBOX=%.6f,%.6f,%.6f,%.6f,urn:ogc:def:crs:EPSG::4326&COUNT=%d&STARTINDEX=%d";
    /**
     * Caps one call at 20 × 2000 = 40000 features. Anything beyond that is silently not requested.
     */
    private static final int PAGE = 2000, MAX_PAGES = 20;

    private Wfs() {
    }

    /**
     * Une unite WFS avec ses anneaux. Polygone : 1er = exterieur, suivants = trous.
     * LineString/MultiLineString : chaque anneau est une polyligne ouverte.
     */
    public static final class Item {
        public final Map<String, Object> props;
        /**
         * For polygons, each part's first ring goes to outers, so a MultiPolygon item holds
         * several outers, with all holes pooled in inners.
         */
        public final List<double[][]> outers = new ArrayList<>(), inners = new ArrayList<>();
        /** polylignes ouvertes (LineString/MultiLineString) — ni anneau ferme ni emprise */
        public boolean line;
        public double[] point;  /* bloc-espace (x,z) */

        Item(Map<String, Object> props) {
            this.props = props;
        }

        public String str(String k) {
            Object v = props.get(k);
            return v == null ? null : v.toString();
        }

        /**
         * Returns null for absent values and for numbers sent as text, because no parsing is
         * attempted.
         */
        public Double num(String k) {
            Object v = props.get(k);
            return v instanceof Number n ? n.doubleValue() : null;
        }
    }

    /**
     * @param service nom lisible du service, repris dans les messages d'erreur
     */
    public static List<Item> fetch(String typeName, double south, double west, double north, double east,
                                   Projection p, String service) throws UserError {
        List<Item> out = new ArrayList<>();
        for (int page = 0; page < MAX_PAGES; page++) {
            // The start index grows by one page per pass, for example 0, 2000, 4000 for pages 0,
            // 1, 2.
            String url = String.format(Locale.ROOT, URL, typeName, south, west, north, east, PAGE, page * PAGE);
            byte[] body = Http.get(url, service, true);
            Map<String, Object> root;
            try {
                root = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                Http.evict(url);  /* réponse illisible : on l'écarte du cache et on retélécharge une fois */
                try {
                    // The second attempt goes to the server again, since the bad copy was just
                    // evicted. A second failure is evicted as well, so it is not cached.
                    root = Json.obj(Json.parse(new String(Http.get(url, service, true), StandardCharsets.UTF_8)));
                } catch (RuntimeException e2) {
                    Http.evict(url);
                    throw new UserError("Réponse illisible de " + service + ".", e2);
                }
            }
            // Treats an "exceptions" key, or a "code" key without "features", as the server
            // rejecting the request, and fails instead of returning an empty list.
            if (root.containsKey("exceptions") || (!root.containsKey("features") && root.containsKey("code")))
                throw new UserError(service + " a refusé la requête.");
            List<Object> feats = Json.arr(root.get("features"));
            for (Object fo : feats) {
                Map<String, Object> f = Json.obj(fo);
                Item it = new Item(Json.obj(f.get("properties")));
                Map<String, Object> g = Json.obj(f.get("geometry"));
                Object c = g.get("coordinates");
                switch (Json.str(g.get("type"), "")) {
                    case "Polygon" -> polygon(it, c, p);
                    case "MultiPolygon" -> {
                        for (Object po : Json.arr(c)) polygon(it, po, p);
                    }
                    case "LineString" -> {
                        it.line = true;
                        // Line rings are kept whatever their length, unlike polygon rings.
                        it.outers.add(ring(c, p));
                    }
                    case "MultiLineString" -> {
                        it.line = true;
                        for (Object l : Json.arr(c)) it.outers.add(ring(l, p));
                    }
                    case "Point" -> {
                        List<Object> q = Json.arr(c);
                        // A point with fewer than two coordinates leaves point null, so the item
                        // is dropped below.
                        if (q.size() >= 2) it.point = new double[]{p.x(Json.num(q.get(0), 0)), p.z(Json.num(q.get(1), 0))};
                    }
                    default -> {
                        // Inside the switch, continue moves on to the next feature, so items with
                        // unknown geometry types are never added.
                        continue;
                    }
                }
                // Polygons whose rings were all too short, and empty lines, end up with no
                // geometry and are left out.
                if (!it.outers.isEmpty() || it.point != null) out.add(it);
            }
            // A page with fewer than 2000 features is taken as the last one, which avoids one
            // extra empty request.
            if (feats.size() < PAGE) break;
        }
        return out;
    }

    private static void polygon(Item it, Object coords, Projection p) {
        List<Object> rings = Json.arr(coords);
        for (int i = 0; i < rings.size(); i++) {
            double[][] r = ring(rings.get(i), p);
            // Four points is the smallest closed ring: a triangle plus its repeated first point.
            // If only the outer ring is too short, its holes are still kept.
            if (r.length >= 4) (i == 0 ? it.outers : it.inners).add(r);
        }
    }

    private static double[][] ring(Object coords, Projection p) {
        List<Object> pts = Json.arr(coords);
        double[][] r = new double[pts.size()][];
        for (int i = 0; i < r.length; i++) {
            List<Object> c = Json.arr(pts.get(i));
            // GeoJSON positions are longitude then latitude. Missing numbers default to 0 before
            // projection.
            r[i] = new double[]{p.x(Json.num(c.get(0), 0)), p.z(Json.num(c.get(1), 0))};
        }
        return r;
    }
}
