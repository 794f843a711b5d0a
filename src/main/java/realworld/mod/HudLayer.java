/*
 * Draws the in-game HUD each frame, but only when the HUD isn't hidden, the Earth client is active
 * and a player exists. render computes the heading and the player's lat/lon once and hands them to
 * each panel enabled in RwConfig. placeCard must run before the compass, because it stores its
 * right edge in the shared cardRight and the compass uses that to decide where it fits. The toast
 * and commune banner read timestamps kept by EarthClient and set their EarthClient field back to
 * null once they expire, so later frames return at once.
 */
package realworld.mod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.FormattedCharSequence;

import realworld.mod.car.CarEntity;
import realworld.mod.ui.Atlas;

/** HUD. The place + position plate and the compass are Atlas glass cards; a
 *  minimap shows the neighbourhood; transient banners (new landmark,
 *  entering a commune) appear and go away on their own. */
public final class HudLayer {
    private HudLayer() {}

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (Minecraft.getInstance().gui.hud.isHidden()) return;
        Minecraft mc = Minecraft.getInstance();
        if (!EarthClient.active() || mc.player == null) return;

        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();
        LocalPlayer pl = mc.player;
        // Java's % keeps the sign, so the result is shifted by +360 and reduced again to land in
        // 0..360; e.g. yaw -400 gives -220, then 140, and yaw 190 gives 10.
        double heading = ((pl.getYRot() + 180) % 360 + 360) % 360; // N=0, increasing eastward
        double[] ll = EarthClient.latLon(pl.getX(), pl.getZ());

        int cardBottom = 6;
        // Reset every frame so that, with the card disabled, the compass sees 0 rather than the
        // right edge from an earlier frame.
        cardRight = 0;
        if (RwConfig.get(RwConfig.Key.HUD_PLACE) || RwConfig.get(RwConfig.Key.HUD_COORDS)) {
            cardBottom = placeCard(g, font, pl, ll);
        }
        if (RwConfig.get(RwConfig.Key.HUD_COMPASS)) {
            // Compass centered at the top when it fits beside the card, otherwise under it.
            int cw = Math.min(200, w - 2 * (Math.max(cardRight, 130) + 8));
            if (cw >= 110) compass(g, font, (w - cw) / 2, 6, cw, heading);
            else compass(g, font, 6, cardBottom + 4, Math.min(170, w / 2), heading);
        }
        if (RwConfig.get(RwConfig.Key.HUD_REGION)) regionStatus(g, font, w);

        // No minimap while driving a car in first person.
        boolean gps = mc.player != null
                && mc.player.getVehicle() instanceof CarEntity car
                && car.getControllingPassenger() == mc.player
                && mc.options.getCameraType().isFirstPerson();
        // The minimap shows only when it is enabled and the player isn't the driver of a car seen
        // in first person.
        if (RwConfig.get(RwConfig.Key.HUD_MINIMAP) && !gps) minimap(g, mc, w, h, heading, ll);
        if (RwConfig.get(RwConfig.Key.HUD_TOASTS)) toast(g, font, h);
        if (RwConfig.get(RwConfig.Key.HUD_COMMUNE)) communeBanner(g, font, w, h);
    }

    /** Right edge of the place card, set while drawing it. */
    private static int cardRight = 0;

    /** Top-left glass card: road (bold), commune, coords + altitude. */
    private static int placeCard(GuiGraphicsExtractor g, Font font, LocalPlayer pl,
                                 double[] ll) {
        EarthClient.Location loc = EarthClient.location();
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        List<Atlas.Weight> weights = new ArrayList<>();
        if (RwConfig.get(RwConfig.Key.HUD_PLACE)) {
            // Title fallback chain: placeholder while no location is known, else the road, else
            // the commune, else a generic "unnamed place".
            String road = loc == null ? "Localisation…"
                    : !loc.road().isEmpty() ? loc.road()
                    : !loc.commune().isEmpty() ? loc.commune() : "Lieu sans nom";
            lines.add(road);
            colors.add(0xFFEEF2F4);
            weights.add(Atlas.Weight.BOLD);
            if (loc != null) {
                // The commune becomes the second line only when it differs from the title, so an
                // empty road, whose title is already the commune, falls back to the county. The
                // line is dropped when that is empty too.
                String sub = !loc.commune().isEmpty() && !loc.commune().equals(road)
                        ? loc.commune() : loc.county();
                if (!sub.isEmpty()) {
                    lines.add(sub);
                    colors.add(0xFFC9D2D8);
                    weights.add(Atlas.Weight.REGULAR);
                }
            }
        }
        if (RwConfig.get(RwConfig.Key.HUD_COORDS)) {
            lines.add(Atlas.coords(ll[0], ll[1])
                    + String.format(Locale.FRANCE, " · %d m", Math.round(EarthClient.altitude(pl.getY()))));
            colors.add(0xFFAEB8BF);
            weights.add(Atlas.Weight.REGULAR);
        }

        // lines, colors and weights are parallel lists filled in step, so index i of each
        // describes the same row.
        int cw = 0;
        for (int i = 0; i < lines.size(); i++) {
            cw = Math.max(cw, Atlas.width(font, lines.get(i), weights.get(i)));
        }
        // 16 px of padding around the widest line, capped at 200; longer text is then cut by
        // Atlas.fit to cw - 16.
        cw = Math.min(cw + 16, 200);
        // 11 px per row plus 9 px of padding; three rows give 42, and the method returns 48 as the
        // card's bottom edge.
        int ch = lines.size() * 11 + 9;
        Atlas.glass(g, 6, 6, cw, ch);

        // Read by render to place the compass on this same frame.
        cardRight = 6 + cw;
        int y = 11;
        for (int i = 0; i < lines.size(); i++) {
            Atlas.text(g, font, Atlas.fit(font, lines.get(i), cw - 16, weights.get(i)), 14, y,
                    colors.get(i), weights.get(i));
            y += 11;
        }
        return 6 + ch;
    }

    /** Compass bar: ticks every 15°, labels every 45°, and pins toward the
     *  GPS target and the nearest favorites. */
    private record Marker(String label, double bearing, double dist, int color) {}

    private static void compass(GuiGraphicsExtractor g, Font font, int x0, int y0, int cw,
                                double heading) {
        int ch = 18;
        Atlas.glass(g, x0, y0, cw, ch);
        // The scissor clips ticks and pins to the bar; the heading readout is drawn after it is
        // lifted.
        g.enableScissor(x0 + 2, y0, x0 + cw - 2, y0 + ch);
        double span = 160; // degrees visible across the bar
        String[] names = {"N", "NE", "E", "SE", "S", "SO", "O", "NO"};
        int center = x0 + cw / 2;
        // Skip any label or tick that would sit on the heading readout.
        String cap = names[(int) Math.round(heading / 45) % 8] + " "
                + Math.round(heading) % 360 + "°";
        // capW is the readout's bold width plus 10. Ticks within capW/2 + 4 of the center are
        // skipped, and the readout is drawn centered on that gap.
        int capW = Atlas.width(font, cap, Atlas.Weight.BOLD) + 10;
        for (int d = 0; d < 360; d += 15) {
            // Adding 540 keeps the left operand positive before %; heading 350 and d=0 give (190 %
            // 360) - 180 = 10, so north sits 10° right of center.
            double rel = ((d - heading + 540) % 360) - 180; // -180..180
            // Only ±80° around the heading is shown.
            if (Math.abs(rel) > span / 2) continue;
            // Maps ±span/2 degrees to ±cw/2 pixels; rel=40 on a 160 px bar lands 40 px right of
            // center.
            int x = center + (int) Math.round((rel / span) * cw);
            if (Math.abs(x - center) < capW / 2 + 4) continue; // keep readout clean
            if (d % 45 == 0) {
                String n = names[d / 45];
                Atlas.text(g, font, n, x - Atlas.width(font, n, Atlas.Weight.SEMI) / 2,
                        y0 + 5, d == 0 ? 0xFFF2B33D : 0xFFC9D2D8, Atlas.Weight.SEMI);
            } else {
                g.fill(x, y0 + 8, x + 1, y0 + 10, 0xFF6B767D);
            }
        }
        // Pins along the bottom edge (clamped to the bar): the GPS target first,
        // then the three nearest favorites between 15 m and 50 km away.
        List<Marker> markers = new ArrayList<>();
        // The target is added first, so the label code below can look at markers.get(0).
        RwConfig.Place t = EarthClient.target;
        if (t != null) {
            double[] tw = EarthClient.toward(t.lat(), t.lon());
            if (tw != null) markers.add(new Marker(t.name(), tw[1], tw[0], 0xFFF2B33D));
        }
        List<Marker> favs = new ArrayList<>();
        for (RwConfig.Place f : RwConfig.FAVORITES) {
            double[] tw = EarthClient.toward(f.lat(), f.lon());
            // tw[0] is the distance in meters and tw[1] the bearing, as the Marker construction
            // shows; a null result or a distance outside 15 m..50 km drops the favorite.
            if (tw == null || !(tw[0] > 15 && tw[0] < 50_000)) continue;
            // A favorite with the target's name is skipped so the same place doesn't get two pins.
            if (t != null && f.name().equals(t.name())) continue;
            favs.add(new Marker(f.name(), tw[1], tw[0], 0xFF7FD3C0));
        }
        favs.sort(Comparator.comparingDouble(Marker::dist));
        markers.addAll(favs.subList(0, Math.min(3, favs.size())));
        for (Marker m : markers) {
            double rel = ((m.bearing() - heading + 540) % 360) - 180;
            // The bearing is clamped to ±80° before projection, so a marker behind the player
            // still shows at the nearer edge. The pixel is then kept 4 px inside the bar.
            int x = center + (int) Math.round(
                    Math.max(-span / 2, Math.min(span / 2, rel)) / span * cw);
            x = Math.max(x0 + 4, Math.min(x0 + cw - 5, x));
            g.fill(x - 2, y0 + ch - 4, x + 3, y0 + ch - 2, m.color());
            g.fill(x - 1, y0 + ch - 2, x + 2, y0 + ch - 1, m.color());
        }
        g.disableScissor();
        // Exact heading readout in the middle.
        Atlas.text(g, font, cap, center - capW / 2 + 5, y0 + 5, 0xFFF2B33D, Atlas.Weight.BOLD);
        // GPS target name + distance under the bar.
        if (t != null && !markers.isEmpty() && markers.get(0).color() == 0xFFF2B33D) {
            // Shown only when the first marker is the target's amber pin; if toward() returned
            // null for the target, the list starts with a teal favorite and no label appears. The
            // name is cut to cw - 60 to leave room for the distance.
            String c = Atlas.fit(font, t.name(), cw - 60, Atlas.Weight.SEMI)
                    + " · " + Atlas.distance(markers.get(0).dist());
            int tw = Atlas.width(font, c, Atlas.Weight.SEMI) + 12;
            Atlas.box(g, center - tw / 2, y0 + ch + 3, tw, 14, 0xD80F1316, 0);
            Atlas.text(g, font, c, center - tw / 2 + 6, y0 + ch + 6, 0xFFF2C46A, Atlas.Weight.SEMI);
        }
    }

    /** Region-preparation status, top-right. Silent in the healthy case: a
     *  blinking "preparing…" dot while regions are pending, and a red box
     *  with the cause for 20 s after a problem. */
    private static void regionStatus(GuiGraphicsExtractor g, Font font, int w) {
        EarthInfo info = EarthClient.info();
        if (info == null) return;
        boolean busy = info.pending() > 0;
        // A problem message shows only within 20 s of EarthClient.problemTime, and it takes
        // precedence over the pending count.
        boolean problem = !info.problem().isEmpty()
                && System.currentTimeMillis() - EarthClient.problemTime < 20_000;
        if (!busy && !problem) return;
        if (!problem) {
            String label = info.pending() == 1 ? "Préparation d'une région"
                    : "Préparation de " + info.pending() + " régions";
            int bw = Atlas.width(font, label) + 26;
            int x = w - bw - 6;
            Atlas.box(g, x, 6, bw, 16, 0xD80F1316, 0);
            // Toggles every 500 ms.
            boolean on = System.currentTimeMillis() / 500 % 2 == 0; // slow blink
            Atlas.box(g, x + 7, 11, 6, 6, on ? 0xFFF2B33D : 0xFF8A6A2A, 0);
            Atlas.text(g, font, label, x + 18, 10, 0xFFC9D2D8);
            return;
        }
        int bw = 170, x = w - bw - 6;
        // The message is wrapped to the box's inner width and limited to 3 lines, so the box
        // height is 10 + 11 per line, at most 43.
        List<FormattedCharSequence> sub =
                font.split(Atlas.c(info.problem()), bw - 16).stream().limit(3).toList();
        int bh = 10 + sub.size() * 11;
        Atlas.box(g, x, 6, bw, bh, 0xD80F1316, 0xFF5A3A33);
        int ty = 11;
        for (FormattedCharSequence s : sub) {
            g.text(font, s, x + 8, ty, 0xFFF4A08F, false);
            ty += 11;
        }
    }

    /** Bottom-right minimap: OSM tiles, GPS target pin, heading arrow,
     *  north badge, scale bar and attribution. */
    private static void minimap(GuiGraphicsExtractor g, Minecraft mc, int w, int h,
                                double heading, double[] ll) {
        Font font = mc.font;
        // The map is a third of the screen height, clamped to 80..120 px; h=270 gives 90.
        int size = Math.max(80, Math.min(120, h / 3));
        int x0 = w - size - 6, y0 = h - size - 6;
        Atlas.box(g, x0 - 2, y0 - 2, size + 4, size + 4, 0xE00F1316, 0);
        // Zoom 16, centered on the player's current lat/lon.
        OsmMap.View v = new OsmMap.View(x0, y0, size, size, ll[0], ll[1], 16);
        OsmMap.draw(g, OsmMap.tiles(), v);
        RwConfig.Place t = EarthClient.target;
        if (t != null) {
            double[] p = v.toScreen(t.lat(), t.lon());
            // The pin is drawn only when the point 10 px above the target's projected position
            // lies inside the view.
            if (v.contains(p[0], p[1] - 10)) {
                OsmMap.pin(g, font, p[0], p[1], "", true);
            }
        }
        OsmMap.arrow(g, x0 + size / 2.0, y0 + size / 2.0, heading, 5, 0xFFF2B33D, 0xFF1B1406);
        // North badge.
        Atlas.box(g, x0 + size - 15, y0 + 3, 12, 12, 0xD90F1316, 0);
        Atlas.text(g, font, "N", x0 + size - 12, y0 + 5, 0xFFEEF2F4, Atlas.Weight.BOLD);
        // Scale bar: pick the largest nice length within 35% of the map size.
        double mpp = v.metersPerPixel();
        int[] nice = {10, 20, 50, 100, 200, 500, 1000};
        int m = nice[0];
        // The lengths ascend, so the last one that fits wins; with 2 m per pixel and size 100 the
        // limit is 35 px, so 50 m (25 px) is chosen over 100 m (50 px). If none fits, 10 m stays.
        for (int n : nice) if (n / mpp <= size * 0.35) m = n;
        int bar = (int) Math.round(m / mpp);
        String lab = Atlas.distance(m);
        int lw = Atlas.width(font, lab);
        // The white backing spans the bar, the label and 12 px of padding.
        g.fill(x0 + 3, y0 + size - 14, x0 + 3 + bar + lw + 12, y0 + size - 3, 0xD9FFFFFF);
        g.fill(x0 + 6, y0 + size - 6, x0 + 6 + bar, y0 + size - 5, 0xFF2B2B2B);
        g.fill(x0 + 6, y0 + size - 10, x0 + 7, y0 + size - 5, 0xFF2B2B2B);
        g.fill(x0 + 5 + bar, y0 + size - 10, x0 + 6 + bar, y0 + size - 5, 0xFF2B2B2B);
        Atlas.text(g, font, lab, x0 + 10 + bar, y0 + size - 12, 0xFF2B2B2B);
        String att = "© OpenStreetMap · OpenFreeMap";
        Atlas.text(g, font, att, x0 + size - Atlas.width(font, att), y0 - 13, 0xB3EEF2F4);
    }

    /** New-place toast, bottom-left; slides in from the left and goes after 7 s. */
    private static void toast(GuiGraphicsExtractor g, Font font, int h) {
        RwConfig.Place p = EarthClient.toast;
        if (p == null) return;
        long age = System.currentTimeMillis() - EarthClient.toastTime;
        // Clearing the shared field ends the toast for good until EarthClient sets a new one.
        if (age > 7000) {
            EarthClient.toast = null;
            return;
        }
        // The width follows the bold name plus 40, clamped to 140..220 px.
        int bw = Math.max(140, Math.min(220, Atlas.width(font, p.name(), Atlas.Weight.BOLD) + 40)),
            bh = 30, y = h - 56 - bh;
        // The offset shrinks linearly over the first 250 ms; at age 0 it is bw + 6, putting the
        // box fully off-screen at x = -bw, and at 125 ms it is half that.
        int slide = (int) (age < 250 ? (250 - age) * (bw + 6) / 250 : 0);
        int x = 6 - slide;
        Atlas.box(g, x, y, bw, bh, 0xE60F1316, 0);
        Atlas.icon(g, Atlas.Icon.BOOK, x + 9, y + 10, 0xFFF2B33D);
        Atlas.text(g, font, "Nouveau lieu dans le carnet", x + 26, y + 5, 0xFFC9D2D8);
        Atlas.text(g, font, Atlas.fit(font, p.name(), bw - 34, Atlas.Weight.BOLD),
                x + 26, y + 16, 0xFFEEF2F4, Atlas.Weight.BOLD);
    }

    /** Big centered banner when crossing a commune border. Fades in/out. */
    private static void communeBanner(GuiGraphicsExtractor g, Font font, int w, int h) {
        String c = EarthClient.communeBanner;
        if (c == null) return;
        long age = System.currentTimeMillis() - EarthClient.communeBannerTime;
        if (age > 4500) {
            EarthClient.communeBanner = null;
            return;
        }
        // Fades in over 0–400 ms, holds, then fades out over 3500–4500 ms; age 4000 gives 0.5, so
        // a=128.
        float alpha = age < 400 ? age / 400f : age > 3500 ? (4500 - age) / 1000f : 1f;
        // The alpha never drops below 8.
        int a = Math.max(8, Math.min(255, Math.round(alpha * 255)));
        int y = h / 4;
        String kick = "Vous entrez dans";
        int kw = Atlas.width(font, kick, Atlas.Weight.SEMI);
        float s = 2.4f;
        int tw = Atlas.bigWidth(font, c, s);
        int bw = Math.max(kw, tw) + 32;
        // Each color takes a as its top byte; the box's alpha is capped at 200 so it stays
        // translucent even when the text is opaque.
        Atlas.box(g, (w - bw) / 2, y - 8, bw, 48, (Math.min(a, 200) << 24) | 0x0F1316, 0);
        Atlas.text(g, font, kick, (w - kw) / 2, y, (a << 24) | 0xF2C46A, Atlas.Weight.SEMI);
        Atlas.big(g, font, c, (w - tw) / 2, y + 12, (a << 24) | 0xFFFFFF, s);
    }

}
