package realworld.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import realworld.util.Http;
import realworld.util.UserError;

/** IGN aerial imagery for surface painting.
 *  Tiles come from the IGN WMS as 256-px JPEGs decoded in memory, LRU-bounded. Best-effort everywhere:
 *  no coverage or a failed fetch reads as "no data" and the base palette survives. */
public final class Ortho {
    
    /** OGC WMS GetMap template (EPSG:3857 bbox). */
    public static final String WMS = "https://data.geopf.fr/wms-r/wms?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap" + "&LAYERS=ORTHOIMAGERY.ORTHOPHOTOS&STYLES=&CRS=EPSG:3857"
            + "&BBOX=%.4f,%.4f,%.4f,%.4f&WIDTH=256&HEIGHT=256"
            + "&FORMAT=image/jpeg";
    /** XYZ zoom of the tiles. */
    public static final int ZOOM = 17;
    /** LRU bound on decoded tiles kept in memory. */
    private static final int MAX_TILES = 96;
    /**
     * Access-ordered LinkedHashMap, so get refreshes recency and the eldest entry is dropped
     * beyond MAX_TILES. It is synchronised because even get mutates the order.
     */
    private static final Map<Long, int[]> TILES = Collections.synchronizedMap(new LinkedHashMap<Long, int[]>(64, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Long, int[]> e) {
            return size() > MAX_TILES;
        }
    });
    private static final Map<Long, Object> LOCKS = new ConcurrentHashMap<>();
    /**
     * A shared empty marker is cached for failed tiles, so they are not fetched again until the
     * LRU drops them.
     */
    private static final int[] NONE = new int[0];
    
    private Ortho() {}
    
    /** RGB of the photo pixel under a lat/lon, or {@code -1} outside coverage or without data.
     *  Tiles load and cache transparently. */
    public static int rgb(double lat, double lon) {
        if (!BdTopo.covers(lat, lon))
            return -1;
        // This is the world width in pixels at ZOOM: 256 × 131072 = 33 554 432.
        double n = 256d * (1 << ZOOM);
        double fx = (lon + 180) / 360 * n;
        double r = Math.toRadians(lat);
        // Web Mercator y, counted down from the north edge. Latitude 0 gives n / 2.
        double fy = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n;
        int px = (int) Math.floor(fx), py = (int) Math.floor(fy);
        // floorDiv and floorMod keep tile and in-tile indices correct for negative pixel values.
        int[] t = tile(Math.floorDiv(px, 256), Math.floorDiv(py, 256));
        if (t.length == 0)
            return -1;
        return t[Math.floorMod(py, 256) * 256 + Math.floorMod(px, 256)];
    }
    
    /** Decoded tile #{@code tx},{@code ty} (256×256 ints, 0x00RRGGBB), fetched and cached on first use;
     * empty (shared) when unavailable. Per-tile lock so concurrent callers share one fetch. */
    private static int[] tile(int tx, int ty) {
        long key = ((long) tx << 32) | ty & 0xFFFFFFFFL;
        int[] t = TILES.get(key);
        if (t != null)
            return t;
        // The check is repeated under the per-tile lock, so a tile loaded by another thread
        // meanwhile is not fetched twice.
        synchronized (LOCKS.computeIfAbsent(key, k -> new Object())) {
            t = TILES.get(key);
            if (t != null)
                return t;
            // tile edge length in metres at ZOOM
            double res = 2 * Math.PI * 6378137 / (1 << ZOOM);
            double o = Math.PI * 6378137;
            // The bbox is minx, miny, maxx, maxy. Tile rows grow southwards, so the lower edge
            // uses ty + 1.
            String url = String.format(Locale.ROOT, WMS, tx * res - o, o - (ty + 1) * res, (tx + 1) * res - o, o - ty * res);
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(Http.get(url, "IGN (photographie aérienne)", true)));
                if (img != null && img.getWidth() == 256 && img.getHeight() == 256) {
                    t = new int[65536];
                    img.getRGB(0, 0, 256, 256, t, 0, 256);
                    for (int i = 0; i < t.length; i++)
                        t[i] &= 0xFFFFFF;
                } else {
                    Http.evict(url);
                    t = NONE;
                }
            } catch (UserError | IOException _) {
                t = NONE;
            }
            // Failures are cached as well, as NONE.
            TILES.put(key, t);
            return t;
        }
    }
    
    // --- voxel decision ----------------------------------------------------------------------
    
    /** The {@code minecraft:} block a photo-sampled column should wear, or {@code null} to keep the base
     *  palette. Greenery and dark pixels are ignored; only grey or brownish low-saturation colours map to a block. */
    public static String surfaceFor(int rgb) {
        if (rgb < 0)
            return null;
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        double lum = .299 * r + .587 * g + .114 * b;
        double sat = max == 0 ? 0 : (double) (max - min) / max;
        // greenery and shadow keep the base palette
        if (g > r + 6 && g > b + 6 || lum < 60)
            return null;
        // Near-grey pixels map to concrete or andesite, split at luminance 115.
        if (sat < .12)
            return lum < 115 ? "minecraft:gray_concrete" : "minecraft:polished_andesite";
        // r ≥ g ≥ b with moderate saturation reads as brownish ground.
        if (r >= g && g >= b && sat < .35)
            return lum > 140 ? "minecraft:gravel" : "minecraft:coarse_dirt";
        return null;
    }
}
