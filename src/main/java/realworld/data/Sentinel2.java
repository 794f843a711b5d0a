/*
 * Tags OpenStreetMap farmland that lacks field:state with a crop state taken from Sentinel-2 NDVI,
 * or with a month-based default when no reading is found. annotate samples a grid inside each
 * field's first outer ring, converts each point back to lat/lon, and calls ndviAt. ndviAt looks up
 * recent scenes for the surrounding zoom-11 tile through scenes(), then reads two zoom-14 PNG
 * tiles per scene through tile(): first the SCL mask, then the NDVI band. Scene lists and decoded
 * tiles live in shared static maps, and the month comes from TODAY, which is fixed when the class
 * loads.
 */
package realworld.data;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import realworld.geo.Projection;
import realworld.geo.Raster;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Etat des champs enrichi par l'indice végétatif (NDVI) Sentinel-2.
 *
 * On ne surcharge que les champs sans état saisi (farmland SANS field:state).
 * Catalogue : Microsoft Planetary Computer (sans clé), scènes récentes peu nuageuses, la plus
 * récente d'abord.
 */
public final class Sentinel2 {
  private Sentinel2() {}

  /**
   * Date du jour (UTC) : référence du mois pour les états saisonniers et de la fenêtre de
   * recherche des scènes.
   */
  public static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

  private static final String STAC = "https://planetarycomputer.microsoft.com/api/stac/v1/search";
  private static final String TILES =
      "https://planetarycomputer.microsoft.com/api/data/v1/item/tiles/WebMercatorQuad/";
  private static final int Z = 14; // zoom des tuiles échantillonnées
  private static final int SCENE_Z = 11; // zoom des dalles de recherche de scènes
  private static final int MAX_SCENES = 12; // scènes retenues par dalle

  /**
   * The key packs the zoom-11 tile x into the high 32 bits and y into the low bits. Each value
   * holds {item id, first 10 characters of the scene datetime}, newest first.
   */
  private static final Map<Long, List<String[]>> SCENES = new ConcurrentHashMap<>(); // dalle :
  // {item,
  // date}
  /**
   * Date de la dernière scène réellement utilisée, posée par ndviAt.
   */
  private static volatile String lastScene;

  /**
   * Stays null until some ndviAt call has returned a real value rather than NaN.
   */
  public static String lastSceneDate() {
    return lastScene;
  }

  /**
   * Access order plus removeEldestEntry makes this an LRU cache capped at 160 decoded 256×256
   * tiles, keyed by full tile URL. Zero-length arrays mark failed downloads.
   */
  private static final Map<String, short[]> TILE_CACHE =
      Collections.synchronizedMap(
          new LinkedHashMap<String, short[]>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, short[]> e) {
              return size() > 160;
            }
          });

  /** Etiquette les farmland brutes (sans field:state) d'après le NDVI médian de la parcelle. */
  public static int[] annotate(List<Osm.Feature> feats, Projection p) {
    int n = 0;
    int seen = 0; // avec mesure réelle (vs défaut saisonnier)
    int month = TODAY.getMonthValue();
    for (int k = 0; k < feats.size(); k++) {
      Osm.Feature f = feats.get(k);
      if (!"farmland".equals(f.tag("landuse")) || f.outers.isEmpty() || f.has("field:state"))
        continue;
      n++;
      double[][] ring = f.outers.get(0);
      double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE,
          maxZ = -Double.MAX_VALUE;
      for (double[] c : ring) {
        minX = Math.min(minX, c[0]);
        maxX = Math.max(maxX, c[0]);
        minZ = Math.min(minZ, c[1]);
        maxZ = Math.max(maxZ, c[1]);
      }
      // The grid is about 7 steps across the larger bbox side, never finer than 8*p.scale.
      // Example: a 350×140 ring gives step 50, so samples fall at offsets 25…325 by 325/…
      // 25,75,…,325 (7 columns) and 25,75,125 (3 rows), at most 21 points.
      double step = Math.max(Math.max(maxX - minX, maxZ - minZ) / 7, 8 * p.scale);
      List<Double> vals = new ArrayList<>();
      for (double z = minZ + step / 2; z < maxZ; z += step)
        for (double x = minX + step / 2; x < maxX; x += step)
          if (Raster.inside(x, z, ring)) {
            double v = ndviAt(p.lat(z), p.lon(x));
            if (!Double.isNaN(v)) vals.add(v);
          }
      Osm.Feature c = f.copy();
      // With fewer than 3 valid samples the seasonal default is used, marked field:guess=yes, and
      // the field is not counted in seen.
      if (vals.size() < 3) {
        c.tags.put("field:state", seasonal(f.tag("crop"), month));
        c.tags.put("field:guess", "yes");
      } else {
        Collections.sort(vals);
        // Takes the upper median. With 4 sorted values, index 2 is picked.
        double med = vals.get(vals.size() / 2);
        c.tags.put("field:ndvi", String.format(Locale.ROOT, "%.2f", med));
        c.tags.put("field:state", state(f.tag("crop"), med, month));
        seen++;
      }
      // The copy has its own tag map, so the new tags never touch the original feature's map. The
      // ring arrays are still shared.
      feats.set(k, c);
    }
    // {seen, total} : farmland mesurées / farmland brutes traitées.
    return new int[] {seen, n};
  }

  /** Etat saisonnier par défaut quand le NDVI n'est pas disponible. */
  public static String seasonal(String crop, int month) {
    // A null crop counts as cereal, and any other unlisted crop uses the default branch. Example:
    // cereal in July gives "ripe", and in March gives "green".
    if (crop == null) crop = "cereal";
    return switch (crop) {
      case "cereal" -> month <= 2 || month >= 10 ? "young" : month <= 6 ? "green" : month == 7 ? "ripe" : month == 8 ? "stubble" : "bare";
      case "rapeseed" -> month == 4 || month == 5 ? "flower" : month == 6 ? "ripe" : month == 7 || month == 8 ? "stubble" : month == 9 ? "young" : "green";
      case "maize" -> month <= 4 || month >= 11 ? "bare" : month <= 6 ? "young" : month <= 8 ? "green" : "ripe";
      case "fallow", "meadow" -> "green";
      default -> month <= 3 || month >= 11 ? "bare" : month <= 5 ? "young" : "green";
    };
  }

  public static String state(String crop, double ndvi, int month) {
    // Months 7 through 10 count as summer for the stubble checks below.
    boolean summer = month >= 7 && month <= 10;
    if (crop == null) crop = "cereal";
    switch (crop) {
      case "cereal":
        // Example: cereal in June with NDVI 0.40 gives "ripe". In August with 0.30 it gives
        // "stubble". In August with 0.60 it falls through to the generic thresholds and gives
        // "green".
        if (month >= 6 && month <= 7 && ndvi >= 0.22 && ndvi < 0.55) return "ripe";
        if (summer && ndvi < 0.35) return "stubble";
        break;
      case "rapeseed":
        if (month >= 3 && month <= 5 && ndvi > 0.40) return "flower";
        if (month >= 6 && month <= 7 && ndvi >= 0.22 && ndvi < 0.50) return "ripe";
        if (summer && ndvi < 0.35) return "stubble";
        break;
      case "maize":
        if (month >= 9 && month <= 10 && ndvi >= 0.30 && ndvi < 0.60) return "ripe";
        if (month >= 10 && ndvi < 0.30) return "stubble";
        // Outside April–September, maize with NDVI ≥ 0.30 is "young". In October, values in
        // 0.30–0.60 already returned "ripe" above.
        if (!(month < 10 && month > 3) && ndvi >= 0.30) return "young";
        break;
    }
    return ndvi < 0.20 ? "bare" : ndvi < 0.40 ? "young" : "green";
  }

  // ---------------- échantillonnage ----------------

  /** NDVI au point, ou NaN (nuage / hors ligne). Tuile #SCL de la scène la plus récente d'abord. */
  public static double ndviAt(double lat, double lon) {
    List<String[]> scenes = scenes(lat, lon);
    double n = 1 << Z;
    double fx = (lon + 180) / 360 * n;
    // Web Mercator tile coordinates at zoom 14. The fractional part becomes the pixel inside the
    // 256-pixel tile, clamped to 255.
    double fy = (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * n;
    int tx = (int) Math.floor(fx), ty = (int) Math.floor(fy);
    int px = Math.min(255, (int) ((fx - tx) * 256)), py = Math.min(255, (int) ((fy - ty) * 256));
    for (String[] s : scenes) {
      short[] scl = tile(s[0], tx, ty, true);
      if (scl == null) continue;
      int c = scl[py * 256 + px];
      // Any other SCL class skips to the next, older scene instead of giving up.
      if (c != 4 && c != 5) continue; // pas végétation / sol nu
      short[] nd = tile(s[0], tx, ty, false);
      if (nd == null) continue;
      int v = nd[py * 256 + px];
      // Negative values are the -1 that tile() stores for transparent pixels.
      if (v < 0) continue;
      lastScene = s[1];
      // Undoes the rescale=-1,1 request. Example: pixel value 191 gives 191/255*2-1 ≈ 0.498.
      return v / 255.0 * 2 - 1;
    }
    return Double.NaN;
  }

  /** Scènes de la zone de la dalle (avec cache), plus récente d'abord, peu nuageuses. */
  private static List<String[]> scenes(double lat, double lon) {
    double n = 1 << SCENE_Z;
    int tx = (int) Math.floor((lon + 180) / 360 * n);
    int ty = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * n);
    // tx occupies the high half and ty the low half, so each zoom-11 tile gets its own cache
    // entry.
    long key = (long) tx << 32 | ty;
    return SCENES.computeIfAbsent(key, k -> {
      // Inverse Web Mercator gives the tile's lon/lat bounds, used as the STAC bbox.
      double w = tx / n * 360 - 180, e = (tx + 1) / n * 360 - 180;
      double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * ty / n))));
      double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * (ty + 1) / n))));
      // The search covers the last 40 days up to TODAY, keeps cloud cover below 70, sorts newest
      // first, and asks for MAX_SCENES items.
      String body = String.format(Locale.ROOT,
          "{\"collections\":[\"sentinel-2-l2a\"],\"bbox\":[%.5f,%.5f,%.5f,%.5f],"
              + "\"datetime\":\"%sT00:00:00Z/%sT23:59:59Z\",\"query\":{\"eo:cloud_cover\":{\"lt\":70}},"
              + "\"sortby\":[{\"field\":\"datetime\",\"direction\":\"desc\"}],\"limit\":%d}",
          w, south, e, north, TODAY.minusDays(40), TODAY, MAX_SCENES);
      var out = new ArrayList<String[]>();
      try {
        byte[] r = Http.postJson(STAC, body, "Planetary Computer (Sentinel-2)", true);
        for (Object o : Json.arr(Json.obj(Json.parse(new String(r, StandardCharsets.UTF_8))).get("features"))) {
          var f = Json.obj(o);
          String id = Json.str(f.get("id"), null);
          String dt = Json.str(Json.obj(f.get("properties")).get("datetime"), "");
          if (id != null && out.size() < MAX_SCENES) out.add(new String[] {id, dt.length() >= 10 ? dt.substring(0, 10) : dt});
        }
      } catch (UserError | RuntimeException ignored) { /* pas de NDVI pour cette dalle */ }
      return out;
    });
  }

  private static short[] tile(String item, int tx, int ty, boolean scl) {
    // The SCL request rescales classes to 0..255. The NDVI request computes (B08-B04)/(B08+B04),
    // with %2B encoding '+', scaled from -1..1 to 0..255.
    String url = TILES + Z + "/" + tx + "/" + ty + "@1x.png?collection=sentinel-2-l2a&item=" + item
        + (scl ? "&assets=SCL&rescale=0,255" : "&expression=(B08-B04)/(B08%2BB04)&asset_as_band=True&rescale=-1,1");
    short[] t = TILE_CACHE.get(url);
    if (t != null) return t.length == 0 ? null : t; // marqueur d'échec cache
    try {
      byte[] png = Http.get(url, "Planetary Computer (Sentinel-2)", true);
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
      // An undecodable image is evicted from the Http layer, and the thrown error ends up in the
      // failure marker below.
      if (img == null) { Http.evict(url); throw new UserError("tuile illisible", null); }
      WritableRaster ras = img.getRaster();
      int bands = ras.getNumBands();
      t = new short[256 * 256];
      for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) {
        // Reads are clamped to the image edge if the PNG is smaller than 256 pixels.
        int xx = Math.min(x, img.getWidth() - 1), yy = Math.min(y, img.getHeight() - 1);
        // With 2 or 4 bands the last band is alpha, and a zero alpha marks a pixel with no data.
        boolean empty = (bands == 2 || bands == 4) && ras.getSample(xx, yy, bands - 1) == 0; // alpha nul
        t[y * 256 + x] = empty ? -1 : (short) ras.getSample(xx, yy, 0);
      }
    } catch (Exception e) {
      // Any error, including a failed download, stores an empty array, so the URL is not fetched
      // again until the entry is evicted.
      t = new short[0]; // cache d'échec : pas de re-téléchargement
    }
    TILE_CACHE.put(url, t);
    return t.length == 0 ? null : t;
  }
}
