/*
 * Keeps a live table of ships inside a latitude/longitude box, fed by an AIS WebSocket stream.
 * Callers call follow repeatedly with the key and box. It drops stale ships, then either resends
 * the subscription over the open socket or reopens the socket, at most once per 60 s. The Listener
 * joins fragmented frames and passes each complete message to handle, which updates the shared map
 * keyed by MMSI. close and the listener's close and error callbacks null the socket, so the next
 * follow reconnects.
 */
package realworld.live;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import realworld.util.Json;

/** AISStream.io : trafic maritime en flux. Une WebSocket, réouverture au plus une fois par minute, navires extrapolés. */
public final class AisStream {

    private static final String URL = "wss://stream.aisstream.io/v0/stream";

    /** Navire : dernière position connue et dimensions réelles (annonces statiques). */
    public static final class Ship {
        public final long mmsi;
        public String name = "";
        public int type;
        public double length = 0, width = 0;
        /**
         * Latitude and longitude in degrees, speed in knots and course in degrees; only position
         * reports set them.
         */
        double lat, lon, sog, cog;
        public float heading = Float.NaN;
        /**
         * Epoch milliseconds of the last position report; 0 means the ship has only been seen in
         * static or name data.
         */
        long t;
        Ship(long mmsi) { this.mmsi = mmsi; }

        /** Position extrapolée à l'instant {@code now} (route + vitesse, 900 s au plus), pour lisser entre deux réceptions. */
        public double[] at(long now) {
            // Elapsed time is clamped to 0–900 s. Example: 10 knots for 60 s gives 10 × 0.5144 ×
            // 60 ≈ 309 m, which at course 0 is about 0.0028° north.
            double dt = Math.max(0, Math.min(900, (now - t) / 1000.0));
            double m = sog * 0.5144 * dt;                       // nœuds → mètres parcourus
            double r = Math.toRadians(cog);
            // Flat approximation: 111 320 m per degree of latitude, with longitude degrees shrunk
            // by cos(latitude).
            return new double[] { lat + m * Math.cos(r) / 111_320.0,
                    lon + m * Math.sin(r) / (111_320.0 * Math.cos(Math.toRadians(lat))) };
        }

        /** Cap de la coque : le cap « vrai » s'il est annoncé, sinon la route fond. */
        public double course() { return Float.isNaN(heading) ? cog : heading; }

        public double knots() { return sog; }
        long seen() { return t; }
    }

    /**
     * Written from the WebSocket listener thread and read by callers, hence a concurrent map.
     */
    private final Map<Long, Ship> ships = new ConcurrentHashMap<>();
    private volatile WebSocket socket;
    private volatile String subscribed = "";
    private volatile String key = "";
    private volatile String problem;
    private volatile long retryAt;

    public String problem() { return problem; }

    /** Navires connus. */
    public Collection<Ship> ships() { return ships.values(); }

    /**
     * Abonne la boîte (degrés) et maintient la connexion : si le flux est ouvert avec la même clé,
     * on n'envoie que le nouvel abonnement ; sinon on rouvre la WebSocket, au plus une fois par minute.
     */
    public synchronized void follow(String apiKey, double s, double w, double n, double e) {
        long now = System.currentTimeMillis();
        // Ships with t = 0 are never pruned here; only ships with a position report older than 20
        // minutes are removed.
        ships.values().removeIf(sh -> sh.seen() > 0 && now - sh.seen() > 20 * 60_000L);   // > 20 min d'absence
        if (apiKey == null || apiKey.isBlank()) { close(); problem = "Navires : clé aisstream.io absente (réglages du mod)."; return; }

        // Rounding to three decimals means a box moving by less than about 0.0005° yields the same
        // subscription text, so nothing is resent.
        String box = String.format(Locale.ROOT, "[[[%.3f,%.3f],[%.3f,%.3f]]]", s, w, n, e);
        String sub = "{\"APIKey\":" + Json.write(apiKey.trim()) + ",\"BoundingBoxes\":" + box
                + ",\"FilterMessageTypes\":[\"PositionReport\",\"StandardClassBPositionReport\",\"ShipStaticData\"]}";

        WebSocket ws = socket;
        // The socket is reused only while it is open for output and the key is unchanged;
        // otherwise the reconnect path below is taken.
        if (ws != null && !ws.isOutputClosed() && apiKey.equals(key)) {
            if (!sub.equals(subscribed)) { ws.sendText(sub, true); subscribed = sub; }         // glisse de fenêtre
            return;
        }
        if (now < retryAt) return;                                                             // attend le délai de réessai

        close();
        key = apiKey;
        // Set before the attempt, so a failed connection also waits a full minute.
        retryAt = now + 60_000L;                                                              // au moins une minute entre ouvertures
        try {
            // -Drealworldmc.http.base=http://127.0.0.1:8765 : wss://HOTE/CHEMIN part vers
            // ws://127.0.0.1:8765/HOTE/CHEMIN (doublure locale, stubs/geodata), comme dans Http.
            String base = System.getProperty("realworldmc.http.base");
            // join blocks for up to the 20 s connect timeout; a failure surfaces as an unchecked
            // exception caught below.
            socket = HttpClient.newHttpClient().newWebSocketBuilder().connectTimeout(Duration.ofSeconds(20))
                    .buildAsync(URI.create(base == null ? URL : URL.replaceFirst("^wss://", base.replaceFirst("^http", "ws") + "/")),
                            new Listener()).join();
            socket.sendText(sub, true);
            subscribed = sub;
            problem = null;
        } catch (RuntimeException ex) {
            problem = "Navires : connexion à aisstream.io impossible (" + ex.getMessage() + ")";
            socket = null;
        }
    }

    /**
     * Clearing subscribed ensures a new socket always receives its subscription, even for an
     * unchanged box.
     */
    public synchronized void close() { if (socket != null) try { socket.abort(); } catch (RuntimeException ignored) { } socket = null; subscribed = ""; }

    private final class Listener implements WebSocket.Listener {
        /**
         * Each connection gets its own Listener, so fragments from an old socket never mix with
         * new ones.
         */
        private final StringBuilder buf = new StringBuilder();
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buf.append(data);
            if (last) { handle(buf.toString()); buf.setLength(0); }
            // Asks for exactly one more message; without this request the stream stops delivering.
            ws.request(1);
            return null;
        }
        @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            byte[] b = new byte[data.remaining()]; data.get(b); buf.append(new String(b, StandardCharsets.UTF_8));
            if (last) { handle(buf.toString()); buf.setLength(0); }
            ws.request(1);
            return null;
        }
        @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            // Nulling the socket makes the next follow reopen, once retryAt has passed.
            problem = "Navires : aisstream.io a fermé la connexion (" + code + (reason.isEmpty() ? "" : ", " + reason) + ")";
            socket = null; return null;
        }
        @Override public void onError(WebSocket ws, Throwable error) { problem = "Navires : " + error.getMessage(); socket = null; }
    }

    private void handle(String text) {
        try {
            Map<String, Object> m = Json.obj(Json.parse(text));
            if (m.containsKey("error")) { problem = "aisstream.io : " + m.get("error"); return; }
            Map<String, Object> meta = Json.obj(m.get("MetaData"));
            long mmsi = (long) Json.num(meta.get("MMSI"), 0);
            // Messages without an MMSI, or with MMSI 0, are dropped.
            if (mmsi == 0) return;
            // A ship entry is created by any message, including static data, before it has a
            // position.
            Ship s = ships.computeIfAbsent(mmsi, Ship::new);
            String name = Json.str(meta.get("ShipName"), "").trim();
            if (!name.isEmpty()) s.name = name;

            String type = Json.str(m.get("MessageType"), "");
            Map<String, Object> msg = Json.obj(Json.obj(m.get("Message")).get(type));
            if (type.equals("ShipStaticData")) {
                Map<String, Object> d = Json.obj(msg.get("Dimension"));
                // The A+B and C+D offsets from the antenna give the hull size; for example A = 100
                // and B = 20 gives 120 m. The thresholds keep zero placeholders from overwriting
                // known dimensions.
                double len = Json.num(d.get("A"), 0) + Json.num(d.get("B"), 0);
                double wid = Json.num(d.get("C"), 0) + Json.num(d.get("D"), 0);
                if (len > 3) s.length = len;
                if (wid > 1) s.width = wid;
                s.type = (int) Json.num(msg.get("Type"), 0);
            } else {
                double lat = Json.num(meta.get("latitude"), Double.NaN), lon = Json.num(meta.get("longitude"), Double.NaN);
                if (Double.isNaN(lat) || Double.isNaN(lon)) return;
                s.lat = lat; s.lon = lon;
                double sog = Json.num(msg.get("Sog"), 0);
                s.sog = sog > 60 ? 0 : sog;                       // vitesse aberrante : tenue pour inconnue
                // Modulo folds 360 to 0; negative values keep their sign.
                s.cog = Json.num(msg.get("Cog"), 0) % 360;
                // A missing heading defaults to 511, which falls outside 0–359 and so becomes NaN;
                // course() then uses cog.
                double hd = Json.num(msg.get("TrueHeading"), 511);
                s.heading = (hd >= 0 && hd < 360) ? (float) hd : Float.NaN;
                // Only position reports stamp the time, which drives both extrapolation and
                // pruning.
                s.t = System.currentTimeMillis();
            }
        } catch (RuntimeException ignored) {
            // Un message illisible ne doit jamais tuer le flux.
        }
    }
}
