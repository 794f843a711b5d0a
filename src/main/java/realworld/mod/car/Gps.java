package realworld.mod.car;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import realworld.data.VectorTiles;
import realworld.geo.Projection;
import realworld.live.RoadNav;
import realworld.mod.EarthClient;
import realworld.mod.OsmMap;
import realworld.mod.RwConfig;
import realworld.mod.TileCache;

/** The in-car GPS: a dynamic texture drawing an overhead map centred on the car and rotated so the road
 *  ahead is up, with the route and a pointer, plus a dark panel under the map with the speed, the speed
 *  limit and a turn arrow + distance to the next manoeuvre. */
public final class Gps {
    private Gps() {}

    public static final Identifier TEX =
            Identifier.fromNamespaceAndPath("realworldmc", "gps");
    /** The map display on top, the instrument panel below (rows 112..143). */
    public static final int W = 128, MAP_H = 112, H = 144;

    private static DynamicTexture texture;
    /**
     * One daemon worker runs at most one job at a time, and it never keeps the JVM alive on exit.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realworldmc-gps");
        t.setDaemon(true);
        return t;
    });

    private static RoadNav nav;
    private static Projection navProj;
    /**
     * Generation counter. A background result is stored only if the counter still equals the value
     * captured when the job was queued.
     */
    private static volatile int world;
    /** Background results, consumed on the render thread. */
    private static volatile RoadNav.Here here;
    private static volatile RoadNav.Route route;
    /**
     * Set on the render thread and cleared by the worker in finally. While true, no new lookup is
     * queued.
     */
    private static volatile boolean busy;
    /**
     * Compared with exact double equality against the target, so any change of coordinates counts
     * as a new destination.
     */
    private static double[] routeFor;       // [lat, lon] the current route targets
    private static long lastHere, lastRoute;
    private static double speedKmh;         // smoothed, derived from the car's displacement
    private static double lastX = Double.NaN, lastZ;
    private static int tick;

    public static String lastLimit() {
        RoadNav.Here h = here;
        return h == null ? "?"
                : h.limit() + (h.mph() ? " mph" : " km/h") + (h.real() ? " (réelle)" : " (estimée)");
    }

    public static String lastInstruction = "";

    public static void tick(Minecraft mc, CarEntity car) {
        tick++;
        Projection proj = EarthClient.projection();
        if (proj == null) return;
        // Compared by identity. Any new Projection object resets navigation, even one with equal
        // parameters.
        if (proj != navProj) {                    // new projection: drop every cache
            navProj = proj;
            nav = null;
            here = null;
            route = null;
            routeFor = null;
            lastX = Double.NaN;                   // don't count the jump as speed
            speedKmh = 0;
            lastRoute = 0;
            lastHere = 0;
            // Results still in flight for the old projection will now be discarded.
            world++;
        }

        double x = car.getX(), z = car.getZ();
        double k = proj.nominalScale();
        if (!Double.isNaN(lastX)) {               // displacement per tick -> smoothed km/h
            // k is blocks per metre and there are 20 ticks a second. 0.5 blocks/tick at k = 1
            // gives 0.5 * 20 * 3.6 = 36 km/h.
            double v = Math.hypot(x - lastX, z - lastZ) / k * 20 * 3.6;
            // Exponential smoothing with weight 0.2, so a sudden change shows up over roughly five
            // ticks.
            speedKmh = speedKmh * .8 + v * .2;
        }
        lastX = x;
        lastZ = z;

        if (nav == null) {
            // nav stays null on failure, so construction is retried on the next tick.
            try { nav = new RoadNav(proj, VectorTiles.latestTemplate()); }
            catch (Exception e) { return; }       // no navigation data yet: GPS stays silent
        }

        long now = System.currentTimeMillis();
        if (!busy && now - lastHere > 1500) {     // ~1.5 s cadence
            busy = true;
            lastHere = now;
            // Snapshots taken on this thread so the job works on consistent inputs.
            RoadNav n = nav;
            RwConfig.Place target = EarthClient.target;
            RoadNav.Route cur = route;
            // Off-route: more than 25 m away from the current route's geometry.
            boolean off = cur != null && RoadNav.locate(cur, x, z)[0] > 25 * k;
            // A partial route ends before the destination: once within 2 km of its end, re-route.
            if (cur != null && cur.partial() && !cur.pts().isEmpty()) {
                double[] end = cur.pts().get(cur.pts().size() - 1);
                if (Math.hypot(end[0] - x, end[1] - z) < 2000 * k) off = true;
            }
            boolean newTarget = target != null && (routeFor == null
                    || routeFor[0] != target.lat() || routeFor[1] != target.lon());
            // && binds tighter than ||. With no route, re-route after 5 s. On a new target,
            // re-route at once. When off route, re-route after 4 s.
            boolean reroute = target != null
                    && (cur == null && now - lastRoute > 5000 || newTarget || off && now - lastRoute > 4000);
            if (target == null) { route = null; routeFor = null; }
            double tx = target == null ? 0 : proj.x(target.lon());
            double tz = target == null ? 0 : proj.z(target.lat());
            // routeFor is recorded before the job runs. If routing returns null, the retry comes
            // from the 5 s no-route branch.
            if (reroute) { lastRoute = now; routeFor = new double[] {target.lat(), target.lon()}; }
            int w = world;
            EXEC.execute(() -> {
                try {
                    RoadNav.Here h = n.here(x, z);
                    if (w == world) here = h;
                    if (reroute) {
                        RoadNav.Route r = n.route(x, z, tx, tz);
                        // routes counts only routes that were computed and stored.
                        if (w == world) { route = r; if (r != null) routes++; }
                    }
                } catch (Exception | OutOfMemoryError ignored) {
                } finally {
                    busy = false;
                }
            });
        }
        // Redraws every third tick, so lastInstruction refreshes at that rate too.
        if (tick % 3 == 0) draw(mc, car, proj);
    }

    private static DynamicTexture texture(Minecraft mc) {
        if (texture == null) {
            texture = new DynamicTexture(() -> "realworldmc gps", W, H, false);
            mc.getTextureManager().register(TEX, texture);
        }
        return texture;
    }

    private static int argb(int a, int r, int g, int b) { return (a << 24) | (r << 16) | (g << 8) | b; }

    private static final int PTY = 84;          // pointer row in the image

    /** Redraws the map, route, pointer, street name, instrument panel and frame into the texture. */
    private static void draw(Minecraft mc, CarEntity car, Projection proj) {
        DynamicTexture tex = texture(mc);
        NativeImage img = tex.getPixels();
        if (img == null) return;

        double[] ll = EarthClient.latLon(car.getX(), car.getZ());
        if (ll == null) return;
        int zoom = speedKmh > 60 ? 16 : 17;    // faster -> wider view
        // Web Mercator world width in pixels. At zoom 17 that is 256 * 131072 = 33,554,432.
        double world = 256.0 * (1 << zoom);
        double gx = (ll[1] + 180) / 360 * world;
        double lr = Math.toRadians(ll[0]);
        double gy = (1 - Math.log(Math.tan(lr) + 1 / Math.cos(lr)) / Math.PI) / 2 * world;

        double yaw = Math.toRadians(car.getYRot());
        // Minecraft yaw gives forward = (-sin, cos). World x/z and map x/y both grow east and
        // south.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);    // forward
        double rx = -fz, rz = fx;                          // right (screen +x)
        // The pointer sits low on the map, leaving 84 rows ahead and 28 behind.
        int ax = 64, ay = PTY;                             // car position on the map

        TextureManager tm = mc.getTextureManager();
        TileCache tiles = OsmMap.tiles();
        for (int sy = 0; sy < MAP_H; sy++) {
            for (int sx = 0; sx < W; sx++) {
                double dx = sx - ax, dy = sy - ay;         // right / back, in pixels
                // A positive dy is behind the car, so the forward vector is subtracted.
                double mx = gx + rx * dx - fx * dy;        // global pixel at the current zoom
                double my = gy + rz * dx - fz * dy;
                int tx = (int) Math.floor(mx / 256), ty = (int) Math.floor(my / 256);

                int c = 0xFFE9E5DC;                        // background where no tile is loaded
                Identifier id = tiles.get(zoom, tx, ty);
                if (id != null) {
                    AbstractTexture t = tm.getTexture(id);
                    if (t instanceof DynamicTexture dt && dt.getPixels() != null) {
                        NativeImage ti = dt.getPixels();
                        // floorMod keeps the in-tile offset within 0..255 for negative
                        // coordinates.
                        int px = Math.floorMod((int) Math.floor(mx), 256);
                        int py = Math.floorMod((int) Math.floor(my), 256);
                        // Guards against a tile smaller than 256 px, which keeps the background
                        // colour instead.
                        if (px < ti.getWidth() && py < ti.getHeight())
                            c = ti.getPixel(px, py) | 0xFF000000;
                    }
                }
                img.setPixel(sx, sy, c);
            }
        }

        RoadNav.Route r = route;
        double k = proj.nominalScale();
        // Metres per pixel at the car's latitude. At the equator at zoom 17 that is about 1.19.
        double mpp = 156543.03 * Math.cos(lr) / (1 << zoom);    // metres per pixel
        if (r != null) {
            double[] loc = RoadNav.locate(r, car.getX(), car.getZ());
            int seg = (int) loc[1];
            double[] prev = null;
            // Trace the route ahead, starting from the car.
            for (int i = seg; i < r.pts().size(); i++) {
                // The first point is the car itself, so the route line starts at the pointer.
                double[] q = i == seg ? new double[] {car.getX(), car.getZ()} : r.pts().get(i);
                // Blocks to metres, then metres to map pixels.
                double ox = (q[0] - car.getX()) / k / mpp;   // offset in map pixels
                double oz = (q[1] - car.getZ()) / k / mpp;
                double sx = ax + ox * rx + oz * rz;
                double sy = ay - (ox * fx + oz * fz);
                if (prev != null) line(img, prev[0], prev[1], sx, sy, 0xFF2F7BFF);
                prev = new double[] {sx, sy};
                // Stops only once a point is more than 400 px off on both axes.
                if (Math.abs(sx - ax) > 400 && Math.abs(sy - ay) > 400) break;   // off the bitmap anyway
            }
        }

        // The car pointer: a blue arrow with a white outline.
        for (int y = -6; y <= 5; y++) for (int xx = -5; xx <= 5; xx++) {
            boolean in = y >= -5 && Math.abs(xx) <= (y + 6) / 2.2 && y <= 4
                    && (y <= 1 || Math.abs(xx) >= y - 1);
            boolean edge = !in && y >= -6 && Math.abs(xx) <= (y + 7) / 2.2 && y <= 5
                    && (y <= 2 || Math.abs(xx) >= y - 2);
            if (in) set(img, ax + xx, ay + y, 0xFF1F5FD6);
            else if (edge) set(img, ax + xx, ay + y, 0xFFFFFFFF);
        }

        // Current street name in a light pill near the bottom of the map.
        RoadNav.Here h = here;
        if (h != null && h.street() != null) {
            String s = PixelFont.upper(h.street());
            int tw = Math.min(122, PixelFont.width(s, 1));
            fill(img, (W - tw) / 2 - 3, 101, (W + tw) / 2 + 3, 110, 0xE0FFFFFF);
            PixelFont.draw(img, s, (W - tw) / 2, 103, 1, 0xFF20262C, tw);
        }
        // The panel is painted after the map, so it covers rows 112..143.
        fill(img, 0, MAP_H, W, H, 0xFF14181C);

        // Speed limit sign, speedometer and the next turn + distance on the right.
        if (h != null && h.limit() > 0) {
            int cx = 17, cy = MAP_H + 16;
            for (int y = -14; y <= 14; y++) for (int x = -14; x <= 14; x++) {
                double d = Math.hypot(x, y);
                if (d <= 14) set(img, cx + x, cy + y, d > 11 ? 0xFFD32F2F : 0xFFFFFFFF);   // red ring, white fill
            }
            String lim = Integer.toString(h.limit());
            PixelFont.draw(img, lim, cx - PixelFont.width(lim, 2) / 2, cy - 5, 2, 0xFF111111, 40);
        }
        // 100 km/h shows as 62 mph.
        int shown = (int) Math.round(h != null && h.mph() ? speedKmh / 1.609 : speedKmh);
        // The readout turns red only when it is more than 2 units over the limit.
        boolean over = h != null && h.limit() > 0 && shown > h.limit() + 2;
        String sp = Integer.toString(shown);
        PixelFont.draw(img, sp, 40, MAP_H + 7, 3, over ? 0xFFFF5252 : 0xFFFFFFFF, 60);
        PixelFont.draw(img, h != null && h.mph() ? "MPH" : "KM/H", 40, MAP_H + 25, 1, 0xFF9AA4AE, 40);

        String instr = "";
        if (r != null) {
            double[] loc = RoadNav.locate(r, car.getX(), car.getZ());
            RoadNav.Turn t = RoadNav.next(r, (int) loc[1], car.getX(), car.getZ(), k);
            arrow(img, 100, MAP_H + 13, t.dir());
            // Locale.ROOT keeps the decimal point. 1234 m shows as "1.2 KM" and 347 m as "350 M".
            String dist = t.meters() >= 1000 ? String.format(java.util.Locale.ROOT, "%.1f KM", t.meters() / 1000)
                    : (int) (Math.round(t.meters() / 10) * 10) + " M";
            PixelFont.draw(img, dist, 100 - PixelFont.width(dist, 1) / 2, MAP_H + 25, 1, 0xFFFFFFFF, 40);
            // dir encoding: 2 is arrival, -2 a U-turn, 0 straight on, and the sign gives right (+)
            // or left (-).
            instr = (t.dir() == 2 ? "arrivée"
                    : t.dir() == -2 ? "demi-tour"
                            : t.dir() == 0 ? "tout droit"
                                    : (t.slight() ? "légèrement à " : "à ") + (t.dir() > 0 ? "droite" : "gauche"))
                    + " dans " + dist.toLowerCase();
            if (t.dir() == 2 && t.meters() < 30) instr = "vous êtes arrivé";
        } else if (EarthClient.target != null) {
            PixelFont.draw(img, "CALCUL", 84, MAP_H + 13, 1, 0xFF9AA4AE, 40);
        }
        lastInstruction = instr;

        // A 3px dark frame around the whole GPS, with rounded corners.
        for (int x = 0; x < W; x++) for (int t = 0; t < 3; t++) { set(img, x, t, 0xFF1B1F23); set(img, x, H - 1 - t, 0xFF1B1F23); }
        for (int y = 0; y < H; y++) for (int t = 0; t < 3; t++) { set(img, t, y, 0xFF1B1F23); set(img, W - 1 - t, y, 0xFF1B1F23); }
        // Clears a 4-pixel diagonal at each corner to fully transparent.
        for (int c = 0; c < 4; c++) for (int t = 0; t < 4; t++) {       // round the four corners
            set(img, c < 2 ? t : W - 1 - t, c % 2 == 0 ? 3 - t : H - 4 + t, 0);
        }
        // The texture is uploaded only after all drawing.
        tex.upload();
    }

    /** Turn arrow glyphs: a flag (arrival), straight, U-turn, or left/right. dir encodes the turn. */
    private static void arrow(NativeImage img, int cx, int cy, int dir) {
        int c = 0xFF4FC3F7;
        if (dir == 2) {                        // arrival: a flag
            for (int y = -8; y <= 8; y++) set(img, cx - 4, cy + y, c);
            fill(img, cx - 3, cy - 8, cx + 6, cy - 2, c);
            return;
        }
        for (int y = -2; y <= 8; y++) for (int x = -1; x <= 1; x++) set(img, cx + x, cy + y, c);   // shaft
        if (dir == 0) {                        // straight on: an arrowhead on top
            for (int y = -8; y <= -2; y++) for (int x = -(y + 8); x <= (y + 8); x++) set(img, cx + x, cy + y, c);
        } else if (dir == -2) {                // U-turn: across to the left and back down
            for (int x = -6; x <= 0; x++) for (int y = -3; y <= -1; y++) set(img, cx + x, cy + y, c);
            for (int y = -1; y <= 8; y++) for (int x = -7; x <= -5; x++) set(img, cx + x, cy + y, c);
        } else {                               // left/right: a bent shaft with an arrowhead
            int s = dir > 0 ? 1 : -1;
            for (int x = 0; x <= 6; x++) for (int y = -3; y <= -1; y++) set(img, cx + s * x, cy + y, c);
            for (int i = 0; i <= 4; i++) for (int y = -2 - (4 - i); y <= -2 + (4 - i); y++)
                set(img, cx + s * (7 + i), cy + y, c);
        }
    }

    private static void set(NativeImage img, int x, int y, int c) {
        // Out-of-bounds pixels are dropped, so the shapes can overhang the edges.
        if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight()) img.setPixel(x, y, c);
    }

    private static void fill(NativeImage img, int x0, int y0, int x1, int y1, int c) {
        for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y1); y++)
            for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x1); x++) {
                // Opaque colours are written directly. Others are blended and stored opaque. Alpha
                // 0xE0 keeps 224/255 of the new colour.
                if ((c >>> 24) == 255) img.setPixel(x, y, c);
                else {                                 // alpha-blend over what's there
                    int o = img.getPixel(x, y), a = c >>> 24;
                    int r = ((c >> 16 & 255) * a + (o >> 16 & 255) * (255 - a)) / 255;
                    int g = ((c >> 8 & 255) * a + (o >> 8 & 255) * (255 - a)) / 255;
                    int b = ((c & 255) * a + (o & 255) * (255 - a)) / 255;
                    img.setPixel(x, y, argb(255, r, g, b));
                }
            }
    }

    /** A 3px-wide line, clipped to the map area. */
    private static void line(NativeImage img, double x0, double y0, double x1, double y1, int c) {
        double len = Math.hypot(x1 - x0, y1 - y0);
        // Two samples per pixel of length, so steep or long segments leave no gaps.
        int n = (int) Math.ceil(len * 2);
        for (int i = 0; i <= n; i++) {
            double t = n == 0 ? 0 : (double) i / n;
            int x = (int) Math.round(x0 + (x1 - x0) * t);
            int y = (int) Math.round(y0 + (y1 - y0) * t);
            // Points and their neighbours at or below MAP_H are skipped, so the route never paints
            // over the panel.
            if (y >= MAP_H) continue;
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++)
                if (y + dy < MAP_H) set(img, x + dx, y + dy, c);
        }
    }

    /** Whether the GPS texture has been created. */
    public static boolean shown() { return texture != null; }

    /** Number of routes computed. */
    public static int routes;
}
