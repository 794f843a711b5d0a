/*
 * Collects street trees as point features for any of four fixed city areas that the requested box
 * overlaps. For each overlapping city, one city-specific loader queries its open-data service,
 * reads genus and height from the city's own fields, and passes each tree to a shared step. That
 * step builds the OSM-style tags and projects the point. Every loader appends to the same list, so
 * trees from earlier cities stay in the result even if a later source fails.
 */
package realworld.data;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import realworld.geo.Projection;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Alignements d'arbres urbains en points, par ville. Paris et Bordeaux sur leurs portails ODS v2
 * (genre + hauteur en mètres), Lyon sur le WFS de la métropole (data.grandlyon.com), New York sur
 * data.cityofnewyork.us (Socrata, DBH en pouces → hauteur estimée capée à 24 m).
 * Un point par arbre. Dégradation muette : en cas d'erreur, rien n'est ajouté.
 */
public final class StreetTrees {
    private StreetTrees() {
    }

    /**
     * Bounding box in degrees, as south, west, north, east.
     */
    private record City(double s, double w, double n, double e) {
        boolean meets(double S, double W, double N, double E) {
            // Strict overlap test, so a box that only shares an edge with the city does not count.
            // For example, a request with south = 48.92 does not meet Paris.
            return S < n && N > s && W < e && E > w;
        }
    }

    private static final City PARIS    = new City(48.80, 2.20, 48.92, 2.48);
    private static final City LYON     = new City(45.55, 4.65, 45.95, 5.15);
    private static final City BORDEAUX = new City(44.70, -0.80, 45.00, -0.40);
    private static final City NEW_YORK = new City(40.49, -74.26, 40.92, -73.70);

    /**
     * Cities are tried in the order Paris, Bordeaux, Lyon, New York, and a box spanning several of
     * them queries each one.
     */
    public static List<Osm.Feature> fetch(double south, double west, double north, double east, Projection p) {
        List<Osm.Feature> out = new ArrayList<>();
        try {
            if (PARIS.meets(south, west, north, east)) {
                ods(out, p, "https://opendata.paris.fr", "les-arbres", "genre,hauteurenm,geo_point_2d",
                        "genre", "hauteurenm", south, west, north, east, "Paris (arbres)");
            }
            if (BORDEAUX.meets(south, west, north, east)) {
                ods(out, p, "https://opendata.bordeaux-metropole.fr", "ec_arbre_p", "espece,hauteur,geo_point_2d",
                        "espece", "hauteur", south, west, north, east, "Bordeaux Métropole (arbres)");
            }
            if (LYON.meets(south, west, north, east)) {
                lyon(out, p, south, west, north, east);
            }
            if (NEW_YORK.meets(south, west, north, east)) {
                newYork(out, p, south, west, north, east);
            }
        } catch (UserError | RuntimeException e) {
            /* source optionnelle : on garde ce qui a déjà été ajouté */ }
        return out;
    }

    /** Jeu de données ODS v2 filtré sur la bbox ; seul le premier mot du genre est gardé. */
    private static void ods(List<Osm.Feature> out, Projection p, String host, String dataset, String select,
                            String genusKey, String heightKey, double s, double w, double n, double e,
                            String service) throws UserError {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale. The box is
        // given as south, west, north, east, each with five decimals.
        String where = String.format(Locale.ROOT, "in_bbox(geo_point_2d,%.5f,%.5f,%.5f,%.5f)", s, w, n, e);
        String url = host + "/api/explore/v2.1/catalog/datasets/" + dataset + "/exports/json?select="
                + URLEncoder.encode(select, StandardCharsets.UTF_8) + "&where="
                + URLEncoder.encode(where, StandardCharsets.UTF_8);
        for (Object o : Json.arr(Json.parse(new String(Http.get(url, service, true), StandardCharsets.UTF_8)))) {
            Map<String, Object> r = Json.obj(o);
            Map<String, Object> g = Json.obj(r.get("geo_point_2d"));
            // Records whose point field yields an empty map carry no position and are skipped.
            if (g.isEmpty()) continue;
            String genus = Json.str(r.get(genusKey), "");
            if (genus.contains(" ")) genus = genus.substring(0, genus.indexOf(' '));
            // A missing or non-numeric height becomes 0, which the add step then discards.
            add(out, p, Json.num(g.get("lat"), 0), Json.num(g.get("lon"), 0), genus, Json.num(r.get(heightKey), 0));
        }
    }

    private static void lyon(List<Osm.Feature> out, Projection p, double s, double w, double n, double e)
            throws UserError {
        // The BBOX uses latitude-first axis order with the EPSG:4326 URN. A single request returns
        // at most 20000 features, with no paging.
        String url = String.format(Locale.ROOT, "https://data.grandlyon.com/geoserver/metropole-de-lyon/ows"
                        + "?SERVICE=WFS&VERSION=2.0.0&request=GetFeature&typename=metropole-de-lyon:abr_arbres_alignement.abrarbre"
                        + "&outputFormat=application/json&SRSNAME=EPSG:4326&count=20000"
                        + "&BBOX=%.5f,%.5f,%.5f,%.5f,urn:ogc:def:crs:EPSG::4326",
                s, w, n, e);
        Map<String, Object> root = Json.obj(Json.parse(new String(Http.get(url, "Métropole de Lyon (arbres)", true),
                StandardCharsets.UTF_8)));
        for (Object o : Json.arr(root.get("features"))) {
            Map<String, Object> f = Json.obj(o);
            Map<String, Object> pr = Json.obj(f.get("properties"));
            List<Object> c = Json.arr(Json.obj(f.get("geometry")).get("coordinates"));  /* [lon, lat] */
            if (c.size() < 2) continue;
            // The coordinate pair is swapped here because the geometry lists longitude before
            // latitude.
            add(out, p, Json.num(c.get(1), 0), Json.num(c.get(0), 0), Json.str(pr.get("genre"), ""),
                    Json.num(pr.get("hauteurtotale_m"), 0));
        }
    }

    private static void newYork(List<Osm.Feature> out, Projection p, double s, double w, double n, double e)
            throws UserError {
        // The format arguments are reordered (s, n, w, e) because each between-clause needs its
        // own axis's minimum and maximum.
        String where = String.format(Locale.ROOT, "status='Alive' AND latitude between %.5f and %.5f AND longitude"
                + " between %.5f and %.5f", s, n, w, e);
        String url = "https://data.cityofnewyork.us/resource/uvpi-gqnh.json?$limit=50000&$select=spc_latin,"
                + "tree_dbh,latitude,longitude&$where=" + URLEncoder.encode(where, StandardCharsets.UTF_8);
        for (Object o : Json.arr(Json.parse(new String(Http.get(url, "NYC Open Data (arbres)", true),
                StandardCharsets.UTF_8)))) {
            Map<String, Object> r = Json.obj(o);
            String latin = Json.str(r.get("spc_latin"), "");
            /* "Zelkova serrata" → "Zelkova" */
            String genus = latin.contains(" ") ? latin.substring(0, latin.indexOf(' ')) : latin;
            double dbhInch = num(r.get("tree_dbh"));
            // Worked example: a 20-inch DBH gives 3 + 11 = 14 m, and a 40-inch DBH gives 25 m,
            // capped to 24. A DBH of 0 or an unreadable one gives 0, which means no height.
            double h = dbhInch > 0 ? Math.min(24, 3 + dbhInch * 0.55) : 0;  /* hauteur estimée d'après le diamètre */
            add(out, p, num(r.get("latitude")), num(r.get("longitude")), genus, h);
        }
    }

    /**
     * Accepts either a JSON number or its text form. Null or unparseable input yields 0, so bad
     * latitude, longitude or DBH values do not throw.
     */
    private static double num(Object o) {
        if (o instanceof Number d) return d.doubleValue();
        try {
            return o == null ? 0 : Double.parseDouble(o.toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Hauteur retenue seulement entre 1 et 60 m exclus ; sinon considérée absente. */
    private static void add(List<Osm.Feature> out, Projection p, double lat, double lon, String genus, double height) {
        Map<String, String> t = new HashMap<>();
        t.put("natural", "tree");
        if (!genus.isBlank()) t.put("genus", genus);
        // For example, a 0.5 m or 75 m height is left out entirely instead of being clamped.
        if (height > 1 && height < 60) t.put("height", String.valueOf(height));
        // The id is derived from the position alone, so the same tree gets the same id across
        // fetches.
        Osm.Feature f = new Osm.Feature("node", Double.doubleToLongBits(lat * 31 + lon), t);
        // Projected into block space as (x, z) from longitude and latitude.
        f.point = new double[]{p.x(lon), p.z(lat)};
        out.add(f);
    }
}
