/*
 * Queries a set of WFS layers for one bounding box in parallel and turns each returned item into
 * an OSM-style feature with OSM tags, so the rest of the program can treat these layers like OSM
 * data. fetch submits one job per group of layers to a shared pool of daemon threads. Each job
 * filters and tags items into its own local lists, then appends them to two synchronized lists
 * shared by all jobs: one for features and one for problem messages. fetch waits on every job in
 * submission order and returns copies of both lists as a Result. Polygons and lines go through
 * feature, which derives a way id from a WFS key and closes polygon rings with close, while point
 * items become nodes keyed by a hash. merge then drops OSM railways and open waterways when the
 * IGN result supplies its own, and appends the IGN features after the base ones.
 */
package realworld.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import realworld.geo.Projection;
import realworld.util.UserError;

/**
 * Fournit une strate vectorielle "sol et paysage" depuis les services WFS
 * de l'IGN : parcelles agricoles du RPG (cultures), zones de végétation et
 * haies de la BD TOPO, cadastre, adresses, essences forestières, voies
 * ferrées, cours d'eau, ouvrages et obstacles aériens (lignes électriques,
 * pylônes). Les éléments sont directement au format tags OSM ;
 * {@link #merge} les combine avec les éléments OSM de base.
 */
public final class IgnLandscape {
    private IgnLandscape() {}

    /**
     * WFS type names, passed as the first argument of Wfs.fetch; the heritage and construction
     * jobs also use other type names written inline.
     */
    public static final String RPG = "IGNF_RPG_PARCELLES-AGRICOLES-CATEGORISEES_2024:parcelles_agricole_categorisees_2024";
    public static final String VEGETATION = "BDTOPO_V3:zone_de_vegetation";
    public static final String HEDGES = "BDTOPO_V3:haie";
    public static final String PARCELS = "CADASTRALPARCELS.PARCELLAIRE_EXPRESS:parcelle";
    public static final String ADDRESSES = "BAN.DATA.GOUV:ban";
    public static final String TRANSPORT = "BDTOPO_V3:equipement_de_transport";
    public static final String FOREST = "LANDCOVER.FORESTINVENTORY.V2:formation_vegetale";
    public static final String RAIL = "BDTOPO_V3:troncon_de_voie_ferree";
    public static final String HYDRO = "BDTOPO_V3:troncon_hydrographique";
    public static final String WORKS = "BDTOPO_V3:construction_lineaire";
    public static final String POWER_LINE = "BDTOPO_V3:ligne_electrique";
    public static final String PYLON = "BDTOPO_V3:pylone";

    /** Pool partagé de 8 threads démons pour les requêtes WFS. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(8, r -> {
        // Daemon threads do not keep the JVM alive once the other threads end. With a fixed size
        // of eight, any jobs beyond eight wait in the pool's queue until a thread frees up.
        Thread t = new Thread(r, "trueearth-ign");
        t.setDaemon(true);
        return t;
    });

    /** Résultat de fetch() : éléments OSM + problèmes visibles. */
    public record Result(List<realworld.data.Osm.Feature> features, List<String> problems) {}

    /**
     * Same as the six-argument form with heritage set to true, so the hydrographic, orographic and
     * road-marker details are fetched.
     */
    public static Result fetch(double south, double west, double north, double east, Projection p) {
        return fetch(south, west, north, east, p, true);
    }

    /**
     * The box and projection are passed unchanged to every Wfs.fetch call. Setting heritage to
     * false skips only the job that builds detail nodes and road markers; the power, construction
     * and water tower job runs either way. Feature order follows the order in which jobs finish,
     * so it can change between runs.
     */
    public static Result fetch(double south, double west, double north, double east, Projection p, boolean heritage) {
        // Shared by all jobs; each job appends its whole batch with a single addAll at its end,
        // never item by item.
        List<realworld.data.Osm.Feature> allOut = Collections.synchronizedList(new ArrayList<>());
        List<String> allProblems = Collections.synchronizedList(new ArrayList<>());
        // Kept so fetch can block on every job before building the Result.
        List<Future<?>> jobs = new ArrayList<>();

        // Each job follows one pattern: collect into local lists, turn a UserError into a problem
        // message prefixed with a layer label, then publish both lists. Items gathered before a
        // UserError stay in found and are still published. Only UserError is caught, so any other
        // exception ends the job and surfaces through its Future.
        jobs.add(POOL.submit(() -> { // parcelles agricoles
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(RPG, south, west, north, east, p, "IGN (registre parcellaire graphique)")) {
                    // Items for which cropTags returns null are skipped; the code is tried first
                    // and the category second (see cropTags).
                    Map<String, String> t = cropTags(it.str("code_cultu"), it.str("cat_cult_p"));
                    if (t != null) {
                        // The "iup" attribute is the key for the way id; an item without it gets
                        // id 0 from feature.
                        found.add(feature(it, t, "iup"));
                    }
                }
            } catch (UserError e) {
                localProblems.add("parcelles agricoles : " + e.getMessage());
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> { // § Sol — zones de végétation
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(VEGETATION, south, west, north, east, p, "IGN (BD TOPO, végétation)")) {
                    // Natures matching none of the vegetationTags keywords give null and are
                    // dropped.
                    Map<String, String> t = vegetationTags(it.str("nature"));
                    if (t != null) {
                        found.add(feature(it, t, "cleabs"));
                    }
                }
            } catch (UserError e) {
                localProblems.add("végétation : " + e.getMessage());
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> { // § Infra — haies de la BD TOPO
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(HEDGES, south, west, north, east, p, "IGN (BD TOPO, haies)")) {
                    // Only linear hedge items are kept, and feature leaves their geometry open.
                    if (!it.line) {
                        continue;
                    }
                    Map<String, String> t = new HashMap<>();
                    t.put("barrier", "hedge");
                    t.put("hedge:trees", "yes");
                    found.add(feature(it, t, "cleabs"));
                }
            } catch (UserError e) {
                localProblems.add("haies : " + e.getMessage());
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> { // § Infra — parcelles cadastrales
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(PARCELS, south, west, north, east, p, "IGN (cadastre)")) {
                    Map<String, String> t = new HashMap<>();
                    t.put("cadastre:parcel", "yes");
                    // Every cadastre item is kept, with its "idu" attribute as the way id key.
                    found.add(feature(it, t, "idu"));
                }
            } catch (UserError e) {
                localProblems.add("cadastre : " + e.getMessage());
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        // § Patrimoine — détails hydrographiques et orographiques de la BD
        // TOPO : sources, lavoirs, cascades, sommets nommés, cols, grottes,
        // et points de repère routiers.
        if (heritage) jobs.add(POOL.submit(() -> {
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            // The three layers are fetched one after another inside this job. A UserError on one
            // layer skips the later layers, while details already found are kept.
            try {
                for (Wfs.Item it : Wfs.fetch("BDTOPO_V3:detail_hydrographique", south, west, north, east, p,
                        "IGN (BD TOPO, détails hydrographiques)")) {
                    // Hydrographic details need a point and a nature; a name is optional here and
                    // is added by detail when present.
                    if (it.point == null || it.str("nature") == null) {
                        continue;
                    }
                    String kind = switch (it.str("nature")) {
                        case "Lavoir" -> "lavoir";
                        case "Source", "Résurgence", "Source captée" -> "source";
                        case "Cascade" -> "cascade";
                        default -> null;
                    };
                    if (kind != null) {
                        found.add(detail(it, kind));
                    }
                }
                for (Wfs.Item it : Wfs.fetch("BDTOPO_V3:detail_orographique", south, west, north, east, p, "IGN (BD TOPO, relief)")) {
                    // Orographic details also require a toponyme, so unnamed summits, passes and
                    // caves are never emitted.
                    if (it.point == null || it.str("nature") == null || it.str("toponyme") == null) {
                        continue;
                    }
                    String kind = switch (it.str("nature")) {
                        case "Sommet", "Pic" -> "sommet";
                        case "Col" -> "col";
                        case "Grotte", "Gouffre" -> "grotte";
                        default -> null;
                    };
                    if (kind != null) {
                        found.add(detail(it, kind));
                    }
                }
                for (Wfs.Item it : Wfs.fetch("BDTOPO_V3:point_de_repere", south, west, north, east, p, "IGN (BD TOPO, points de repère)")) {
                    String route = it.str("route");
                    String num = it.str("numero");
                    // A marker is kept only if it has a point, a route such as "D912" or "N7A" (N
                    // or D, digits, one optional capital), a purely numeric number and a type
                    // starting with "PR". A missing type becomes the text "null" through
                    // String.valueOf and is rejected.
                    if (it.point == null || route == null || num == null
                            || !route.matches("[ND][0-9]+[A-Z]?") || !num.matches("[0-9]+")
                            || !String.valueOf(it.str("type_de_pr")).startsWith("PR")) {
                        continue;
                    }
                    Map<String, String> t = new HashMap<>();
                    t.put("pr:route", route);
                    // Parsing drops leading zeros, so "007" becomes "7". A digit run beyond the
                    // int range throws NumberFormatException, which the UserError handler does not
                    // catch.
                    t.put("pr:numero", String.valueOf(Integer.parseInt(num)));
                    realworld.data.Osm.Feature f = new realworld.data.Osm.Feature("node",
                            String.valueOf(it.str("cleabs")).hashCode() & 0xffffffffL, t);
                    f.point = it.point;
                    found.add(f);
                }
            } catch (UserError e) {
                localProblems.add("patrimoine : " + e.getMessage());
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> { // § Infra — pylônes et lignes électriques aériennes
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(PYLON, south, west, north, east, p, "IGN (BD TOPO, pylônes)")) {
                    // Pylons without a point geometry are skipped; height is copied only when the
                    // attribute is present.
                    if (it.point == null) {
                        continue;
                    }
                    Map<String, String> t = new HashMap<>();
                    t.put("power", "tower");
                    if (it.num("hauteur") != null) {
                        t.put("height", String.valueOf(it.num("hauteur")));
                    }
                    realworld.data.Osm.Feature f = new realworld.data.Osm.Feature("node",
                            String.valueOf(it.str("cleabs")).hashCode() & 0xffffffffL, t);
                    f.point = it.point;
                    found.add(f);
                }
                // § Infra — lignes électriques
                for (Wfs.Item it : Wfs.fetch(POWER_LINE, south, west, north, east, p, "IGN (BD TOPO, lignes électriques)")) {
                    if (!it.line) {
                        continue;
                    }
                    Map<String, String> t = new HashMap<>();
                    t.put("power", "line");
                    String v = it.str("voltage"); // "225 kV"
                    // Only values made of digits followed by "kV", such as "225 kV" or "63kV", are
                    // converted. The non-digits are stripped and the number is multiplied by 1000,
                    // so "225 kV" gives "225000"; any other form leaves the voltage tag out.
                    if (v != null && v.matches("\\d+\\s*kV")) {
                        t.put("voltage", String.valueOf(Integer.parseInt(v.replaceAll("\\D", "")) * 1000));
                    }
                    found.add(feature(it, t, "cleabs"));
                }
                // § Patrimoine — éoliennes, phares, minarets
                for (Wfs.Item it : Wfs.fetch("BDTOPO_V3:construction_ponctuelle", south, west, north, east, p, "IGN (BD TOPO, constructions)")) {
                    if (it.point == null || it.str("nature") == null) continue;
                    Map<String, String> t = new HashMap<>();
                    // Only wind turbines, lighthouses and minarets are kept; the default branch
                    // continues the enclosing for loop, skipping every other nature.
                    switch (it.str("nature")) {
                        case "Eolienne" -> { t.put("power", "generator"); t.put("generator:source", "wind"); }
                        case "Phare" -> t.put("man_made", "lighthouse");
                        case "Minaret" -> t.put("man_made", "minaret");
                        default -> { continue; }
                    }
                    if (it.num("hauteur") != null) t.put("height", String.valueOf(it.num("hauteur")));
                    realworld.data.Osm.Feature f = new realworld.data.Osm.Feature("node",
                            String.valueOf(it.str("cleabs")).hashCode() & 0xffffffffL, t);
                    f.point = it.point;
                    found.add(f);
                }
                // § Patrimoine — châteaux d'eau
                for (Wfs.Item it : Wfs.fetch("BDTOPO_V3:reservoir", south, west, north, east, p, "IGN (BD TOPO, réservoirs)")) {
                    // Water towers are taken only as polygon items, meaning neither a line nor a
                    // point, and only when the nature is exactly "Château d'eau".
                    if (it.line || it.point != null || !"Château d'eau".equals(it.str("nature"))) continue;
                    Map<String, String> t = new HashMap<>();
                    t.put("man_made", "water_tower");
                    // A height of 8 or less, or a missing one, produces no height tag.
                    if (it.num("hauteur") != null && it.num("hauteur") > 8) t.put("height", String.valueOf(it.num("hauteur")));
                    found.add(feature(it, t, "cleabs"));
                }
            } catch (UserError e) {
                localProblems.add("ouvrages : " + e.getMessage());
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> { // § Infra — parkings
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(TRANSPORT, south, west, north, east, p, "IGN (BD TOPO, parkings)")) {
                    // Only polygon items whose nature is exactly "Parking" are kept; points and
                    // lines are skipped.
                    if (it.line || it.point != null || !"Parking".equals(it.str("nature"))) {
                        continue;
                    }
                    Map<String, String> t = new HashMap<>();
                    t.put("amenity", "parking");
                    found.add(feature(it, t, "cleabs"));
                }
            } catch (UserError e) {
                localProblems.add("parkings : " + e.getMessage());
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> { // § Infra — numéros de rue (points BAN)
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(ADDRESSES, south, west, north, east, p, "Base adresse nationale")) {
                    String num = it.str("numero");
                    if (it.point == null || num == null || num.isBlank() || "99999".equals(num)) {
                        continue; // numéros absents ou factices
                    }
                    String rep = it.str("rep");
                    Map<String, String> t = new HashMap<>();
                    // A non-blank suffix is joined with a space, so number "12" and rep "bis" give
                    // "12 bis".
                    t.put("addr:housenumber", (rep == null || rep.isBlank()) ? num : num + " " + rep);
                    if (it.str("nom_voie") != null) {
                        t.put("addr:street", it.str("nom_voie"));
                    }
                    realworld.data.Osm.Feature f = new realworld.data.Osm.Feature("node",
                            String.valueOf(it.str("id")).hashCode() & 0xffffffffL, t);
                    f.point = it.point;
                    found.add(f);
                }
            } catch (UserError e) {
                localProblems.add("adresses : " + e.getMessage());
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> {}));

        jobs.add(POOL.submit(() -> { // § Infra — formations forestières et essences
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(FOREST, south, west, north, east, p, "IGN (BD Forêt)")) {
                    String sp = species(it.str("essence"));
                    // Kept only when species maps the essence to a tag and the item is a polygon
                    // with at least one outer ring.
                    if (sp == null || it.line || it.outers.isEmpty()) {
                        continue;
                    }
                    Map<String, String> t = new HashMap<>();
                    t.put("forest:species", sp);
                    // The forest item's "id" attribute is the way id key.
                    found.add(feature(it, t, "id"));
                }
            } catch (UserError e) {
                localProblems.add("ouvrages : essences forestières (" + e.getMessage() + ")");
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> {}));

        jobs.add(POOL.submit(() -> { // § Transport — voies ferrées
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(RAIL, south, west, north, east, p, "IGN (BD TOPO, voies ferrées)")) {
                    // Only lines whose state is exactly "En service" are kept.
                    if (!it.line || !"En service".equals(it.str("etat_de_l_objet"))) {
                        continue;
                    }
                    String nat = it.str("nature") == null ? "" : it.str("nature");
                    // The nature prefix picks the railway tag. "Tramway..." gives tram; "Voie
                    // ferrée...", "LGV..." or "Voie de service..." give rail. Anything else,
                    // including a missing nature (read as ""), is skipped.
                    String rw = nat.startsWith("Tramway") ? "tram"
                            : (nat.startsWith("Voie ferrée") || nat.startsWith("LGV") || nat.startsWith("Voie de service")) ? "rail" : null;
                    if (rw == null) {
                        continue;
                    }
                    Map<String, String> t = new HashMap<>();
                    t.put("railway", rw);
                    // ign:rail marks IGN railways so merge can detect them, and so merge keeps
                    // them while it removes the OSM rails.
                    t.put("ign:rail", "yes");
                    if (nat.startsWith("Voie de service")) {
                        t.put("service", "yard");
                    }
                    if (it.num("nombre_de_voies") != null) {
                        // The track count is truncated to an int, so a value of 2.0 is written as
                        // "2".
                        t.put("tracks", String.valueOf(it.num("nombre_de_voies").intValue()));
                    }
                    if ("true".equalsIgnoreCase(it.str("electrifie"))) {
                        t.put("electrified", "contact_line");
                    }
                    String pos = it.str("position_par_rapport_au_sol"); // négatif : tunnel ; non nul : pont
                    // A position starting with "-", such as "-1", gives a tunnel. Any other
                    // present value except "0", such as "1", gives a bridge. "0" or a missing
                    // position gives neither.
                    if (pos != null && pos.startsWith("-")) {
                        t.put("tunnel", "yes");
                    } else if (pos != null && !pos.equals("0")) {
                        t.put("bridge", "yes");
                    }
                    found.add(feature(it, t, "cleabs"));
                }
            } catch (UserError e) {
                localProblems.add("ouvrages : voies ferrées (" + e.getMessage() + ")");
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> {}));

        jobs.add(POOL.submit(() -> { // § Infra — cours d'eau
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(HYDRO, south, west, north, east, p, "IGN (BD TOPO, cours d'eau)")) {
                    if (!it.line) {
                        continue;
                    }
                    String pos = it.str("position_par_rapport_au_sol");
                    String nat = it.str("nature") == null ? "" : it.str("nature");
                    // Underground sections, culverts ("buse"), aqueducts and glaciers are skipped.
                    if ((pos != null && pos.startsWith("-")) // tronçons souterrains
                            || nat.contains("buse") || nat.contains("Aqueduc") || nat.startsWith("Glacier")) {
                        continue;
                    }
                    String cl = it.str("classe_de_largeur") == null ? "" : it.str("classe_de_largeur");
                    // The width class maps to a nominal width: "Plus de 50" gives 70, "Entre
                    // 15..." 28, "Entre 5..." 9, "Entre 0..." 3, and a missing or other class 2.5.
                    double w = cl.startsWith("Plus de 50") ? 70
                            : cl.startsWith("Entre 15") ? 28
                            : cl.startsWith("Entre 5") ? 9
                            : cl.startsWith("Entre 0") ? 3 : 2.5;
                    if ("true".equalsIgnoreCase(it.str("fosse"))) {
                        // This overrides the class width, so a flagged fosse always ends up tagged
                        // ditch below.
                        w = 1.2; // fossé, pas un cours d'eau
                    }
                    Map<String, String> t = new HashMap<>();
                    // canal wins whenever the nature contains "canalisé". Otherwise the width
                    // decides: 70, 28 or 9 give river, 3 or 2.5 give stream, and the 1.2 of a
                    // fosse gives ditch.
                    t.put("waterway", nat.contains("canalisé") ? "canal"
                            : w >= 5 ? "river" : w <= 1.5 ? "ditch" : "stream");
                    t.put("width", String.valueOf(w));
                    t.put("ign:water", "yes"); // marqueur utilisé par merge
                    found.add(feature(it, t, "cleabs"));
                }
            } catch (UserError e) {
                localProblems.add("ouvrages : cours d'eau (" + e.getMessage() + ")");
            }
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        jobs.add(POOL.submit(() -> {}));

        jobs.add(POOL.submit(() -> { // § Infra — ouvrages linéaires (barrages, passerelles)
            List<realworld.data.Osm.Feature> found = new ArrayList<>();
            List<String> localProblems = new ArrayList<>();
            try {
                for (Wfs.Item it : Wfs.fetch(WORKS, south, west, north, east, p, "IGN (BD TOPO, ouvrages)")) {
                    if (!it.line) {
                        continue;
                    }
                    String nat = it.str("nature") == null ? "" : it.str("nature");
                    Map<String, String> t = new HashMap<>();
                    // Only dams and footbridges (a "Pont" whose detailed nature is "Passerelle")
                    // are kept; every other linear work is skipped.
                    if (nat.equals("Barrage")) {
                        t.put("waterway", "dam");
                    } else if (nat.equals("Pont") && "Passerelle".equals(it.str("nature_detaillee"))) {
                        t.put("highway", "footway");
                        t.put("bridge", "yes");
                    } else {
                        continue;
                    }
                    found.add(feature(it, t, "cleabs"));
                }
            } catch (UserError e) {
                localProblems.add("ouvrages : barrages et passerelles (" + e.getMessage() + ")");
            }
            // Street trees are fetched outside the try, so they are added even after a UserError
            // above. An exception thrown here is not caught in this job, so the job then publishes
            // nothing and reports through its Future.
            found.addAll(StreetTrees.fetch(south, west, north, east, p)); // arbres d'alignement
            allOut.addAll(found);
            allProblems.addAll(localProblems);
        }));

        // get is called in submission order and blocks until each job ends, so fetch returns only
        // once all jobs have finished.
        for (Future<?> j : jobs) {
            try {
                j.get();
            } catch (Exception e) { // InterruptedException | ExecutionException
                // A job that ended with an uncaught exception adds one message holding the
                // exception text. Its own features and problems are lost, because its final addAll
                // calls never ran.
                allProblems.add("ouvrages : " + e);
            }
        }
        // Copies are taken after every job has finished, so the Result holds plain lists apart
        // from the shared synchronized ones.
        List<realworld.data.Osm.Feature> out = new ArrayList<>(allOut);
        List<String> problems = new ArrayList<>(allProblems);
        return new Result(out, problems);
    }

    /** Détail hydro ou orographique en nœud nommé. */
    private static realworld.data.Osm.Feature detail(Wfs.Item it, String kind) {
        // The name tag is optional, which matters for hydrographic details; orographic ones always
        // carry a toponyme by the time they reach this method.
        Map<String, String> t = new HashMap<>();
        t.put("bdtopo:detail", kind);
        if (it.str("toponyme") != null) {
            t.put("name", it.str("toponyme"));
        }
        // Same node id rule as the other point layers: the masked 32-bit hash of cleabs, with
        // "null" hashed when cleabs is missing.
        realworld.data.Osm.Feature f = new realworld.data.Osm.Feature("node",
                String.valueOf(it.str("cleabs")).hashCode() & 0xffffffffL, t);
        f.point = it.point;
        return f;
    }

    /** Élément Osm (format tags) depuis un item WFS ; identifiant stable
     *  dérivé de la clé WFS fournie. */
    private static realworld.data.Osm.Feature feature(Wfs.Item it, Map<String, String> tags, String idKey) {
        String key = it.str(idKey);
        // The key's hash is masked to 32 unsigned bits and multiplied, with 64-bit wrap-around, by
        // a large odd constant to spread values over the long range. An unsigned shift right by
        // one keeps the id non-negative. A missing key gives 0, shared by every such feature.
        // Equal keys give equal ids on every run, since String.hashCode is fixed by the language.
        long id = key == null ? 0 : ((key.hashCode() & 0xffffffffL) * 0x9E3779B97F4A7C95L) >>> 1;
        realworld.data.Osm.Feature f = new realworld.data.Osm.Feature("way", id, tags);
        for (double[][] r : it.outers) {
            // Polygon outer rings are closed so that their first and last points coincide.
            f.outers.add(it.line ? r : close(r)); // les lignes (haies, lignes HT) restent des lignes
        }
        for (double[][] r : it.inners) {
            // Inner rings (holes) are always closed, even for line items.
            f.inners.add(close(r));
        }
        return f;
    }

    /** Essence dominante BD Forêt v2 → tag OSM (null = essence non reconnue). */
    static String species(String e) {
        if (e == null) return null;
        // Matching uses startsWith, so it is case-sensitive and the French names must begin
        // exactly as written, accents included.
        if (e.startsWith("Chêne")) return "oak";
        if (e.startsWith("Hêtre")) return "beech";
        if (e.startsWith("Châtaignier")) return "chestnut";
        if (e.startsWith("Robinier")) return "robinia";
        if (e.startsWith("Peuplier")) return "poplar";
        // Tests run in order and the first match wins. "Pin maritime" and "Pin d..." must come
        // before the plain "Pin" test, which takes every other pine such as "Pin sylvestre" as
        // scots_pine.
        if (e.startsWith("Pin maritime") || e.startsWith("Pin d")) return "maritime_pine"; // d'Alep
        if (e.startsWith("Pin")) return "scots_pine";
        if (e.startsWith("Sapin") || e.startsWith("Douglas") || e.startsWith("Mélèze") || e.startsWith("Conifères")) return "fir";
        if (e.startsWith("Feuillus")) return "broadleaved";
        if (e.startsWith("Mixte")) return "mixed";
        return null; // essence non reconnue
    }

    /**
     * Fusionne les éléments OSM de base avec ceux de l'IGN : si la couche IGN
     * contient des voies ferrées (ign:rail), les voies ferrées OSM sont
     * retirées ; si elle contient des cours d'eau (ign:water), les cours
     * d'eau OSM ouverts sont retirés, les polygones fermés étant gardés.
     */
    public static List<realworld.data.Osm.Feature> merge(List<realworld.data.Osm.Feature> base, Result land) {
        // Each flag turns true as soon as any IGN feature carries the marker. With no IGN rail or
        // water feature, OSM's own railways or waterways are all kept.
        boolean rails = false;
        boolean water = false;
        for (realworld.data.Osm.Feature f : land.features()) {
            rails |= f.has("ign:rail");
            water |= f.has("ign:water");
        }
        List<realworld.data.Osm.Feature> all = new ArrayList<>(base.size() + land.features().size());
        for (realworld.data.Osm.Feature f : base) {
            String rw = f.tag("railway");
            String ww = f.tag("waterway");
            // A base feature is dropped if it is a railway of the four listed kinds not itself
            // marked ign:rail, or an open waterway of the five listed kinds. For example, with IGN
            // rivers present an OSM river line is removed, while a closed river polygon stays.
            if ((rails && rw != null && Set.of("rail", "tram", "light_rail", "narrow_gauge").contains(rw) && !f.has("ign:rail"))
                    || (water && ww != null && Set.of("river", "stream", "canal", "ditch", "drain").contains(ww)
                            && !f.isClosed())) { // les cours d'eau fermés (polygones) sont gardés
                continue;
            }
            all.add(f);
        }
        // IGN features follow all surviving base features, in the Result's order.
        all.addAll(land.features());
        return all;
    }

    private static double[][] close(double[][] ring) {
        // Precondition: the ring holds at least one point, since ring[0] throws on an empty array.
        double[] first = ring[0];
        double[] last = ring[ring.length - 1];
        // Points within 1e-9 on both coordinates count as equal, so an already closed ring is
        // returned unchanged.
        if (Math.abs(first[0] - last[0]) < 1e-9 && Math.abs(first[1] - last[1]) < 1e-9) {
            return ring;
        }
        // Otherwise a copy one element longer gets the first point appended, so [0,0],[1,0],[1,1]
        // becomes four points ending at [0,0]. The appended element is the same array object as
        // the first.
        double[][] closed = Arrays.copyOf(ring, ring.length + 1);
        closed[ring.length] = first;
        return closed;
    }

    /** Code culture RPG → tags d'usage (null = ignoré). */
    static Map<String, String> cropTags(String code, String cat) {
        Map<String, String> t = new HashMap<>();
        // A missing code is treated as empty, which matches no code case and has length 0.
        String c = code == null ? "" : code;
        String crop = switch (c) {
            case "MIS", "MIE", "MID", "MIP" -> "maize";
            case "CZH", "CZP", "NVE", "NVH" -> "rapeseed";
            case "LIF", "LIH", "LIP" -> "flax";
            case "PTC", "PTF", "PTA", "PTE" -> "potato";
            case "BTN", "BVF", "CHI" -> "beet";
            case "LEG", "CAR", "OIG", "POR", "CHU", "SAL", "TOM", "FRA", "MLO", "PPO", "AIL", "ECH" -> "vegetables";
            case "J5M", "J6P", "J6S", "JNO", "SNE", "BFS", "BOR" -> "fallow";
            // arboriculture
            case "VRG", "PFR", "PRU", "NOX", "NOS", "CTG", "PEP" -> "orchard";
            case "VRC", "VRT", "VRN" -> "vineyard";
            // prairies et fourrages
            case "PPH", "PRL", "PTR", "SPH", "SPL", "PPP", "PPS", "PRA", "LUZ", "TRE",
                 "MLG", "FSG", "BRH", "RGA", "PPF", "PCL", "MCR" -> "grass";
            default -> null;
        };
        if (crop == null) {
            // Fallback on the category: PP or PT give grass, CP gives orchard and TA gives cereal.
            // Otherwise any other three-character code, such as "XYZ", is taken as cereal, while a
            // missing or differently sized code leaves the parcel unmapped.
            crop = switch (cat == null ? "" : cat) {
                case "PP", "PT" -> "grass"; // prairie et surfaces pastorales
                case "CP" -> "orchard";
                case "TA" -> "cereal";
                default -> c.length() == 3 ? "cereal" : null; // code à 3 lettres non reconnu : céréale
            };
        }
        if (crop == null) {
            return null;
        }
        // grass, orchard and vineyard set only landuse; every other crop gives farmland plus a
        // crop tag. For example, "MIS" gives landuse=farmland with crop=maize, while "PPH" gives
        // only landuse=meadow.
        switch (crop) {
            case "grass" -> t.put("landuse", "meadow");
            case "orchard" -> t.put("landuse", "orchard");
            case "vineyard" -> t.put("landuse", "vineyard");
            default -> {
                t.put("landuse", "farmland");
                t.put("crop", crop);
            }
        }
        return t;
    }

    /** Nature BD TOPO zone_de_vegetation → tags de sol (null = non reconnue). */
    static Map<String, String> vegetationTags(String nature) {
        if (nature == null) {
            return null;
        }
        Map<String, String> t = new HashMap<>();
        // Lowercasing with Locale.ROOT keeps the keyword tests independent of the default locale.
        String n = nature.toLowerCase(Locale.ROOT);
        // Tests run in order and the first keyword found wins. "Forêt fermée de conifères" hits
        // "conif" and becomes needleleaved before the general "forêt" test could make it
        // broadleaved. A nature containing "haie" becomes wood tagged as hedge.
        if (n.contains("verger")) {
            t.put("landuse", "orchard");
        } else if (n.contains("vigne")) {
            t.put("landuse", "vineyard");
        } else if (n.contains("lande")) {
            t.put("natural", "heath");
        } else if (n.contains("haie")) {
            t.put("natural", "wood");
            t.put("wood:hedge", "yes");
        } else if (n.contains("peupleraie")) {
            t.put("natural", "wood");
            t.put("leaf_type", "poplar");
        } else if (n.contains("conif")) {
            t.put("natural", "wood");
            t.put("leaf_type", "needleleaved");
        } else if (n.contains("mixte")) {
            t.put("natural", "wood");
            t.put("leaf_type", "mixed");
        } else if (n.contains("bois") || n.contains("forêt") || n.contains("foret") || n.contains("arbor")) {
            t.put("natural", "wood");
            t.put("leaf_type", "broadleaved");
        } else {
            return null;
        }
        return t;
    }
}
