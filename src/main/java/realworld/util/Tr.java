package realworld.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traduction vers l'anglais des chaînes affichées. Échange exact d'abord,
 * puis motifs à paramètres. Inconnu = inchangé. Côté français,
 * {@link #t} est un no-op.
 */
public final class Tr {
    private Tr() {}

     /** {@code "fr"} ou {@code "en"}. */
    public static volatile String lang = "fr";

     private record Pat(java.util.regex.Pattern re, String out) {}

     /**
      * Holds only results of t, which include pattern matching. It is emptied by setLang.
      */
     private static final Map<String, String> cache = new java.util.concurrent.ConcurrentHashMap<>();

    public static boolean english() {
        return "en".equals(lang);
    }

    public static void setLang(String l) {
        // Any value other than "en", null included, selects French.
        lang = "en".equals(l) ? "en" : "fr";
        cache.clear();
    }

    /** Traduit une chaîne si l'anglais est demandé, sinon inchangée. */
    public static String t(String s) {
        // Null and empty strings come back unchanged, and French skips every lookup.
        if (s == null || s.isEmpty() || !english()) return s;
        String c = cache.get(s);
        if (c != null) return c;
        String r = translate(s, true);
        // Past 20000 entries the whole map is emptied rather than trimmed.
        if (cache.size() > 20000) cache.clear(); // bornage
        cache.put(s, r);
        return r;
    }

    /**
     * Chaîne de message localisée : le gabarit est traduit (correspondance
     * exacte seulement) en anglais, puis chaque {@code {}} reçoit l'argument
     * suivant, passé par {@link #t} avant insertion.
     */
    public static String f(String template, Object... args) {
        // The template uses exact matches only, while each argument goes through t and so gets
        // pattern matching. Missing arguments become "" and extra ones are ignored.
        String t = english() ? translate(template, false) : template;
        StringBuilder b = new StringBuilder();
        int a = 0, i = 0;
        // Advancing to k + 2 skips the two characters of "{}".
        for (int k; i < t.length(); i = k + 2) {
            k = t.indexOf("{}", i);
            if (k < 0) { b.append(t, i, t.length()); break; }
            b.append(t, i, k).append(a < args.length ? t(String.valueOf(args[a++])) : "");
        }
        return b.toString();
    }

    /** Chargement paresseux : échec → tables vides (français partout). */
    private static Map<String, String> exact;
    private static List<Pat> pats;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static synchronized void load() {
        // Loading runs once. exact is assigned after pats, and its being non-null marks loading as
        // done.
        if (exact != null) return;
        Map<String, String> ex = new HashMap<>();
        List<Pat> ps = new ArrayList<>();
        try (var in = Tr.class.getResourceAsStream("/assets/realworldmc/i18n/en.json")) {
            if (in != null) {
                var m = Json.obj(Json.parse(new String(in.readAllBytes(),
                        java.nio.charset.StandardCharsets.UTF_8)));
                for (var e : m.entrySet()) {
                    String k = e.getKey(), v = String.valueOf(e.getValue());
                    // Keys starting with "_" are never translated.
                    if (k.startsWith("_")) continue;                  // métadonnées
                    if (k.contains("{}")) {                           // motif à paramètres
                        // Chaque {} devient un groupe capturant non gourmand.
                        StringBuilder re = new StringBuilder("^");
                        // The -1 limit keeps empty trailing pieces, so "{} m" gives ["", " m"] and
                        // still gets one group before " m".
                        String[] parts = k.split("\\{\\}", -1);
                        for (int i = 0; i < parts.length; i++) {
                            if (i > 0) re.append("(.+?)");
                            re.append(java.util.regex.Pattern.quote(parts[i]));
                        }
                        // The pattern is anchored, so the whole string must match. DOTALL lets a
                        // capture span line breaks.
                        ps.add(new Pat(java.util.regex.Pattern.compile(
                                re.append("$").toString(), java.util.regex.Pattern.DOTALL), v));
                    }
                    // Every key is also an exact entry: Tr.f looks up its templates ({} included)
                    // by exact match.
                    ex.put(k, v);
                }
            }
        } catch (Exception ignored) {}
        // Motifs les plus longs d'abord (plus spécifiques).
        ps.sort((a, b) -> Integer.compare(b.re.pattern().length(), a.re.pattern().length()));
        pats = ps; exact = ex;
    }

    private static String translate(String s, boolean patterns) {
        load();
        // Préfixe de codes de format §x et blancs autour : conservés tels quels.
        int p = 0;
        while (p + 1 < s.length() && s.charAt(p) == '\u00a7') p += 2;
        String head = s.substring(0, p), body = s.substring(p);
        String lead = body.substring(0, body.length() - body.stripLeading().length());
        String trail = body.substring(body.stripTrailing().length());
        String core = body.strip();
        // Strings made only of format codes or whitespace come back unchanged.
        if (core.isEmpty()) return s;
        String r = exact.get(core);
        if (r == null && patterns) {
            // Premier motif qui correspond : ses captures sont traduites à leur tour.
            for (Pat pt : pats) {
                var m = pt.re.matcher(core);
                if (!m.matches()) continue;
                StringBuilder out = new StringBuilder();
                String tmpl = pt.out;
                int g = 1;
                for (int i = 0; i < tmpl.length(); ) {
                    int k = tmpl.indexOf('{', i);
                    // A "{" as the final character is copied literally.
                    if (k < 0 || k + 1 >= tmpl.length()) { out.append(tmpl, i, tmpl.length()); break; }
                    int close = tmpl.indexOf('}', k);
                    String idx = close > k ? tmpl.substring(k + 1, close) : null;
                    // "{}" takes the next group in order and "{N}" with one digit takes group N.
                    // Any other brace text is copied as is.
                    if (idx == null || !(idx.isEmpty() || idx.matches("\\d"))) {
                        out.append(tmpl, i, k + 1);  // accolade littérale
                        i = k + 1; continue;
                    }
                    int n = idx.isEmpty() ? g++ : Integer.parseInt(idx);
                    out.append(tmpl, i, k);
                    // An index beyond the group count inserts an empty string.
                    String cap = n <= m.groupCount() ? m.group(n) : "";
                    // Capture plus courte que l'entrée : traduite récursivement.
                    out.append(cap.length() < core.length() ? translate(cap, true) : cap);
                    i = close + 1;
                }
                r = out.toString(); break;
            }
        }
        // Listes séparées par « · » : traduction terme à terme.
        if (r == null && patterns && core.contains(" · ")) {
            // Each item is translated on its own. The joined result is used only if at least one
            // item changed.
            String[] parts = core.split(" · ", -1);
            StringBuilder sb = new StringBuilder();
            boolean changed = false;
            for (int i = 0; i < parts.length; i++) {
                String tp = translate(parts[i], true);
                changed |= !tp.equals(parts[i]);
                sb.append(i > 0 ? " · " : "").append(tp);
            }
            if (changed) r = sb.toString();
        }
        // Codes and surrounding whitespace are put back only when a translation was found.
        // Otherwise the original string is returned.
        return r == null ? s : head + lead + r + trail;
    }
}
