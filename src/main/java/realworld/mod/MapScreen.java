/*
 * Shows a pannable, zoomable tile map beside an options panel where the player picks either a
 * rectangle or a single start point, then opens the generation screen for that mode. All view and
 * option values live in the static STATE, so they survive the screen being closed and reopened.
 * init builds the widgets from STATE, and input handlers and widget callbacks write back into it.
 * Mode or toggle changes call rebuildWidgets, which runs init again. The render pass reads STATE
 * plus the row positions init computed. The tile cache is closed in removed and recreated in init,
 * and place search runs off-thread and posts its results back through minecraft.execute.
 */
package realworld.mod;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import realworld.gen.Settings;
import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.Tr;
import realworld.util.UserError;

/** In-game map screen : pick an area (rectangle or whole-Earth start point) and tune the options. */
public final class MapScreen extends Screen {

    /** Zoom limits. */
    private static final int MIN_ZOOM = 3, MAX_ZOOM = 19;

    /** The map's view and pending options, kept across screen re-opens. */
    static final class State {
        /**
         * The map centre is lat/lon, and zoom is a tile zoom level that scrolling keeps between
         * MIN_ZOOM and MAX_ZOOM.
         */
        int zoom = 6;
        double lat = 46.6, lon = 2.5;
        /**
         * In Earth mode all four slots hold the one clicked point, so south equals north and west
         * equals east; null means nothing is picked yet.
         */
        double[] selection = null; // south, west, north, east
        String worldName = "Monde réel";
        double scale = 2.0;
        Settings.Detail detail = Settings.Detail.MEDIUM;
        boolean mapillary = false;
        /**
         * Kept in sync with the token EditBox through its responder, so it holds the last typed
         * value even while the field is hidden.
         */
        String token = "";
        boolean earth = false;
        boolean ortho = false;
    }

    /**
     * Static, so every MapScreen instance reads and writes the same values, and the last view and
     * options come back on reopen.
     */
    static final State STATE = new State();

    private final Screen parent;
    /**
     * Replaced in init whenever removed() has closed it.
     */
    private TileCache tiles = new TileCache();

    private EditBox search, name, token;
    private AtlasButton generate;
    private String message = null;
    /**
     * Colour for the panel message; a null message draws nothing. The render pass may set the
     * oversized-area message itself.
     */
    private int messageColor = 0xFFF4A08F;

    /** Interaction with the map area. */
    private enum Drag { NONE, PAN, SELECT }
    private Drag drag = Drag.NONE;
    /**
     * Lat/lon under the cursor when a rectangle drag began; mouseDragged spans the selection
     * between this anchor and the cursor.
     */
    private double selStartLat, selStartLon;

    /** Side-panel geometry, computed once per layout (see {@link #panel}). */
    private int panel = 210;
    /**
     * Top y of each panel row, filled by init and read by the render pass to draw the labels and
     * field frames around the widgets.
     */
    private int yName, yScale, yDetail, yOption, yStats;

    public MapScreen(Screen parent) {
        super(Component.literal(Tr.t("Monde réel")));
        this.parent = parent;
    }

    // ------------------------------------------------------------------ layout

    private int mapW() { return Math.max(100, width - panel); }
    /**
     * The panel content starts 10 pixels right of the map edge and is 20 pixels narrower than the
     * panel, leaving 10 on each side.
     */
    private int px() { return mapW() + 10; }
    private int pw() { return panel - 20; }

    @Override
    protected void init() {
        // removed() closes the cache, so a reopened screen needs a fresh one.
        if (tiles.isClosed()) tiles = new TileCache();
        // The panel takes 38% of the width, clamped to 170–220; for example a width of 480 gives
        // 182, and 800 gives 220.
        panel = Math.max(170, Math.min(220, (int) (width * 0.38)));
        int mw = mapW();
        // Search box width is mw − 150 clamped to 90–200; the render pass repeats this formula to
        // draw the box frame, so both must stay the same.
        int sw = Math.max(90, Math.min(200, mw - 150));

        // Search field.
        search = addRenderableWidget(new EditBox(font, 22, 12, sw - 18, 12, Component.literal(Tr.t("Rechercher un lieu"))));
        search.setBordered(false);
        search.setHint(Component.literal(Tr.t("Rechercher…")));
        search.setMaxLength(120);

        // Mode switch + zoom.
        int mx = 8 + sw + 6;
        // The selected suppliers read STATE each frame, so the highlighted chip follows the mode
        // without rebuilding.
        addRenderableWidget(AtlasButton.of(mx, 7, 40, 18, "Zone", AtlasButton.Style.CHIP, () -> setMode(false)).selected(() -> !STATE.earth));
        addRenderableWidget(AtlasButton.of(mx + 42, 7, 44, 18, "Terre", AtlasButton.Style.CHIP, () -> setMode(true)).selected(() -> STATE.earth));
        addRenderableWidget(AtlasButton.of(mw - 26, 32, 18, 18, "+", AtlasButton.Style.SECONDARY, () -> zoomBy(+1)));
        addRenderableWidget(AtlasButton.of(mw - 26, 52, 18, 18, "−", AtlasButton.Style.SECONDARY, () -> zoomBy(-1)));

        // Side panel : name, scale, detail, option rows (compact when the window is short).
        boolean compact = height < 300;
        int x = px(), w = pw();
        // Windows shorter than 300 use tighter row spacing so the rows and footer still fit.
        int y = compact ? 40 : 44;

        yName = y;
        name = addRenderableWidget(new EditBox(font, x + 5, y + 14, w - 10, 12, Component.literal(Tr.t("Nom du monde"))));
        name.setBordered(false);
        name.setMaxLength(60);
        name.setValue(STATE.worldName);
        name.setResponder(value -> STATE.worldName = value);
        y += compact ? 30 : 34;

        yScale = y;
        // Earth mode offers a 0.25 scale that zone mode lacks; switching to zone mode with 0.25
        // set falls back to 2.0 on the next line.
        List<Double> scales = STATE.earth ? List.of(0.25, 0.5, 1.0, 2.0) : List.of(0.5, 1.0, 2.0);
        if (!scales.contains(STATE.scale)) STATE.scale = 2.0; // out of range for the mode
        // Chip labels come from scaleChip, and the picked index maps straight back into the same
        // list.
        chips(x, y + 11, w, scales.stream().map(MapScreen::scaleChip).toList(),
            i -> STATE.scale = scales.get(i), i -> STATE.scale == scales.get(i));
        y += compact ? 29 : 32;

        yDetail = y;
        List<Settings.Detail> details = List.of(Settings.Detail.LOW, Settings.Detail.MEDIUM, Settings.Detail.HIGH);
        chips(x, y + 11, w, List.of("Bas", "Moyen", "Élevé"),
            i -> STATE.detail = details.get(i), i -> STATE.detail == details.get(i));
        y += compact ? 30 : 34;

        // Mode-specific area and the options shared by both modes.
        yOption = y;
        // The token field is always built but only added as a widget in zone mode with Mapillary
        // on; the render pass draws its frame under the same condition.
        token = new EditBox(font, x + 5, y + 30, w - 10, 12, Component.literal(Tr.t("Jeton Mapillary")));
        token.setBordered(false);
        token.setMaxLength(200);
        token.setHint(Component.literal(Tr.t("Jeton MLY|… (gratuit)")));
        token.setValue(STATE.token);
        token.setResponder(value -> STATE.token = value);
        if (!STATE.earth) {
            // Toggling calls rebuildWidgets so the token field appears or disappears and every row
            // below it moves by 22 pixels.
            addRenderableWidget(AtlasButton.of(x, y, w, 24, "Façades Mapillary", AtlasButton.Style.TOGGLE,
                () -> { STATE.mapillary = !STATE.mapillary; rebuildWidgets(); })
                .subtitle("Couleurs et fenêtres des photos").selected(() -> STATE.mapillary));
            if (STATE.mapillary) { addRenderableWidget(token); y += 22; }
            y += 30;
        } else {
            // Earth mode leaves a fixed 40-pixel gap where the render pass draws the start-point
            // box.
            y += 40; // room for the start-point panel
        }
        addRenderableWidget(AtlasButton.of(x, y, w, 24, "Sols d'après photo IGN", AtlasButton.Style.TOGGLE,
            () -> { STATE.ortho = !STATE.ortho; rebuildWidgets(); })
            .subtitle("Parkings, cours, chemins (France)").selected(() -> STATE.ortho));
        y += 30;
        // The stats row sits just below the last option toggle, so its position depends on the
        // mode and on the Mapillary toggle.
        yStats = y;

        // Footer.
        generate = addRenderableWidget(AtlasButton.of(x, height - 48, w, 22,
            STATE.earth ? "Créer le monde Terre" : "Générer le monde",
            AtlasButton.Style.PRIMARY, this::startGeneration));
        // The two footer buttons split the width with a 4-pixel gap, and the right one takes any
        // odd pixel.
        int half = (w - 4) / 2;
        addRenderableWidget(AtlasButton.of(x, height - 22, half, 16, "Crédits", AtlasButton.Style.GHOST,
            () -> minecraft.gui.setScreen(new CreditsScreen(this))));
        addRenderableWidget(AtlasButton.of(x + half + 4, height - 22, w - half - 4, 16, "Retour",
            AtlasButton.Style.GHOST, this::onClose));
    }

    /** Selection chip row splitting {@code w} pixels into equal cells; the last cell takes the remainder so the row ends flush. */
    private void chips(int x, int y, int w, List<String> labels, IntConsumer pick, IntPredicate sel) {
        int n = labels.size();
        // For example w = 170 and n = 3 gives cw = (170 − 6) / 3 = 54, cells at x, x+57 and x+114,
        // and a last cell of 170 − 114 = 56.
        int cw = (w - (n - 1) * 3) / n;
        for (int i = 0; i < n; i++) {
            final int k = i;
            int cx = x + i * (cw + 3);
            addRenderableWidget(AtlasButton.of(cx, y, i == n - 1 ? (x + w - cx) : cw, 16,
                labels.get(i), AtlasButton.Style.CHIP, () -> pick.accept(k)).selected(() -> sel.test(k)));
        }
    }

    private void setMode(boolean earth) {
        // Re-clicking the active mode returns here, so it does not wipe the selection or rebuild.
        if (STATE.earth == earth) return;
        STATE.earth = earth;
        STATE.selection = null;
        message = null;
        rebuildWidgets();
    }

    private void zoomBy(int delta) {
        // Goes through mouseScrolled at the map centre so the same zoom clamping and anchoring
        // apply; a positive delta zooms in.
        mouseScrolled(mapW() / 2.0, height / 2.0, 0, delta); // zoom around the centre
    }

    static String scaleChip(double s) {
        // Any value not listed gets "1 m"; exact double comparison works because the values only
        // come from the fixed scale lists in init.
        return s == 0.25 ? "4 m" : s == 0.5 ? "2 m" : s == 2.0 ? "0,5 m" : "1 m";
    }

    static String scaleShort(double s) {
        return s == 0.25 ? "1 bloc = 4 m" : s == 0.5 ? "1 bloc = 2 m"
            : s == 2.0 ? "2 blocs = 1 m" : "1 bloc = 1 m";
    }

    /** Level-of-detail label, used by the stats column. */
    private static Component detailLabel(Settings.Detail detail) {
        // The stats column strips the "Détail " prefix from this text, so the labels must keep
        // that prefix.
        return Component.literal(Tr.t(switch (detail) {
            case LOW -> "Détail faible";
            case MEDIUM -> "Détail moyen";
            case HIGH -> "Détail élevé";
        }));
    }

    // ----------------------------------------------------------------- map data

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Frees the tile cache when the screen goes away; init creates a new one if the screen is
        // shown again.
        tiles.close();
    }

    /** GUI-scaled pixels per image pixel (1, 2, ...). Coordinates are computed in image pixels. */
    private double guiScale() {
        // Clamped to at least 1 so dividing by it never shrinks tiles past their image size.
        return Math.max(1, minecraft.getWindow().getGuiScale());
    }

    /** On-screen tile size, kept constant in image pixels whatever the GUI scale. */
    private double tileSize() {
        // At GUI scale 2 a tile spans 128 GUI units, which is 256 real pixels, so tile images are
        // never resampled.
        return 256.0 / guiScale();
    }

    /**
     * Web Mercator pixel x at zoom z, where the world is 256·2^z pixels wide; for example lon 0 at
     * zoom 6 gives 8192.
     */
    private static double worldX(double lon, int z) { return (lon + 180.0) / 360.0 * 256 * (1 << z); }

    private static double worldY(double lat, int z) {
        // Latitude is clamped to ±85° because tan and 1/cos grow without bound toward the poles.
        double r = Math.toRadians(Math.max(-85, Math.min(85, lat)));
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * 256 * (1 << z);
    }

    /**
     * Inverse of worldX; lonOf(worldX(lon, z), z) gives back lon.
     */
    private static double lonOf(double wx, int z) { return wx / (256 * (1 << z)) * 360.0 - 180.0; }

    private static double latOf(double wy, int z) {
        // Inverse of worldY within the clamped latitude range.
        double n = Math.PI - 2.0 * Math.PI * wy / (256 * (1 << z));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private double[] toLatLon(double sx, double sy) {
        double gs = guiScale();
        // The cursor's offset from the map centre is in GUI units; multiplying by the GUI scale
        // turns it into world pixels at the current zoom.
        double wx = worldX(STATE.lon, STATE.zoom) + (sx - mapW() / 2.0) * gs;
        double wy = worldY(STATE.lat, STATE.zoom) + (sy - height / 2.0) * gs;
        return new double[] { latOf(wy, STATE.zoom), lonOf(wx, STATE.zoom) };
    }

    /**
     * Converts back to GUI units by dividing by the GUI scale, measured from the map centre.
     */
    private double screenX(double lon) { return mapW() / 2.0 + (worldX(lon, STATE.zoom) - worldX(STATE.lon, STATE.zoom)) / guiScale(); }

    private double screenY(double lat) { return height / 2.0 + (worldY(lat, STATE.zoom) - worldY(STATE.lat, STATE.zoom)) / guiScale(); }

    // ----------------------------------------------------------------- render

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF0F1316);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int mw = mapW();
        graphics.enableScissor(0, 0, mw, height);
        graphics.fill(0, 0, mw, height, 0xFFAAD3DF); // backdrop behind tiles

        // On-screen tile size (tiles are 256 image pixels at every zoom).
        double ts = tileSize();
        // Dividing by 256 puts the centre in tile units, so tx and ty below are tile indices at
        // the current zoom.
        double cwx = worldX(STATE.lon, STATE.zoom) / 256.0; // centre in tile units
        double cwy = worldY(STATE.lat, STATE.zoom) / 256.0;
        // These are the first and last tile indices touching the map area; for example a centre of
        // 32.5 with a 300-wide map and ts = 128 spans tiles 31 to 33.
        int tx0 = (int) Math.floor(cwx - mw / 2.0 / ts);
        int tx1 = (int) Math.floor(cwx + mw / 2.0 / ts);
        int ty0 = (int) Math.floor(cwy - height / 2.0 / ts);
        int ty1 = (int) Math.floor(cwy + height / 2.0 / ts);
        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                int sx0 = (int) Math.floor(mw / 2.0 + (tx - cwx) * ts), sy0 = (int) Math.floor(height / 2.0 + (ty - cwy) * ts);
                // Flooring both edges keeps neighbouring tiles abutting without gaps.
                int sx1 = (int) Math.floor(mw / 2.0 + (tx + 1 - cwx) * ts), sy1 = (int) Math.floor(height / 2.0 + (ty + 1 - cwy) * ts);
                // A null result draws an alternating two-tone checker cell in place of the tile.
                Identifier tex = tiles.get(STATE.zoom, tx, ty);
                if (tex != null) graphics.blit(tex, sx0, sy0, sx1, sy1, 0, 1, 0, 1);
                else graphics.fill(sx0, sy0, sx1, sy1, ((tx + ty) & 1) == 0 ? 0xFFE6E2D8 : 0xFFDDD8CC);
            }
        }

        // The selection, drawn over the tiles.
        if (STATE.selection != null && STATE.earth) {
            int px = (int) screenX(STATE.selection[1]), py = (int) screenY(STATE.selection[0]);
            graphics.fill(px - 4, py - 10, px + 5, py - 1, 0xFFF2B33D); // map pin
            graphics.outline(px - 5, py - 11, 11, 11, 0xFF1B1406);
            graphics.fill(px, py - 1, px + 1, py + 3, 0xFF1B1406);
            Atlas.icon(graphics, Atlas.Icon.DOT, px - 4, py - 10, 0xFF1B1406);
        } else if (STATE.selection != null) {
            double[] s = STATE.selection;
            // Screen y grows downward, so the north edge gives the top y0 and the south edge the
            // bottom y1.
            int x0 = (int) screenX(s[1]), x1 = (int) screenX(s[3]);
            int y0 = (int) screenY(s[2]), y1 = (int) screenY(s[0]);
            // Same 1.5 km² limit as the stats column and the panel message.
            boolean tooBig = areaKm2(s) > 1.5;
            int col = tooBig ? 0xFFE04040 : 0xFFF2B33D;
            graphics.fill(x0, y0, x1, y1, tooBig ? 0x30E04040 : 0x26F2B33D);
            graphics.outline(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), col);
            // Corner handles.
            graphics.fill(x0 - 2, y0 - 2, x0 + 3, y0 + 3, 0xFFFFFFFF); graphics.outline(x0 - 2, y0 - 2, 5, 5, col);
            graphics.fill(x1 - 2, y1 - 2, x1 + 3, y1 + 3, 0xFFFFFFFF); graphics.outline(x1 - 2, y1 - 2, 5, 5, col);
            // Dimensions caption on the selection's top border.
            double hM = (s[2] - s[0]) * 111200.0;
            double wM = (s[3] - s[1]) * 111200.0 * Math.cos(Math.toRadians((s[0] + s[2]) / 2.0));
            String dim = String.format(java.util.Locale.FRANCE, "%.0f × %.0f m", wM, hM);
            graphics.fill(x0, y0 - 12, x0 + Atlas.width(font, dim) + 6, y0, col);
            Atlas.text(graphics, font, dim, x0 + 3, y0 - 10, 0xFF1B1406);
        }

        // Search + availability overlays (clipped to the map zone by the scissor).
        int sw = Math.max(90, Math.min(200, mw - 150));
        graphics.fill(8, 7, 8 + sw, 25, 0xFF0F1316);
        graphics.outline(8, 7, sw, 18, search.isFocused() ? 0xFF7FD3C0 : 0xFF2C343A);
        Atlas.icon(graphics, Atlas.Icon.SEARCH, 12, 11, 0xFFAEB8BF);
        String[] help = STATE.earth ? new String[] { "Glisser : déplacer", "Molette : zoom", "Clic droit : point de départ" }
            : new String[] { "Glisser : déplacer", "Molette : zoom", "Clic droit + glisser : zone" };
        int hx = 8;
        for (String part : help) {
            int hw = Atlas.width(font, part) + 8;
            // Help chips that would run past the map edge are dropped, along with every chip after
            // them.
            if (hx + hw > mw - 8) break;
            graphics.fill(hx, height - 28, hx + hw, height - 16, 0xE00E1714);
            Atlas.text(graphics, font, part, hx + 4, height - 26, 0xFFEEF2F4);
            hx += hw + 3;
        }
        String osm = "© contributeurs OpenStreetMap · OpenFreeMap";
        graphics.fill(mw - Atlas.width(font, osm) - 8, height - 12, mw, height, 0xD8FFFFFF);
        Atlas.text(graphics, font, osm, mw - Atlas.width(font, osm) - 4, height - 10, 0xFF33403B);

        if (tiles.lastError() != null) {
            // Trimmed to the map width so a long error never spills into the panel.
            String err = Atlas.fit(font, "Tuiles indisponibles : " + tiles.lastError(), mw - 16);
            graphics.fill(8, 30, 16 + Atlas.width(font, err), 42, 0xE00E1714);
            Atlas.text(graphics, font, err, 12, 32, 0xFFF4A08F);
        }
        // Everything above was clipped to the map area; the panel below draws unclipped.
        graphics.disableScissor();

        // Panel background.
        int x = px(), w = pw();
        graphics.fill(mw, 0, width, height, 0xFF181D21);
        graphics.verticalLine(mw, 0, height, 0xFF2C343A);

        Atlas.text(graphics, font, STATE.earth ? "MONDE ILLIMITÉ" : "ZONE DÉLIMITÉE", x, 9, 0xFFAEB8BF);
        String head = STATE.earth ? (STATE.selection == null ? "Choisissez un départ" : "Départ choisi")
            : (STATE.selection == null ? "Tracez une zone" : "Zone choisie");
        // Drawn at 1.5× size, so the text is fitted to w / 1.5 unscaled pixels.
        Atlas.big(graphics, font, Atlas.fit(font, head, (int) (w / 1.5)), x, 21, 0xFFEEF2F4, 1.5f);

        Atlas.text(graphics, font, "Nom du monde", x, yName, 0xFFAEB8BF);
        graphics.fill(x, yName + 10, x + w, yName + 26, 0xFF0F1316);
        graphics.outline(x, yName + 10, w, 16, name.isFocused() ? 0xFF7FD3C0 : 0xFF2C343A);
        Atlas.text(graphics, font, "Échelle — 1 bloc =", x, yScale, 0xFFAEB8BF);
        Atlas.text(graphics, font, "Niveau de détail", x, yDetail, 0xFFAEB8BF);

        // Mode-specific area panel and Mapillary token field (widgets render themselves).
        if (STATE.earth) {
            graphics.fill(x, yOption, x + w, yOption + 34, 0xFF0F1316);
            graphics.outline(x, yOption, w, 34, 0xFF2C343A);
            if (STATE.selection == null) {
                Atlas.text(graphics, font, "Point de départ : clic droit", x + 5, yOption + 5, 0xFFEEF2F4);
                Atlas.text(graphics, font, "sur la carte", x + 5, yOption + 15, 0xFFAEB8BF);
            } else {
                Atlas.text(graphics, font, Atlas.fit(font, Atlas.coords(STATE.selection[0], STATE.selection[1]), w - 10), x + 5, yOption + 5, 0xFF7FD3C0);
                Atlas.text(graphics, font, Atlas.fit(font, "Mer à Y −1 500 · relief réel", w - 10), x + 5, yOption + 17, 0xFFAEB8BF);
            }
        } else if (STATE.mapillary) {
            graphics.fill(x, yOption + 26, x + w, yOption + 42, 0xFF0F1316);
            graphics.outline(x, yOption + 26, w, 16, token.isFocused() ? 0xFF7FD3C0 : 0xFF2C343A);
        }

        // Stats column.
        boolean tooBig = false;
        String[] labels, values;
        if (STATE.earth) {
            labels = new String[] { "RÉGION", "PAR RÉGION", "MÉMOIRE" };
            values = new String[] { "256×256", "≈ 2 s", "4 Go" };
        } else if (STATE.selection != null) {
            double[] s = STATE.selection;
            double hM = (s[2] - s[0]) * 111200.0;
            double wM = (s[3] - s[1]) * 111200.0 * Math.cos(Math.toRadians((s[0] + s[2]) / 2.0));
            // Block counts are metres times blocks per metre; for example 500 m at scale 2.0 gives
            // 1000 blocks.
            long bx = Math.round(wM * STATE.scale), bz = Math.round(hM * STATE.scale);
            tooBig = areaKm2(s) > 1.5;
            labels = new String[] { "BLOCS", "SURFACE", "DÉTAIL" };
            values = new String[] { bx + "×" + bz, String.format(java.util.Locale.FRANCE, "%.2f km²", areaKm2(s)),
                detailLabel(STATE.detail).getString().replace("Détail ", "") };
        } else {
            labels = new String[] { "BLOCS", "SURFACE", "DÉTAIL" };
            values = new String[] { "—", "—", detailLabel(STATE.detail).getString().replace("Détail ", "") };
        }
        int sy = yStats + 2;
        // The stats row is skipped when it would reach the footer, and sy is pulled back 32 pixels
        // so the message moves up into the freed space.
        boolean showStats = sy + 30 <= height - 52;
        if (showStats) {
            graphics.horizontalLine(x, x + w, sy, 0xFF2C343A);
            int colw = w / 3;
            for (int i = 0; i < 3; i++) {
                Atlas.text(graphics, font, Atlas.fit(font, labels[i], colw - 3), x + i * colw, sy + 5, 0xFFAEB8BF);
                Atlas.text(graphics, font, Atlas.fit(font, values[i], colw - 3), x + i * colw, sy + 16,
                    (i == 1 && tooBig) ? 0xFFF4A08F : 0xFFEEF2F4);
            }
            graphics.horizontalLine(x, x + w, sy + 28, 0xFF2C343A);
        } else sy -= 32;

        // Oversized-area hint joins the message area.
        if (tooBig && message == null) { message = "Zone trop grande : 1,5 km² au maximum."; messageColor = 0xFFF4A08F; }

        // Widgets render after the panel backgrounds so the fields and buttons sit on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        if (message != null) {
            int ty = sy + 34;
            // The message is wrapped to the panel width, and lines stop before reaching the footer
            // buttons.
            for (FormattedCharSequence line : font.split(Atlas.c(message), w)) {
                if (ty > height - 60) break;
                Atlas.text(graphics, font, line, x, ty, messageColor);
                ty += 10;
            }
        }
    }

    /** Selection area in km². */
    private static double areaKm2(double[] s) {
        // For example a 0.01° × 0.01° box at 45° gives 1.112 × 1.112 × 0.707 ≈ 0.874 km².
        return (s[2] - s[0]) * 111.2 * (s[3] - s[1]) * 111.2 * Math.cos(Math.toRadians((s[0] + s[2]) / 2.0));
    }

    // ----------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so buttons and text fields under the cursor take priority
        // over the map.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Clicks on the panel that no widget took are left unhandled.
        if (event.x() >= mapW()) return false;
        setFocused(null); // clicking the map leaves the text fields
        // Button 1 (right), or button 0 (left) with shift, selects. Button 0 alone pans. Any other
        // button only clears focus.
        boolean select = event.button() == 1 || (event.button() == 0 && event.hasShiftDown());
        if (select && STATE.earth) {
            double[] ll = toLatLon(event.x(), event.y());
            // Earth mode stores the clicked point as a degenerate box and starts no drag.
            STATE.selection = new double[] { ll[0], ll[1], ll[0], ll[1] };
            message = null;
            return true;
        }
        if (select) {
            double[] ll = toLatLon(event.x(), event.y());
            selStartLat = ll[0]; selStartLon = ll[1];
            // Zone mode drops the old rectangle at once; mouseDragged builds the new one from the
            // anchor.
            STATE.selection = null;
            drag = Drag.SELECT;
        } else if (event.button() == 0) {
            drag = Drag.PAN;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (drag == Drag.PAN) {
            double gs = guiScale();
            // The drag delta in GUI units is scaled into world pixels and subtracted so the map
            // follows the cursor; latitude is then kept within ±84°.
            double wx = worldX(STATE.lon, STATE.zoom) - dx * gs, wy = worldY(STATE.lat, STATE.zoom) - dy * gs;
            STATE.lon = lonOf(wx, STATE.zoom);
            STATE.lat = Math.max(-84, Math.min(84, latOf(wy, STATE.zoom)));
            return true;
        }
        if (drag == Drag.SELECT) {
            // x is capped at the map edge so dragging over the panel stops the rectangle at the
            // visible border.
            double[] ll = toLatLon(Math.min(event.x(), mapW()), event.y());
            STATE.selection = new double[] {
                Math.min(selStartLat, ll[0]),
                Math.min(selStartLon, ll[1]),
                Math.max(selStartLat, ll[0]),
                Math.max(selStartLon, ll[1]) };
            message = null;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (drag == Drag.SELECT && STATE.selection != null) {
            double[] s = STATE.selection;
            // A release with almost no drag leaves a near-zero box, which is dropped so a simple
            // click picks nothing.
            if (s[2] - s[0] < 1e-5 || s[3] - s[1] < 1e-5) STATE.selection = null; // bare click, no drag
        }
        boolean was = drag != Drag.NONE;
        drag = Drag.NONE;
        // Any release that ends a pan or selection is consumed, even one with no movement.
        return was || super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (x >= mapW()) return super.mouseScrolled(x, y, scrollX, scrollY);
        // Each scroll event moves exactly one level whatever its size, and a zero scrollY leaves
        // the zoom unchanged.
        int nz = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, STATE.zoom + (scrollY > 0 ? 1 : scrollY < 0 ? -1 : 0)));
        // At a zoom limit the event is still consumed so it does not reach other handlers.
        if (nz == STATE.zoom) return true;
        // keep the point under the cursor still
        double[] before = toLatLon(x, y);
        STATE.zoom = nz;
        double gs = guiScale();
        // Recomputes the centre so the lat/lon that was under the cursor before the zoom sits at
        // the same screen point after it.
        double wx = worldX(before[1], nz) - (x - mapW() / 2.0) * gs, wy = worldY(before[0], nz) - (y - height / 2.0) * gs;
        STATE.lon = lonOf(wx, nz);
        STATE.lat = latOf(wy, nz);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Confirmation in the focused search box starts the lookup instead of the default key
        // handling.
        if (search.isFocused() && event.isConfirmation()) { doSearch(); return true; }
        return super.keyPressed(event);
    }

    private void doSearch() {
        String q = search.getValue().trim();
        if (q.isEmpty()) return;
        message = "Recherche…";
        messageColor = 0xFFAEB8BF;
        // The request runs off the render thread; every change to STATE or the message is posted
        // back through minecraft.execute.
        CompletableFuture.supplyAsync(() -> {
            try {
                byte[] body = Http.get("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=1&q=" + Http.enc(q), "Nominatim", true);
                List<Object> res = Json.arr(Json.parse(new String(body, StandardCharsets.UTF_8)));
                if (res.isEmpty()) return "Lieu introuvable : « " + q + " ».";
                Map<String, Object> r = Json.obj(res.get(0));
                // A missing lat or lon falls back to "0", which parses to 0.
                double lat = Double.parseDouble(Json.str(r.get("lat"), "0"));
                double lon = Double.parseDouble(Json.str(r.get("lon"), "0"));
                minecraft.execute(() -> {
                    STATE.lat = lat;
                    STATE.lon = lon;
                    STATE.zoom = 16;
                    message = null;
                });
                return null;
            } catch (UserError | RuntimeException ex) {
                return "Recherche indisponible : " + ex.getMessage();
            }
        }).thenAccept(err -> {
            if (err != null) minecraft.execute(() -> {
                message = err;
                messageColor = 0xFFF4A08F;
            });
        });
    }

    // ----------------------------------------------------------------- generation

    private void startGeneration() {
        if (STATE.earth) {
            if (STATE.selection == null) {
                message = "Choisissez d'abord le point de départ : clic droit sur la carte.";
                messageColor = 0xFFF4A08F;
                return;
            }
            String n = STATE.worldName.trim();
            // Earth mode requires 1 to 60 characters from letters, digits, space, underscore,
            // hyphen, apostrophe, parentheses, period and comma; zone mode passes the untrimmed
            // name to Settings.fromJson instead.
            if (!n.matches("[\\p{L}\\p{N} _\\-'().,]{1,60}")) {
                message = "Nom de monde invalide (lettres, chiffres, espaces, 60 caractères max).";
                messageColor = 0xFFF4A08F;
                return;
            }
            minecraft.gui.setScreen(new EarthStartScreen(this, n,
                STATE.selection[0], STATE.selection[1], STATE.scale, STATE.detail));
            return;
        }
        if (STATE.selection == null) {
            message = "Choisissez d'abord une zone : clic droit + glisser sur la carte.";
            messageColor = 0xFFF4A08F;
            return;
        }
        // Zone settings go through the same map-based parsing as Settings.fromJson, and a
        // UserError it throws is shown as the panel message.
        Map<String, Object> m = new HashMap<>();
        double[] s = STATE.selection;
        m.put("south", s[0]);
        m.put("west", s[1]);
        m.put("north", s[2]);
        m.put("east", s[3]);
        m.put("scale", STATE.scale);
        m.put("detail", STATE.detail.name().toLowerCase(java.util.Locale.ROOT));
        m.put("worldName", STATE.worldName);
        m.put("mapillary", STATE.mapillary);
        m.put("mapillaryToken", STATE.token);
        m.put("ortho", STATE.ortho);
        // Generation feature switches come from RwConfig, not from this screen's controls.
        m.put("signs", RwConfig.get(RwConfig.Key.GEN_SIGNS));
        m.put("furniture", RwConfig.get(RwConfig.Key.GEN_FURNITURE));
        m.put("interiors", RwConfig.get(RwConfig.Key.GEN_INTERIORS));
        m.put("animals", RwConfig.get(RwConfig.Key.GEN_ANIMALS));
        m.put("savesDir", minecraft.getLevelSource().getBaseDir().toString());
        try {
            Settings settings = Settings.fromJson(m);
            // Set after parsing, so it applies whatever the map contained.
            settings.modBlocks = true;
            minecraft.gui.setScreen(new GenerationScreen(this, settings));
        } catch (UserError ex) {
            message = ex.getMessage();
            messageColor = 0xFFF4A08F;
        }
    }

    // ----------------------------------------------------------------- test hooks

    /** Test hook : sets the selection and centres the map on it. */
    void setSelection(double south, double west, double north, double east) {
        // Writes the box without reordering, so callers must pass south ≤ north and west ≤ east
        // for the area and block counts to come out positive.
        STATE.selection = new double[] { south, west, north, east };
        STATE.lat = (south + north) / 2;
        STATE.lon = (west + east) / 2;
        STATE.zoom = 16;
    }

    /** Test hook : same as pressing the generate button. */
    void pressGenerate() { startGeneration(); }
}
