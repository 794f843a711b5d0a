// Doublure (stand-in) des serveurs publics de géodonnées, pas le vrai service : voir README.
package geodata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import realworld.util.Json;

/**
 * Doublure des serveurs publics de géodonnées (tuiles Terrarium d'AWS, Overpass, Nominatim,
 * OpenFreeMap, flux AIS d'aisstream.io, et fichiers de tout autre hôte) : un petit serveur HTTP sur
 * 127.0.0.1 qui calcule chaque réponse à partir des fichiers d'un dossier. Avec
 * {@code -Drealworldmc.http.base=http://127.0.0.1:PORT}, realworld.util.Http envoie
 * https://HOTE/CHEMIN?REQUETE vers http://127.0.0.1:PORT/HOTE/CHEMIN?REQUETE.
 *
 * <p>Dossier de données :
 * <ul>
 * <li>{@code elevation.asc} : grille ESRI ASCII en degrés (ncols, nrows, xllcorner, yllcorner,
 * cellsize, NODATA_value facultatif, puis les lignes du nord au sud, en mètres) →
 * {@code s3.amazonaws.com/elevation-tiles-prod/terrarium/z/x/y.png} ; hors grille (ou NODATA), 0 m ;</li>
 * <li>{@code osm.json} : OSM JSON forme « out geom » ({@code {"elements":[…]}}) →
 * Overpass ({@code overpass-api.de} et {@code overpass.kumi.systems}, POST {@code data=}) :
 * les éléments qui touchent la bbox (s,w,n,e) de la requête ; Nominatim
 * ({@code nominatim.openstreetmap.org/search} et {@code /reverse}) : ses éléments nommés ;</li>
 * <li>{@code vector.geojson} : FeatureCollection dont chaque feature porte, à côté de
 * {@code properties} (les attributs OpenMapTiles), son {@code layer} (building, transportation,
 * water, landuse, place…) et un {@code id} facultatif → {@code tiles.openfreemap.org/planet}
 * (TileJSON) et ses tuiles MVT ;</li>
 * <li>{@code ais.json} : liste de navires {@code {"mmsi", "name", "lat", "lon", "sog" (nœuds), "cog",
 * "heading" (degrés), "type" (code AIS), "dim": [A, B, C, D]}} (mètres de l'antenne à l'étrave, à la poupe,
 * à bâbord, à tribord) → le flux AIS, WebSocket {@code ws://127.0.0.1:PORT/stream.aisstream.io/v0/stream} :
 * à chaque abonnement, puis toutes les 5 s, ShipStaticData et PositionReport de chaque navire dans
 * l'une de ses boîtes ;</li>
 * <li>{@code HOTE/CHEMIN} : tout autre fichier, servi tel quel (requête ignorée, Range accepté).</li>
 * </ul>
 * Un fichier absent donne 404, comme toute autre adresse.
 */
public final class GeoDataServer {
    private static final Pattern TERRARIUM =
            Pattern.compile("/s3\\.amazonaws\\.com/elevation-tiles-prod/terrarium/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern MVT = Pattern.compile("/tiles\\.openfreemap\\.org/planet/[^/]+/(\\d+)/(\\d+)/(\\d+)\\.pbf");
    private static final Pattern BBOX = Pattern.compile("\\((-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+)\\)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern WS_KEY = Pattern.compile("(?i)\\r\\nSec-WebSocket-Key:\\s*(\\S+)");

    private final Path dir;
    private final HttpServer server;
    private final ServerSocket front;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private GeoDataServer(Path dir, int port) throws IOException {
        this.dir = dir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        // HttpServer ne passe pas en WebSocket : le port public lit la tête de chaque connexion,
        // garde le flux AIS et relaie tout le reste au serveur HTTP.
        front = new ServerSocket();
        front.bind(new InetSocketAddress("127.0.0.1", port));
        pool.submit(() -> {
            for (;;) {
                Socket s = front.accept();
                pool.submit(() -> connection(s));
            }
        });
    }

    /** Démarre le serveur sur {@code port} (0 = un port libre). */
    public static GeoDataServer start(Path dataDir, int port) throws IOException {
        return new GeoDataServer(dataDir, port);
    }

    public int port() {
        return front.getLocalPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // déjà fermé
        }
        server.stop(0);
        pool.shutdownNow();
    }

    /** {@code GeoDataServer <dossier> [port]} (port 8765 par défaut). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage : GeoDataServer <dossier de données> [port]");
            System.exit(2);
        }
        GeoDataServer s = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Doublure des serveurs de géodonnées sur " + s.base() + " (dossier " + s.dir + ")");
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            byte[] body = x.getRequestBody().readAllBytes();
            byte[] out;
            int code = 200;
            Matcher m;
            try {
                if ((m = TERRARIUM.matcher(path)).matches()) out = terrarium(num(m, 1), num(m, 2), num(m, 3));
                else if (path.equals("/overpass-api.de/api/interpreter")
                        || path.equals("/overpass.kumi.systems/api/interpreter"))
                    out = overpass(params(new String(body, StandardCharsets.UTF_8)).getOrDefault("data", ""));
                else if (path.equals("/nominatim.openstreetmap.org/search")) out = search(q);
                else if (path.equals("/nominatim.openstreetmap.org/reverse")) out = reverse(q);
                else if (path.equals("/tiles.openfreemap.org/planet")) out = !Files.exists(dir.resolve("vector.geojson")) ? null
                        : "{\"tilejson\":\"3.0.0\",\"tiles\":[\"https://tiles.openfreemap.org/planet/geodata/{z}/{x}/{y}.pbf\"],\"maxzoom\":14}"
                        .getBytes(StandardCharsets.UTF_8);
                else if ((m = MVT.matcher(path)).matches()) out = vectorTile(num(m, 1), num(m, 2), num(m, 3));
                else {
                    Path f = dir.resolve(path.substring(1)).normalize();
                    out = f.startsWith(dir) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
                    Matcher r = out == null ? null : RANGE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
                    // An unsatisfiable range gives an empty 206 in this stub, and no Content-Range
                    // header is sent, whereas a standard HTTP server answers 416 and sends
                    // Content-Range with every 206.
                    if (r != null && r.matches()) {
                        // Plage demandée (bornes incluses), comme un serveur de fichiers : 206.
                        int from = Math.min(out.length, Integer.parseInt(r.group(1)));
                        int to = r.group(2).isEmpty() ? out.length - 1 : Math.min(out.length - 1, Integer.parseInt(r.group(2)));
                        out = Arrays.copyOfRange(out, from, Math.max(from, to + 1));
                        code = 206;
                    }
                }
            } catch (RuntimeException e) {
                // Donnée illisible dans le dossier : 500, et la cause en console.
                e.printStackTrace();
                out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                code = 500;
            }
            if (out == null) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        }
    }

    private static int num(Matcher m, int g) {
        return Integer.parseInt(m.group(g));
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private Object read(String name) throws IOException {
        Path f = dir.resolve(name);
        return Files.exists(f) ? Json.parse(Files.readString(f)) : null;
    }

    // ------------------------------------------------------------------ Terrarium

    /** Tuile Terrarium 256×256 : chaque pixel, échantillonné en son centre dans la grille. */
    private byte[] terrarium(int z, int tx, int ty) throws IOException {
        Path f = dir.resolve("elevation.asc");
        if (!Files.exists(f)) return null;
        Map<String, Double> h = new LinkedHashMap<>();
        List<double[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(f)) {
            String[] t = line.trim().split("\\s+");
            if (t[0].isEmpty()) continue;
            if (Character.isLetter(t[0].charAt(0))) h.put(t[0].toLowerCase(Locale.ROOT), Double.parseDouble(t[1]));
            else rows.add(Arrays.stream(t).mapToDouble(Double::parseDouble)
                    .map(v -> v == h.getOrDefault("nodata_value", Double.NaN) ? 0 : v).toArray());
        }
        int nc = h.get("ncols").intValue(), nr = h.get("nrows").intValue();
        double x0 = h.get("xllcorner"), cs = h.get("cellsize"), top = h.get("yllcorner") + nr * cs;
        double n = 1 << z;
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int py = 0; py < 256; py++) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (ty + (py + 0.5) / 256) / n))));
            for (int px = 0; px < 256; px++) {
                double lon = (tx + (px + 0.5) / 256) / n * 360 - 180;
                double v = 0;
                // Points outside the grid, and NODATA cells, give 0 m in this stub, unlike the
                // real Terrarium tiles, which carry measured heights over the whole globe.
                if (lon >= x0 && lon <= x0 + nc * cs && lat <= top && lat >= top - nr * cs) {
                    // Bilinéaire entre centres de cellules, bornée aux cellules du bord.
                    double fx = Math.max(0, Math.min(nc - 1, (lon - x0) / cs - 0.5));
                    double fy = Math.max(0, Math.min(nr - 1, (top - lat) / cs - 0.5));
                    int ix = (int) fx, iy = (int) fy, jx = Math.min(nc - 1, ix + 1), jy = Math.min(nr - 1, iy + 1);
                    double ax = fx - ix, ay = fy - iy;
                    double[] r0 = rows.get(iy), r1 = rows.get(jy);
                    v = (r0[ix] * (1 - ax) + r0[jx] * ax) * (1 - ay) + (r1[ix] * (1 - ax) + r1[jx] * ax) * ay;
                }
                // hauteur = R·256 + G + B/256 − 32768
                double e = Math.max(0, Math.min(65535.99, v + 32768));
                int r = (int) (e / 256), g = (int) e % 256, b = (int) ((e - Math.floor(e)) * 256);
                img.setRGB(px, py, r << 16 | g << 8 | b);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ Overpass

    /** Éléments de osm.json qui touchent la bbox de la requête (toute la liste s'il n'y en a pas). */
    private byte[] overpass(String query) throws IOException {
        Object root = read("osm.json");
        if (root == null) return null;
        // Only the first (s,w,n,e) group of the query is read, and element types, tag filters and
        // output statements are ignored, unlike Overpass, which runs the whole query; with no such
        // group, every element is returned.
        Matcher m = BBOX.matcher(query);
        double[] bb = m.find() ? new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))} : null;
        StringBuilder b = new StringBuilder("{\"version\":0.6,\"generator\":\"geodata\",\"elements\":[");
        String sep = "";
        for (Object e : Json.arr(Json.obj(root).get("elements"))) {
            double[] eb = bounds(Json.obj(e));
            if (bb != null && (eb == null || eb[0] > bb[2] || eb[2] < bb[0] || eb[1] > bb[3] || eb[3] < bb[1])) continue;
            b.append(sep);
            write(b, e);
            sep = ",";
        }
        return b.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Bornes (s,w,n,e) d'un élément : son nœud, sa géométrie ou celle de ses membres. */
    private static double[] bounds(Map<String, Object> e) {
        List<Object> pts = new ArrayList<>();
        if (e.containsKey("lat")) pts.add(e);
        pts.addAll(Json.arr(e.get("geometry")));
        for (Object mo : Json.arr(e.get("members"))) {
            Map<String, Object> mm = Json.obj(mo);
            if (mm.containsKey("lat")) pts.add(mm);
            pts.addAll(Json.arr(mm.get("geometry")));
        }
        double[] b = null;
        for (Object po : pts) {
            Map<String, Object> p = Json.obj(po);
            double la = Json.num(p.get("lat"), Double.NaN), lo = Json.num(p.get("lon"), Double.NaN);
            if (Double.isNaN(la) || Double.isNaN(lo)) continue;
            if (b == null) b = new double[]{la, lo, la, lo};
            b[0] = Math.min(b[0], la); b[1] = Math.min(b[1], lo);
            b[2] = Math.max(b[2], la); b[3] = Math.max(b[3], lo);
        }
        return b;
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> en : m.entrySet()) {
                b.append(sep).append(Json.write(String.valueOf(en.getKey()))).append(':');
                write(b, en.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof List<?> l) {
            b.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) b.append(',');
                write(b, l.get(i));
            }
            b.append(']');
        } else if (o instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) b.append(d.longValue());
        else b.append(Json.write(o));
    }

    // ------------------------------------------------------------------ Nominatim

    /** Éléments nommés de osm.json : {lat, lon, étiquettes}. */
    private List<Object[]> named() throws IOException {
        Object root = read("osm.json");
        if (root == null) return null;
        List<Object[]> out = new ArrayList<>();
        for (Object eo : Json.arr(Json.obj(root).get("elements"))) {
            Map<String, Object> e = Json.obj(eo);
            Map<String, Object> tags = Json.obj(e.get("tags"));
            double[] b = bounds(e);
            if (tags.get("name") != null && b != null)
                out.add(new Object[]{(b[0] + b[2]) / 2, (b[1] + b[3]) / 2, tags});
        }
        return out;
    }

    private byte[] search(Map<String, String> q) throws IOException {
        List<Object[]> all = named();
        if (all == null) return null;
        String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        List<Object> out = new ArrayList<>();
        for (Object[] e : all) {
            String name = Json.obj(e[2]).get("name").toString().toLowerCase(Locale.ROOT);
            // Names match by plain substring in either direction, in file order and without
            // ranking, unlike Nominatim, which ranks its results and also searches addresses.
            if (out.size() < limit && !text.isEmpty() && (name.contains(text) || text.contains(name)))
                out.add(place(e, all));
        }
        StringBuilder b = new StringBuilder();
        write(b, out);
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Élément nommé le plus proche ; au zoom 10 ou moins, seulement les lieux habités (place). */
    private byte[] reverse(Map<String, String> q) throws IOException {
        List<Object[]> all = named();
        if (all == null) return null;
        double lat = Double.parseDouble(q.getOrDefault("lat", "0")), lon = Double.parseDouble(q.getOrDefault("lon", "0"));
        boolean town = Integer.parseInt(q.getOrDefault("zoom", "18")) <= 10;
        Object[] best = null;
        for (Object[] e : all)
            if ((!town || Json.obj(e[2]).containsKey("place")) && (best == null || dist(e, lat, lon) < dist(best, lat, lon)))
                best = e;
        StringBuilder b = new StringBuilder();
        if (best == null) b.append("{\"error\":\"Unable to geocode\"}");
        else write(b, place(best, all));
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static double dist(Object[] e, double lat, double lon) {
        return Math.hypot((double) e[0] - lat, ((double) e[1] - lon) * Math.cos(Math.toRadians(lat)));
    }

    private static final String[] CATEGORIES = {"amenity", "shop", "tourism", "historic", "leisure", "railway",
            "highway", "building", "natural", "waterway", "landuse", "man_made", "place"};

    /** Réponse Nominatim (jsonv2) d'un élément ; l'adresse prend le lieu habité le plus proche. */
    private static Map<String, Object> place(Object[] e, List<Object[]> all) {
        Map<String, Object> tags = Json.obj(e[2]);
        String name = tags.get("name").toString();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("lat", String.format(Locale.ROOT, "%.7f", (double) e[0]));
        r.put("lon", String.format(Locale.ROOT, "%.7f", (double) e[1]));
        r.put("category", "place");
        r.put("type", "yes");
        for (String k : CATEGORIES)
            if (tags.get(k) != null) {
                r.put("category", k);
                r.put("type", tags.get(k));
                break;
            }
        r.put("name", name);
        Map<String, Object> a = new LinkedHashMap<>();
        if (tags.get("addr:housenumber") != null) a.put("house_number", tags.get("addr:housenumber"));
        if (tags.get("addr:street") != null) a.put("road", tags.get("addr:street"));
        else if (tags.get("highway") != null) a.put("road", name);
        Object[] town = null;
        for (Object[] o : all)
            if (Json.obj(o[2]).get("place") != null && (town == null || dist(o, (double) e[0], (double) e[1])
                    < dist(town, (double) e[0], (double) e[1]))) town = o;
        if (town != null) a.put(Json.obj(town[2]).get("place").toString(), Json.obj(town[2]).get("name"));
        List<String> parts = new ArrayList<>(List.of(name));
        for (Object v : a.values()) if (!parts.contains(v.toString())) parts.add(v.toString());
        r.put("display_name", String.join(", ", parts));
        r.put("address", a);
        return r;
    }

    // ------------------------------------------------------------------ OpenFreeMap

    private byte[] vectorTile(int z, int x, int y) throws IOException {
        Object root = read("vector.geojson");
        return root == null ? null : Mvt.tile(Json.arr(Json.obj(root).get("features")), z, x, y);
    }

    // ------------------------------------------------------------------ Flux AIS (WebSocket)

    /** Une connexion du port public : le flux AIS s'il est demandé (et ais.json présent), sinon relayée. */
    private void connection(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int c; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) >= 0; )
                head.write(c);
            String h = head.toString(StandardCharsets.ISO_8859_1);
            Matcher k = WS_KEY.matcher(h);
            if (h.startsWith("GET /stream.aisstream.io/v0/stream ") && k.find()
                    && Files.exists(dir.resolve("ais.json"))) {
                ais(s, k.group(1));
                return;
            }
            try (Socket b = new Socket("127.0.0.1", server.getAddress().getPort())) {
                b.getOutputStream().write(head.toByteArray());
                pool.submit(() -> {
                    in.transferTo(b.getOutputStream());
                    b.shutdownOutput();
                    return null;
                });
                b.getInputStream().transferTo(s.getOutputStream());
            }
        } catch (RuntimeException e) {
            // ais.json ou abonnement illisible : la cause en console, la connexion se ferme.
            e.printStackTrace();
        } catch (Exception e) {
            // connexion fermée par l'un des deux bouts
        }
    }

    /** Poignée de main, puis à chaque abonnement reçu et toutes les 5 s, les navires de ses boîtes. */
    private void ais(Socket s, String key) throws Exception {
        OutputStream out = s.getOutputStream();
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        AtomicReference<String> sub = new AtomicReference<>();
        // Every 5 s, all ships of ais.json inside the boxes are sent again as read from the file,
        // whereas aisstream.io forwards each report as ships send it.
        Future<?> again = pool.submit(() -> {
            for (;;) {
                Thread.sleep(5000);
                if (sub.get() != null) ships(out, sub.get());
            }
        });
        try {
            DataInputStream d = new DataInputStream(s.getInputStream());
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            for (;;) {
                // Trame du client : FIN et code, longueur (7 bits, 16 ou 64), masque, données masquées.
                int op = d.readUnsignedByte(), len = d.readUnsignedByte() & 0x7F;
                long n = len == 126 ? d.readUnsignedShort() : len == 127 ? d.readLong() : len;
                byte[] mask = d.readNBytes(4), data = d.readNBytes((int) n);
                if ((op & 0x0F) == 8) return;                                  // fermeture
                // Pings are dropped without a pong, and a close frame ends the stream without the
                // closing frame that a WebSocket server is meant to send back.
                if ((op & 0x0F) > 8) continue;                                 // ping, pong
                for (int i = 0; i < data.length; i++) msg.write(data[i] ^ mask[i % 4]);
                if ((op & 0x80) == 0) continue;                                // suite dans la trame suivante
                sub.set(msg.toString(StandardCharsets.UTF_8));
                msg.reset();
                ships(out, sub.get());
            }
        } finally {
            again.cancel(true);
        }
    }

    /** Pour chaque navire d'ais.json dans une boîte de l'abonnement : ShipStaticData puis PositionReport. */
    private void ships(OutputStream out, String subscription) throws IOException {
        // Only BoundingBoxes and FilterMessageTypes are read; the API key and the MMSI filter of
        // an aisstream.io subscription are ignored, so any key is accepted.
        Map<String, Object> sub = Json.obj(Json.parse(subscription));
        List<Object> types = Json.arr(sub.get("FilterMessageTypes"));
        for (Object o : Json.arr(read("ais.json"))) {
            Map<String, Object> v = Json.obj(o);
            double lat = Json.num(v.get("lat"), 0), lon = Json.num(v.get("lon"), 0);
            if (Json.arr(sub.get("BoundingBoxes")).stream().noneMatch(b -> inside(b, lat, lon))) continue;
            double mmsi = Json.num(v.get("mmsi"), 0);
            String name = Json.str(v.get("name"), "");
            List<Object> dim = Json.arr(v.get("dim"));
            Map<String, Object> meta = Map.of("MMSI", mmsi, "ShipName", name, "latitude", lat, "longitude", lon);
            Map<String, Object> stat = Map.of("UserID", mmsi, "Name", name, "Type", Json.num(v.get("type"), 0),
                    "Dimension", Map.of("A", dim.get(0), "B", dim.get(1), "C", dim.get(2), "D", dim.get(3)));
            Map<String, Object> pos = Map.of("UserID", mmsi, "Latitude", lat, "Longitude", lon,
                    "Sog", Json.num(v.get("sog"), 0), "Cog", Json.num(v.get("cog"), 0),
                    "TrueHeading", Json.num(v.get("heading"), 511));
            for (var m : List.of(Map.entry("ShipStaticData", stat), Map.entry("PositionReport", pos))) {
                if (!types.isEmpty() && !types.contains(m.getKey())) continue;
                StringBuilder b = new StringBuilder();
                write(b, Map.of("MessageType", m.getKey(), "MetaData", meta, "Message", Map.of(m.getKey(), m.getValue())));
                byte[] t = b.toString().getBytes(StandardCharsets.UTF_8);
                // Trame texte du serveur, non masquée.
                ByteBuffer f = ByteBuffer.allocate(t.length + 10).put((byte) 0x81);
                if (t.length < 126) f.put((byte) t.length);
                else if (t.length < 65536) f.put((byte) 126).putShort((short) t.length);
                else f.put((byte) 127).putLong(t.length);
                synchronized (out) {
                    out.write(f.put(t).array(), 0, f.position());
                }
            }
        }
    }

    /** Le point est-il dans la boîte [[lat, lon], [lat, lon]] (coins dans un ordre quelconque) ? */
    private static boolean inside(Object box, double lat, double lon) {
        List<Object> a = Json.arr(Json.arr(box).get(0)), b = Json.arr(Json.arr(box).get(1));
        double s = Json.num(a.get(0), 0), n = Json.num(b.get(0), 0), w = Json.num(a.get(1), 0), e = Json.num(b.get(1), 0);
        return lat >= Math.min(s, n) && lat <= Math.max(s, n) && lon >= Math.min(w, e) && lon <= Math.max(w, e);
    }
}
