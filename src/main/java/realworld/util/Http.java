/*
 * Sends HTTP requests through one shared client with a fixed User-Agent, a per-attempt timeout, a
 * disk cache and a few retries. Each public entry point builds a request and a cache key, then
 * hands both to request(). That method reads the cache first when asked, sends the request, writes
 * 200/206 bodies back to the cache, retries some failures and turns other statuses into UserError
 * messages. getFresh skips request's caching and applies its own age check and stale fallback
 * instead. When the realworldmc.http.base property is set, fetched() rewrites https URLs both for
 * sending and for naming cache files.
 */
package realworld.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

/** Client HTTP partagé : user-agent, cache disque (~/.realworldmc/cache), retries. */
public final class Http {
    public static final String USER_AGENT =
            "TrueEarth/0.1 (prototype; generateur de mondes Minecraft a partir d'OSM)";

    /**
     * The 20-second connect timeout applies only to opening connections; the whole exchange is
     * bounded separately by TIMEOUT_S on each request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    /**
     * Resolved once when the class loads; the directory is only created just before a cache write.
     */
    private static final Path CACHE = Path.of(System.getProperty("user.home"), ".realworldmc", "cache");

    private Http() {}

    public static String enc(String s) {
        // Form-style encoding: a space becomes '+' and non-ASCII characters become percent-escaped
        // UTF-8 bytes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** GET avec cache disque. */
    public static byte[] get(String url, String service, boolean cache) throws UserError {
        return request(HttpRequest.newBuilder(URI.create(url)).GET(), url, service, cache);
    }

    /** Lit les {@code length} octets à partir de l'offset {@code from} (HTTP Range → 206). */
    public static byte[] getRange(String url, long from, long length, String service, boolean cache) throws UserError {
        // The Range end is inclusive, so from=100 and length=50 send "bytes=100-149". The
        // "#from+length" suffix exists only in the cache key, so each slice of one URL gets its
        // own cache file.
        return request(HttpRequest.newBuilder(URI.create(url))
                .header("Range", "bytes=" + from + "-" + (from + length - 1)).GET(),
                url + "#" + from + "+" + length, service, cache);
    }

    public static byte[] postForm(String url, String formBody, String service, boolean cache) throws UserError {
        // The key is the URL, a newline and the body, so posts with different bodies to the same
        // endpoint are cached separately.
        return request(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formBody)),
                url + "\n" + formBody, service, cache);
    }

    /** POST d'un corps JSON. */
    public static byte[] postJson(String url, String json, String service, boolean cache) throws UserError {
        return request(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)),
                url + "\n" + json, service, cache);
    }

    /** GET sans cache. */
    public static byte[] live(String url, String service) throws UserError {
        return request(HttpRequest.newBuilder(URI.create(url)).GET(), url, service, false);
    }

    /** Supprime l'entrée de cache associée à un GET. */
    public static void evict(String url) {
        try {
            // Derives the same file name as a cached GET of this URL. A failed delete is silently
            // ignored.
            Files.deleteIfExists(CACHE.resolve(hash(fetched(url))));
        } catch (IOException ignored) {}
    }

    /** GET qui accepte un cache de moins de {@code maxAgeH} heures, sinon récupère le frais. */
    public static byte[] getFresh(String url, String service, double maxAgeH) throws UserError {
        Path cf = CACHE.resolve(hash(fetched(url)));
        try {
            // Age comes from the file's modification time; for example maxAgeH = 0.5 accepts files
            // younger than 1,800,000 ms.
            if (Files.exists(cf) && System.currentTimeMillis() - Files.getLastModifiedTime(cf).toMillis()
                    < maxAgeH * 3600000) return Files.readAllBytes(cf);
        } catch (IOException ignored) {}
        try {
            // cache is false so request does not return the entry that was just judged too old;
            // the fresh body is stored here instead.
            byte[] b = request(HttpRequest.newBuilder(URI.create(url)).GET(), url, service, false);
            try { Files.createDirectories(CACHE); Files.write(cf, b); } catch (IOException ignored) {}
            return b;
        } catch (UserError e) {          // échec : sert le cache périmé s'il existe
            // The original error is rethrown only when no cached copy exists at all.
            try { if (Files.exists(cf)) return Files.readAllBytes(cf); } catch (IOException ignored) {}
            throw e;
        }
    }

    /** Délai par tentative, en secondes. */
    public static volatile int TIMEOUT_S = 120;

    private static byte[] request(HttpRequest.Builder rb, String cacheKey, String service, boolean cache)
            throws UserError {
        // cf stays null when caching is off, and that also skips the write-back after a success.
        Path cf = null;
        if (cache) {
            cf = CACHE.resolve(hash(fetched(cacheKey)));
            try { if (Files.exists(cf)) return Files.readAllBytes(cf); } catch (IOException ignored) {}
        }
        HttpRequest req = rb.header("User-Agent", USER_AGENT).timeout(Duration.ofSeconds(TIMEOUT_S)).build();
        // The (k, v) -> true filter copies every header, including User-Agent, and only the URI is
        // replaced.
        if (System.getProperty("realworldmc.http.base") != null) req = HttpRequest.newBuilder(req, (k, v) -> true)
                .uri(URI.create(fetched(req.uri().toString()))).build();
        // At most three attempts. Retryable statuses wait 5 s, then 10 s; I/O failures retry
        // immediately with no pause.
        for (int attempt = 1; ; attempt++) {
            try {
                HttpResponse<byte[]> r = CLIENT.send(req, HttpResponse.BodyHandlers.ofByteArray());
                int sc = r.statusCode();
                if (sc == 200 || sc == 206) {
                    if (cf != null) try { Files.createDirectories(CACHE); Files.write(cf, r.body()); } catch (IOException ignored) {}
                    return r.body();
                }
                // On the third attempt a 429 falls through to the rate-limit message, while 502,
                // 503 and 504 reach the generic error.
                if ((sc == 429 || sc == 502 || sc == 504 || sc == 503) && attempt < 3) {
                    Thread.sleep(5000L * attempt); // attente croissante avant un nouvel essai
                    continue;
                }
                if (sc == 404) throw new UserError("Ressource introuvable sur " + service + " (HTTP 404).", null);
                if (sc == 401 || sc == 403) throw new UserError(service + " refuse l'accès (HTTP " + sc + "). Vérifiez votre jeton/clé d'API.", null);
                if (sc == 429) throw new UserError(service + " limite le nombre de requêtes. Réessayez dans quelques minutes.", null);
                throw new UserError(service + " a répondu par une erreur HTTP " + sc + ". Réessayez plus tard ou réduisez la zone.", null);
            } catch (IOException e) {
                if (attempt < 3) continue;
                throw new UserError("Impossible de joindre " + service + ". Vérifiez votre connexion Internet.", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see the cancellation.
                Thread.currentThread().interrupt();
                throw new UserError("Génération annulée.", e);
            }
        }
    }

    /**
     * -Drealworldmc.http.base=http://127.0.0.1:8765 : https://HOTE/CHEMIN part vers BASE/HOTE/CHEMIN
     * (doublure locale, stubs/geodata). Le cache est rangé sous l'URL vraiment demandée : les réponses
     * d'une doublure ne servent pas aux lancements sur d'autres données ni sur les vrais serveurs.
     */
    private static String fetched(String url) {
        String base = System.getProperty("realworldmc.http.base");
        return base == null ? url : url.replaceFirst("^https://", base + "/");
    }

    private static String hash(String s) {
        try {
            // Produces a 64-character hex name, so any key, body included, maps to a fixed-length
            // file name.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
