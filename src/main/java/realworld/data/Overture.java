/*
 * Loads Overture Maps buildings, parkings, road speed limits and shops from remote PMTiles v3
 * archives and turns them into Osm.Feature lists, then merges them with existing OSM features. A
 * tile lookup resolves the release once through url, reads and caches the archive header, walks
 * cached directories in tileBytes to find the tile's byte range, downloads it, and hands it to
 * VectorTiles.decode with a per-theme tag function that keeps or drops each feature. Each public
 * fetcher has its own failure timestamp and returns an empty list for two minutes after any error,
 * so callers never see an exception. The merge methods enrich, addParkings and addPlaces compare
 * Overture and OSM shapes through point-in-polygon tests, centroids and a 32-unit grid index. The
 * static caches are shared by all threads and bounded by access-order eviction, except the release
 * and headers, which stay for the life of the process.
 */
package realworld.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Donnees Overture Maps lues dans les fichiers PMTiles publies par Overture, par requetes
 * HTTP Range (en-tete et repertoires PMTiles v3, tuiles vectorielles).
 *
 * Themes utilises : buildings (empreintes, hauteurs, niveaux, toits), base (parkings),
 * transportation (limitations de vitesse) et places (commerces). Service tiers : en cas
 * d'echec la couche est simplement ignoree pendant deux minutes.
 *
 * enrich rattache aux empreintes OSM existantes les attributs detailles d'Overture sans
 * dupliquer l'empreinte (overture:roof=yes quand la forme du toit vient d'Overture), et
 * ajoute les batiments Overture absents d'OSM (overture:extra=yes).
 */
public final class Overture {
    /**
     * Holds only static helpers and caches, so no instance is ever created.
     */
    private Overture() {}

    /**
     * The catalog's "latest" field gives the release string used in every archive URL built by
     * url.
     */
    private static final String STAC = "https://stac.overturemaps.org/catalog.json";
    private static final String SERVICE = "Overture Maps";
    /**
     * Zoom level read for the buildings, transportation and places themes.
     */
    private static final int Z = 14;
    /**
     * Set on the first successful catalog lookup; no shown code clears it, so later calls reuse
     * that release.
     */
    private static volatile String release;
    /**
     * Epoch milliseconds before which fetch returns an empty list; any failure sets it 120 000 ms
     * ahead.
     */
    private static volatile long failedUntil;
    /**
     * Same pause as failedUntil, but for the base theme read by parkings, so one failing theme
     * does not block the others.
     */
    private static volatile long baseFailedUntil;

    /**
     * Builds the archive URL for a theme, fetching the catalog only while release is still
     * unknown. The release must consist only of digits, dots and hyphens before it is stored or
     * spliced into the path; anything else, or a missing field, raises UserError, which the public
     * fetchers turn into an empty result.
     */
    static String url(String theme) throws UserError {
        String rel = release;
        if (rel == null) {
            byte[] b = Http.getFresh(STAC, SERVICE, 24);
            rel = Json.str(Json.obj(Json.parse(new String(b, StandardCharsets.UTF_8))).get("latest"), null);
            // Rejecting other characters keeps the value from altering the URL path and stops a
            // bad catalog answer from being cached in release.
            if (rel == null || !rel.matches("[0-9.\\-]+")) {
                throw new UserError("Overture : version introuvable.", null);
            }
            release = rel;
        }
        return "https://tiles.overturemaps.org/" + rel + "/" + theme + ".pmtiles";
    }

    // --- Reseau PMTiles : en-tete + repertoires decompresses en cache ---

    private record Entry(long tileId, long offset, int length, int runLength) {}
    /**
     * Absolute byte offsets of the root directory, the leaf-directory area and the tile-data area,
     * plus the compression codes for directories and for tile data.
     */
    private record Header(long rootOff, int rootLen, long leafOff, long dataOff,
                          int internalComp, int tileComp) {}

    /**
     * One header per theme, never evicted; it only changes with a new release, which this class
     * does not pick up.
     */
    private static final Map<String, Header> HEADERS = new ConcurrentHashMap<>();
    /**
     * Access-order LinkedHashMap, so get also reorders entries; the synchronized wrapper is needed
     * because even reads mutate it. Keys are the theme name joined directly to the directory's
     * absolute offset, for example "buildings" and 1234 give "buildings1234".
     */
    private static final Map<String, Entry[]> DIRS = Collections.synchronizedMap(
        new LinkedHashMap<String, Overture.Entry[]>(64, 0.75f, true) {
            // Called after each put: once more than 64 directories are held, the least recently
            // used one is dropped.
            protected boolean removeEldestEntry(Map.Entry<String, Overture.Entry[]> e) { return size() > 64; }
        });

    /**
     * Reads the first 127 bytes of the archive, checks the "PMTiles" magic and the version byte 3,
     * and decodes the fields this class needs at the byte positions of the PMTiles v3 header. A
     * short response or wrong magic raises UserError instead of caching garbage.
     */
    private static Header header(String theme) throws UserError {
        Header h = HEADERS.get(theme);
        if (h != null) {
            return h;
        }
        byte[] b = Http.getRange(url(theme), 0, 127, SERVICE, true);
        if (b.length < 127 || !new String(b, 0, 7, StandardCharsets.US_ASCII).equals("PMTiles") || b[7] != 3) {
            throw new UserError("Overture : fichier PMTiles inattendu.", null);
        }
        // The root directory length is read as 64 bits but narrowed to int, since a single range
        // request is sized with an int.
        h = new Header(u64(b, 8), (int) u64(b, 16), u64(b, 40), u64(b, 56), b[97], b[98]);
        HEADERS.put(theme, h);
        return h;
    }

    /**
     * Little-endian 64-bit read: the loop starts at the highest byte and shifts it up, so byte o
     * ends least significant; bytes 01 02 00 00 00 00 00 00 give 0x0201 = 513.
     */
    private static long u64(byte[] b, int o) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (b[o + i] & 0xffL);
        }
        return v;
    }

    /**
     * Decodes one PMTiles directory, which stores its columns one after another: the entry count,
     * delta-coded tile ids, run lengths, byte lengths, then offsets. The decoded array is cached
     * under theme plus absolute offset, so the root and each leaf get their own entry.
     */
    private static Entry[] directory(String theme, long off, int len, int comp) throws UserError {
        Entry[] d = DIRS.get(theme + off);
        if (d != null) {
            return d;
        }
        byte[] raw = decompress(Http.getRange(url(theme), off, len, SERVICE, true), comp);
        int[] pos = {0};
        // First varint is the number of entries; every following column has exactly this many
        // values.
        int n = (int) varint(raw, pos);
        long[] ids = new long[n];
        long last = 0;
        // Tile ids are stored as differences from the previous id: deltas 5, 1, 3 become ids 5, 6,
        // 9.
        for (int i = 0; i < n; i++) {
            last += varint(raw, pos);
            ids[i] = last;
        }
        int[] runs = new int[n];
        int[] lens = new int[n];
        for (int i = 0; i < n; i++) {
            runs[i] = (int) varint(raw, pos);
        }
        for (int i = 0; i < n; i++) {
            lens[i] = (int) varint(raw, pos);
        }
        d = new Entry[n];
        for (int i = 0; i < n; i++) {
            long v = varint(raw, pos);
            // A stored offset of 0 after the first entry means the bytes follow the previous entry
            // directly; any other value is the offset plus one. With lengths 100 and 50 and stored
            // offsets 1 and 0, the offsets become 0 and 100.
            long o = v == 0 && i > 0 ? d[i - 1].offset + d[i - 1].length : v - 1;
            d[i] = new Entry(ids[i], o, lens[i], runs[i]);
        }
        DIRS.put(theme + off, d);
        return d;
    }

    /**
     * Unsigned LEB128 varint: each byte gives 7 low bits, and a set high bit means another byte
     * follows. Bytes 0xAC 0x02 give 44 + (2 << 7) = 300. The cursor is a one-element array so the
     * caller's position advances across calls.
     */
    private static long varint(byte[] b, int[] pos) {
        long r = 0;
        for (int shift = 0; ; shift += 7) {
            byte x = b[pos[0]++];
            r |= (long) (x & 0x7f) << shift;
            if ((x & 0x80) == 0) {
                return r;
            }
        }
    }

    /**
     * Only code 2 is gunzipped; a read error becomes UserError so the callers' failure handling
     * applies.
     */
    private static byte[] decompress(byte[] b, int comp) throws UserError {
        if (comp != 2) { // 2 = gzip ; toute autre valeur : donnees brutes
            return b;
        }
        try (var in = new GZIPInputStream(new ByteArrayInputStream(b))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UserError("Overture : données compressées illisibles.", e);
        }
    }

    /** tile_id PMTiles (ordre de Hilbert) pour z/x/y. */
    static long tileId(int z, long x, long y) {
        // acc counts every tile at lower zooms (1 + 4 + 16 + ... = sum of 4^t for t < z), so ids
        // at zoom z start right after them; at z = 14 that offset is (4^14 - 1) / 3.
        long acc = 0;
        for (int t = 0; t < z; t++) {
            acc += (1L << t) * (1L << t);
        }
        long d = 0;
        // Standard Hilbert-curve index: from the highest bit down, each level adds its quadrant
        // number times s squared. At z = 1, tile x = 1, y = 0 gives rx = 1, ry = 0, d = 3, and the
        // id is 1 + 3 = 4.
        for (long s = (1L << z) / 2; s > 0; s /= 2) {
            long rx = (x & s) > 0 ? 1 : 0;
            long ry = (y & s) > 0 ? 1 : 0;
            d += s * s * ((3 * rx) ^ ry);
            // Rotating and reflecting the lower quadrants keeps consecutive indices adjacent, as
            // the curve requires.
            if (ry == 0) {
                if (rx == 1) {
                    x = s - 1 - x;
                    y = s - 1 - y;
                }
                long t = x;
                x = y;
                y = t;
            }
        }
        return acc + d;
    }

    private static final int BASE_Z = 13; // niveau de zoom lu pour le theme base

    /** Tuile brute d'un theme : recherche dans l'arbre de repertoires. null = tuile vide. */
    static byte[] tileBytes(String theme, int z, int x, int y) throws UserError {
        // Walks from the root directory toward the tile: each level finds, by binary search, the
        // last entry whose tile id is not above the wanted id. An entry with run length 0 points
        // to a leaf directory, whose offset is relative to leafOff; any other entry covers the ids
        // [tileId, tileId + runLength), which all share the same data bytes.
        Header h = header(theme);
        long id = tileId(z, x, y);
        long off = h.rootOff;
        int len = h.rootLen;
        // At most four directory levels are followed; a deeper chain ends with null, as for a
        // missing tile.
        for (int depth = 0; depth < 4; depth++) {
            Entry[] dir = directory(theme, off, len, h.internalComp);
            // best stays -1 when the directory is empty or every entry id is above the wanted id,
            // and the tile is then absent.
            int lo = 0, hi = dir.length - 1, best = -1; // dernier id <= id
            while (lo <= hi) {
                int m = (lo + hi) >>> 1;
                if (dir[m].tileId <= id) {
                    best = m;
                    lo = m + 1;
                } else {
                    hi = m - 1;
                }
            }
            if (best < 0) {
                return null;
            }
            Entry e = dir[best];
            // Reading the leaf keeps the same search id; only the directory being searched
            // changes.
            if (e.runLength == 0) { // feuille
                off = h.leafOff + e.offset;
                len = e.length;
                continue;
            }
            // An entry with tileId 100 and runLength 3 covers ids 100 to 102, so id 103 is a gap
            // with no tile.
            if (id >= e.tileId + e.runLength) {
                return null;
            }
            // Tile offsets are relative to the data area; the tile is decompressed with the tile
            // compression code, not the directory one.
            return decompress(Http.getRange(url(theme), h.dataOff + e.offset, e.length, SERVICE, true), h.tileComp);
        }
        // Reached only when four levels never lead to a data entry.
        return null;
    }

    // --- Decodage d'une tuile mvt ---

    private static final Set<String> LAYERS = Set.of("building", "building_part");

    /**
     * Tag function for building tiles: only polygons (geometry type 3 in Mapbox Vector Tile) above
     * ground are kept; for any other feature it returns null. Overture attribute names are renamed
     * to OSM keys, and Overture-only ones get an "ov:" prefix that enrich reads later.
     */
    private static Map<String, String> tags(String layer, Map<String, Object> a, int type) {
        if (type != 3 || Boolean.TRUE.equals(a.get("is_underground"))) {
            return null;
        }
        Map<String, String> t = new HashMap<>();
        t.put("ov:layer", layer);
        put(t, "ov:id", a.get("id"));
        put(t, "ov:class", a.get("class"));
        put(t, "ov:sources", a.get("sources"));
        put(t, "height", a.get("height"));
        put(t, "min_height", a.get("min_height"));
        put(t, "building:levels", a.get("num_floors"));
        put(t, "roof:height", a.get("roof_height"));
        put(t, "roof:direction", a.get("roof_direction"));
        put(t, "roof:orientation", a.get("roof_orientation"));
        put(t, "roof:colour", a.get("roof_color"));
        put(t, "roof:material", a.get("roof_material"));
        put(t, "building:colour", a.get("facade_color"));
        put(t, "building:material", a.get("facade_material"));
        Object rs = a.get("roof_shape");
        // half_hipped becomes half-hipped and spherical becomes dome; every other value,
        // side_hipped included, is passed through unchanged.
        if (rs != null) { // separateur et vocabulaire OSM
            String s = switch (rs.toString()) {
                case "half_hipped" -> "half-hipped";
                case "side_hipped" -> "side_hipped";
                case "spherical" -> "dome";
                default -> rs.toString();
            };
            t.put("roof:shape", s);
        }
        return t;
    }

    /**
     * Skips null and blank values. Whole doubles lose their decimal part, so 12.0 becomes "12";
     * others keep two decimals with a dot under Locale.ROOT, so 3.14159 becomes "3.14". Any other
     * type is stored through toString.
     */
    private static void put(Map<String, String> t, String k, Object v) {
        if (v == null) {
            return;
        }
        if (v instanceof Double d) { // les nombres VectorTile arrivent en double
            t.put(k, d == Math.rint(d) ? Long.toString(d.longValue()) : String.format(Locale.ROOT, "%.2f", d));
        } else if (!v.toString().isBlank()) {
            t.put(k, v.toString());
        }
    }

    /**
     * Decoded building tiles, at most 24, evicted least recently used. The key includes the
     * projection because decoded coordinates depend on it.
     */
    private static final Map<String, List<Osm.Feature>> TILES = Collections.synchronizedMap(
        new LinkedHashMap<String, List<Osm.Feature>>(64, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, List<Osm.Feature>> e) { return size() > 24; }
        });
    /**
     * One monitor object per tile key, so only one thread downloads and decodes a given tile while
     * others wait for its result.
     */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    /**
     * Double-checked load: a lock-free cache read, then the per-key lock and a second read, so a
     * thread that waited finds the tile the first thread stored. Download or decode errors leave
     * nothing cached and propagate as UserError.
     */
    private static List<Osm.Feature> tile(int x, int y, Projection p) throws UserError {
        String key = x + "/" + y + "|" + p.lat0 + "|" + p.lon0 + "|" + p.nominalScale();
        List<Osm.Feature> f = TILES.get(key);
        if (f != null) {
            return f;
        }
        synchronized (LOCKS.computeIfAbsent(key, k -> new Object())) {
            f = TILES.get(key);
            if (f != null) {
                return f;
            }
            byte[] pbf = tileBytes("buildings", Z, x, y);
            try {
                // A missing tile caches an immutable empty list, so it is not requested again
                // while it stays in the cache.
                f = pbf == null ? List.of()
                    : Collections.unmodifiableList(VectorTiles.decode(pbf, Z, x, y, p, LAYERS, Overture::tags));
            } catch (RuntimeException e) {
                throw new UserError("Overture : tuile illisible.", e);
            }
            TILES.put(key, f);
            // The lock entry is dropped only after the tile is cached, so a later caller that
            // creates a fresh lock still finds the tile on its first read.
            LOCKS.remove(key);
            return f;
        }
    }

    // --- Theme base/infrastructure : parkings underground et parking ---

    private static final Map<String, List<Osm.Feature>> BASE_TILES = Collections.synchronizedMap(
        new LinkedHashMap<String, List<Osm.Feature>>(32, 0.75f, true) {
            // Keeps at most 12 decoded base tiles; unlike tile, several threads may decode the
            // same base tile at once, and the last put wins.
            protected boolean removeEldestEntry(Map.Entry<String, List<Osm.Feature>> e) { return size() > 12; }
        });

    /**
     * Keeps parking-entrance points and parking polygons from the infrastructure layer. OSM tags
     * carried in the JSON text source_tags are read first; the parking kind comes from them,
     * otherwise underground for entrances and surface for areas. A polygon with class parking,
     * source_tags {"parking":"multi-storey"} and level -1 ends as parking=underground.
     */
    private static Map<String, String> parkingTags(String layer, Map<String, Object> a, int type) {
        boolean entrance = type == 1 && "parking_entrance".equals(a.get("class"));
        if (!entrance && (type != 3 || !"parking".equals(a.get("class")))) {
            return null;
        }
        Map<String, String> src = new HashMap<>();
        // Only a string that begins with "{" is parsed; a parse error leaves src empty and the
        // defaults apply.
        if (a.get("source_tags") instanceof String s && s.startsWith("{")) {
            try {
                for (Map.Entry<String, Object> e : Json.obj(Json.parse(s)).entrySet()) {
                    if (e.getValue() != null) {
                        src.put(e.getKey(), e.getValue().toString());
                    }
                }
            } catch (RuntimeException ignored) { // source_tags illisible : ignore
            }
        }
        String kind = src.getOrDefault("parking", entrance ? "underground" : "surface");
        // is_underground ou niveau negatif : traite comme souterrain
        if (Boolean.TRUE.equals(a.get("is_underground")) || a.get("level") instanceof Double l && l < 0) {
            kind = "underground";
        }
        // Returning null drops rooftop and boat parkings entirely rather than tagging them.
        if (kind.equals("rooftop") || kind.equals("boat")) { // non retenus
            return null;
        }
        Map<String, String> t = new HashMap<>();
        t.put("amenity", entrance ? "parking_entrance" : "parking");
        t.put("parking", kind);
        // A surface from source_tags takes precedence over Overture's own surface attribute.
        String surf = src.get("surface") != null ? src.get("surface")
            : a.get("surface") == null ? null : a.get("surface").toString();
        if (surf != null) {
            t.put("surface", surf);
        }
        if (src.get("access") != null) {
            t.put("access", src.get("access"));
        }
        t.put("overture:parking", "yes");
        return t;
    }

    /** Parkings d'Overture de la zone (z13), dedoublonnes par id et premier point entre
     *  tuiles. Service tiers : toute erreur donne [] (la couche est simplement ignoree). */
    public static List<Osm.Feature> parkings(double south, double west, double north, double east, Projection p) {
        // Returns at once while the base theme is paused after a failure.
        if (System.currentTimeMillis() < baseFailedUntil) {
            return List.of();
        }
        try {
            // Tile columns at zoom 13 grow linearly with longitude: west = 2.35 with n = 8192
            // gives floor(182.35 / 360 * 8192) = 4149. Rows grow southwards, so the north edge
            // gives the first row.
            int n = 1 << BASE_Z;
            int x0 = (int) Math.floor((west + 180.0) / 360.0 * n);
            int x1 = (int) Math.floor((east + 180.0) / 360.0 * n);
            int y0 = tileY(north, n), y1 = tileY(south, n);
            List<Osm.Feature> out = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    // floorMod wraps columns across the antimeridian; rows are used unwrapped.
                    int tx = Math.floorMod(x, n);
                    int ty = y;
                    // The cache key includes the projection parameters, since decoded coordinates
                    // differ per projection.
                    String key = tx + "/" + ty + "|" + p.lat0 + "|" + p.lon0 + "|" + p.nominalScale();
                    List<Osm.Feature> f = BASE_TILES.get(key);
                    if (f == null) {
                        byte[] pbf = tileBytes("base", BASE_Z, tx, ty);
                        f = pbf == null ? List.of()
                            : VectorTiles.decode(pbf, BASE_Z, tx, ty, p,
                                Set.of("infrastructure"), Overture::parkingTags);
                        BASE_TILES.put(key, f);
                    }
                    for (Osm.Feature g : f) { // une feature peut apparaitre dans plusieurs tuiles
                        // A point feature is keyed by its point, an area by the first vertex of
                        // its first outer ring.
                        double[] q = g.point != null ? g.point : g.outers.get(0)[0];
                        // A copy counts as a duplicate only when its id and its key point, rounded
                        // to whole units, both match one already kept.
                        if (ids.add(g.id + ":" + Math.round(q[0]) + "," + Math.round(q[1]))) {
                            out.add(g);
                        }
                    }
                }
            }
            return out;
        } catch (UserError | RuntimeException e) {
            // Any failure, including one in a single tile, discards the whole result and pauses
            // the base theme for two minutes.
            baseFailedUntil = System.currentTimeMillis() + 120_000;
            return List.of();
        }
    }

    /**
     * Web Mercator row: floor((1 - ln(tan φ + sec φ) / π) / 2 * n); the equator gives n / 2, which
     * is 4096 at zoom 13.
     */
    private static int tileY(double lat, int n) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
    }

    /** Ajoute les parkings d'Overture qu'OSM n'a pas : les points et parking=underground
     *  passent toujours ; une surface est ecartee si son centroide tombe dans un parking
     *  OSM (amenity=parking ferme) ou si elle contient le centroide de l'un d'eux. */
    public static List<Osm.Feature> addParkings(List<Osm.Feature> feats, List<Osm.Feature> parkings) {
        if (parkings.isEmpty()) {
            return feats;
        }
        // Only closed OSM amenity=parking areas can make an Overture parking surface a duplicate.
        List<Osm.Feature> known = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.is("amenity", "parking") && f.isClosed()) {
                known.add(f);
            }
        }
        Grid grid = new Grid(known);
        List<Osm.Feature> out = new ArrayList<>(feats);
        for (Osm.Feature pk : parkings) {
            // Entrances and underground parkings are added without any overlap test.
            if (pk.point != null || pk.is("parking", "underground")) {
                out.add(pk);
                continue;
            }
            // Open Overture rings have no centroid to test and are dropped.
            if (!pk.isClosed()) {
                continue;
            }
            // Centroid of the first outer ring only; holes and other rings do not move it.
            double[] c = centroid(pk.outers.get(0));
            boolean dup = false;
            // grid.at returns only the OSM parkings whose bounding box touches the centroid's
            // 32-unit cell, and contains makes the exact test.
            for (Osm.Feature k : grid.at(c[0], c[1])) { // centroide dans un parking OSM
                if (contains(k, c[0], c[1])) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                // near collects OSM parkings from every cell under this parking's bounding box,
                // catching a small OSM parking inside a larger Overture one.
                for (Osm.Feature k : grid.near(pk)) { // et inversement : parking OSM dans celui-ci
                    double[] ck = centroid(k.outers.get(0));
                    if (contains(pk, ck[0], ck[1])) {
                        dup = true;
                        break;
                    }
                }
            }
            if (!dup) {
                out.add(pk);
            }
        }
        return out;
    }

    // --- Assemblage multi-tuiles ---

    /**
     * Empreintes de batiments d'Overture de la zone. Service tiers : toute erreur
     * donne [] (la couche est simplement ignoree).
     */
    public static List<Osm.Feature> fetch(double south, double west, double north, double east, Projection p) {
        if (System.currentTimeMillis() < failedUntil) {
            return List.of();
        }
        try {
            // Column count at zoom 14, used to wrap columns across the antimeridian.
            int n = 1 << Z;
            int x0 = VectorTiles.tx(west), x1 = VectorTiles.tx(east);
            int y0 = VectorTiles.ty(north), y1 = VectorTiles.ty(south);
            List<Osm.Feature> all = new ArrayList<>();
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    // Each tile comes from the shared cache or is loaded once under its key's
                    // lock.
                    all.addAll(tile(Math.floorMod(x, n), y, p));
                }
            }
            // Results of neighbouring tiles are concatenated without removing duplicates; enrich
            // later keeps one copy per id.
            return all;
        } catch (UserError | RuntimeException e) {
            failedUntil = System.currentTimeMillis() + 120_000; // pause de deux minutes avant de retenter
            return List.of();
        }
    }

    // --- Limitations de vitesse : tuile transportation, niveau routes seulement ---

    private static final Map<String, List<Osm.Feature>> SPEED_TILES = Collections.synchronizedMap(
        new LinkedHashMap<String, List<Osm.Feature>>(16, 0.75f, true) {
            // Keeps at most 6 decoded transportation tiles, evicted least recently used.
            protected boolean removeEldestEntry(Map.Entry<String, List<Osm.Feature>> e) { return size() > 6; }
        });
    /**
     * Pause timestamp for speedLimits, set 120 s ahead on any failure.
     */
    private static volatile long speedFailedUntil;

    /**
     * Finds the first "primary" string in a JSON text, allowing escaped characters, and returns it
     * still escaped: {"primary":"bakery","alternate":[]} gives bakery.
     */
    private static final Pattern PRIMARY =
        Pattern.compile("\"primary\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    // Categories Overture qui ne sont pas la chaussee vehicule
    private static final Set<String> NOT_ROADS = Set.of(
        "footway", "cycleway", "path", "steps", "pedestrian", "bridleway", "track");

    /** Premiere limitation sans condition d'un segment de route -> tag maxspeed OSM. */
    private static Map<String, String> speedTags(String layer, Map<String, Object> a, int type) {
        // Tag function for transportation segments: only lines (type 2) with subtype road and a
        // speed_limits attribute are read. The first rule with no "when" or "between" and a
        // max_speed value from 5 to 150 becomes maxspeed, rounded: 49.6 gives 50. The unit is mph
        // only when stated as mph, otherwise km/h.
        if (type != 2 || !"road".equals(a.get("subtype")) || a.get("speed_limits") == null) {
            return null;
        }
        var cls = a.get("class");
        if (cls != null && NOT_ROADS.contains(cls.toString())) {
            return null;
        }
        try {
            for (Object o : Json.arr(Json.parse(a.get("speed_limits").toString()))) {
                Map<String, Object> rule = Json.obj(o);
                if (rule.get("when") != null || rule.get("between") != null) {
                    continue; // horaires/portees non projetables dans un tag OSM simple
                }
                Object ms = rule.get("max_speed");
                if (ms == null) {
                    continue;
                }
                Map<String, Object> m = Json.obj(ms);
                // A missing value reads as 0 and is skipped by the range check below.
                double v = Json.num(m.get("value"), 0);
                if (v < 5 || v > 150) {
                    continue; // valeur absente ou aberrante
                }
                Map<String, String> t = new HashMap<>();
                t.put("maxspeed", Long.toString(Math.round(v)));
                t.put("maxspeed:unit", "mph".equals(Json.str(m.get("unit"), "km/h")) ? "mph" : "km/h");
                if (cls != null) {
                    t.put("ov:class", cls.toString());
                }
                return t;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Limitations de vitesse sur la zone (segments de route). Service tiers : toute
     * erreur donne []. Zone de plus de 4 tuiles : []. */
    public static List<Osm.Feature> speedLimits(double south, double west, double north, double east, Projection p) {
        // Returns at once while speed limits are paused after a failure.
        if (System.currentTimeMillis() < speedFailedUntil) {
            return List.of();
        }
        try {
            int n = 1 << Z;
            int x0 = VectorTiles.tx(west), x1 = VectorTiles.tx(east);
            int y0 = VectorTiles.ty(north), y1 = VectorTiles.ty(south);
            // More than four tiles, for example a 3 by 2 block, returns an empty list without
            // setting the failure pause.
            if ((x1 - x0 + 1) * (y1 - y0 + 1) > 4) {
                return List.of();
            }
            List<Osm.Feature> all = new ArrayList<>();
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    int tx = Math.floorMod(x, n);
                    // The key includes the projection so a cached tile is reused only with the
                    // same coordinates.
                    String key = tx + "/" + y + "|" + p.lat0 + "|" + p.lon0 + "|" + p.nominalScale();
                    List<Osm.Feature> f = SPEED_TILES.get(key);
                    if (f == null) {
                        byte[] pbf = tileBytes("transportation", Z, tx, y);
                        f = pbf == null ? List.of()
                            : VectorTiles.decode(pbf, Z, tx, y, p, Set.of("segment"), Overture::speedTags);
                        SPEED_TILES.put(key, f);
                    }
                    all.addAll(f);
                }
            }
            return all;
        } catch (UserError | RuntimeException e) {
            speedFailedUntil = System.currentTimeMillis() + 120_000;
            return List.of();
        }
    }

    // --- Commerces : POI (place) Overture -> tag shop OSM ---

    /** Categorie Overture (taxonomy primary) -> valeur du tag shop OSM.
     *  null = categorie non retenue. */
    static String shopType(String c) {
        // Explicit categories are matched first, so burger_restaurant gives fast_food before the
        // suffix rule runs. Any other name ending in _restaurant, such as thai_restaurant, gives
        // restaurant; names ending in clothing_store or the three fashion names give clothes;
        // anything else gives null.
        if (c == null) {
            return null;
        }
        return switch (c) {
            case "fast_food_restaurant", "burger_restaurant", "sandwich_shop", "hot_dog_restaurant",
                 "chicken_restaurant" -> "fast_food";
            case "restaurant" -> "restaurant";
            case "cafe", "coffee_shop", "tea_room", "bubble_tea_shop" -> "cafe";
            case "bar", "cocktail_bar", "wine_bar", "pub", "sports_bar", "beer_bar", "brewery" -> "bar";
            case "ice_cream_shop", "frozen_yogurt_shop" -> "ice_cream";
            case "bakery" -> "bakery";
            case "chocolatier", "candy_store" -> "chocolate";
            case "butcher_shop" -> "butcher";
            case "deli" -> "deli";
            case "cheese_shop" -> "cheese";
            case "seafood_market" -> "seafood";
            case "grocery_store", "convenience_store" -> "convenience";
            case "supermarket" -> "supermarket";
            case "liquor_store", "wine_shop", "beer_wine_and_spirits" -> "alcohol";
            case "shoe_store" -> "shoes";
            case "jewelry_store" -> "jewelry";
            case "eyewear_store", "optician", "optometrist" -> "optician";
            case "cosmetics_and_fragrance_store", "beauty_supply_store" -> "cosmetics";
            case "hair_salon", "barber" -> "hairdresser";
            case "beauty_salon", "nail_salon" -> "beauty";
            case "furniture_store" -> "furniture";
            case "home_goods_store" -> "houseware";
            case "bookstore" -> "books";
            case "flowers_and_gifts_store", "florist" -> "florist";
            case "gift_shop", "souvenir_store" -> "gift";
            case "antique_store" -> "antiques";
            case "electronics_store", "computer_store" -> "electronics";
            case "mobile_phone_store" -> "mobile_phone";
            case "arts_crafts_and_hobby_store" -> "craft";
            case "toy_store" -> "toys";
            case "sporting_goods_store" -> "sports";
            case "pet_store" -> "pet";
            case "hardware_store" -> "hardware";
            case "bicycle_shop" -> "bicycle";
            case "tobacco_shop" -> "tobacco";
            case "department_store" -> "department_store";
            case "second_hand_store", "thrift_store", "used_clothing_store" -> "second_hand";
            case "music_store" -> "music";
            case "office_supplies_store", "stationery_store" -> "stationery";
            case "laundromat" -> "laundry";
            case "dry_cleaning" -> "dry_cleaning";
            case "pharmacy", "drugstore" -> "pharmacy";
            case "bank", "bank_or_credit_union", "credit_union" -> "bank";
            case "post_office" -> "post_office";
            case "travel_agent" -> "travel_agency";
            case "real_estate_agent" -> "estate_agent";
            case "insurance_agency" -> "insurance";
            case "employment_agency" -> "employment_agency";
            case "notary_public" -> "notary";
            case "hotel" -> "hotel";
            default -> c.endsWith("_restaurant") ? "restaurant"
                : (c.endsWith("clothing_store") || c.equals("fashion_boutique")
                || c.equals("fashion_and_apparel_store") || c.equals("fashion_accessories_store"))
                ? "clothes" : null;
        };
    }

    /**
     * Accepts any object, reads its toString form and returns the first primary string, or null
     * when there is none.
     */
    private static String primary(Object json) {
        if (json == null) {
            return null;
        }
        Matcher m = PRIMARY.matcher(json.toString());
        return m.find() ? m.group(1) : null;
    }

    private static final int MAX_PLACE_TILES = 16; // plafond de tuiles par requete

    private static Map<String, String> placeTags(String layer, Map<String, Object> a, int type) {
        if (type != 1) {
            return null;
        }
        Object status = a.get("operating_status");
        if (status != null && !"open".equals(status.toString())) {
            return null; // ferme = exclu ; nul traite comme ouvert
        }
        if (Json.num(a.get("confidence"), 0) < 0.7) {
            return null;
        }
        String shop = shopType(primary(a.get("taxonomy")));
        if (shop == null) {
            return null;
        }
        String name = a.get("@name") != null ? a.get("@name").toString() : primary(a.get("names"));
        if (name == null || name.isBlank()) {
            return null;
        }
        Map<String, String> t = new HashMap<>();
        t.put("shop", shop);
        t.put("name", name);
        t.put("overture:place", "yes");
        return t;
    }

    /** Commerces Overture de la zone en points OSM. Service tiers : toute erreur
     * donne []. Zone de plus de MAX_PLACE_TILES tuiles : []. */
    public static List<Osm.Feature> places(double south, double west, double north, double east, Projection p) {
        // Unlike fetch and speedLimits, places keeps no tile cache, so each call downloads its
        // tiles again.
        if (System.currentTimeMillis() < placesFailedUntil) {
            return List.of();
        }
        try {
            int n = 1 << Z;
            int x0 = VectorTiles.tx(west), x1 = VectorTiles.tx(east);
            int y0 = VectorTiles.ty(north), y1 = VectorTiles.ty(south);
            // Requests covering more than 16 tiles return an empty list without setting the
            // failure pause.
            if ((x1 - x0 + 1) * (y1 - y0 + 1) > MAX_PLACE_TILES) {
                return List.of();
            }
            List<Osm.Feature> all = new ArrayList<>();
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    int tx = Math.floorMod(x, n);
                    byte[] pbf = tileBytes("places", Z, tx, y);
                    if (pbf == null) {
                        continue;
                    }
                    for (Osm.Feature f : VectorTiles.decode(pbf, Z, tx, y, p, Set.of("place"),
                            Overture::placeTags)) {
                        // Only point features are kept; anything else from decoding is skipped.
                        if (f.point == null) {
                            continue;
                        }
                        // filtre au cadre exact de la demande
                        double lat = p.lat(f.point[1]), lon = p.lon(f.point[0]);
                        // Tiles extend beyond the requested box, so each point is converted back
                        // to latitude and longitude and kept only inside the inclusive bounds.
                        if (lat >= south && lat <= north && lon >= west && lon <= east) {
                            all.add(f);
                        }
                    }
                }
            }
            return all;
        } catch (UserError | RuntimeException e) {
            placesFailedUntil = System.currentTimeMillis() + 120_000;
            return List.of();
        }
    }

    /**
     * Pause timestamp for places, set 120 s ahead on any failure.
     */
    private static volatile long placesFailedUntil;

    /** Complete des commerces Overture quand OSM en compte trop peu (au moins 15
     * batiments et moins d'un commerce pour 10). Dedoublonnage : rayon de 20 blocs
     * autour de chaque commerce connu, cle nom-cellule pour les doublons inter-tuiles.
     * 60 ajouts au plus. */
    public static List<Osm.Feature> addPlaces(List<Osm.Feature> feats, double south, double west,
                                              double north, double east, Projection p, double blocksPerM) {
        // Counts OSM shop points and building shapes, meaning features with a building tag and no
        // point.
        int shops = 0, buildings = 0;
        List<double[]> known = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (f.point != null && f.has("shop")) {
                shops++;
                known.add(f.point);
            } else if (f.has("building") && f.point == null) {
                buildings++;
            }
        }
        // With 40 buildings, 3 shops give 30 < 40 and Overture shops are fetched; 4 shops give 40,
        // and the list is returned unchanged.
        if (buildings < 15 || shops * 10 >= buildings) {
            return feats; // zone vide ou deja dotee de commerces : on ne touche pas
        }
        List<Osm.Feature> extra = places(south, west, north, east, p);
        if (extra.isEmpty()) {
            return feats;
        }
        // Duplicate radius in projected units: with blocksPerM = 1 it is 20.
        double r = 20 * blocksPerM;
        List<Osm.Feature> out = new ArrayList<>(feats);
        Set<String> names = new HashSet<>();
        int added = 0;
        for (Osm.Feature f : extra) {
            if (added >= 60 || f.point == null) {
                break; // plafond
            }
            boolean dup = false;
            for (double[] k : known) {
                // Any known shop closer than r makes this place a duplicate.
                if (Math.hypot(k[0] - f.point[0], k[1] - f.point[1]) < r) {
                    dup = true;
                    break;
                }
            }
            // Name plus the point rounded to a grid of size r: with r = 20, point (105, -31) gives
            // cells 5 and -2, so the same name in the same cell from another tile is skipped.
            if (dup || !names.add(f.tag("name") + "@" + Math.round(f.point[0] / r)
                    + "," + Math.round(f.point[1] / r))) {
                continue;
            }
            out.add(f);
            // An added place also blocks later places within r of it.
            known.add(f.point);
            added++;
        }
        return out;
    }

    // --- Fusion (enrich) dans un jeu d'attributs OSM ---

    private static final String[] COPY = {
        "roof:shape", "roof:height", "roof:direction", "roof:orientation", "roof:colour", "roof:material",
        "building:colour", "building:material", "building:levels", "min_height"
    };

    /** Rattache aux batiments OSM les attributs Overture correspondants et ajoute les
     *  batiments Overture absents d'OSM. */
    public static List<Osm.Feature> enrich(List<Osm.Feature> feats, List<Osm.Feature> ov, double blocksPerM) {
        // Each closed OSM building is matched with an Overture footprint that contains its
        // centroid and has an area 0.4 to 2.5 times its own. The score 1 / (1 + |ln r|) is 1 for
        // equal areas and about 0.59 at ratio 2 or 0.5; the highest score wins. Overture values
        // only fill keys the OSM building lacks, and unmatched Overture buildings are added later
        // under the area and overlap tests below.
        if (ov.isEmpty()) {
            return feats;
        }
        Grid ovGrid = new Grid(ov);
        List<Osm.Feature> out = new ArrayList<>(feats.size() + 64);
        List<Osm.Feature> osmBuildings = new ArrayList<>();
        for (Osm.Feature f : feats) {
            if (!f.has("building") || !f.isClosed()) {
                out.add(f);
                continue;
            }
            double[] c = centroid(f.outers.get(0));
            double area = Math.abs(Raster.area(f.outers.get(0)));
            Osm.Feature best = null;
            double bestScore = 0;
            for (Osm.Feature o : ovGrid.at(c[0], c[1])) {
                if (!contains(o, c[0], c[1])) {
                    continue;
                }
                // Math.max(1, area) keeps the ratio finite when an OSM ring has near-zero area.
                double r = Math.abs(Raster.area(o.outers.get(0))) / Math.max(1, area);
                if (r < 0.4 || r > 2.5) {
                    continue; // aires trop differentes : pas le meme batiment
                }
                double score = 1 / (1 + Math.abs(Math.log(r)));
                if (score > bestScore) {
                    bestScore = score;
                    best = o;
                }
            }
            if (best == null) {
                out.add(f);
                osmBuildings.add(f);
                continue;
            }
            // The match is applied to a copy, so the input feature is not changed, and existing
            // OSM tags always win.
            Osm.Feature g = f.copy();
            for (String k : COPY) {
                String v = best.tag(k);
                if (v != null && !g.has(k)) {
                    g.tags.put(k, v);
                }
            }
            if (best.has("roof:shape")) { // forme de toit fournie par Overture
                g.tags.put("overture:roof", "yes");
            }
            if (!g.has("height") && best.has("height")) {
                g.tags.put("height", best.tag("height"));
            }
            String cls = best.tag("ov:class");
            // Only a building-layer match, not a building_part, may replace building=yes with its
            // class.
            if (cls != null && "yes".equals(g.tag("building")) && "building".equals(best.tag("ov:layer"))) {
                g.tags.put("building", cls); // type reel au lieu de "yes"
            }
            out.add(g);
            osmBuildings.add(g);
        }
        // Batiments Overture absents d'OSM (couche building, hors source OSM) :
        // au-dessus d'une aire minimale, sans recouvrement OSM, dedoublonnes par id
        Grid osmGrid = new Grid(osmBuildings);
        Map<String, Osm.Feature> extra = new HashMap<>();
        // Area floor in projected units squared: blocksPerM = 2 gives 15 * 2 * 2 = 60.
        double minArea = 15 * blocksPerM * blocksPerM;
        for (Osm.Feature o : ov) {
            if (!"building".equals(o.tag("ov:layer"))) {
                continue;
            }
            String src = o.tag("ov:sources");
            if (src == null || src.contains("OpenStreetMap")) {
                continue; // deja dans OSM
            }
            double area = Math.abs(Raster.area(o.outers.get(0)));
            if (area < minArea) {
                continue;
            }
            double[] c = centroid(o.outers.get(0));
            boolean clash = false;
            for (Osm.Feature b : osmGrid.at(c[0], c[1])) {
                if (contains(b, c[0], c[1])) {
                    clash = true;
                    break;
                }
            }
            if (!clash) {
                for (Osm.Feature b : osmGrid.near(o)) {
                    double[] cb = centroid(b.outers.get(0));
                    if (contains(o, cb[0], cb[1])) {
                        clash = true; // un batiment OSM se trouve dans celui-ci
                        break;
                    }
                }
            }
            if (clash) {
                continue;
            }
            // Falls back to the feature id when no Overture id was tagged.
            String id = o.tag("ov:id") == null ? Long.toString(o.id) : o.tag("ov:id");
            Osm.Feature prev = extra.get(id);
            // A later copy replaces a stored one only when strictly larger; with equal areas the
            // first one stays.
            if (prev != null && !(Math.abs(Raster.area(prev.outers.get(0))) < area)) {
                continue; // meme id vu dans plusieurs tuiles : garder la plus grande
            }
            extra.put(id, o);
        }
        for (Osm.Feature o : extra.values()) {
            Osm.Feature g = o.copy();
            // The class becomes the building value, or yes when Overture gives none.
            g.tags.put("building", o.tag("ov:class") == null ? "yes" : o.tag("ov:class"));
            g.tags.put("overture:extra", "yes");
            out.add(g);
        }
        return out;
    }

    /** Centroide d'un anneau (aire via formule du lacet). */
    static double[] centroid(double[][] r) {
        // Shoelace centroid over consecutive vertex pairs; no edge from the last vertex back to
        // the first is added, so the ring is expected to repeat its first point at the end. The
        // square (0,0), (2,0), (2,2), (0,2), (0,0) gives a = 8 and centroid (1, 1). A near-zero
        // area returns the first vertex.
        double a = 0, cx = 0, cz = 0;
        for (int i = 0; i + 1 < r.length; i++) {
            double k = r[i][0] * r[i + 1][1] - r[i + 1][0] * r[i][1];
            a += k;
            cx += (r[i][0] + r[i + 1][0]) * k;
            cz += (r[i][1] + r[i + 1][1]) * k;
        }
        if (Math.abs(a) < 1e-9) {
            return new double[]{r[0][0], r[0][1]};
        }
        return new double[]{cx / (3 * a), cz / (3 * a)};
    }

    /**
     * The point is inside when it lies in an odd number of outer rings and in none of the inner
     * rings.
     */
    static boolean contains(Osm.Feature f, double x, double z) {
        boolean in = false;
        for (double[][] r : f.outers) {
            if (inRing(r, x, z)) {
                in = !in;
            }
        }
        if (!in) {
            return false;
        }
        for (double[][] r : f.inners) {
            if (inRing(r, x, z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Even-odd ray cast towards +x: an edge counts only when its ends lie on opposite sides of z.
     * That condition also rules out horizontal edges, so the division never divides by zero.
     */
    private static boolean inRing(double[][] r, double x, double z) {
        boolean in = false;
        for (int i = 0, j = r.length - 1; i < r.length; j = i++) {
            if ((r[i][1] > z) != (r[j][1] > z)
                && x < (r[j][0] - r[i][0]) * (z - r[i][1]) / (r[j][1] - r[i][1]) + r[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    /** Index de grille plat par bboxes d'empreintes. */
    private static final class Grid {
        /**
         * Cells are keyed by packed cell coordinates; a feature is listed in every cell its
         * outer-ring bounding box touches.
         */
        final Map<Long, List<Osm.Feature>> cells = new HashMap<>();

        Grid(List<Osm.Feature> fs) {
            for (Osm.Feature f : fs) {
                // Features with no outer ring have no bounding box and are left out of the index.
                if (f.outers.isEmpty()) {
                    continue;
                }
                double[] bb = bbox(f);
                for (int cx = cell(bb[0]); cx <= cell(bb[2]); cx++) {
                    for (int cz = cell(bb[1]); cz <= cell(bb[3]); cz++) {
                        cells.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(f);
                    }
                }
            }
        }

        /**
         * 32-unit cells; floor keeps negatives right, so -1 falls in cell -1, not 0.
         */
        static int cell(double v) {
            return (int) Math.floor(v / 32);
        }

        /**
         * x in the high 32 bits and z as an unsigned low 32 bits: (1, -1) gives
         * 0x00000001FFFFFFFF.
         */
        static long key(int x, int z) {
            return ((long) x << 32) ^ (z & 0xffffffffL);
        }

        /**
         * Looks up only the single cell holding the point.
         */
        List<Osm.Feature> at(double x, double z) {
            return cells.getOrDefault(key(cell(x), cell(z)), List.of());
        }

        /** Empreintes des cellules couvertes par la bbox de f. */
        List<Osm.Feature> near(Osm.Feature f) {
            // The LinkedHashSet removes features listed in several of the covered cells and keeps
            // first-seen order.
            double[] bb = bbox(f);
            Set<Osm.Feature> s = new LinkedHashSet<>();
            for (int cx = cell(bb[0]); cx <= cell(bb[2]); cx++) {
                for (int cz = cell(bb[1]); cz <= cell(bb[3]); cz++) {
                    s.addAll(cells.getOrDefault(key(cx, cz), List.of()));
                }
            }
            return new ArrayList<>(s);
        }

        /**
         * Bounding box of the first outer ring as {minX, minZ, maxX, maxZ}; other rings are
         * ignored.
         */
        static double[] bbox(Osm.Feature f) {
            double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (double[] p : f.outers.get(0)) {
                b[0] = Math.min(b[0], p[0]);
                b[1] = Math.min(b[1], p[1]);
                b[2] = Math.max(b[2], p[0]);
                b[3] = Math.max(b[3], p[1]);
            }
            return b;
        }
    }
}
