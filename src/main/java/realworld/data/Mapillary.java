package realworld.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;

import realworld.geo.Projection;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/** Mapillary street-level imagery inventory + thumbnails.
 *  <p>Uses the Graph API with an access token. Each image records position and compass angle
 *  in world coordinates.</p> */
public final class Mapillary {
    
    private static final String API = "https://graph.mapillary.com/images";
    private static final String FIELDS = "id,computed_geometry,geometry,computed_compass_angle,compass_angle,is_pano,camera_type,camera_parameters,thumb_1024_url,captured_at,creator,width,height";
    private final String token;
    
    /** One Mapillary image located on the world map. */
    public static final class Image {
        public String id;
        /** 1024-px thumbnail URL. */
        public String thumbUrl;
        public String creator;
        /** Camera type as reported ("perspective" when missing). */
        public String cameraType;
        /** World position in blocks. */
        public double x, z;
        /** Compass bearing in degrees. */
        public double compass;
        public boolean pano;
        /** First camera parameter (focal); 0 = unknown. */
        public double focal = 0;
        /** Capture time as reported by the API (0 = unknown). */
        public long capturedAt;
        /** Source pixel width / height (0 = unknown). */
        public int width, height;
    }
    
    public Mapillary(String token) {
        this.token = token;
    }
    
    /** All imagery inside the projection, one bbox Graph-API call per 0.005° cell.
     *  Duplicates across cells are dropped by id.<br>
     * Progress 0..1.
     * @throws UserError on HTTP failure. */
    public List<Image> search(Projection p, DoubleConsumer progress) throws UserError {
        List<Image> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        double step = 0.005;
        // Cells are 0.005° squares counted with ceil, so a 0.012° span gives 3 columns and the
        // last one is clipped to the projection edge. A zero-width projection makes no requests and never
        // reports progress.
        int nx = (int) Math.ceil((p.east - p.west) / step), ny = (int) Math.ceil((p.north - p.south) / step);
        int done = 0;
        for (int i = 0; i < nx; i++)
            for (int j = 0; j < ny; j++) {
                double w = p.west + i * step, s = p.south + j * step;
                // The last row and column are clipped to the projection edge so no request reaches
                // outside it.
                double e = Math.min(p.east, w + step), n = Math.min(p.north, s + step);
                String url = API + "?fields=" + FIELDS + "&limit=2000&bbox="
                        + String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", w, s, e, n) + "&access_token="
                        + Http.enc(token);
                // A failing request throws out of the whole search, and rows gathered from earlier
                // cells are discarded.
                byte[] body = Http.get(url, "Mapillary", false);
                Map<String, Object> root = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                for (Object o : Json.arr(root.get("data"))) {
                    Map<String, Object> m = Json.obj(o);
                    Image im = new Image();
                    im.id = Json.str(m.get("id"), null);
                    // Ids are marked as seen before the geometry and angle checks. A row skipped
                    // in one cell is therefore also skipped when a neighbouring bbox returns it
                    // again.
                    if (im.id == null || !seen.add(im.id))
                        continue;
                    Map<String, Object> g = Json.obj(
                            m.containsKey("computed_geometry") ? m.get("computed_geometry") : m.get("geometry"));
                    List<Object> c = Json.arr(g.get("coordinates"));
                    if (c.size() < 2)
                        continue;
                    // GeoJSON order is lon, lat, so element 0 feeds x and element 1 feeds z.
                    im.x = p.x(Json.num(c.get(0), 0));
                    im.z = p.z(Json.num(c.get(1), 0));
                    // NaN marks "no angle at all". An image without a bearing cannot be oriented,
                    // so it is dropped.
                    im.compass = Json.num(m.containsKey("computed_compass_angle") ? m.get("computed_compass_angle") : m.get("compass_angle"), Double.NaN);
                    if (Double.isNaN(im.compass))
                        continue;
                    im.cameraType = Json.str(m.get("camera_type"), "perspective");
                    // A panorama is recognised either from the flag or from a
                    // spherical/equirectangular camera type.
                    im.pano = Boolean.TRUE.equals(m.get("is_pano")) || "spherical".equals(im.cameraType)
                            || "equirectangular".equals(im.cameraType);
                    List<Object> cp = Json.arr(m.get("camera_parameters"));
                    if (!cp.isEmpty())
                        im.focal = Json.num(cp.get(0), 0);
                    im.thumbUrl = Json.str(m.get("thumb_1024_url"), null);
                    im.creator = Json.str(Json.obj(m.get("creator")).get("username"),
                                          "contributeur Mapillary");
                    im.capturedAt = (long) Json.num(m.get("captured_at"), 0);
                    im.width = (int) Json.num(m.get("width"), 0);
                    im.height = (int) Json.num(m.get("height"), 0);
                    // keep only rows we can actually texture from
                    if (im.thumbUrl == null || "fisheye".equals(im.cameraType))
                        continue;
                    out.add(im);
                }
                // Progress advances once per cell, not per image. nx * ny is at least 1 whenever
                // this runs.
                progress.accept((double) (++done) / (nx * ny));
            }
        return out;
    }
    
    /** Thumbnail bytes. */
    public static byte[] thumbnail(Image im) throws UserError {
        return Http.get(im.thumbUrl, "Mapillary (miniature)", false);
    }
    
    public static String link(String id) {
        return "https://www.mapillary.com/app/?pKey=" + id;
    }
}
