package realworld.data;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleConsumer;

import javax.imageio.ImageIO;

import realworld.geo.Countries;
import realworld.geo.Projection;
import realworld.util.Http;
import realworld.util.UserError;

/**
 * Altitude via les tuiles « Terrarium » (PNG, AWS), décodées en
 * RGB : hauteur = (R*256 + G + B/256) - 32768. Les tuiles sont mises en
 * cache et l'altitude s'interpole bilinéairement.
 */
public final class Elevation {
    /** URL modèle des tuiles Terrarium. */
    public static final String URL = "https://s3.amazonaws.com/elevation-tiles-prod/terrarium/%d/%d/%d.png";

    private static final int MAX_TILES = 128;
    private final int zoom;
    /**
     * This is an access-order LinkedHashMap, so iteration starts at the least recently used tile
     * and the eviction loop below is an LRU. Even get() reorders it, which is why every access is
     * under synchronized (tiles).
     */
    private final Map<Long, float[]> tiles = new LinkedHashMap<>(64, 0.75f, true);
    /** Verrou par tuile : évite de télécharger deux fois le même PNG. */
    private final Map<Long, Object> locks = new ConcurrentHashMap<>();
    private volatile UserError lastError;

    // Haute résolution (RGE ALTI de l'IGN) : WMS image/x-bil
    // (flottants 32 bits little-endian).
    public static final String IGN_WMS = "https://data.geopf.fr/wms-r/wms?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap"
            + "&LAYERS=ELEVATION.ELEVATIONGRIDCOVERAGE.HIGHRES&STYLES=&CRS=EPSG:3857"
            + "&BBOX=%.4f,%.4f,%.4f,%.4f&WIDTH=256&HEIGHT=256&FORMAT=image/x-bil;bits=32";
    // USGS 3DEP : exportImage en TIFF float32.
    public static final String USGS = "https://elevation.nationalmap.gov/arcgis/rest/services/3DEPElevation"
            + "/ImageServer/exportImage?bbox=%.4f,%.4f,%.4f,%.4f&bboxSR=3857&imageSR=3857&size=256,256"
            + "&format=tiff&pixelType=F32&compression=None&interpolation=RSP_BilinearInterpolation&f=image";
    public static final int HI_ZOOM = 16;
    private static final int MAX_HI_TILES = 160;
    /**
     * This is cached for a tile that downloaded but had no valid pixel, so it is not fetched
     * again. Null instead means absent or failed.
     */
    private static final float[] NO_DATA = new float[0];
    private final boolean highRes;
    private final Map<Long, float[]> hiTiles = new LinkedHashMap<>(64, 0.75f, true);
    private final Map<Long, Object> hiLocks = new ConcurrentHashMap<>();
    /** Une tuile haute réso a-t-elle réellement servi ? */
    private volatile boolean usedHighRes;
    /** Réessai plafonné : tuile ratée → on n'y revient qu'après cette borne. */
    private final Map<Long, Long> hiRetryAfter = new ConcurrentHashMap<>();

    public Elevation(int zoom) {
        this(zoom, true);
    }

    public Elevation(int zoom, boolean highRes) {
        this.zoom = zoom;
        this.highRes = highRes;
    }

    /** Des tuiles haute réso ratées (réseau) recouvrent-elles encore cette bbox ?
     * (→ résultat à ne pas mettre en cache : le prochain essai pourra réussir). */
    public boolean hadFailures(double south, double west, double north, double east) {
        if (hiRetryAfter.isEmpty())
            return false;
        int x0 = tileX(west, HI_ZOOM), x1 = tileX(east, HI_ZOOM);
        // Tile rows grow southward, so the north edge gives the smallest row.
        int y0 = tileY(north, HI_ZOOM), y1 = tileY(south, HI_ZOOM);
        // Every recorded failure counts, even past its retry time, until clearFailures empties the
        // map. Keys hold tx in the high 32 bits and ty in the low 32.
        for (Long k : hiRetryAfter.keySet()) {
            int tx = (int) (k >> 32), ty = (int) (long) k;
            if (tx >= x0 && tx <= x1 && ty >= y0 && ty <= y1)
                return true;
        }
        return false;
    }

    /** Efface les échecs mémorisés : les tuiles ratées pourront être retentées. */
    public void clearFailures() {
        hiRetryAfter.clear();
    }

    /** Une source haute réso (IGN ou USGS) a-t-elle réellement servi ? */
    public boolean usedHighRes() {
        return usedHighRes;
    }

    /** Un point est-il couvert par la source haute réso de son pays ? */
    public boolean highResCovers(double lat, double lon) {
        // Couverture IGN (BD TOPO) ou États-Unis (USGS).
        return highRes && (BdTopo.covers(lat, lon) || usgs(lat, lon));
    }

    public int zoom() {
        return zoom;
    }

    private static boolean usgs(double lat, double lon) {
        // États-Unis (boîte large) : évite d'interroger l'USGS hors zone.
        return lat > 17 && lat < 72 && lon < -64 && lon > -180
                && "USA".equals(Countries.of(lat, lon));
    }

    /** Télécharge les tuiles couvrant la zone (avec progression globale 0..1). */
    public void load(Projection p, DoubleConsumer progress) throws UserError {
        int x0 = tileX(p.west), x1 = tileX(p.east);
        int y0 = tileY(p.north), y1 = tileY(p.south);
        int total = (x1 - x0 + 1) * (y1 - y0 + 1), n = 0;
        // More than 64 Terrarium tiles aborts the load before any download.
        if (total > 64)
            throw new UserError("Zone trop grande pour le modèle d'altitude (" + total
                    + " tuiles). Réduisez la zone.");
        for (int tx = x0; tx <= x1; tx++)
            for (int ty = y0; ty <= y1; ty++) {
                // In strict mode a download or decode error aborts the whole load.
                tile(tx, ty, true);
                progress.accept((double) ++n / total);
            }
        // Préchargement des tuiles haute réso de la bbox, si elle n'est pas trop grande.
        if (highResCovers((p.south + p.north) / 2, (p.west + p.east) / 2)) {
            int hx0 = tileX(p.west, HI_ZOOM), hx1 = tileX(p.east, HI_ZOOM);
            int hy0 = tileY(p.north, HI_ZOOM), hy1 = tileY(p.south, HI_ZOOM);
            long hiTotal = (long) (hx1 - hx0 + 1) * (hy1 - hy0 + 1);
            if (hiTotal <= 400) {
                for (int tx = hx0; tx <= hx1; tx++)
                    for (int ty = hy0; ty <= hy1; ty++)
                        hiTile(tx, ty);
            }
        }
    }

    private int tileX(double lon) {
        return tileX(lon, zoom);
    }

    private int tileY(double lat) {
        return tileY(lat, zoom);
    }

    private static int tileX(double lon, int z) {
        // For example, lon 0 at zoom 16 gives 180/360 * 65536 = tile 32768.
        return (int) Math.floor((lon + 180) / 360 * (1 << z));
    }

    private static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2
                * (1 << z));
    }

    /** Tuile haute réso 256×256 (altitudes en mètres), null si indisponible. */
    private float[] hiTile(int tx, int ty) {
        long key = ((long) tx << 32) | ty;
        synchronized (hiTiles) {
            float[] t = hiTiles.get(key);
            if (t != null)
                return t;
        }
        // Réessai plafonné : une tuile ratée n'est pas retentée avant 2 min.
        Long retry = hiRetryAfter.get(key);
        if (retry != null && System.currentTimeMillis() < retry)
            return null;
        // Verrou par tuile + double vérification : deux threads ne vont
        // pas télécharger la même tuile deux fois.
        synchronized (hiLocks.computeIfAbsent(key, k -> new Object())) {
            synchronized (hiTiles) {
                float[] t = hiTiles.get(key);
                if (t != null)
                    return t;
            }
            retry = hiRetryAfter.get(key);
            if (retry != null && System.currentTimeMillis() < retry)
                return null;
            // bbox EPSG:3857 (mètres) de la tuile XYZ.
            double res = 2.0 * 20037508.342789244 / (1 << HI_ZOOM), o = 20037508.342789244;
            double cLon = (tx + 0.5) / (1 << HI_ZOOM) * 360 - 180;
            double cLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1
                    - 2.0 * (ty + 0.5) / (1 << HI_ZOOM)))));
            // Only the tile centre picks USGS or IGN, so a tile straddling a border uses one
            // source.
            boolean us = usgs(cLat, cLon);
            String url = String.format(Locale.ROOT, us ? USGS : IGN_WMS,
                    tx * res - o, o - (ty + 1) * res, (tx + 1) * res - o, o - ty * res);
            float[] h;
            try {
                byte[] b = Http.get(url, us ? "USGS 3DEP" : "IGN Géoplateforme (RGE ALTI)", true);
                float[] raw = new float[256 * 256];
                if (us) {
                    // TIFF float32 → raster float de Java.
                    // Strictement 256×256 : une autre géométrie signifie qu'on
                    // n'a pas reçu de relief exploitable.
                    BufferedImage img;
                    try {
                        img = ImageIO.read(new ByteArrayInputStream(b));
                    } catch (IOException e) {
                        img = null;
                    }
                    if (img == null || img.getWidth() != 256 || img.getHeight() != 256) {
                        // A failure blocks this tile for 2 minutes. The entry stays in
                        // hiRetryAfter until clearFailures.
                        hiRetryAfter.put(key, System.currentTimeMillis() + 2 * 60_000L);
                        return null;
                    }
                    Raster ras = img.getRaster();
                    for (int y = 0; y < 256; y++)
                        for (int x = 0; x < 256; x++)
                            raw[y * 256 + x] = ras.getSampleFloat(x, y, 0);
                } else {
                    // x-bil : octets bruts, float 32 little-endian ; exactement
                    // 256×256 floats. Un corps de taille inattendue est rejeté
                    // au lieu d'être lu comme du relief.
                    if (b.length != 256 * 256 * 4) {
                        hiRetryAfter.put(key, System.currentTimeMillis() + 2 * 60_000L);
                        return null;
                    }
                    ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
                            .asFloatBuffer().get(raw);
                }
                h = new float[256 * 256];
                boolean any = false;
                // Valeurs aberrantes ou NaN marquées NaN : le repli Terrarium prend le relais.
                for (int i = 0; i < h.length; i++) {
                    float v = raw[i];
                    // A value outside -1000..9000 m, or NaN, counts as no data. If no pixel
                    // survives, the tile is cached as NO_DATA and is not retried the way a network
                    // failure is.
                    if (v < -1000 || v > 9000 || Float.isNaN(v))
                        h[i] = Float.NaN;
                    else {
                        h[i] = v;
                        any = true;
                    }
                }
                if (!any)
                    h = NO_DATA;
            } catch (UserError e) {
                hiRetryAfter.put(key, System.currentTimeMillis() + 2 * 60_000L);
                return null;
            }
            synchronized (hiTiles) {
                hiTiles.put(key, h);
                // This uses the same LRU eviction as the Terrarium cache, capped at MAX_HI_TILES.
                while (hiTiles.size() > MAX_HI_TILES) {
                    var it = hiTiles.keySet().iterator();
                    it.next();
                    it.remove();
                }
            }
            return h;
        }
    }

    /** Pixel haute réso global (gx, gy à zoom HI_ZOOM) via la tuile en cache. */
    private double hiPx(int gx, int gy) {
        float[] t = hiTile(Math.floorDiv(gx, 256), Math.floorDiv(gy, 256));
        return (t == null || t.length == 0) ? Double.NaN
                : t[Math.floorMod(gy, 256) * 256 + Math.floorMod(gx, 256)];
    }

    /** Altitude haute réso bilinéaire, NaN si hors couverture. */
    private double highResAt(double lat, double lon) {
        // 0.5 is subtracted because pixel centres sit at half-integer positions. The four
        // neighbours may lie in different tiles; hiPx resolves them through floorDiv and floorMod.
        double n = 16777216; // 256 px × 2^16
        double fx = (lon + 180) / 360 * n - 0.5;
        double r = Math.toRadians(lat);
        double fy = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n - 0.5;
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy);
        double ax = fx - ix, ay = fy - iy;
        double a = hiPx(ix, iy), b = hiPx(ix + 1, iy), c = hiPx(ix, iy + 1), d = hiPx(ix + 1, iy + 1);
        if (Double.isNaN(a + b + c + d))
            return Double.NaN; // tuile absente ou pixel sans donnée
        return (a * (1 - ax) + b * ax) * (1 - ay) + (c * (1 - ax) + d * ax) * ay;
    }

    /** Dernière erreur réseau rencontrée (pour informer l'utilisateur). */
    public UserError lastError() {
        return lastError;
    }

    /** Tuile 256×256 floats (mètres), null si hors monde ou, en mode non strict, en cas d'erreur. */
    private float[] tile(int tx, int ty, boolean strict) throws UserError {
        int n = 1 << zoom;
        // Rows outside 0..2^zoom-1 are off the map and give null. Columns wrap across the
        // antimeridian, so at zoom 10, tx = -1 becomes 1023.
        if (ty < 0 || ty >= n)
            return null;
        tx = Math.floorMod(tx, n);
        long key = ((long) tx << 32) | ty;
        synchronized (tiles) {
            float[] t = tiles.get(key);
            if (t != null)
                return t;
        }
        Object lock = locks.computeIfAbsent(key, k -> new Object());
        synchronized (lock) { // un seul téléchargement par tuile
            synchronized (tiles) {
                float[] t = tiles.get(key);
                if (t != null)
                    return t;
            }
            try {
                byte[] png = Http.get(String.format(URL, zoom, tx, ty),
                        "Terrain Tiles (AWS)", true);
                BufferedImage img = ImageIO.read(
                        new ByteArrayInputStream(png));
                if (img == null)
                    throw new IOException("image illisible");
                float[] h = new float[256 * 256];
                for (int y = 0; y < 256; y++)
                    for (int x = 0; x < 256; x++) {
                        int rgb = img.getRGB(x, y);
                        // For example, R=128, G=100, B=128 gives 128*256 + 100 + 0.5 - 32768 =
                        // 100.5 m.
                        h[(y) * 256 + x] = (float) ((rgb >> 16 & 0xff) * 256
                                + (rgb >> 8 & 0xff) + (rgb & 0xff) / 256.0 - 32768);
                    }
                synchronized (tiles) {
                    tiles.put(key, h);
                    while (tiles.size() > MAX_TILES) {
                        var it = tiles.keySet().iterator();
                        it.next();
                        it.remove();
                    }
                }
                return h;
            } catch (UserError e) {
                // The error is kept for lastError() whether or not it is thrown.
                lastError = e;
                if (strict)
                    throw e;
                return null;
            } catch (IOException e) {
                lastError = new UserError("Tuile d'altitude illisible (" + tx + "," + ty + ").", e);
                if (strict)
                    throw lastError;
                return null;
            }
        }
    }

    private double px(int gx, int gy) {
        try {
            // In non-strict mode any failure becomes NaN, which at() then handles.
            float[] t = tile(Math.floorDiv(gx, 256), Math.floorDiv(gy, 256), false);
            return t == null ? Double.NaN : t[Math.floorMod(gy, 256) * 256 + Math.floorMod(gx, 256)];
        } catch (UserError e) {
            return Double.NaN;
        }
    }

    /** Altitude (m) bilinéaire ; à défaut un pixel voisin valide, sinon 0. */
    public double at(double lat, double lon) {
        // Haute réso d'abord, si le point est couvert.
        if (highResCovers(lat, lon)) {
            double v = highResAt(lat, lon);
            if (!Double.isNaN(v)) {
                // This is set only when a high-res value was actually returned.
                usedHighRes = true;
                return v;
            }
        }
        double n = (1 << zoom);
        // Latitude is clamped to ±85° so tan and 1/cos stay finite near the poles.
        lat = Math.max(-85, Math.min(85, lat));
        double fx = (lon + 180) / 360 * n * 256 - 0.5;
        double r = Math.toRadians(lat);
        double fy = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n * 256 - 0.5;
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy);
        double ax = fx - ix, ay = fy - iy;
        double a = px(ix, iy), b = px(ix + 1, iy), c = px(ix, iy + 1), d = px(ix + 1, iy + 1);
        if (Double.isNaN(a + b + c + d)) {
            // With a missing neighbour, the first valid one in the order a, b, c, d is used. With
            // none, the result is 0 m.
            double v = !Double.isNaN(a) ? a : !Double.isNaN(b) ? b : !Double.isNaN(c) ? c : d;
            return Double.isNaN(v) ? 0 : v;
        }
        return (a * (1 - ax) + b * ax) * (1 - ay) + (c * (1 - ax) + d * ax) * ay;
    }

}
