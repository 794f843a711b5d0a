package realworld.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import realworld.util.Http;

/**
 * Enneigement du sol d'après le NDSI MODIS (Terra et Aqua), composite des derniers jours, via les tuiles
 * WMTS de NASA GIBS. Les couleurs des tuiles sont ramenées aux valeurs grâce à la palette XML officielle.
 * Dégradation muette : hors-ligne, les pixels restent inconnus.
 */
public final class SnowCover {
    private SnowCover() {
    }

    /** Niveau de zoom des tuiles GIBS. */
    private static final int Z = 8;
    /** Nombre de jours remontés pour combler les pixels sans mesure. */
    private static final int DAYS = 8;
    /** Terra puis Aqua. */
    private static final String[] LAYERS = {"MODIS_Terra_NDSI_Snow_Cover", "MODIS_Aqua_NDSI_Snow_Cover"};
    private static final String COLORMAP = "https://gibs.earthdata.nasa.gov/colormaps/v1.3/MODIS_NDSI_Snow_Cover.xml";
    /** Veille de Sentinel2.TODAY. */
    public static final LocalDate DAY = Sentinel2.TODAY.minusDays(1L);
    private static volatile Map<Integer, Integer> palette;
    private static final Map<Long, short[]> TILES = new ConcurrentHashMap<>();

    /**
     * Fraction enneigée dans [0,1], interpolée sur les 4 pixels voisins ; NaN si trop peu de pixels connus.
     */
    public static double fraction(double lat, double lon) {
        // Global Web Mercator pixel coordinates at zoom Z: 2^8 tiles of 256 px per axis gives
        // 65536 px. The -0.5 puts integer values on pixel centres, so ax and ay become bilinear
        // weights between neighbouring centres. For example, lon 0 gives fx = 32768 - 0.5 =
        // 32767.5.
        double n = 1 << Z;
        double fx = (lon + 180) / 360 * n * 256 - 0.5;
        // Mercator latitude to y. The equator maps to the same 32767.5, and y grows southward.
        double fy = (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * n * 256 - 0.5;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        double ax = fx - x0, ay = fy - y0, sum = 0, wsum = 0;
        for (int dy = 0; dy <= 1; dy++) {
            for (int dx = 0; dx <= 1; dx++) {
                int v = pixel(x0 + dx, y0 + dy);
                // An unknown pixel drops out with its weight, so the remaining pixels are
                // renormalised by wsum.
                if (v < 0) continue;
                double w = (dx == 0 ? 1 - ax : ax) * (dy == 0 ? 1 - ay : ay);
                sum += w * v;
                wsum += w;
            }
        }
        // With fewer than 15% of the weight known, the answer is NaN. The palette values are
        // 0..100, so dividing by 100 gives [0,1].
        return wsum < 0.15 ? Double.NaN : sum / wsum / 100.0;
    }

    /** -1 = inconnu. */
    private static int pixel(int gx, int gy) {
        int tx = Math.floorDiv(gx, 256), ty = Math.floorDiv(gy, 256);
        // The key puts tx in the high 32 bits and ty in the low 32. The mask stops a negative ty
        // from sign-extending into tx. Each tile is built once and kept.
        short[] t = TILES.computeIfAbsent((long) tx << 32 | (ty & 0xFFFFFFFFL), k -> composite(tx, ty));
        return t[Math.floorMod(gy, 256) * 256 + Math.floorMod(gx, 256)];
    }

    /**
     * Pour chaque pixel, la valeur la plus récente sur DAYS jours (DAY d'abord, puis les jours précédents
     * pour les trous seuls), Terra avant Aqua.
     */
    private static short[] composite(int tx, int ty) {
        short[] out = new short[256 * 256];
        Arrays.fill(out, (short) -1);
        Map<Integer, Integer> pal = palette();
        if (pal.isEmpty()) return out;  /* colormap injoignable : tuile inconnue */
        int left = out.length;
        // left counts pixels still at -1, so older days are fetched only while holes remain.
        for (int d = 0; d < DAYS && left > 0; d++)
            for (String layer : LAYERS) {
                String url = "https://gibs.earthdata.nasa.gov/wmts/epsg3857/best/" + layer
                        + "/default/" + DAY.minusDays(d) + "/GoogleMapsCompatible_Level" + Z + "/" + Z + "/" + ty + "/" + tx + ".png";
                BufferedImage img;
                try {
                    img = ImageIO.read(new ByteArrayInputStream(Http.get(url, "NASA GIBS (neige MODIS)", true)));
                } catch (Exception e) {
                    continue;
                }
                if (img == null) {  /* image illisible : on l'écarte du cache */
                    Http.evict(url);
                    continue;
                }
                for (int y = 0; y < 256; y++)
                    for (int x = 0; x < 256; x++) {
                        int i = y * 256 + x;
                        if (out[i] < 0) {
                            // Alpha is dropped to match the 0xRRGGBB palette keys. A colour that
                            // is not in the palette leaves the pixel open for older days.
                            Integer v = pal.get(img.getRGB(x, y) & 0xFFFFFF);
                            if (v != null) {
                                out[i] = v.shortValue();
                                left--;
                            }
                        }
                    }
            }
        return out;
    }

    private static Map<Integer, Integer> palette() {
        // Read the volatile once. Concurrent first calls may each build a map, and the last
        // assignment stays.
        Map<Integer, Integer> p = palette;
        if (p != null) return p;
        Map<Integer, Integer> m = new HashMap<>();
        try {
            String xml = new String(Http.get(COLORMAP, "NASA GIBS (légende neige)", true), StandardCharsets.UTF_8);
            Matcher mt = Pattern.compile(
                    "<ColorMapEntry rgb=\"(\\d+),(\\d+),(\\d+)\" transparent=\"(\\w+)\" sourceValue=\"\\[(\\d+)\\]\"").matcher(xml);
            while (mt.find()) {
                int rgb = Integer.parseInt(mt.group(1)) << 16 | Integer.parseInt(mt.group(2)) << 8 | Integer.parseInt(mt.group(3));
                int v = Integer.parseInt(mt.group(5));
                // Other sourceValues above 100 get no entry, so their pixels stay unknown.
                if (v <= 100) m.put(rgb, v);
                else if (v == 237 || v == 239)  /* 237 et 239 comptés comme sans neige */
                    m.put(rgb, 0);
            }
        } catch (Exception e) {
            return Map.of();  /* palette vide non mémorisée : nouvel essai au prochain appel */
        }
        return palette = m;
    }
}
