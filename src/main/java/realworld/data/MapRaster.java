/*
 * Renders one 256-pixel map tile from vector tile features. render works out the tile's north-west
 * corner and its pixels-per-metre scale, then gets features from VectorTiles. It paints them back
 * to front: land background, area fills, water, waterways, buildings, railways, road casings, road
 * fills by class, and finally labels. Labels come from a separate decode of the label layers only,
 * and one list of occupied rectangles keeps labels from overlapping. png wraps render with PNG
 * encoding, and every call shares the tile URL template cached in a static volatile field.
 */
package realworld.data;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import realworld.geo.Projection;
import realworld.util.Http;
import realworld.util.UserError;

/**
 * Rendu raster maison depuis les tuiles VECTORIELLES OpenMapTiles : routes
 * étagées par classe, bâtiments, remplissages (forêt, parc, cimetière, eau),
 * noms de lieux et noms de rues.
 */
public final class MapRaster {

    /**
     * Edge length of the output image in pixels; also the pixels per tile used in the world-width
     * computation.
     */
    private static final int SIZE = 256;
    /**
     * Deepest vector zoom requested; deeper tiles reuse an ancestor vector tile and draw it at the
     * requested zoom.
     */
    private static final int VMAX = 14;
    /**
     * Equatorial radius in metres of the sphere used by Web Mercator, needed for the
     * metres-to-pixels scale.
     */
    private static final double R = 6378137.0;

    /**
     * Holds only static methods and state, so no instances are made.
     */
    private MapRaster() {}

    // Palette : fond crème, remplissages beige/vert pastel, avenues cerclées,
    // petites voies piétonnes pointillées.
    private static final Color LAND = new Color(0xF2EFE9);
    private static final Color RESID = new Color(0xE0DFDF);
    private static final Color GREEN = new Color(0xC8E6A0);
    private static final Color WOOD = new Color(0xADD19E);
    private static final Color FARM = new Color(0xEEF0D5);
    private static final Color WATER = new Color(0xAAD3DF);
    private static final Color BUILD = new Color(0xD9D0C9);
    private static final Color BUILD_EDGE = new Color(0xC4B6AB);
    private static final Color CASING = new Color(0xB8B0A8);
    private static final Color RAIL = new Color(0x9A9A9A);
    private static final Color INDUS = new Color(0xEBDBE8);
    private static final Color PATH = new Color(0xFA8072);
    private static final Color SAND = new Color(0xF5E9C6);
    private static final Color CEMETERY = new Color(0xAACBAF);

    /** PNG 256x256 de la tuile {@code (z,x,y)} rendue en vectoriel. */
    public static byte[] png(int z, int x, int y) throws UserError {
        // Errors raised while fetching or rendering propagate unchanged; only encoding failures
        // are turned into a UserError here.
        BufferedImage img = render(z, x, y);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UserError("Tuile de carte : encodage impossible.", e);
        }
    }

    public static BufferedImage render(int z, int x, int y) throws UserError {
        // The field is read once into a local. If two threads both see null, each fetches the
        // template and one write wins, but each still renders with a non-null value.
        String tpl = template;
        if (tpl == null) template = tpl = VectorTiles.latestTemplate();
        // Overzoom: at z=16 the vector zoom is 14 and d=2, so tile x=40000 reads vector tile
        // x=10000.
        int vz = Math.min(z, VMAX);
        int d = z - vz;
        int vx = x >> d, vy = y >> d;

        // géométrie de la tuile → projection locale du bloc et échelle px/m
        double n = 1 << z;
        // West edge longitude and north edge latitude come from the standard inverse Web Mercator
        // formulas; for y=0 the latitude is about 85.05 degrees.
        double west = x / n * 360.0 - 180.0;
        double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        double worldPx = SIZE * n;
        // World width in pixels over the circumference of the tile's top parallel; at z=0 on the
        // equator this gives 256/(2πR), about 6.4e-6 px per metre.
        double scale = worldPx / (2 * Math.PI * R * Math.cos(Math.toRadians(north)));
        Projection p = Projection.mercator(north, west, scale);

        List<Osm.Feature> feats = VectorTiles.tileFeatures(tpl, vz, vx, vy, p);
        // The image is opaque RGB, so the LAND fill below is the visible background wherever
        // nothing else is drawn.
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // STROKE_PURE : les traits étroits sont dessinés à leur largeur exacte,
        // sans normalisation des contours.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setColor(LAND);
        g.fillRect(0, 0, SIZE, SIZE);

        // Widths below are tuned for zoom 16 and scaled by this factor. It uses the requested
        // zoom, not the vector zoom: z=14 gives 0.25 and z=18 gives 4. Area fills come first,
        // natural water over them, then waterways, buildings and railways, so later layers cover
        // earlier ones.
        double px = Math.pow(2, z - 16); // largeurs spécifiées pour z16 → échelle z

        // surfaces remplies (sous les routes), les bâtiments par-dessus
        for (Osm.Feature f : feats)
            if (f.isClosed() && !f.has("building")) { Color c = area(f); if (c != null) fill(g, f, c); }
        // eau naturelle
        for (Osm.Feature f : feats)
            if (f.isClosed() && (f.is("natural", "water") || f.is("leisure", "swimming_pool"))) fill(g, f, WATER);
        // cours d'eau (lignes bleues)
        for (Osm.Feature f : feats) {
            // Waterways are open lines only: river 6, canal 4, any other 1.6 at z16, never thinner
            // than 1 px, so a river at z14 is 1.5 px wide.
            String w = f.tag("waterway");
            if (w != null && !f.isClosed()) {
                double wd = (w.equals("river") ? 6.0 : w.equals("canal") ? 4.0 : 1.6) * px;
                stroke(g, f, WATER, Math.max(1.0, wd), false);
            }
        }
        // bâtiments (zoom ≥ 14 : pas de plaques en zoom large)
        if (z >= 14) for (Osm.Feature f : feats)
            if (f.has("building") && f.isClosed()) { fill(g, f, BUILD); if (z >= 16) outline(g, f, BUILD_EDGE); }
        // voies ferrées (pointillé)
        for (Osm.Feature f : feats) {
            // Railways skip closed shapes, subways and tunnels, and are drawn dashed.
            String r = f.tag("railway");
            if (r != null && !f.isClosed() && !"subway".equals(r) && !f.has("tunnel"))
                stroke(g, f, RAIL, Math.max(1.0, 1.4 * px), true);
        }
        // routes par classe croissante : contour puis remplissage
        for (int pass = 0; pass < 2; pass++)
            for (int rank = 0; rank <= 6; rank++)
                for (Osm.Feature f : feats) {
                    // Pass 0 draws every casing and pass 1 every fill, so fills of crossing roads
                    // join over the casings. Within each pass ranks ascend, so larger roads sit on
                    // top. Rank -1 is never matched because the loop starts at 0. Area-tagged ways
                    // and tunnels are skipped.
                    String hw = f.tag("highway");
                    if (hw == null || "yes".equals(f.tag("area")) || f.has("tunnel")) continue;
                    if (roadRank(hw) != rank) continue;
                    double w = roadWidth(hw) * px;
                    // Lines thinner than 0.6 px are dropped: a footway at z14 (1.2 × 0.25 = 0.3)
                    // vanishes, and at z12 a residential street (6/16 = 0.375) does too, while a
                    // motorway (0.6875) stays.
                    if (w < 0.6) continue;
                    // Rank 0 paths get no casing and are drawn dashed only in the fill pass, at
                    // least 0.8 px wide.
                    if (rank == 0) { if (pass == 1) stroke(g, f, PATH, Math.max(0.8, w), true); continue; }
                    // The casing is wider than the fill by at least 1 px; a residential street at
                    // z16 gets a 7.2 px casing under a 6 px fill.
                    if (pass == 0) stroke(g, f, CASING, w + Math.max(1.0, 1.2 * px), false);
                    else stroke(g, f, roadColor(hw), w, false);
                }

        // Labels are drawn last so text lies over all geometry.
        labels(g, tpl, z, x, y);

        // Frees the graphics context; the image keeps its pixels.
        g.dispose();
        return img;
    }

    // ---------------------------------------------------------------------
    // étiquettes (noms en Latin des lieux + noms de rues)
    // ---------------------------------------------------------------------

    /** Couches vectorielles qui portent des noms (label points / lignes). */
    private static final java.util.Set<String> LABEL_LAYERS =
            java.util.Set.of("place", "transportation_name", "water_name");

    /**
     * Prefers the Latin name, then the plain name, and returns null when neither exists. rank is
     * kept only when the decoded value is a Double and is truncated to an int. type is the
     * geometry type, and labels reads "2" as line geometry.
     */
    private static Map<String, String> labelTags(String layer, Map<String, Object> attrs, int type) {
        Object nm = attrs.get("name:latin") != null ? attrs.get("name:latin") : attrs.get("name");
        if (nm == null) return null;
        Map<String, String> t = new HashMap<>();
        t.put("layer", layer);
        t.put("name", nm.toString());
        if (attrs.get("class") != null) t.put("class", attrs.get("class").toString());
        if (attrs.get("rank") instanceof Double r) t.put("rank", Integer.toString(r.intValue()));
        t.put("type", Integer.toString(type));
        return t;
    }

    /**
     * Rows outside 0..n-1 yield nothing and columns wrap around, e.g. at vz=2 column -1 becomes 3.
     * Any fetch or decode failure also yields an empty list, so the tile still renders, just
     * without labels.
     */
    private static List<Osm.Feature> named(String tpl, int vz, int vx, int vy, Projection p) {
        int n = 1 << vz;
        if (vy < 0 || vy >= n) return List.of();
        vx = Math.floorMod(vx, n);
        String url = tpl.replace("{z}", vz + "").replace("{x}", vx + "").replace("{y}", vy + "");
        try {
            return VectorTiles.decode(Http.get(url, "OpenFreeMap (tuiles vectorielles)", true),
                    vz, vx, vy, p, LABEL_LAYERS, MapRaster::labelTags);
        } catch (UserError | RuntimeException e) {
            // étiquettes optionnelles : on trace sans plutôt que de remonter l'erreur
            return List.of();
        }
    }

    /**
     * Nearly opaque white halo (alpha 230).
     */
    private static final Color HALO = new Color(255, 255, 255, 230);
    private static final Color TEXT = new Color(0x333333);
    private static final Color STREET_TEXT = new Color(0x4A4A4A);
    private static final Color SUBURB_TEXT = new Color(0x6E6E6E);
    private static final Color WATER_TEXT = new Color(0x4A7BA8);

    /** Rang des « place » à afficher (0 = grand, plus grand = plus petit), -1 si à omettre au zoom. */
    private static int placeOrder(Osm.Feature f, int z) {
        // Each class has a minimum zoom: a town gives -1 at z=8 and is skipped, and 1 from z=9.
        String c = f.tag("class");
        if (c == null) return -1;
        return switch (c) {
            case "city" -> z >= 5 ? 0 : -1;
            case "town" -> z >= 9 ? 1 : -1;
            case "village" -> z >= 11 ? 2 : -1;
            case "suburb" -> z >= 12 ? 3 : -1;
            case "quarter" -> z >= 14 ? 4 : -1;
            case "hamlet" -> z >= 14 ? 5 : -1;
            case "neighbourhood" -> z >= 15 ? 6 : -1;
            default -> -1;
        };
    }

    /** Étiquettes des lieux (point) et des rues/cours d'eau (ligne, dès z 13) du bloc. */
    private static void labels(Graphics2D g, String tpl, int z, int x, int y) {
        // Rebuilds the same projection that render uses. taken is shared by place and street
        // labels, so street names must avoid place names placed earlier.
        int vz = Math.min(z, VMAX);
        int d = z - vz;
        double n = 1 << z;
        double worldPx = SIZE * n;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        List<Rectangle2D> taken = new ArrayList<>();

        double west = x / n * 360.0 - 180.0;
        double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        Projection p = Projection.mercator(north, west, worldPx / (2 * Math.PI * R * Math.cos(Math.toRadians(north))));

        // 1) lieux ponctuels (villes / bourgs / villages / hameaux)
        List<Osm.Feature> places = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Scans the 3×3 block of neighbouring tiles so a place just outside can still draw its
        // label across the edge. At overzoom, neighbours often map to one vector tile (at d=2, x=4
        // and x=5 both give 1), and seen fetches each only once.
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
            int vx = (x + dx) >> d, vy = (y + dy) >> d;
            if (!seen.add(vx + "/" + vy)) continue;
            for (Osm.Feature f : named(tpl, vz, vx, vy, p))
                if ("place".equals(f.tag("layer")) && f.point != null && placeOrder(f, z) >= 0) places.add(f);
        }
        // dédoublonne (même nom & position) et trie grand → petit, puis par rang
        Map<String, Osm.Feature> uniq = new java.util.LinkedHashMap<>();
        // Duplicates are keyed by name plus position rounded to 8-pixel cells, e.g. a point (100,
        // 50) gives "12,6". The same place decoded from two vector tiles collapses to the first
        // one found.
        for (Osm.Feature f : places)
            uniq.putIfAbsent(f.tag("name") + "@" + Math.round(f.point[0] / 8) + "," + Math.round(f.point[1] / 8), f);
        List<Osm.Feature> sorted = new ArrayList<>(uniq.values());
        // Larger classes claim space first, then lower rank (a missing one counts as 99), then
        // name for a stable order.
        sorted.sort(java.util.Comparator.<Osm.Feature>comparingInt(f -> placeOrder(f, z))
                .thenComparingInt(MapRaster::rank).thenComparing(f -> f.tag("name")));

        for (Osm.Feature f : sorted) {
            int o = placeOrder(f, z);
            // tailles classiques OSM : ville majeure grand, ville/bourg moyen,
            // village petit, quartier/hameau très petit
            int size = switch (o) {
                case 0 -> z >= 12 ? 17 : 15;     // ville majeure: grand
                case 1 -> 14;                    // ville/bourg: moyen
                case 2 -> 12;                    // village: petit
                case 3, 4 -> 11;                 // quartier / suburb: très petit
                default -> 10;                   // hameau / lieu-dit: le plus petit
            };
            // Suburbs and smaller places are drawn in upper case with extra letter spacing and in
            // grey. Cities and towns are bold.
            boolean minor = o >= 3;
            String text = minor ? f.tag("name").toUpperCase(java.util.Locale.ROOT) : f.tag("name");
            Font font = new Font(Font.SANS_SERIF, o <= 1 ? Font.BOLD : Font.PLAIN, size);
            if (minor) font = font.deriveFont(java.util.Map.of(TextAttribute.TRACKING, 0.08));
            FontMetrics fm = g.getFontMetrics(font);
            double w = fm.stringWidth(text), h = fm.getAscent();
            // The text is centred horizontally on the point, and the baseline is moved down so the
            // glyphs sit roughly centred on it.
            double tx = f.point[0] - w / 2, ty = f.point[1] + h / 2 - 2;
            Rectangle2D r = new Rectangle2D.Double(tx - 3, ty - h - 2, w + 6, h + 6);
            // A label wholly outside the tile still reserves its box, so it can block overlapping
            // labels here. Only boxes touching the tile are drawn, and the image edge clips them.
            if (overlaps(taken, r)) continue;
            taken.add(r);
            if (r.intersects(0, 0, SIZE, SIZE)) halo(g, text, font, tx, ty, minor ? SUBURB_TEXT : TEXT);
        }

        // 2) noms des rues (transportation_name) et des cours d'eau (water_name)
        //    du bloc, écrits au milieu du plus long tronçon presque droit et
        //    orientés selon lui, si rien d'autre ne s'y chevauche déjà.
        if (z < 13) return;
        // Street and water names come only from this tile's own vector tile and only as line
        // geometry with at least one ring.
        List<Osm.Feature> lines = new ArrayList<>();
        for (Osm.Feature f : named(tpl, vz, x >> d, y >> d, p)) {
            if ("place".equals(f.tag("layer"))) continue;
            if (!"2".equals(f.tag("type")) || f.outers.isEmpty()) continue;          // segments lignes
            lines.add(f);
        }
        // grands axes d'abord (gardent leur place), ruelles ensuite (« au mieux »)
        lines.sort(java.util.Comparator.comparingInt(f -> streetOrder(f.tag("class"))));

        java.util.Set<String> done = new java.util.HashSet<>();
        for (Osm.Feature f : lines) {
            boolean water = "water_name".equals(f.tag("layer"));
            int so = streetOrder(f.tag("class"));
            // Water names always show. Street class 0 shows from z13, 1 from z14, 2–3 from z15,
            // and 4 or more from z16.
            if (!water && (so > 3 && z < 16 || so > 1 && z < 15 || so > 0 && z < 14)) continue;
            String text = f.tag("name");
            // done only records names that were actually placed, so a piece of the same street
            // that failed to fit does not block a later piece.
            if (done.contains(text)) continue;                              // un seul label par rue dans le bloc
            // Water names are italic; text grows to 12 from z17.
            Font font = new Font(Font.SANS_SERIF, water ? Font.ITALIC : Font.PLAIN, z >= 17 ? 12 : 11);
            FontMetrics fm = g.getFontMetrics(font);
            double w = fm.stringWidth(text);

            // orientation dominante du tracé (segment le plus long)
            for (double[][] l : f.outers) {
                // From each start vertex, j moves on while every next segment's direction stays
                // within 0.12 rad of the first segment's. The chord from i to j is measured and
                // the longest is kept, so gentle curves count as one straight run.
                double best = 0; double[] segStart = null, segEnd = null;
                for (int i = 0; i + 1 < l.length; i++) {
                    int j = i + 1;
                    double ang = Math.atan2(l[j][1] - l[i][1], l[j][0] - l[i][0]);
                    while (j + 1 < l.length) {
                        double angj = Math.atan2(l[j + 1][1] - l[j][1], l[j + 1][0] - l[j][0]);
                        if (Math.abs(angleDiff(angj, ang)) < 0.12) j++; else break;
                    }
                    double len = Math.hypot(l[j][0] - l[i][0], l[j][1] - l[i][1]);
                    if (len > best) { best = len; segStart = l[i]; segEnd = l[j]; }
                }
                // The run must exceed the text width by 16 px: a 60 px name needs a 76 px run.
                if (segStart == null || best < w + 16) continue;            // trop court pour la lire

                double mx = (segStart[0] + segEnd[0]) / 2, my = (segStart[1] + segEnd[1]) / 2;
                double ang = Math.atan2(segEnd[1] - segStart[1], segEnd[0] - segStart[0]);
                // Folds the angle into [-π/2, π/2] so text is never upside down; a run pointing
                // left (π) becomes 0.
                if (ang > Math.PI / 2) ang -= Math.PI; else if (ang < -Math.PI / 2) ang += Math.PI;
                // boîtier de l'étiquette tourné (largeur w+pad, hauteur h+pad)
                double cos = Math.cos(ang), sin = Math.sin(ang);
                // Axis-aligned box around the rotated label with half-width w/2+2 and half-height
                // 7. At angle 0 it is (w/2+2)×7, and at 90 degrees the two swap.
                double hw = w / 2 + 2, hh = 7;
                double ex = Math.abs(cos) * hw + Math.abs(sin) * hh;
                double ey = Math.abs(sin) * hw + Math.abs(cos) * hh;
                Rectangle2D r = new Rectangle2D.Double(mx - ex, my - ey, 2 * ex, 2 * ey);
                // Unlike place names, street labels must fit inside the tile with a 1 px margin,
                // so they never cross tile edges.
                if (r.getMinX() < 1 || r.getMinY() < 1 || r.getMaxX() > SIZE - 1 || r.getMaxY() > SIZE - 1) continue;
                if (overlaps(taken, r)) continue;
                taken.add(r);
                done.add(text);
                // The transform is saved and restored so the rotation does not leak into later
                // labels. Text is drawn centred at the origin of the rotated frame.
                java.awt.geom.AffineTransform old = g.getTransform();
                g.translate(mx, my);
                g.rotate(ang);
                halo(g, text, font, -w / 2, fm.getAscent() / 2.0 - 1, water ? WATER_TEXT : STREET_TEXT);
                g.setTransform(old);
                // Only the first ring that fits gets the label.
                break;
            }
        }
    }

    private static int rank(Osm.Feature f) {
        // A missing or non-numeric rank gives 99, which sorts after every real rank.
        try { return f.has("rank") ? Integer.parseInt(f.tag("rank")) : 99; } catch (NumberFormatException e) { return 99; }
    }

    /** Ordre d'importance d'une rue pour le placement des noms (0 = grand axe). */
    private static int streetOrder(String cls) {
        // A missing class gets the lowest order, 5, and is shown only from z16.
        if (cls == null) return 5;
        return switch (cls) {
            case "motorway", "trunk", "primary" -> 0;
            case "secondary" -> 1;
            case "tertiary" -> 2;
            case "minor", "residential", "living_street", "unclassified" -> 3;
            case "service", "track" -> 4;
            default -> 5;
        };
    }

    /**
     * Brings the difference into [-π, π]: 3.0 − (−3.0) = 6.0 becomes about −0.28, so nearly equal
     * directions on either side of ±π compare as close.
     */
    private static double angleDiff(double a, double b) {
        double d = a - b;
        while (d > Math.PI) d -= 2 * Math.PI;
        while (d < -Math.PI) d += 2 * Math.PI;
        return d;
    }

    private static boolean overlaps(List<Rectangle2D> taken, Rectangle2D r) {
        // Linear scan; cost grows with the number of labels already placed.
        for (Rectangle2D t : taken) if (t.intersects(r)) return true;
        return false;
    }

    /** Texte de couleur {@code c} cerclé d'un halo blanc, ligne de base en {@code (x, y)}. */
    private static void halo(Graphics2D g, String text, Font font, double x, double y, Color c) {
        // Glyph outlines are moved to the baseline, stroked 3 px wide in white, then filled in
        // colour. The fill covers the inner half of the stroke and leaves about a 1.5 px rim.
        TextLayout tl = new TextLayout(text, font, g.getFontRenderContext());
        Shape sh = tl.getOutline(AffineTransform.getTranslateInstance(x, y));
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(HALO);
        g.draw(sh);
        g.setColor(c);
        g.fill(sh);
    }

    /**
     * The first matching test wins: landuse=forest together with leisure=park gives WOOD. null
     * means the area is not filled at all.
     */
    private static Color area(Osm.Feature f) {
        String lu = f.tag("landuse"), nat = f.tag("natural"), lei = f.tag("leisure");
        if ("wood".equals(nat) || "forest".equals(lu)) return WOOD;
        if ("residential".equals(lu)) return RESID;
        if ("grass".equals(lu) || "park".equals(lei) || "pitch".equals(lei) || "playground".equals(lei)
                || "garden".equals(lei)) return GREEN;
        if ("farmland".equals(lu) || "meadow".equals(lu)) return FARM;
        if ("industrial".equals(lu) || "commercial".equals(lu) || "retail".equals(lu) || "railway".equals(lu)) return INDUS;
        if ("cemetery".equals(lu)) return CEMETERY;
        if ("sand".equals(nat) || "beach".equals(nat)) return SAND;
        if ("wetland".equals(nat)) return GREEN;
        return null;
    }

    /** Classe (rank 0 = piéton .. 6 = autoroute, -1 = autre) d'un « highway ». */
    private static int roadRank(String hw) {
        // The "_link" suffix is removed, so motorway_link ranks as motorway.
        return switch (hw.replace("_link", "")) {
            case "motorway" -> 6;
            case "trunk" -> 5;
            case "primary" -> 4;
            case "secondary" -> 3;
            case "tertiary" -> 2;
            case "residential", "unclassified", "living_street", "service", "road" -> 1;
            case "footway", "path", "cycleway", "pedestrian", "steps", "track", "bridleway" -> 0;
            default -> -1;
        };
    }

    private static double roadWidth(String hw) {
        // Widths are pixels at z16. Service roads are narrower within rank 1, and ranks 0 and -1
        // fall to 1.2.
        return switch (roadRank(hw)) {
            case 6 -> 11;
            case 5 -> 10;
            case 4 -> 9;
            case 3 -> 8;
            case 2 -> 7;
            case 1 -> hw.startsWith("service") ? 4 : 6;
            default -> 1.2;
        };
    }

    private static Color roadColor(String hw) {
        // Ranks 2 and below are filled white.
        return switch (roadRank(hw)) {
            case 6 -> new Color(0xE892A2); // autoroute / voie express
            case 5 -> new Color(0xF9B29C); // nationale
            case 4 -> new Color(0xFCD6A4); // départementale / avenue
            case 3 -> new Color(0xF7FABF); // grande rue résidentielle
            default -> Color.WHITE;
        };
    }

    // ---------------------------------------------------------------------
    // tracé
    // ---------------------------------------------------------------------

    private static Path2D path(Osm.Feature f, boolean closed) {
        // Even-odd winding makes inner rings cut holes through outer ones.
        Path2D shape = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (double[][] ring : f.outers) add(shape, ring, closed);
        // Inner rings are added only for filled shapes; open lines use outer rings only.
        if (closed) for (double[][] ring : f.inners) add(shape, ring, true);
        return shape;
    }

    private static void add(Path2D shape, double[][] ring, boolean closed) {
        // Rings with fewer than two points add nothing.
        if (ring.length < 2) return;
        shape.moveTo(ring[0][0], ring[0][1]);
        for (int i = 1; i < ring.length; i++) shape.lineTo(ring[i][0], ring[i][1]);
        if (closed) shape.closePath();
    }

    private static void fill(Graphics2D g, Osm.Feature f, Color c) {
        g.setColor(c);
        g.fill(path(f, true));
    }

    private static void outline(Graphics2D g, Osm.Feature f, Color c) {
        g.setColor(c);
        // Building edges are a fixed 1 px regardless of zoom.
        g.setStroke(new BasicStroke(1f));
        g.draw(path(f, true));
    }

    private static void stroke(Graphics2D g, Osm.Feature f, Color c, double w, boolean dashed) {
        g.setColor(c);
        // Dashes are 3w on and 2w off with butt ends, so dash lengths stay exact. Solid lines use
        // round caps and joins for smooth bends.
        g.setStroke(dashed
                ? new BasicStroke((float) w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f,
                        new float[] {(float) (w * 3), (float) (w * 2)}, 0)
                : new BasicStroke((float) w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(path(f, false));
    }

    /**
     * Cached tile URL template, null until the first render. volatile lets a value written by one
     * thread be seen by others.
     */
    private static volatile String template;
}
