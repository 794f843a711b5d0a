package realworld.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import realworld.geo.Projection;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.UserError;

/**
 * Récupère les données Overpass et les convertit en entités géométriques projetées. Couvre tout ce
 * qu'on dessine + des nœuds utiles (arbres, entrées de parking, commerces, arrêts...).
 */
public final class Osm {

  /**
   * Endpoints are tried in this order. The second is contacted only when the first throws
   * UserError.
   */
  public static final String[] ENDPOINTS = {
    "https://overpass-api.de/api/interpreter", "https://overpass.kumi.systems/api/interpreter"
  };

  /** Entité récupérée : polygones extérieurs/intérieurs (en x,z projetés) ou point. */
  public static final class Feature {
    public final String kind; // way | relation | node
    public final long id;
    public final Map<String, String> tags;
    /**
     * Each ring is an array of projected {x, z} points. Way geometry is stored here as a single
     * entry, whether it is closed or not.
     */
    public final List<double[][]> outers = new ArrayList<>();
    public final List<double[][]> inners = new ArrayList<>();
    public double[] point; // nœud

    Feature(String kind, long id, Map<String, String> tags) {
      this.kind = kind;
      this.id = id;
      this.tags = tags;
    }

    public String tag(String k) {
      return tags.get(k);
    }

    /**
     * Only the tag map is new, so tag edits on the copy leave the source alone. The ring arrays
     * and the point array are shared with the source.
     */
    public Feature copy() {
      Feature c = new Feature(kind, id, new HashMap<>(tags));
      c.outers.addAll(outers);
      c.inners.addAll(inners);
      c.point = point;
      return c;
    }

    public boolean has(String k) {
      return tags.containsKey(k);
    }

    public boolean is(String k, String v) {
      return v.equals(tags.get(k));
    }

    /**
     * Vrai si tous les anneaux extérieurs sont fermés (first == last et assez de nœuds).
     */
    public boolean isClosed() {
      if (outers.isEmpty()) return false;
      for (double[][] r : outers) {
        // A closed ring needs at least four points: three corners plus the repeated first point.
        // Matching uses a 1e-6 tolerance in projected units.
        if (r.length < 4) return false;
        double[] a = r[0];
        double[] b = r[r.length - 1];
        if (Math.abs(a[0] - b[0]) > 1e-6 || Math.abs(a[1] - b[1]) > 1e-6) return false;
      }
      return true;
    }
  }

  public static String query(Projection p) {
    return query(p.south, p.west, p.north, p.east);
  }

  /**
   * Construit la requête Overpass pour une bbox donnée.
   */
  public static String query(double south, double west, double north, double east) {
    // Locale.ROOT keeps the decimal separator a dot whatever the default locale is. Overpass reads
    // the bbox as south, west, north, east.
    String bb =
        String.format(Locale.ROOT, "(%.7f,%.7f,%.7f,%.7f)", south, west, north, east);
    // out geom = géométrie complète embarquée (pratique pour les ways ET les
    // tracés de relations).
    return "[out:json][timeout:120];("
        // bâti
        + "way[building]"
        + bb
        + ";relation[building][type=multipolygon]"
        + bb
        + ";way[\"building:part\"]"
        + bb
        // voirie / réseaux
        + ";way[highway]"
        + bb
        + ";way[railway]"
        + bb
        // nature / eau / sol
        + ";way[natural]"
        + bb
        + ";relation[natural][type=multipolygon]"
        + bb
        + ";way[waterway]"
        + bb
        + ";way[landuse]"
        + bb
        + ";relation[landuse][type=multipolygon]"
        + bb
        + ";way[leisure]"
        + bb
        // parkings & leurs accès
        + ";way[amenity=parking]"
        + bb
        + ";node[amenity=parking_entrance]"
        + bb
        + ";way[\"area:highway\"]"
        + bb
        // mobilier
        + ";way[man_made]"
        + bb
        + ";way[barrier]"
        + bb
        + ";node[natural=tree]"
        + bb
        + ";node[shop]"
        + bb
        + ";node[\"addr:housenumber\"]"
        + bb
        + ";node[highway=bus_stop]"
        + bb
        + ";node[highway=crossing]"
        + bb
        + ";node[power~\"^(tower|generator)$\"]"
        + bb
        + ";way[power=line]"
        + bb
        + ";node[waterway=lock_gate]"
        + bb
        + ";node[man_made~\"^(water_tower|lighthouse|windmill|minaret)$\"]"
        + bb
        // établissements (amenity) — way = polygone, node = point
        + ";way[amenity~\"^(school|kindergarten|grave_yard)$\"]"
        + bb
        + ";node[amenity~\"^(place_of_worship|townhall|school|college|university|hospital"
        + "|restaurant|cafe|bar|pub|fast_food|pharmacy|bank|post_office)$\"]"
        + bb
        + ";"
        + ");out geom;";
  }

  public static List<Feature> fetch(Projection p) throws UserError {
    return fetch(p.south, p.west, p.north, p.east, p);
  }

  /** Variante bbox explicite (dalles), même parsing/projection (centrage = p). */
  public static List<Feature> fetch(
      double south, double west, double north, double east, Projection p) throws UserError {
    return fetchQuery(query(south, west, north, east), p);
  }

  /**
   * Envoie la requête à chaque endpoint jusqu'au premier succès ; une réponse illisible ou un
   * "remark" signalant une "runtime error" deviennent des erreurs explicites.
   */
  public static List<Feature> fetchQuery(String q, Projection p) throws UserError {
    // body stays null only when every endpoint failed, and then the last failure is rethrown.
    UserError last = null;
    byte[] body = null;
    for (String ep : ENDPOINTS) {
      try {
        body = Http.postForm(ep, "data=" + Http.enc(q), "OpenStreetMap (Overpass)", true);
        break;
      } catch (UserError e) {
        last = e;
      }
    }
    if (body == null) throw last;
    Object root;
    try {
      root = Json.parse(new String(body, StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      throw new UserError(
          "Réponse Overpass invalide (serveur surchargé ?). Réessayez dans quelques minutes.", e);
    }
    // en cas de dépassement (zone trop grande, timeout serveur),
    // Overpass renvoie un "remark" contenant "runtime error".
    // On le détecte au lieu de continuer comme si la zone était vide.
    // Les autres "remark" ne sont pas traités comme des erreurs.
    String remark = Json.str(Json.obj(root).get("remark"), null);
    if (remark != null && remark.contains("runtime error")) {
      throw new UserError(
          "Overpass n'a pas pu traiter la requête : "
              + remark
              + ". Réduisez la zone.");
    }
    return parse(root, p);
  }

  // ---------------- parsing ----------------

  static List<Feature> parse(Object root, Projection p) {
    List<Feature> out = new ArrayList<>();
    for (Object eo : Json.arr(Json.obj(root).get("elements"))) {
      Map<String, Object> e = Json.obj(eo);
      String type = Json.str(e.get("type"), "");
      // A missing id becomes 0.
      long id = (long) Json.num(e.get("id"), 0);
      Map<String, String> tags = new HashMap<>();
      // Non-string tag values are kept as their String.valueOf text.
      Json.obj(e.get("tags")).forEach((k, v) -> tags.put(k, String.valueOf(v)));
      Feature f = new Feature(type, id, tags);
      switch (type) {
        case "node":
          f.point = new double[] {p.x(Json.num(e.get("lon"), 0)), p.z(Json.num(e.get("lat"), 0))};
          break;
        case "way":
          {
            double[][] g = geom(e.get("geometry"), p);
            // Inside the switch, continue skips to the next element, so ways with fewer than two
            // points are never added.
            if (g.length < 2) continue;
            f.outers.add(g);
            break;
          }
        case "relation":
          {
            List<double[][]> outerParts = new ArrayList<>();
            List<double[][]> innerParts = new ArrayList<>();
            for (Object mo : Json.arr(e.get("members"))) {
              Map<String, Object> m = Json.obj(mo);
              // Only way members carry usable geometry here; node members are ignored.
              if (!"way".equals(m.get("type"))) continue;
              double[][] g = geom(m.get("geometry"), p);
              if (g.length < 2) continue;
              // Any role other than "inner", including an empty one, counts as outer.
              List<double[][]> target = "inner".equals(m.get("role")) ? innerParts : outerParts;
              target.add(g);
            }
            // Multipolygone → on assemble les anneaux ; sinon c'est un
            // tracé continu.
            boolean area = "multipolygon".equals(tags.get("type"));
            // Non-multipolygon relations keep their members as separate open polylines.
            f.outers.addAll(area ? assembleRings(outerParts) : outerParts);
            f.inners.addAll(area ? assembleRings(innerParts) : innerParts);
            // A relation with no outer geometry left is dropped.
            if (f.outers.isEmpty()) continue;
            break;
          }
        default:
          // Other element types are dropped.
          continue;
      }
      out.add(f);
    }
    return out;
  }

  private static double[][] geom(Object g, Projection p) {
    List<Object> pts = Json.arr(g);
    List<double[]> r = new ArrayList<>();
    for (Object o : pts) {
      // Null entries in the geometry array are skipped rather than projected.
      if (o == null) continue;
      Map<String, Object> m = Json.obj(o);
      r.add(new double[] {p.x(Json.num(m.get("lon"), 0)), p.z(Json.num(m.get("lat"), 0))});
    }
    return r.toArray(new double[0][]);
  }

  /**
   * Chaîne les segments partageant une extrémité et les referme en anneaux ; les anneaux de moins
   * de 4 points sont écartés.
   */
  static List<double[][]> assembleRings(List<double[][]> parts) {
    List<double[][]> rings = new ArrayList<>();
    List<List<double[]>> open = new ArrayList<>();
    for (double[][] part : parts) {
      open.add(new ArrayList<>(Arrays.asList(part)));
    }
    while (!open.isEmpty()) {
      // The chain grows only at its tail, and each part is consumed at most once.
      List<double[]> cur = open.remove(0);
      boolean grown = true;
      // Stop when the chain closes or when a full pass attaches nothing.
      while (!same(cur.get(0), cur.get(cur.size() - 1)) && grown) {
        grown = false;
        for (Iterator<List<double[]>> it = open.iterator(); it.hasNext(); ) {
          List<double[]> o = it.next();
          double[] end = cur.get(cur.size() - 1);
          if (same(end, o.get(0))) {
            // The shared endpoint is skipped so that it is not duplicated.
            cur.addAll(o.subList(1, o.size()));
          } else if (same(end, o.get(o.size() - 1))) {
            List<double[]> rev = new ArrayList<>(o);
            Collections.reverse(rev);
            cur.addAll(rev.subList(1, rev.size()));
          } else {
            continue;
          }
          it.remove();
          grown = true;
          break;
        }
      }
      // A chain that cannot be closed is forced shut by repeating its first point.
      if (!same(cur.get(0), cur.get(cur.size() - 1))) cur.add(cur.get(0));
      // For example, a lone two-point segment becomes three points after closing and is discarded.
      if (cur.size() >= 4) rings.add(cur.toArray(new double[0][]));
    }
    return rings;
  }

  private static boolean same(double[] a, double[] b) {
    return Math.abs(a[0] - b[0]) < 1e-6 && Math.abs(a[1] - b[1]) < 1e-6;
  }
}
