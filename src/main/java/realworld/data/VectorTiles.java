/*
 * Downloads public vector tiles, decodes their protobuf encoding by hand, and turns each kept
 * feature into a tagged Osm.Feature whose coordinates are already projected into the project's x/z
 * plane. fetch and fetchLines compute the zoom-14 tile range of a lon/lat box and get each tile
 * through tile(). tile() serves from a shared LRU cache keyed by URL plus projection, or else
 * downloads and decodes under a per-tile lock. The tiles are then merged by dedupeBuildings, so a
 * building split across tiles is kept once. places does the same at zoom 9 for the "place" layer
 * only, with its own unbounded cache. Decoding runs decode → layer → feature, and toOsmTags (or
 * any TagMapper) gives each feature its tags or drops it; the URL template taken by every entry
 * point has its {z}, {x} and {y} placeholders replaced, and latestTemplate can supply one.
 */
package realworld.data;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleToIntFunction;
import java.util.zip.GZIPInputStream;

import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Source sans clé : les tuiles vectorielles publiques d'OpenFreeMap.
 * Les tuiles Mapbox Vector Tiles (.pbf) sont décodées pour en tirer bâtiments, routes,
 * cours d'eau, zones végétalisées, rails et POI. Les attributs d'OpenMapTiles sont traduits
 * vers les étiquettes OSM.
 */
public final class VectorTiles {

    public static final String TILEJSON = "https://tiles.openfreemap.org/planet";
    /**
     * Zoom used by fetch, fetchLines, tx and ty; at 14 there are 2^14 = 16384 tiles per axis.
     */
    public static final int ZOOM = 14;

    /**
     * Filled after the first successful lookup; volatile so a value written by one thread is seen
     * by the others. Concurrent first calls may each download the description, and the last write
     * wins.
     */
    private static volatile String latestTemplate;
    /** Tuiles décodées (cache LRU de 24 entrées). */
    private static final Map<String, List<Osm.Feature>> CACHE =
            Collections.synchronizedMap(new LinkedHashMap<String, List<Osm.Feature>>(64, 0.75f, true) {
                // The map is access-ordered (third constructor argument true), so a get moves an
                // entry to the end and the eldest entry is the least recently used one; putting a
                // 25th entry evicts it.
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<Osm.Feature>> e) {
                    return size() > 24;
                }
            });
    /** Verrous par tuile : une même tuile n'est téléchargée et décodée qu'une fois à la fois. */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    private VectorTiles() {}

    /** Gabarit d'URL des tuiles le plus récent (résolu une seule fois). */
    public static String latestTemplate() throws UserError {
        // After the first success the stored string is returned with no network access.
        String t = latestTemplate;
        if (t != null) return t;
        byte[] body = Http.get(TILEJSON, "OpenFreeMap", false);
        Map<String, Object> root = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        List<Object> tiles = Json.arr(root.get("tiles"));
        // An empty tiles array leaves no template, so it is reported as an error for the user.
        if (tiles.isEmpty()) throw new UserError("OpenFreeMap : description du jeu de tuiles invalide.");
        // Only the first URL of the array is used.
        latestTemplate = t = Json.str(tiles.get(0), null);
        return t;
    }

    /** Lieux habités (villes, bourgs, villages) des tuiles z9 autour d'un point. */
    private static final Map<String, List<Osm.Feature>> PLACES = new ConcurrentHashMap<>();
    public static List<Osm.Feature> places(String template, double lat, double lon, double km, Projection p) {
        // Zoom 9 gives n = 512 tiles per axis. The radius km becomes degrees as dLat = km /
        // 111.32; dLon is widened by 1/cos(lat), so at lat 60 it is twice dLat.
        int z = 9, n = 1 << z;
        double dLat = km / 111.32, dLon = km / (111.32 * Math.cos(Math.toRadians(lat)));
        // Column range from the box edges: lon -180 maps to 0 and lon 180 to n. x is not wrapped
        // here; floorMod is applied when the URL is built, so a range across the antimeridian
        // still fetches valid columns.
        int x0 = (int)Math.floor((lon - dLon + 180) / 360 * n);
        int x1 = (int)Math.floor((lon + dLon + 180) / 360 * n);
        // Mercator row of a latitude, with no clamp unlike ty(). Rows grow southward, hence y0
        // from lat + dLat and y1 from lat - dLat.
        DoubleToIntFunction ty = la -> {
            double r = Math.toRadians(la);
            return (int)Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
        };
        int y0 = ty.applyAsInt(lat + dLat), y1 = ty.applyAsInt(lat - dLat);
        List<Osm.Feature> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) {
            String url = template.replace("{z}", "" + z).replace("{x}", "" + Math.floorMod(x, n)).replace("{y}", "" + y);
            // Decoded points depend on the projection, so the key appends its origin and scale;
            // the same tile under another projection is decoded again.
            String key = url + "|" + p.lat0 + "|" + p.lon0 + "|" + p.nominalScale();
            List<Osm.Feature> fs = PLACES.get(key);
            if (fs == null) {
                try {
                    byte[] pbf = Http.get(url, "OpenFreeMap (tuiles vectorielles)", true);
                    // A body starting with the gzip magic byte 0x1f is inflated before decoding.
                    if (pbf.length > 2 && (pbf[0] & 0xFF) == 0x1f)
                        pbf = new GZIPInputStream(new ByteArrayInputStream(pbf)).readAllBytes();
                    fs = decode(pbf, z, Math.floorMod(x, n), y, p, Set.of("place"), VectorTiles::toOsmTags);
                } catch (Exception e) { fs = List.of(); }
                PLACES.put(key, fs);
            }
            // Only point features pass. A place found in several tiles is kept once, keyed by its
            // name and its point rounded to whole project units.
            for (Osm.Feature f : fs) if (f.point != null && seen.add(f.tag("name")
                    + "|" + Math.round(f.point[0]) + "|" + Math.round(f.point[1]))) out.add(f);
        }
        return out;
    }

    /** Décode toutes les tuiles couvrant la zone et retourne les features fusionnées. */
    public static List<Osm.Feature> fetch(String template, double south, double west, double north,
                                          double east, Projection p) throws UserError {
        // Rows grow southward, so north gives y0 and south y1. Example: tx(0) = 8192 and ty(0) =
        // 8192.
        int x0 = tx(west), x1 = tx(east), y0 = ty(north), y1 = ty(south);
        List<List<Osm.Feature>> tiles = new ArrayList<>();
        // Columns wrap with floorMod; rows do not, since ty clamps latitude. Tiles are added
        // column by column, and this list position is the tile index that dedupeBuildings uses to
        // break ties.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) tiles.add(tile(template, ZOOM, Math.floorMod(x, 1 << ZOOM), y, p));
        return dedupeBuildings(tiles);
    }

    /** Comme {@link #fetch}, mais les routes linéaires sont rognées au cadre de leur tuile
     *  (en coordonnées du projet). */
    public static List<Osm.Feature> fetchLines(String template, double south, double west, double north,
                                               double east, Projection p) throws UserError {
        int n = 1 << ZOOM;
        int x0 = tx(west), x1 = tx(east), y0 = ty(north), y1 = ty(south);
        List<List<Osm.Feature>> tiles = new ArrayList<>();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) {
            // Tile bounds back in lon/lat by the inverse of tx/ty: lon from the column fraction,
            // lat as atan(sinh(π(1−2y/n))). Example: y = n/2 gives lat 0.
            double lonW = (double)x / n * 360 - 180, lonE = (double)(x + 1) / n * 360 - 180;
            double latN = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
            double latS = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * (y + 1) / n))));
            // Min/max because the projection's axis directions are not assumed; the box is in
            // project x/z.
            double bx0 = Math.min(p.x(lonW), p.x(lonE)), bx1 = Math.max(p.x(lonW), p.x(lonE));
            double bz0 = Math.min(p.z(latN), p.z(latS)), bz1 = Math.max(p.z(latN), p.z(latS));
            List<Osm.Feature> out = new ArrayList<>();
            for (Osm.Feature f : tile(template, ZOOM, Math.floorMod(x, n), y, p)) {
                // Only linear roads are clipped: features tagged highway, not area=yes, with at
                // least one line. Everything else passes unchanged, including building polygons
                // and point features, whose outers are empty.
                if (f.has("highway") && !"yes".equals(f.tag("area")) && !f.outers.isEmpty()) {
                    // The clipped copy keeps kind, id and tags, but gets only the clipped pieces;
                    // inners and point are not carried over. A road wholly outside its tile box is
                    // dropped.
                    Osm.Feature c = new Osm.Feature(f.kind, f.id, f.tags);
                    for (double[][] l : f.outers) c.outers.addAll(clip(l, bx0, bz0, bx1, bz1));
                    if (!c.outers.isEmpty()) out.add(c);
                    continue;
                }
                out.add(f);
            }
            tiles.add(out);
        }
        return dedupeBuildings(tiles);
    }

    /** Découpe une polyligne au rectangle [x0,x1]×[z0,z1] (Liang-Barsky par segment) ;
     *  renvoie les morceaux intérieurs d'au moins deux points. */
    static List<double[][]> clip(double[][] l, double x0, double z0, double x1, double z1) {
        List<double[][]> out = new ArrayList<>();
        List<double[]> cur = new ArrayList<>();
        // Each segment A→B is clipped on its own. t0 and t1 bound the part A + t·(B−A) that lies
        // inside the box, starting from the full range 0..1.
        for (int i = 0; i + 1 < l.length; i++) {
            double ax = l[i][0], az = l[i][1];
            double dx = l[i + 1][0] - ax, dz = l[i + 1][1] - az;
            double t0 = 0, t1 = 1;
            // p/q pairs for the four edges x0, x1, z0, z1. pp[k] = 0 means the segment is parallel
            // to that edge and is outside only if qq[k] < 0. Negative pp is where the segment
            // enters across that edge and raises t0; positive pp is where it leaves and lowers t1.
            // t0 > t1 means nothing remains.
            double[] pp = {-dx, dx, -dz, dz};
            double[] qq = {ax - x0, x1 - ax, az - z0, z1 - az};
            boolean in = true;
            for (int k = 0; k < 4 && in; k++) {
                if (pp[k] == 0) { if (qq[k] < 0) in = false; }
                else {
                    double t = qq[k] / pp[k];
                    if (pp[k] < 0) t0 = Math.max(t0, t); else t1 = Math.min(t1, t);
                    if (t0 > t1) in = false;
                }
            }
            // A segment wholly outside closes the current piece, which is kept only if it has at
            // least two points.
            if (!in) {
                if (cur.size() > 1) out.add(cur.toArray(new double[0][]));
                cur = new ArrayList<>();
            } else {
                // Example with box [0,10]×[0,10] and segment (−5,5)→(5,5): dx = 10, the x0 edge
                // gives t = −5/−10 = 0.5, so t0 = 0.5 and t1 = 1, giving a = (0,5) and b = (5,5).
                double[] a = {ax + dx * t0, az + dz * t0};
                double[] b = {ax + dx * t1, az + dz * t1};
                // le segment entre dans le cadre : nouveau morceau
                if (cur.isEmpty() || t0 > 0) {
                    if (cur.size() > 1) out.add(cur.toArray(new double[0][]));
                    cur = new ArrayList<>();
                    cur.add(a);
                }
                cur.add(b);
                // le segment sort du cadre : le morceau se termine
                if (t1 < 1) {
                    if (cur.size() > 1) out.add(cur.toArray(new double[0][]));
                    cur = new ArrayList<>();
                }
            }
        }
        // Flushes the last open piece; a polyline with fewer than two points yields an empty list.
        if (cur.size() > 1) out.add(cur.toArray(new double[0][]));
        return out;
    }

    /** Un bâtiment présent dans plusieurs tuiles n'est gardé que dans celle où son emprise
     *  (somme des aires de ses parties) est la plus grande. */
    static List<Osm.Feature> dedupeBuildings(List<List<Osm.Feature>> tiles) {
        // best maps a building id to {tile index, summed area} for the tile where it is largest so
        // far.
        Map<Long, double[]> best = new HashMap<>();
        for (int t = 0; t < tiles.size(); t++) {
            Map<Long, Double> area = new HashMap<>();
            // Within a tile, all parts sharing an id add the absolute area of their first outer
            // ring; the polygons of one multipolygon share its id through stableId. Features with
            // id 0 are ignored here.
            for (Osm.Feature f : tiles.get(t))
                if (f.id != 0 && f.has("building") && !f.outers.isEmpty())
                    area.merge(f.id, Math.abs(Raster.area(f.outers.get(0))), Double::sum);
            for (Map.Entry<Long, Double> e : area.entrySet()) {
                double[] b = best.get(e.getKey());
                // A later tile replaces the best only when its area is larger by more than 1e-6,
                // so on a tie the earliest tile wins. Example: areas 40 in tile 0 and 60 in tile 1
                // keep tile 1.
                if (b != null && !(e.getValue() > b[1] + 1e-6)) continue;
                best.put(e.getKey(), new double[]{t, e.getValue()});
            }
        }
        List<Osm.Feature> out = new ArrayList<>();
        for (int t = 0; t < tiles.size(); t++) {
            for (Osm.Feature f : tiles.get(t)) {
                if (f.id != 0 && f.has("building")) {
                    double[] b = best.get(f.id);
                    // Every part of a building is dropped from tiles other than its winning one.
                    // Buildings with no entry in best, and all non-building features, are kept in
                    // tile order.
                    if (b != null && (int)b[0] != t) continue;
                }
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Column at ZOOM: lon 0 gives (180/360)·16384 = 8192. Not wrapped; callers apply floorMod.
     */
    static int tx(double lon) { return (int)Math.floor((lon + 180) / 360 * (1 << ZOOM)); }
    static int ty(double lat) {
        // Clamped to ±85 degrees because tan and the log diverge toward the poles. The Mercator
        // formula then gives row 8192 at lat 0 and smaller rows further north.
        lat = Math.max(-85, Math.min(85, lat));
        double r = Math.toRadians(lat);
        return (int)Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << ZOOM));
    }

    /** Features décodées d'une tuile (cache LRU). */
    public static List<Osm.Feature> tileFeatures(String template, int z, int x, int y, Projection p)
            throws UserError {
        // Same cached path as fetch; the returned list is unmodifiable and may be shared with
        // other callers.
        return tile(template, z, x, y, p);
    }

    /** Tuile décodée (depuis le cache LRU ou téléchargée + décodée). */
    private static List<Osm.Feature> tile(String template, int z, int x, int y, Projection p) throws UserError {
        String url = template.replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y);
        // La géométrie dépend de la tuile et de la projection du projet.
        String key = url + "|" + p.lat0 + "|" + p.lon0 + "|" + p.nominalScale();
        // Lecture hors verrou (hit rapide, cache synchronisé) ; verrou par tuile sinon, pour ne
        // pas re-télécharger/décoder une même tuile demandée par plusieurs requêtes voisines.
        List<Osm.Feature> f = CACHE.get(key);
        if (f != null) return f;
        synchronized (LOCKS.computeIfAbsent(key, k -> new Object())) {
            // Checked again under the lock: if another thread decoded the tile while this one
            // waited, its result is returned without a download.
            f = CACHE.get(key);
            if (f != null) return f;
            // Whatever Http.get throws propagates and nothing is cached. Runtime errors from
            // decoding a malformed body become a UserError naming z/x/y.
            byte[] pbf = Http.get(url, "OpenFreeMap (tuiles vectorielles)", true);
            // Made unmodifiable because the cache hands the same list to every caller.
            try { f = Collections.unmodifiableList(decode(pbf, z, x, y, p)); }
            catch (RuntimeException e) { throw new UserError("Tuile vectorielle illisible (" + z + "/" + x + "/" + y + ").", e); }
            // Cached before the lock object is removed, so a thread arriving afterwards finds the
            // entry on its first get.
            CACHE.put(key, f);
            LOCKS.remove(key);   // le verrou n'a plus d'utilité : la clé le retient sinon à vie
            return f;
        }
    }

    // ---------------------------------------------------------------- protobuf (wire format)

    /** Lecteur protobuf minimal (varint, fixed32/64, len-delimited, packed). */
    private static final class Reader {
        /**
         * d is the whole buffer and pos..end is this reader's window, so sub-messages share the
         * array without copying.
         */
        final byte[] d; int pos; final int end;
        Reader(byte[] d, int pos, int end) { this.d = d; this.pos = pos; this.end = end; }
        boolean more() { return pos < end; }
        /**
         * Base-128 varint: 7 bits per byte, lowest group first, high bit set on every byte but the
         * last. Example: bytes 0xAC 0x02 give 0x2C | (2 << 7) = 300.
         */
        long varint() { long r = 0; int s = 0; byte b; do { b = d[pos++]; r |= (long)(b & 0x7f) << s; s += 7; } while ((b & 0x80) != 0); return r; }
        /**
         * Reads a length prefix, returns a reader bounded to that many bytes and moves this reader
         * past them, so the caller may read the sub-message later or never.
         */
        Reader sub() { int len = (int)varint(); Reader r = new Reader(d, pos, pos + len); pos += len; return r; }
        String string() { int len = (int)varint(); String s = new String(d, pos, len, StandardCharsets.UTF_8); pos += len; return s; }
        /**
         * Little-endian, 8 bytes, giving the raw bits that Double.longBitsToDouble expects.
         */
        long fixed64() { long v = 0; for (int i = 0; i < 8; i++) v |= (long)(d[pos++] & 0xff) << (8 * i); return v; }
        /**
         * Little-endian. The byte shifted by 24 lands in the sign bit, which gives the raw float
         * bits that Float.intBitsToFloat expects.
         */
        int fixed32() { int v = 0; for (int i = 0; i < 4; i++) v |= (d[pos++] & 0xff) << (8 * i); return v; }
        /**
         * Skips one field by its wire type: 0 varint, 1 eight bytes, 2 length-prefixed, 5 four
         * bytes. Group types 3 and 4 and any other type throw.
         */
        void skip(int wire) {
            switch (wire) {
                case 0 -> varint();
                case 1 -> pos += 8;
                case 2 -> { int len = (int)varint(); pos += len; }
                case 5 -> pos += 4;
                default -> throw new IllegalStateException("type protobuf " + wire);
            }
        }
        int[] packed() {
            // Length-prefixed run of varints, each truncated to int. The buffer starts at 16
            // slots, doubles when full and is trimmed to the count read.
            Reader r = sub(); int[] tmp = new int[16]; int n = 0;
            while (r.more()) { if (n == tmp.length) tmp = Arrays.copyOf(tmp, n * 2); tmp[n++] = (int)r.varint(); }
            return Arrays.copyOf(tmp, n);
        }
    }

    /** Attributs d'une feature -> étiquettes OSM (null = feature ignorée). */
    public interface TagMapper { Map<String, String> map(String layer, Map<String, Object> a, int type); }

    /** Décode une tuile pbf en features (géométries en coordonnées du projet). */
    static List<Osm.Feature> decode(byte[] pbf, int z, int tx, int ty, Projection p) {
        // Default decoding keeps the WANTED layers and maps their attributes with toOsmTags.
        return decode(pbf, z, tx, ty, p, WANTED, VectorTiles::toOsmTags);
    }

    /** Décodage paramétrable (couches retenues, traduction des attributs). La géométrie est
     *  reconstruite en lon/lat via la tuile puis projetée par p. */
    public static List<Osm.Feature> decode(byte[] pbf, int z, int tx, int ty, Projection p,
                                           Set<String> wanted, TagMapper mapper) {
        List<Osm.Feature> out = new ArrayList<>();
        Reader r = new Reader(pbf, 0, pbf.length);
        // Top-level field 3 with wire type 2 is a layer message; every other field is skipped.
        while (r.more()) {
            long key = r.varint();
            if (key >>> 3 == 3 && (key & 7) == 2) layer(r.sub(), z, tx, ty, p, out, wanted, mapper);
            else r.skip((int)(key & 7));
        }
        return out;
    }

    private static void layer(Reader r, int z, int tx, int ty, Projection p, List<Osm.Feature> out,
                              Set<String> wanted, TagMapper mapper) {
        // extent is 4096 unless the layer carries field 5.
        String name = null; int extent = 4096;
        // Features are kept as unread sub-readers, because name, keys, values and extent may come
        // after them in the message. They are decoded only once the whole layer is read.
        List<Reader> feats = new ArrayList<>(); List<String> keys = new ArrayList<>(); List<Object> values = new ArrayList<>();
        while (r.more()) {
            long key = r.varint(); int field = (int)(key >>> 3), wire = (int)(key & 7);
            switch (field) {
                case 1 -> name = r.string();
                case 2 -> feats.add(r.sub());
                case 3 -> keys.add(r.string());
                // keys and values stay in message order, so the tag indices of features can
                // address them.
                case 4 -> values.add(value(r.sub()));
                case 5 -> extent = (int)r.varint();
                default -> r.skip(wire);
            }
        }
        // A layer with no name or not in wanted is dropped without decoding its features.
        if (name == null || !wanted.contains(name)) return;
        for (Reader f : feats) feature(f, name, keys, values, extent, z, tx, ty, p, out, mapper);
    }

    /** Couches décodées par défaut. */
    private static final Set<String> WANTED = Set.of(
            "building", "transportation", "water", "waterway", "landcover", "landuse", "park",
            "aeroway", "poi",
            "transportation_name", "housenumber");

    private static Object value(Reader r) {
        // Value message fields: 1 string, 2 float, 3 double, 4 and 5 integer varints, 6 zigzag
        // varint, 7 bool. Every number becomes a Double, which s() and the instanceof Double tests
        // in toOsmTags rely on. If several fields appear the last wins; none gives null.
        Object v = null;
        while (r.more()) {
            long key = r.varint(); int field = (int)(key >>> 3);
            switch (field) {
                case 1 -> v = r.string();
                case 2 -> v = (double)Float.intBitsToFloat(r.fixed32());
                case 3 -> v = Double.longBitsToDouble(r.fixed64());
                case 4, 5 -> v = (double)r.varint();
                // Zigzag decoding: u = 3 gives 1 ^ −1 = −2, and u = 4 gives 2.
                case 6 -> { long u = r.varint(); v = (double)((u >>> 1) ^ -(u & 1)); }
                case 7 -> v = r.varint() != 0;
                default -> r.skip((int)(key & 7));
            }
        }
        return v;
    }

    /** Diagnostic : imprime les attributs bruts des POI ferroviaires (gares, entrées). */
    private static final boolean DEBUG_POI = Boolean.getBoolean("realworld.debugPoi");

    private static void feature(Reader r, String layer, List<String> keys, List<Object> values,
                                int extent, int z, int tx, int ty, Projection p, List<Osm.Feature> out,
                                TagMapper mapper) {
        // Absent fields leave id 0, type 0, and empty tags and geometry.
        long id = 0; int type = 0; int[] tags = new int[0]; int[] geom = new int[0];
        while (r.more()) {
            long key = r.varint(); int field = (int)(key >>> 3);
            switch (field) {
                case 1 -> id = r.varint();
                case 2 -> tags = r.packed();
                case 3 -> type = (int)r.varint();
                case 4 -> geom = r.packed();
                default -> r.skip((int)(key & 7));
            }
        }
        Map<String, Object> attrs = new HashMap<>();
        // tags holds key-index/value-index pairs into the layer tables. Pairs with an index past
        // the tables are dropped and an odd trailing entry is ignored. A key repeated later
        // overwrites the earlier value.
        for (int i = 0; i + 1 < tags.length; i += 2)
            if (tags[i] < keys.size() && tags[i + 1] < values.size()) attrs.put(keys.get(tags[i]), values.get(tags[i + 1]));
        // Printed only when the system property realworld.debugPoi is true.
        if (DEBUG_POI && layer.equals("poi") && ("railway".equals(attrs.get("class"))
                || "entrance".equals(attrs.get("class")) || String.valueOf(attrs.get("subclass")).contains("station")))
            System.out.println("[poi] " + attrs);
        Map<String, String> osm = mapper.map(layer, attrs, type);
        // A null mapping drops the feature before any geometry is decoded.
        if (osm == null) return;
        double n = 1 << z;
        // Décodage du flux de commandes -> anneaux (polygones) ou ligne (polyline).
        List<double[][]> parts = new ArrayList<>(); List<double[]> cur = null; int cx = 0, cy = 0;
        for (int i = 0; i < geom.length; ) {
            // A command integer holds the command id in its low 3 bits and a repeat count above
            // them; for example 9 = (1 << 3) | 1 is one MoveTo. Id 1 starts a part, 2 extends it,
            // and 7 closes a ring by repeating its first point. Each parameter pair is a zigzag
            // delta added to cx, cy, which carry over across commands and parts.
            int cmd = geom[i] & 7, count = geom[i] >>> 3; i++;
            if (cmd == 7) { if (cur != null && !cur.isEmpty()) cur.add(cur.get(0)); continue; }
            // The i + 1 bound stops at a truncated stream instead of reading past the array.
            for (int c = 0; c < count && i + 1 < geom.length; c++) {
                int dx = geom[i++], dy = geom[i++];
                cx += (dx >>> 1) ^ -(dx & 1); cy += (dy >>> 1) ^ -(dy & 1);
                // Each MoveTo flushes the current part and starts a new one, so every MoveTo
                // begins a separate ring or line.
                if (cmd == 1) { if (cur != null && cur.size() > 0) parts.add(cur.toArray(new double[0][])); cur = new ArrayList<>(); }
                // Tile-local cx/cy in 0..extent become a fraction of the tile, then lon/lat as in
                // fetchLines, then project x/z. Example: z = 14, tx = 8192 and cx = 0 give lon =
                // 8192/16384·360 − 180 = 0.
                double lon = (tx + cx / (double)extent) / n * 360 - 180;
                double yy = Math.PI * (1 - 2 * (ty + cy / (double)extent) / n);
                double lat = Math.toDegrees(Math.atan(Math.sinh(yy)));
                if (cur == null) cur = new ArrayList<>();
                // Raw tile coordinates are kept in slots 2 and 3 for the ring-orientation test;
                // strip removes them before a feature is stored.
                cur.add(new double[]{p.x(lon), p.z(lat), cx, cy});
            }
        }
        if (cur != null && cur.size() > 0) parts.add(cur.toArray(new double[0][]));

        if (type == 1) { // points
            // A multi-point becomes one node per point, all with the same id and the same tag map.
            for (double[][] pt : parts) for (double[] q : pt) { Osm.Feature f = new Osm.Feature("node", id, osm); f.point = new double[]{q[0], q[1]}; out.add(f); }
            return;
        }
        if (type == 2) { // lignes
            for (double[][] line : parts) {
                // A part with a single point is not a line and is skipped.
                if (line.length < 2) continue;
                // With a nonzero id every part of a multi-line gets that same id; with id 0 each
                // part gets its own geometry hash.
                Osm.Feature f = new Osm.Feature("way", stableId(line, id), osm);
                f.outers.add(strip(line)); out.add(f);
            }
            return;
        }
        // polygones : les anneaux d'aire non positive (calculée en coordonnées tuile) deviennent des trous.
        Osm.Feature f = null;
        for (double[][] ring : parts) {
            if (ring.length < 4) continue;
            double area = 0;
            // Shoelace sum over tile coordinates, which are the fields [2] and [3] kept while the
            // geometry is read. Because tile y grows downward, a positive sum marks an exterior ring under this
            // rule. A ring needs at least 4 points, that is, a triangle plus its repeated first
            // point.
            for (int k = 0; k + 1 < ring.length; k++) area += ring[k][2] * ring[k + 1][3] - ring[k + 1][2] * ring[k][3];
            // The first ring always opens a feature, even if its sum is not positive. Each later
            // positive ring opens another feature, and non-positive rings become holes of the most
            // recent one. Each feature gets its own copy of the tags.
            if (area > 0 || f == null) {
                f = new Osm.Feature("way", stableId(ring, id), new HashMap<>(osm));
                f.outers.add(strip(ring)); out.add(f);
            } else f.inners.add(strip(ring));
        }
    }

    /**
     * Keeps only the projected x and z of each point, dropping the tile coordinates.
     */
    private static double[][] strip(double[][] pts) {
        double[][] r = new double[pts.length][];
        for (int i = 0; i < pts.length; i++) r[i] = new double[]{pts[i][0], pts[i][1]};
        return r;
    }

    /** Identifiant de la feature, ou à défaut empreinte des premiers points de la géométrie. */
    private static long stableId(double[][] g, long id) {
        // A nonzero id is returned unchanged. Otherwise up to the first four points are hashed
        // with their coordinates multiplied by 4 and rounded, so points within the same quarter
        // unit hash alike. The sign bit is cleared, so the result is never negative.
        if (id != 0) return id;
        long h = 1125899906842597L;
        for (int i = 0; i < Math.min(4, g.length); i++) { h = 31 * h + Math.round(g[i][0] * 4); h = 31 * h + Math.round(g[i][1] * 4); }
        return h & 0x7FFFFFFFFFFFFFFFL;
    }

    private static String s(Map<String, Object> a, String k) {
        // Numbers are formatted by fmt, other values by toString, and an absent key gives null.
        Object v = a.get(k); return v == null ? null : v instanceof Double d ? fmt(d) : v.toString();
    }
    /**
     * Whole values print with no decimals: 12.0 gives "12" and 12.5 gives "12.5".
     */
    private static String fmt(double d) { return d == Math.rint(d) ? Long.toString((long)d) : Double.toString(d); }

    /** Schéma OpenMapTiles -> étiquettes OSM (null = feature ignorée). */
    static Map<String, String> toOsmTags(String layer, Map<String, Object> a, int type) {
        Map<String, String> t = new HashMap<>();
        // Absent attributes give null, and each case checks for it before use.
        String cls = s(a, "class"), sub = s(a, "subclass"), brunnel = s(a, "brunnel");
        switch (layer) {
            case "building" -> {
                if (Boolean.TRUE.equals(a.get("hide_3d"))) return null;
                t.put("building", "yes");
                // Le couple hauteur 5 / base 0 n'est pas reporté comme hauteur.
                Object rh = a.get("render_height");
                // A render_height that is not a Double is always reported as text. min_height is
                // set only when positive.
                if (rh != null && (!(rh instanceof Double d5) || d5 != 5.0
                        || !(a.get("render_min_height") instanceof Double m0) || m0 != 0.0))
                    t.put("height", s(a, "render_height"));
                Object mh = a.get("render_min_height");
                if (mh instanceof Double dm && dm > 0) t.put("min_height", fmt(dm));
                if (a.get("colour") != null) t.put("building:colour", s(a, "colour"));
            }
            case "transportation" -> {
                // tunnel, bridge and unpaved tags are set before the class check, but a missing or
                // unlisted class still drops the feature.
                if ("tunnel".equals(brunnel)) t.put("tunnel", "yes");
                if ("bridge".equals(brunnel)) t.put("bridge", "yes");
                if ("unpaved".equals(s(a, "surface"))) t.put("surface", "unpaved");
                if (cls == null) return null;
                switch (cls) {
                    case "motorway", "trunk", "primary", "secondary", "tertiary", "service", "track" ->
                        { t.put("highway", "true".equals(String.valueOf(a.get("ramp"))) || Objects.equals(a.get("ramp"), 1.0) ? cls + "_link" : cls);
                          if ("service".equals(cls) && a.get("service") != null) t.put("service", s(a, "service")); }
                    // Minor roads become residential unless their subclass is living_street.
                    case "minor" -> t.put("highway", "living_street".equals(sub) ? "living_street" : "residential");
                    // Path subclasses other than the five listed collapse to path.
                    case "path" -> t.put("highway", sub == null ? "path"
                            : switch (sub) { case "footway", "cycleway", "steps", "pedestrian", "bridleway" -> sub; default -> "path"; });
                    case "rail" -> t.put("railway", sub == null ? "rail" : sub);
                    case "transit" -> t.put("railway", sub == null ? "light_rail" : sub);
                    case "aerialway" -> t.put("aerialway", sub == null ? "cable_car" : sub);
                    // voies de bus : traitées comme des routes de service.
                    case "busway", "bus_guideway" -> t.put("highway", "service");
                    default -> { return null; }
                }
                // Polygons survive only for road classes and are marked area=yes; fetchLines then
                // leaves them unclipped.
                if (type == 3) {
                    if (!t.containsKey("highway")) return null;
                    t.put("area", "yes");
                }
                // The sign of oneway picks the direction: positive gives yes, negative gives -1,
                // and zero adds nothing.
                if (t.containsKey("highway") && a.get("oneway") instanceof Number ow && ow.intValue() != 0)
                    t.put("traffic:oneway", ow.intValue() > 0 ? "yes" : "-1");
                if (t.containsKey("railway") && a.get("layer") instanceof Number ly && ly.intValue() != 0)
                    t.put("layer", Integer.toString(ly.intValue()));
            }
            case "park" -> { if (type != 3) return null; t.put("leisure", "park"); }
            case "transportation_name" -> { // noms de rue
                // name:latin is preferred over name; only lines that have both a name and a class
                // are kept.
                Object nm = a.get("name:latin") != null ? a.get("name:latin") : a.get("name");
                if (type != 2 || nm == null || cls == null) return null;
                t.put("street:name", nm.toString()); t.put("street:class", cls);
            }
            case "housenumber" -> { // numéros de rue
                if (type != 1 || a.get("housenumber") == null) return null;
                t.put("addr:housenumber", s(a, "housenumber"));
            }
            case "place" -> { // villes, bourgs et villages nommés
                Object pn = a.get("name:latin") != null ? a.get("name:latin") : a.get("name");
                // Only point places of class city, town or village that carry a name are kept.
                if (type != 1 || pn == null || cls == null || !Set.of("city", "town", "village").contains(cls)) return null;
                t.put("place", cls); t.put("name", pn.toString());
            }
            // Landcover polygons only: the seven listed classes are mapped and the rest are
            // dropped.
            case "landcover" -> { if (cls == null || type != 3) return null;
                switch (cls) {
                    case "wood" -> t.put("natural", "wood");
                    case "grass" -> t.put("landuse", "grass");
                    case "farmland" -> t.put("landuse", "farmland");
                    case "sand" -> t.put("natural", "sand");
                    case "rock" -> t.put("natural", "bare_rock");
                    case "wetland" -> t.put("natural", "wetland");
                    case "ice" -> t.put("natural", "glacier");
                    default -> { return null; }
                } }
            case "landuse" -> { if (cls == null || type != 3) return null;
                switch (cls) {
                    case "residential", "suburb", "neighbourhood" -> t.put("landuse", "residential");
                    case "commercial", "retail", "industrial", "railway", "cemetery", "garages", "quarry", "construction" -> t.put("landuse", cls);
                    case "pitch" -> t.put("leisure", "pitch");
                    case "playground" -> t.put("leisure", "playground");
                    case "track" -> t.put("leisure", "track");
                    case "school", "kindergarten" -> t.put("amenity", "school");
                    // These grounds are rendered as grass rather than given their own landuse.
                    case "stadium", "university", "college", "hospital" -> t.put("landuse", "grass");
                    default -> { return null; }
                } }
            // Water in tunnels and non-polygon water are dropped. Swimming pools get leisure
            // instead of natural=water, and oceans also get water=ocean.
            case "water" -> { if ("tunnel".equals(brunnel) || type != 3) return null;
                if ("swimming_pool".equals(cls)) t.put("leisure", "swimming_pool"); else t.put("natural", "water");
                if ("ocean".equals(cls)) t.put("water", "ocean"); }
            case "waterway" -> { if ("tunnel".equals(brunnel) || type != 2 || cls == null) return null; t.put("waterway", cls); }
            // Runway and taxiway lines become roads that keep their aeroway class. Runway, taxiway
            // and apron polygons become areas. A helipad is kept with any geometry type.
            case "aeroway" -> { if (cls == null) return null;
                // Pistes et voies de circulation en lignes : rendues comme des routes ; les aires en polygones.
                if (type == 2 && (cls.equals("runway") || cls.equals("taxiway"))) {
                    t.put("highway", cls.equals("runway") ? "primary" : "service"); t.put("aeroway", cls);
                } else if (type == 3 && (cls.equals("runway") || cls.equals("taxiway") || cls.equals("apron")))
                    t.put("aeroway:area", cls);
                else if (cls.equals("helipad")) t.put("aeroway", "helipad");
                else return null; }
            case "poi" -> {
                // Only points with a class are kept, and the name is set before any test, so every
                // kept POI keeps its name. Each match below breaks out of the layer switch and
                // returns the tags at once, so the order of the tests decides which tagging
                // applies.
                if (type != 1 || cls == null) return null;
                Object pn = a.get("name:latin") != null ? a.get("name:latin") : a.get("name");
                if (pn != null) t.put("name", pn.toString());
                // Arrêts de bus.
                if (cls.equals("bus") && ("bus_stop".equals(sub) || sub == null)) { t.put("highway", "bus_stop"); break; }
                // Gares : stations, haltes et métro.
                if (cls.equals("railway") && ("station".equals(sub) || "halt".equals(sub) || "subway".equals(sub))) {
                    t.put("railway", "station"); if ("subway".equals(sub)) t.put("station", "subway"); break; }
                // Arrêts de tram, avec leur niveau s'il est non nul.
                if (cls.equals("railway") && "tram_stop".equals(sub)) {
                    t.put("railway", "tram_stop");
                    if (a.get("level") instanceof Number lv && lv.intValue() != 0) t.put("level", Integer.toString(lv.intValue()));
                    break; }
                // Entrées de métro ou de gare.
                if (("entrance".equals(cls) || "railway".equals(cls))
                        && ("subway_entrance".equals(sub) || "train_station_entrance".equals(sub))) {
                    t.put("railway", "subway_entrance"); break; }
                // Street-furniture classes map to a "street" value; null means not furniture, and
                // the POI goes on to the tests below.
                String street = switch (cls) { case "bicycle_parking", "bicycle_rental", "drinking_water", "recycling",
                        "waste_basket", "bollard" -> cls;
                    case "post" -> "post_box".equals(sub) ? "post_box" : null;
                    case "fuel" -> "charging_station".equals(sub) ? "charging_station" : "fuel";
                    case "toilets", "telephone", "atm" -> cls;
                    case "monument" -> "memorial";
                    case "harbor" -> "marina".equals(sub) ? "marina" : null;
                    case "information" -> "map".equals(sub) ? "info_map" : "board".equals(sub) ? "info_board" : null;
                    default -> null;
                };
                if (street != null) { t.put("street", street); break; }
                // Other post classes are dropped unless the subclass is post_office. That case
                // goes on to the shop list and is tagged shop=post_office.
                if ("post".equals(cls) && !"post_office".equals(sub)) return null;
                // market=yes is kept only if the class is in the list below; otherwise the POI is
                // dropped.
                if ("marketplace".equals(sub)) t.put("market", "yes");
                switch (cls) {
                    case "place_of_worship" -> t.put("amenity", "place_of_worship");
                    case "town_hall" -> t.put("amenity", "townhall");
                    case "school", "college", "university", "kindergarten" -> t.put("amenity", "school");
                    case "hospital" -> t.put("amenity", "clinic".equals(sub) ? "clinic" : "hospital");
                    case "fire_station" -> t.put("amenity", "fire_station");
                    case "police" -> t.put("amenity", "police");
                    // The shop tag takes the subclass, or the class when the subclass is missing,
                    // blank or the text "null".
                    case "shop", "grocery", "supermarket", "convenience", "clothing_store", "bakery", "butcher", "alcohol_shop", "beer", "books",
                            "furniture", "hardware", "jewelry", "mobile_phone", "optician", "pharmacy",
                            "florist", "car", "bicycle", "music", "stationery", "toys", "shoes",
                            "ice_cream", "cafe", "restaurant", "fast_food", "bar", "beer_garden",
                            "bank", "post", "laundry", "hairdresser", "gift", "art_gallery",
                            "cinema", "theatre", "hotel", "deli" -> t.put("shop", sub == null || sub.isBlank() || sub.equals("null") ? cls : sub);
                    default -> { return null; }
                }
            }
            default -> { return null; }
        }
        return t;
    }
}
