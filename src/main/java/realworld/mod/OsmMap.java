package realworld.mod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import realworld.mod.ui.Atlas;

/**
 * The OSM map drawn inside a Minecraft screen. Tiles from the shared {@link TileCache} are
 * drawn as plain textured quads in GUI coordinates, like the rest of the interface; the
 * attribution is drawn separately by {@link #attribution}.
 */
public final class OsmMap {

    private static TileCache shared;

    private OsmMap() {}

    /** The process-wide tile cache, shared by every map view (built on first use). */
    public static TileCache tiles() {
        // A cache that reports itself closed is replaced by a new one on the next call.
        if (shared == null || shared.isClosed()) shared = new TileCache();
        return shared;
    }

    // ----- Web-mercator maths (lat/lon ↔ world-pixel at a zoom) -------------------------

    static double worldX(double lon, int z) { return (lon + 180.0) / 360.0 * 256.0 * (1 << z); }

    static double worldY(double lat, int z) {
        // Latitude is clamped to ±85°, because the Mercator y grows without bound toward the poles
        // (tan + sec diverges at 90°).
        double r = Math.toRadians(Math.max(-85.0, Math.min(85.0, lat)));
        // The world is 256·2^z pixels square. For example, at zoom 1 it is 512 px, and latitude 0
        // maps to 256.
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * 256.0 * (1 << z);
    }

    static double lonOf(double wx, int z) { return wx / (256.0 * (1 << z)) * 360.0 - 180.0; }

    static double latOf(double wy, int z) {
        // Inverse of worldY. There is no clamping, so y values outside the world give latitudes
        // beyond ±85°.
        double n = Math.PI - 2.0 * Math.PI * wy / (256.0 * (1 << z));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** GUI coordinates per physical pixel, so one map pixel maps to one physical pixel. */
    public static double scale() {
        // The GUI scale is floored at 1. At scale 2 this returns 0.5, so a 256 px tile spans 128
        // GUI px.
        return 1.0 / Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }

    /** A pan/zoom state in screen space. */
    public record View(int x, int y, int w, int h, double lat, double lon, int zoom) {

        /**
         * The point's offset from the view centre in world pixels, converted to GUI pixels around
         * the view centre.
         */
        public double[] toScreen(double plat, double plon) {
            double s = scale();
            return new double[] {
                    x + w / 2.0 + (worldX(plon, zoom) - worldX(lon, zoom)) * s,
                    y + h / 2.0 + (worldY(plat, zoom) - worldY(lat, zoom)) * s,
            };
        }

        /**
         * Inverse of toScreen; it returns {lat, lon}.
         */
        public double[] toLatLon(double sx, double sy) {
            double s = scale();
            return new double[] {
                    latOf(worldY(lat, zoom) + (sy - y - h / 2.0) / s, zoom),
                    lonOf(worldX(lon, zoom) + (sx - x - w / 2.0) / s, zoom),
            };
        }

        public boolean contains(double sx, double sy) {
            // Half-open on both axes, matching the fill and scissor bounds.
            return sx >= x && sx < x + w && sy >= y && sy < y + h;
        }

        /** Metres per screen (GUI) pixel at this zoom and latitude. */
        public double metersPerPixel() {
            // 156543.034 m is the ground size of one pixel at the equator at zoom 0 with 256 px
            // tiles; dividing by the scale converts this to GUI pixels. For example, zoom 10 at
            // the equator with GUI scale 2 gives about 305.7 m.
            return 156543.034 * Math.cos(Math.toRadians(lat)) / (1 << zoom) / scale();
        }
    }

    // ----- Drawing -----------------------------------------------------------------------

    /** Draw the visible tiles over a plain background, clipped to the view. */
    public static void draw(GuiGraphicsExtractor g, TileCache tiles, View v) {
        // The scissor clips the partly visible edge tiles to the view. It must be paired with
        // disableScissor below.
        g.enableScissor(v.x, v.y, v.x + v.w, v.y + v.h);
        g.fill(v.x, v.y, v.x + v.w, v.y + v.h, 0xFFF2EFE9); // beige while tiles arrive
        double s = scale();
        double ts = 256.0 * s; // one tile on screen, in gui pixels
        double cwx = worldX(v.lon, v.zoom) / 256.0; // center in tile units
        double cwy = worldY(v.lat, v.zoom) / 256.0;
        // Inclusive range of tile columns and rows that overlap the view. Near the edges of the
        // world these indices can fall below 0 or above 2^z-1, and they are still requested.
        int tx0 = (int) Math.floor(cwx - v.w / 2.0 / ts), tx1 = (int) Math.floor(cwx + v.w / 2.0 / ts);
        int ty0 = (int) Math.floor(cwy - v.h / 2.0 / ts), ty1 = (int) Math.floor(cwy + v.h / 2.0 / ts);
        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                Identifier tex = tiles.get(v.zoom, tx, ty);
                if (tex == null) continue; // tile not available yet: leave the background
                // Neighbours snap to the SAME grid via their integer offset from the
                // centre, so shared edges compute to identical pixels: no hairline seams.
                int sx0 = (int) Math.floor(v.x + v.w / 2.0 + (tx - cwx) * ts);
                int sy0 = (int) Math.floor(v.y + v.h / 2.0 + (ty - cwy) * ts);
                int sx1 = (int) Math.floor(v.x + v.w / 2.0 + (tx + 1 - cwx) * ts);
                int sy1 = (int) Math.floor(v.y + v.h / 2.0 + (ty + 1 - cwy) * ts);
                // UVs 0..1 stretch the whole texture over the snapped rectangle, which can be one
                // pixel larger or smaller than ts.
                g.blit(tex, sx0, sy0, sx1, sy1, 0.0f, 1.0f, 0.0f, 1.0f);
            }
        }
        g.disableScissor();
    }

    /** The map data attribution, in the bottom-right corner given. */
    public static void attribution(GuiGraphicsExtractor g, Font font, int right, int bottom) {
        String t = "© OpenStreetMap · OpenFreeMap";
        // Leaves 3 px of padding on each side of the text.
        int w = Atlas.width(font, t) + 6;
        g.fill(right - w, bottom - 11, right, bottom, 0xD9FFFFFF);
        Atlas.text(g, font, t, right - w + 3, bottom - 10, 0xFF2B2B2B);
    }

    /**
     * A filled arrow centred on (cx, cy) pointing along {@code yawDeg}, with a one-pixel edge.
     * Drawn by walking its bounding box and inking the pixels that fall inside the arrow
     * polygon.
     */
    public static void arrow(GuiGraphicsExtractor g, double cx, double cy, double yawDeg, int size,
                             int fill, int edge) {
        // Yaw 0 points the tip up. Because screen y grows downward, a positive yaw turns the arrow
        // clockwise.
        double a = Math.toRadians(yawDeg);
        double sin = Math.sin(a), cos = Math.cos(a);
        // Polygon corners in the arrow's own frame (tip at -size on y, 0 = centre).
        double[][] p = { { 0, -size }, { size * 0.72, size * 0.85 }, { 0, size * 0.40 },
                { -size * 0.72, size * 0.85 } };
        double[][] q = new double[4][2];
        for (int i = 0; i < 4; i++) {
            q[i][0] = cx + p[i][0] * cos - p[i][1] * sin;
            q[i][1] = cy + p[i][0] * sin + p[i][1] * cos;
        }
        // Scans a box of size+1 around the centre.
        int x0 = (int) Math.floor(cx - size - 1), x1 = (int) Math.ceil(cx + size + 1);
        int y0 = (int) Math.floor(cy - size - 1), y1 = (int) Math.ceil(cy + size + 1);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // Each pixel is tested at its centre.
                boolean in = inside(x + 0.5, y + 0.5, q);
                if (!in) continue;
                // A pixel counts as edge when the centre of any of its four neighbours falls
                // outside the polygon, which gives a one-pixel outline.
                boolean border = !inside(x + 1.5, y + 0.5, q) || !inside(x - 0.5, y + 0.5, q)
                        || !inside(x + 0.5, y + 1.5, q) || !inside(x + 0.5, y - 0.5, q);
                g.fill(x, y, x + 1, y + 1, border ? edge : fill);
            }
        }
    }

    /** Even-odd polygon test, handling the closing edge. */
    private static boolean inside(double x, double y, double[][] poly) {
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            // An edge counts when it straddles the horizontal line through y and crosses it to the
            // right of x. The straddle test also guarantees the two y values differ, so the
            // division never divides by zero.
            if ((poly[i][1] > y) != (poly[j][1] > y)
                    && x < (poly[j][0] - poly[i][0]) * (y - poly[i][1]) / (poly[j][1] - poly[i][1]) + poly[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    /** A location pin: a labelled box on a short stem above the point. */
    public static void pin(GuiGraphicsExtractor g, Font font, double sx, double sy, String label,
                           boolean selected) {
        int x = (int) Math.round(sx), y = (int) Math.round(sy);
        int r = selected ? 7 : 6;
        int fill = selected ? 0xFFF2B33D : 0xFF2B3238;
        int ink = selected ? 0xFF1B1406 : 0xFFFFFFFF;
        int edge = selected ? 0xFF1B1406 : 0xFFFFFFFF;
        // The box is 2r square and its bottom sits 3 px above the point. For example, r = 6 puts
        // it from y-15 to y-3.
        Atlas.box(g, x - r, y - 2 * r - 3, 2 * r, 2 * r, fill, edge);
        g.fill(x - 1, y - 4, x + 1, y, edge); // stem to the ground
        // Starts the label r-4 px below the box top. For example, r = 6 puts it at y-13.
        Atlas.text(g, font, label, x - Atlas.width(font, label, Atlas.Weight.BOLD) / 2,
                y - 2 * r - 3 + r - 4, ink, Atlas.Weight.BOLD);
    }
}
