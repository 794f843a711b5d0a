/*
 * Shows a travel picker screen with a searchable list of places on the left and, when the window
 * is wide enough, a draggable and zoomable map on the right. Typing fills the list in a fixed
 * order: a point picked on the map, pasted coordinates, Nominatim results fetched in the
 * background, then favourites and recents filtered by name. Every state change goes through
 * rebuildWidgets, which re-runs init to lay out buttons. The render pass repeats the same row
 * arithmetic to draw section headers and badges in line with those buttons. The selected place can
 * be teleported to with a chat command, set as the compass target, or toggled as a favourite.
 */
package realworld.mod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Http;
import realworld.util.Json;
import realworld.util.Tr;

/**
 * The search field is kept across rebuilds so its text and cursor survive each rebuildWidgets
 * call. All other widgets are recreated from the current state every time.
 */
public final class TravelScreen extends Screen {
    private final Screen parent;
    private EditBox search;

    /**
     * One list row. The section name starts a new header whenever it differs from the previous
     * row's. The badge string also decides how the row is drawn: digits are search ranks, "•"
     * marks picked or typed coordinates, "★" marks favourites and an empty badge marks recents.
     */
    private record Item(String section, RwConfig.Place place, String badge) {
    }

    private String query = "";
    private List<RwConfig.Place> results = List.of();
    private RwConfig.Place picked; // point choisi sur la carte
    /**
     * A null status means no message. With an empty list, a usage hint is shown in its place.
     */
    private String status = null;
    /**
     * An index into items. Readers clamp it, because items can shrink under it.
     */
    private int selected = 0;
    /**
     * Counts down ticks before a search is sent. Each edit resets it to 8, so a request only goes
     * out 8 ticks after the last keystroke. The initial -1 means idle.
     */
    private int searchDelay = -1;
    /**
     * Bumped on each search attempt. A reply whose id no longer matches is dropped, so only the
     * newest query can fill results.
     */
    private int requestId = 0;
    private final List<Item> items = new ArrayList<>();

    // carte
    private boolean manual; // l'utilisateur a déplacé/zoomé : on arrête le cadrage auto
    private double mapLat, mapLon;
    private int zoom = 15;
    /**
     * dragging is set when a press lands on the map. dragged is set once the pointer has moved
     * enough to count as a pan rather than a click.
     */
    private boolean dragging, dragged;
    private double pressX, pressY;
    private long lastClick;

    public TravelScreen(Screen parent) {
        super(Component.literal(Tr.t("Voyager")));
        this.parent = parent;
    }

    /**
     * Outer margin, one fortieth of the width clamped to 8..20. For example, width 600 gives 15
     * and width 1000 gives 20.
     */
    private int m() { return Math.max(8, Math.min(20, width / 40)); }
    private int dx() { return m(); }
    private int dy() { return m(); }
    private int dw() { return width - 2 * m(); }
    private int dh() { return height - 2 * m(); }

    /**
     * Below 420 pixels of width there is no map, and the list takes the whole dialog.
     */
    private boolean hasMap() { return width >= 420; }
    /** Largeur de la colonne « où aller » (liste de lieux). */
    private int leftW() {
        // With a map, the list gets 36% of the dialog width clamped to 170..230. For example,
        // width 600 gives dw 570, so 570*0.36 = 205.
        return hasMap() ? Math.max(170, Math.min(230, (int) (dw() * 0.36))) : dw();
    }

    private int mapX() { return dx() + leftW(); }
    private int mapW() { return dw() - leftW(); }

    private int cardH() { return 42; } // une seule carte : le lieu sélectionné
    /**
     * A narrow map switches the action buttons to icon-only widths, which changes the text room
     * reserved in drawMap.
     */
    private boolean compactCard() { return mapW() < 330; }

    @Override
    protected void init() {
        int x = dx();
        int y = dy();
        int lw = leftW();
        // champ de recherche (pleine largeur de la colonne)
        if (search == null) {
            // The field starts 28 pixels in to leave room for the search icon drawn at x+15 in
            // extractRenderState.
            search = new EditBox(this.font, x + 28, y + 37, lw - 44, 12, Component.literal(Tr.t("Où aller ?")));
            search.setBordered(false);
            search.setMaxLength(160);
            search.setHint(Atlas.c("Lieu, adresse ou coordonnées").copy().withColor(0xFF8D989F));
            // Each edit clears the map pick and the manual view, resets selection to the top and
            // restarts the debounce. The network search itself waits for tick.
            search.setResponder(v -> {
                query = v.trim();
                searchDelay = 8;
                selected = 0;
                picked = null;
                manual = false;
                rebuildWidgets();
            });
        } else {
            // On later rebuilds (resize or state change), only position and width follow the new
            // layout.
            search.setPosition(x + 28, y + 37);
            search.setWidth(lw - 44);
        }
        addRenderableWidget(search);
        setInitialFocus(search);

        // clic = sélection, double-clic = téléportation
        rebuildItems();
        // This row layout (start at y+60, 12 pixels per section header, 24-pixel rows spaced 26
        // apart, stop 22 pixels above the bottom) is repeated twice in extractRenderState. All
        // three must change together or headers and badges drift off their buttons.
        int ry = y + 60;
        int bottom = y + dh() - 22;
        String last = null;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (!it.section().equals(last)) {
                // A header is only started if at least one row fits under it, so no section title
                // is left dangling at the bottom.
                if (ry + 12 + 24 > bottom) break; // plus de place
                ry += 12;
                last = it.section();
            }
            if (ry + 24 > bottom) break;
            // A copy of the loop index, so each button's callbacks capture the index of their own
            // row.
            int k = i;
            // When available, the first element is shown as the row's distance. drawMap reads the
            // second as a bearing.
            double[] tw = EarthClient.toward(it.place().lat(), it.place().lon());
            AtlasButton b = AtlasButton.of(x + 6, ry, lw - 12, 24, it.place().name(),
                    AtlasButton.Style.ROW, () -> select(k))
                    .selected(() -> this.selected == k)
                    .inset(16);
            if (!it.place().detail().isEmpty()) {
                b.subtitle(it.place().detail());
            }
            if (tw != null) {
                b.hint(Atlas.distance(tw[0]));
            }
            addRenderableWidget(b);
            ry += 26;
        }

        // === carte : boutons flottants + actions du lieu sélectionné ===
        if (hasMap()) {
            int mx = mapX(), mw = mapW(), my = y, mh = dh();
            // The three buttons sit in the strip that onMap excludes (right 34 pixels, top 76), so
            // clicks on them never start a map drag.
            addRenderableWidget(AtlasButton.of(mx + mw - 30, my + 8, 22, 20, "+", AtlasButton.Style.SECONDARY,
                    () -> zoomBy(1)));
            addRenderableWidget(AtlasButton.of(mx + mw - 30, my + 30, 22, 20, "−", AtlasButton.Style.SECONDARY,
                    () -> zoomBy(-1)));
            // Re-centring only clears the manual flag and the map pick. autoFrame then frames the
            // player and selection again on the next frame.
            addRenderableWidget(AtlasButton.of(mx + mw - 30, my + 52, 22, 20, "", AtlasButton.Style.SECONDARY,
                    () -> { manual = false; picked = null; rebuildWidgets(); }).icon(Atlas.Icon.TARGET));

            // This is the floating place card's box. drawMap draws the card at the same spot, and
            // onMap excludes everything from its top down.
            int cy = my + mh - cardH() - 8, cx = mx + 8, cw = mw - 16;

            // actions du lieu sélectionné, à droite de sa carte
            boolean compact = compactCard();
            int goW = compact ? 52 : 64;
            int markW = compact ? 22 : 70;
            // The buttons are right-aligned inside the card. Go sits 8 pixels from the edge, with
            // the compass button 4 pixels to its left and the star 4 pixels beyond that. drawMap's
            // text width subtracts exactly these widths.
            addRenderableWidget(AtlasButton.of(cx + cw - 8 - goW, cy + 10, goW, 22, "Y aller",
                    AtlasButton.Style.PRIMARY, this::travel));
            addRenderableWidget(AtlasButton.of(cx + cw - 8 - goW - 4 - markW, cy + 10, markW,
                    22, compact ? "" : "Boussole",
                            AtlasButton.Style.SECONDARY, this::mark).icon(Atlas.Icon.TARGET).iconColor(0xFFAEB8BF));
            RwConfig.Place p = current();
            // The star is tinted when the current place is already a favourite. favorite()
            // rebuilds so the tint follows the toggle.
            boolean fav = p != null && RwConfig.isFavorite(p.lat(), p.lon());
            addRenderableWidget(AtlasButton.of(cx + cw - 8 - goW - 4 - markW - 4 - 22, cy + 10, 22, 22, "",
                    AtlasButton.Style.GHOST, this::favorite).icon(Atlas.Icon.STAR)
                    .iconColor(fav ? 0xFFF2B33D : 0xFFAEB8BF));
        }
    }

    /** Liste affichée : résultats (point choisi, coordonnées, recherche) + favoris + récents. */
    private void rebuildItems() {
        // The order here fixes the indices. The map pick, when present, is always index 0, which
        // is why mouseReleased sets selected to 0.
        items.clear();
        if (picked != null) {
            items.add(new Item("Sur la carte", picked, "•"));
        }
        RwConfig.Place coord = parseCoords(query);
        if (coord != null) {
            items.add(new Item("Coordonnées", coord, "•"));
        }
        // Search results get badges "1", "2", … These are drawn both in the list and on their map
        // pins.
        int n = 1;
        for (RwConfig.Place p : results) {
            items.add(new Item("Résultats", p, String.valueOf(n++)));
        }
        // favoris puis récents, filtrés si on tape
        String q = query.toLowerCase(Locale.ROOT);
        for (RwConfig.Place p : RwConfig.FAVORITES) {
            if (!q.isEmpty() && !p.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            items.add(new Item("Favoris", p, "★"));
        }
        for (RwConfig.Place p : RwConfig.RECENTS) {
            if (!q.isEmpty() && !p.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            items.add(new Item("Récents", p, ""));
        }
        // This clamps the selection to the new list. An empty list yields 0, and current() copes
        // with that by returning null.
        selected = Math.max(0, Math.min(selected, items.size() - 1));
    }

    private void select(int k) {
        long now = System.currentTimeMillis();
        // A second click on the already selected row within 350 ms counts as a double click and
        // travels at once.
        if (k == selected && now - lastClick < 350) {
            travel(); // double-clic : on y va
            return;
        }
        lastClick = now;
        selected = k;
        manual = false;
        rebuildWidgets();
    }

    // --- coordonnées / URL collées -------------------------------------------

    private static final Pattern COORDS = Pattern.compile(
            "(-?\\d{1,2}(?:[.,]\\d+)?)\\s*[,; ]\\s*(-?\\d{1,3}(?:[.,]\\d+)?)");
    /**
     * Accepts either mlat=…&mlon=… parameters or a #map=zoom/lat/lon fragment, in that order of
     * alternatives.
     */
    private static final Pattern OSM_URL = Pattern.compile(
            "(?:mlat=(-?[\\d.]+)&mlon=(-?[\\d.]+))|(?:#map=\\d+/(-?[\\d.]+)/(-?[\\d.]+))");

    /** Reconnaît « 43.2965, 5.3698 » ou une URL OpenStreetMap. */
    static RwConfig.Place parseCoords(String q) {
        // A URL anywhere in the text wins, and its values are not range-checked. Plain coordinates
        // must make up the whole trimmed query.
        Matcher m = OSM_URL.matcher(q);
        if (m.find()) {
            // Only one alternative of the pattern matched, so the other pair of groups is null.
            String a = m.group(1) != null ? m.group(1) : m.group(3);
            String b = m.group(2) != null ? m.group(2) : m.group(4);
            return place(Double.parseDouble(a), Double.parseDouble(b));
        }
        m = COORDS.matcher(q.trim());
        if (m.matches()) {
            double lat = Double.parseDouble(m.group(1).replace(',', '.'));
            double lon = Double.parseDouble(m.group(2).replace(',', '.'));
            // Pairs outside |lat| ≤ 85 or |lon| ≤ 180 are not treated as coordinates, so the text
            // falls through to a normal name search.
            if (Math.abs(lat) <= 85 && Math.abs(lon) <= 180) {
                return place(lat, lon);
            }
        }
        return null;
    }

    private static RwConfig.Place place(double lat, double lon) {
        return new RwConfig.Place(Atlas.coords(lat, lon), "Coordonnées", lat, lon);
    }

    /** Direction cardinale en français (« au nord-est »). */
    static String cardinal(double bearing) {
        String[] n = {"au nord", "au nord-est", "à l'est", "au sud-est",
                "au sud", "au sud-ouest", "à l'ouest", "au nord-ouest"};
        // Rounds the bearing to the nearest 45° sector, with index 8 wrapping to north. For
        // example, 100° gives 2.22, which rounds to 2, "à l'est". 350° gives 7.78, which rounds to
        // 8 and wraps to 0, "au nord".
        return n[(int) Math.round(bearing / 45.0) % 8];
    }

    // --- recherche (Nominatim) -----------------------------------------------

    @Override
    public void tick() {
        // This fires exactly once when the counter goes from 1 to 0. It then stays at 0 until the
        // next edit sets it back to 8.
        if (searchDelay > 0 && --searchDelay == 0) {
            runSearch();
        }
    }

    private void runSearch() {
        String q = query;
        // Queries under three characters or already read as coordinates never hit the network.
        // Bumping requestId here also voids any reply still in flight.
        if (q.length() < 3 || parseCoords(q) != null) {
            requestId++;
            results = List.of();
            status = null;
            rebuildWidgets();
            return;
        }
        int id = ++requestId;
        status = "Recherche…";
        // The HTTP call and JSON parsing run off the client thread. Only the whenComplete callback
        // touches screen state, and it does so through minecraft.execute.
        CompletableFuture.supplyAsync(() -> {
            try {
                byte[] body = Http.get("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=6"
                        + "&accept-language=fr&q=" + Http.enc(q), "Nominatim", true);
                List<RwConfig.Place> out = new ArrayList<>();
                for (Object o : Json.arr(Json.parse(new String(body, StandardCharsets.UTF_8)))) {
                    Map<String, Object> r = Json.obj(o);
                    String display = Json.str(r.get("display_name"), q);
                    // Display names are comma-separated. For example, "Gare, Rouen, Normandie,
                    // France" gives name "Gare" (unless "name" is set) and detail "Rouen,
                    // Normandie", since only parts 1 and 2 are kept.
                    String[] parts = display.split(",\\s*");
                    String name = Json.str(r.get("name"), "");
                    if (name.isEmpty()) {
                        name = parts[0];
                    }
                    String detail = parts.length > 1
                            ? String.join(", ", Arrays.copyOfRange(parts, 1, Math.min(parts.length, 3))) : "";
                    out.add(new RwConfig.Place(name, detail,
                            Double.parseDouble(Json.str(r.get("lat"), "0")),
                            Double.parseDouble(Json.str(r.get("lon"), "0"))));
                }
                return out;
            } catch (Exception e) {
                // Any failure surfaces as an exceptional completion, which the callback turns into
                // the "unavailable" status.
                throw new RuntimeException(e.getMessage());
            }
        }).whenComplete((out, ex) -> minecraft.execute(() -> {
            if (id != requestId) {
                return; // une recherche plus récente est en cours
            }
            if (ex != null) {
                results = List.of();
                status = "Recherche indisponible pour le moment.";
            } else {
                results = out;
                status = out.isEmpty() ? "Aucun lieu trouvé." : null;
            }
            // New results reset to the top row and hand the view back to auto framing.
            selected = 0;
            manual = false;
            rebuildWidgets();
        }));
    }

    /** Remplace la recherche depuis d'autres écrans. */
    void setQuery(String q) {
        // The field is created in init, so this may only be called after the screen has been
        // initialised.
        search.setValue(q);
    }

    // --- actions -------------------------------------------------------------

    private RwConfig.Place current() {
        // Clamps again because selected can point past a list that just shrank. Returns null only
        // when there are no items.
        return items.isEmpty() ? null : items.get(Math.max(0, Math.min(selected, items.size() - 1))).place();
    }

    private void travel() {
        RwConfig.Place p = current();
        if (p == null || minecraft.player == null) {
            return;
        }
        RwConfig.addRecent(p);
        // Coordinates are formatted with six decimals under Locale.ROOT, so the decimal separator
        // is always a dot, whatever the user's locale.
        minecraft.player.connection.sendCommand(
                String.format(Locale.ROOT, "terre tp %.6f %.6f", p.lat(), p.lon()));
        minecraft.gui.setScreen(parent);
    }

    private void mark() {
        RwConfig.Place p = current();
        if (p == null) {
            return;
        }
        // The place becomes the compass target for other code to read after this screen closes.
        EarthClient.target = p;
        RwConfig.addRecent(p);
        minecraft.gui.setScreen(parent);
    }

    private void favorite() {
        RwConfig.Place p = current();
        if (p != null) {
            RwConfig.toggleFavorite(p);
            rebuildWidgets();
        }
    }

    // --- carte ---------------------------------------------------------------

    private double[] me() {
        // Returns null without a player or when EarthClient is not active. Framing, the route line
        // and the player arrow are then skipped.
        if (minecraft.player == null || !EarthClient.active()) return null;
        return EarthClient.latLon(minecraft.player.getX(), minecraft.player.getZ());
    }

    /** Cadre la carte pour voir le joueur et le lieu sélectionné. */
    private void autoFrame() {
        // This runs from drawMap on every frame. Unless the user has moved or zoomed, it
        // overwrites the centre and zoom each time.
        if (manual) return;
        double[] me = me();
        RwConfig.Place p = current();
        List<double[]> pts = new ArrayList<>();
        if (me != null) pts.add(me);
        if (p != null) pts.add(new double[]{p.lat(), p.lon()});
        if (pts.isEmpty()) {
            // With neither the player nor a selection there is nothing to frame, so a fixed
            // default view is used.
            mapLat = 46.6;
            mapLon = 2.4;
            zoom = 5;
            return;
        }
        int z = 16;
        double s = OsmMap.scale();
        // The usable area leaves margins for the zoom buttons and help box, and removes the place
        // card's height.
        int usableW = mapW() - 60;
        int usableH = dh() - cardH() - 70;
        // Steps from zoom 16 down and stops at the first level where the points' pixel bounding
        // box fits. If none fits, the loop ends with zoom 3.
        for (; z > 3; z--) {
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (double[] q : pts) {
                double wx = OsmMap.worldX(q[1], z) * s;
                double wy = OsmMap.worldY(q[0], z) * s;
                minX = Math.min(minX, wx);
                maxX = Math.max(maxX, wx);
                minY = Math.min(minY, wy);
                maxY = Math.max(maxY, wy);
            }
            if (maxX - minX <= usableW && maxY - minY <= usableH) {
                break;
            }
        }
        zoom = z;
        double cx = 0;
        double cy = 0;
        for (double[] q : pts) {
            cx += OsmMap.worldX(q[1], z);
            cy += OsmMap.worldY(q[0], z);
        }
        cx /= pts.size();
        cy /= pts.size();
        // centre décalé : les points s'affichent au-dessus de la
        // carte de lieu flottante, au lieu d'être masqués par celle-ci
        cy += (cardH() / 2.0 + 4) / s;
        mapLat = OsmMap.latOf(cy, z);
        mapLon = OsmMap.lonOf(cx, z);
    }

    private OsmMap.View view() {
        return new OsmMap.View(mapX(), dy(), mapW(), dh(), mapLat, mapLon, zoom);
    }

    private void zoomBy(int d) {
        // Any zoom change marks the view manual, which stops autoFrame from undoing it. The result
        // is clamped to levels 3..18.
        manual = true;
        zoom = Math.max(3, Math.min(18, zoom + d));
    }

    private boolean onMap(double x, double y) {
        if (!hasMap()) {
            return false;
        }
        OsmMap.View v = view();
        // exclut la carte de lieu et les boutons de zoom en haut à droite
        return v.contains(x, y)
                && y < dy() + dh() - cardH() - 8
                && !(x > mapX() + mapW() - 34 && y < dy() + 76);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // Widgets get first chance at the click, so buttons on the map never start a drag.
        if (super.mouseClicked(e, doubleClick)) {
            return true;
        }
        if (onMap(e.x(), e.y())) {
            dragging = true;
            dragged = false;
            pressX = e.x();
            pressY = e.y();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dragX, double dragY) {
        if (dragging) {
            // A Manhattan movement over 3 pixels turns the press into a pan. Smaller jitter still
            // counts as a click on release.
            if (Math.abs(e.x() - pressX) + Math.abs(e.y() - pressY) > 3) {
                dragged = true;
            }
            if (dragged) {
                manual = true;
                double s = OsmMap.scale();
                // Panning shifts the centre's world coordinates opposite to the drag delta,
                // converted from screen pixels by the map scale.
                mapLon = OsmMap.lonOf(OsmMap.worldX(mapLon, zoom) - dragX / s, zoom);
                mapLat = OsmMap.latOf(OsmMap.worldY(mapLat, zoom) - dragY / s, zoom);
            }
            return true;
        }
        return super.mouseDragged(e, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (dragging) {
            dragging = false;
            if (!dragged) {
                // A press that never turned into a drag picks the point under the cursor. The pick
                // becomes list entry 0 and the selection.
                double[] ll = view().toLatLon(e.x(), e.y());
                picked = new RwConfig.Place("Point choisi sur la carte",
                        Atlas.coords(ll[0], ll[1]), ll[0], ll[1]);
                manual = true;
                selected = 0;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        if (onMap(x, y)) {
            OsmMap.View v = view();
            // zoom centré sur le curseur
            double[] before = v.toLatLon(x, y);
            // A positive vertical scroll zooms in and anything else zooms out. The change is
            // clamped by zoomBy.
            zoomBy(sy > 0 ? 1 : -1);
            double s = OsmMap.scale();
            mapLon = OsmMap.lonOf(OsmMap.worldX(before[1], zoom) - (x - mapX() - mapW() / 2.0) / s, zoom);
            mapLat = OsmMap.latOf(OsmMap.worldY(before[0], zoom) - (y - dy() - dh() / 2.0) / s, zoom);
            return true;
        }
        return super.mouseScrolled(x, y, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Entrée : y aller ; Maj+Entrée : boussole
        if (e.isConfirmation()) {
            if (e.hasShiftDown()) {
                mark();
            } else {
                travel();
            }
            return true;
        }
        if (e.key() == GLFW.GLFW_KEY_DOWN) {
            // No rebuild is needed, because the row highlight reads selected through a supplier
            // and drawMap re-reads it every frame.
            selected = Math.min(items.size() - 1, selected + 1);
            manual = false;
            return true;
        }
        if (e.key() == GLFW.GLFW_KEY_UP) {
            selected = Math.max(0, selected - 1);
            manual = false;
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // A translucent dark fill over the whole window behind the dialog.
        g.fill(0, 0, width, height, 0xCC0A0D0F);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int x = dx();
        int y = dy();
        int lw = leftW();
        int h = dh();
        Atlas.box(g, x, y, dw(), h, 0xFF181D21, 0xFF2C343A);
        Atlas.big(g, font, "Voyager", x + 12, y + 10, 0xFFEEF2F4, 1.4f);
        int kw = Atlas.width(font, "Échap", Atlas.Weight.SEMI) + 8;
        Atlas.key(g, font, "Échap", x + lw - 10 - kw, y + 11);

        // en-tête de la colonne de recherche (le champ lui-même est un widget)
        Atlas.box(g, x + 8, y + 31, lw - 16, 22, 0xFF0F1316, 0xFFF2B33D);
        Atlas.icon(g, Atlas.Icon.SEARCH, x + 15, y + 38, 0xFFAEB8BF);
        int ry = y + 60;
        int bottom = y + h - 22;
        String last = null;
        // This mirrors the row layout in init only to place section headers. Buttons draw the rows
        // themselves.
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (!it.section().equals(last)) {
                if (ry + 12 + 24 > bottom) {
                    break;
                }
                Atlas.text(g, font, it.section(), x + 12, ry + 2, 0xFF8D989F, Atlas.Weight.SEMI);
                ry += 12;
                last = it.section();
            }
            if (ry + 24 > bottom) {
                break;
            }
            ry += 26;
        }
        // An empty list shows the status or a usage hint in its place. Otherwise the status is
        // right-aligned on the header line.
        if (items.isEmpty()) {
            Atlas.wrap(g, font, status != null ? status
                            : "Tapez un lieu (« Rouen gare »), collez des coordonnées, ou cliquez sur la carte.",
                    x + 12, y + 64, lw - 24, 0xFFAEB8BF);
        } else if (status != null) {
            Atlas.text(g, font, status, x + lw - 10 - Atlas.width(font, status), y + 58, 0xFFAEB8BF);
        }

        // indications de bas
        g.fill(x + 1, y + h - 20, x + lw, y + h - 19, 0xFF2C343A);
        int fx = x + 10;
        int fy = y + h - 16;
        fx += Atlas.key(g, font, "Entrée", fx, fy - 1) + 4;
        Atlas.text(g, font, "y aller", fx, fy + 2, 0xFFAEB8BF);
        fx += Atlas.width(font, "y aller") + 10;
        // The arrow-key hint is only drawn when at least 60 pixels remain in the column.
        if (fx + 60 < x + lw) {
            fx += Atlas.key(g, font, "↑↓", fx, fy - 1) + 4;
            Atlas.text(g, font, "choisir", fx, fy + 2, 0xFFAEB8BF);
        }

        if (hasMap()) {
            drawMap(g);
        }
        // Widgets draw after the map so the floating buttons appear on top of it.
        super.extractRenderState(g, mouseX, mouseY, a);

        // badges par-dessus les boutons de la liste
        ry = y + 60;
        last = null;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (!it.section().equals(last)) {
                if (ry + 12 + 24 > bottom) {
                    return;
                }
                ry += 12;
                last = it.section();
            }
            if (ry + 24 > bottom) {
                break;
            }
            badge(g, x + 14, ry + 6, it.badge(), i == selected);
            ry += 26;
        }
    }

    private void badge(GuiGraphicsExtractor g, int bx, int by, String label, boolean sel) {
        // Recents, with an empty badge, get a pin and favourites get a star. Other labels are
        // drawn in a 12-pixel box that turns gold when selected, with "•" shown as "+".
        if (label.isEmpty()) {
            Atlas.icon(g, Atlas.Icon.PIN, bx + 1, by + 2, 0xFFAEB8BF);
            return;
        }
        if (label.equals("★")) {
            Atlas.icon(g, Atlas.Icon.STAR, bx + 1, by + 2, 0xFFF2B33D);
            return;
        }
        Atlas.box(g, bx, by, 12, 12, sel ? 0xFFF2B33D : 0xFF2B3238, sel ? 0 : 0xFF4A545B);
        String l = label.equals("•") ? "+" : label;
        Atlas.text(g, font, l, bx + 6 - Atlas.width(font, l, Atlas.Weight.BOLD) / 2, by + 2,
                sel ? 0xFF1B1406 : 0xFFEEF2F4, Atlas.Weight.BOLD);
    }

    private void drawMap(GuiGraphicsExtractor g) {
        // Framing runs just before the view is built, so the first frame after a selection change
        // is already framed.
        autoFrame();
        OsmMap.View v = view();
        OsmMap.draw(g, OsmMap.tiles(), v);
        // The scissor keeps the route, markers and player arrow inside the map rectangle.
        g.enableScissor(v.x(), v.y(), v.x() + v.w(), v.y() + v.h());
        double[] me = me();
        RwConfig.Place cur = current();

        // trajet joueur → lieu
        if (me != null && cur != null) {
            double[] a = v.toScreen(me[0], me[1]);
            double[] b = v.toScreen(cur.lat(), cur.lon());
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // The route from player to selection is drawn as 2×2 dots spaced 5 pixels apart along
            // the straight screen line.
            for (double t = 0; t < len; t += 5) {
                int px = (int) (a[0] + (b[0] - a[0]) * t / len);
                int py = (int) (a[1] + (b[1] - a[1]) * t / len);
                g.fill(px - 1, py - 1, px + 1, py + 1, 0xFFF2B33D);
            }
        }
        // favoris visibles
        for (RwConfig.Place f : RwConfig.FAVORITES) {
            double[] p = v.toScreen(f.lat(), f.lon());
            Atlas.box(g, (int) p[0] - 3, (int) p[1] - 3, 6, 6, 0xFF7FD3C0, 0xFFFFFFFF);
        }
        // autres résultats numérotés
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // The selected entry is skipped here and drawn larger below. Recents have no pin, and
            // favourites are skipped because they already appear as squares.
            if (i == selected || it.badge().isEmpty() || it.badge().equals("★")) {
                continue;
            }
            double[] p = v.toScreen(it.place().lat(), it.place().lon());
            OsmMap.pin(g, font, p[0], p[1], it.badge().equals("•") ? "+" : it.badge(), false);
        }
        // sélection = grande épingle
        if (cur != null) {
            double[] p = v.toScreen(cur.lat(), cur.lon());
            Item it = items.get(Math.max(0, Math.min(selected, items.size() - 1)));
            // The large pin only carries a label for numbered search results. Picks, coordinates,
            // favourites and recents get a blank pin.
            String lab = it.badge().matches("\\d+") ? it.badge() : "";
            OsmMap.pin(g, font, p[0], p[1], lab, true);
        }
        // joueur
        if (me != null) {
            double[] p = v.toScreen(me[0], me[1]);
            // Yaw plus 180, folded into 0..360 even for negative values. For example, yaw -90
            // gives 90, and yaw -270 gives -90 % 360 = -90, which becomes 270.
            double heading = minecraft.player == null ? 0 : ((minecraft.player.getYRot() + 180) % 360 + 360) % 360;
            Atlas.box(g, (int) p[0] - 7, (int) p[1] - 7, 14, 14, 0x332F80ED, 0);
            OsmMap.arrow(g, p[0], p[1], heading, 5, 0xFF2F80ED, 0xFFFFFFFF);
        }
        g.disableScissor();
        // aide en haut à gauche de la carte (texte court en mode étroit)
        String help = v.w() < 330
                ? "Cliquez pour choisir un point"
                : "Cliquez sur la carte pour choisir un point · molette : zoom";
        int hw = Math.min(Atlas.width(font, help) + 12, v.w() - 52);
        Atlas.box(g, v.x() + 8, v.y() + 8, hw, 16, 0xDB0F1316, 0);
        Atlas.text(g, font, Atlas.fit(font, help, hw - 12), v.x() + 14, v.y() + 12, 0xFFEEF2F4);
        OsmMap.attribution(g, font, v.x() + v.w() - 2, v.y() + v.h() - cardH() - 12);

        // la carte du lieu sélectionné, au-dessus de la carte
        int cy = v.y() + v.h() - cardH() - 8;
        int cx = v.x() + 8;
        int cw = v.w() - 16;
        Atlas.box(g, cx, cy, cw, cardH(), 0xFF181D21, 0xFF2C343A);
        // la zone de texte s'arrête avant les boutons d'action (réservés à droite)
        int textW = cw - 16 - (compactCard() ? 78 : 138) - 4 - 22 - 8;
        if (cur != null) {
            Atlas.text(g, font, Atlas.fit(font, cur.name(), textW, Atlas.Weight.BOLD),
                    cx + 10, cy + 10, 0xFFEEF2F4, Atlas.Weight.BOLD);
            double[] tw = EarthClient.toward(cur.lat(), cur.lon());
            // Distance and direction are prefixed only when EarthClient can compute them.
            // Coordinates are always shown.
            String sub = (tw != null ? Atlas.distance(tw[0]) + " " + cardinal(tw[1]) + " · " : "")
                    + Atlas.coords(cur.lat(), cur.lon());
            Atlas.text(g, font, Atlas.fit(font, sub, textW), cx + 10, cy + 23, 0xFFAEB8BF);
        } else {
            Atlas.text(g, font, "Choisissez un lieu dans la liste ou sur la carte.",
                    cx + 10, cy + 16, 0xFFAEB8BF);
        }
    }
}
