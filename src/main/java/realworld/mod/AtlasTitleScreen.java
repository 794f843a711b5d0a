package realworld.mod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.modlist.ModListScreen;

import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/**
 * The title screen in the Atlas style, shown in place of the vanilla one when
 * enabled: the actions in a left column and, on wide screens, a right column
 * with "Reprendre" (the last opened world) and "Aller directement à…"
 * (shortcuts to known places).
 */
public final class AtlasTitleScreen extends Screen {
    /**
     * Layout state written by init() and read back by extractRenderState(). rx and rw are only set
     * when twoCols is true, so they must be read only under twoCols.
     */
    private int pad;
    private int colW;
    private int rx;
    private int rw;
    private int top;
    private boolean twoCols;

    public AtlasTitleScreen() {
        super(Component.literal(Tr.t("TrueEarth")));
    }

    /**
     * Nothing behind a first-class page: a stray Échap must not close it.
     *
     * @return {@code false}
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The last opened world, if it still exists on disk — a click on "Reprendre"
     * must not end on a vanilla error.
     */
    private String lastFolder() {
        // A missing setting gives an empty string and so null. The name is resolved against the
        // saves folder, so a deleted or renamed world also gives null.
        String folder = RwConfig.str("dernier.dossier", "");
        return !folder.isEmpty() && Files.isDirectory(
                minecraft.getLevelSource().getBaseDir().resolve(folder)) ? folder : null;
    }

    /**
     * The shortcuts column: the first favourite, then recents, then further
     * favourites — three places at most, never the same one twice.
     */
    private List<RwConfig.Place> shortcuts() {
        // Only the first favourite gets in here, because the list already holds one entry after
        // it. Duplicates are then skipped through contains(), so they depend on Place equality.
        List<RwConfig.Place> out = new ArrayList<>();
        for (RwConfig.Place p : RwConfig.FAVORITES) {
            if (out.size() < 1) {
                out.add(p);
            }
        }
        for (RwConfig.Place p : RwConfig.RECENTS) {
            if (out.size() < 3 && !out.contains(p)) {
                out.add(p);
            }
        }
        for (RwConfig.Place p : RwConfig.FAVORITES) {
            if (out.size() < 3 && !out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    protected void init() {
        // Margin scales with width, but never below 16: width 480 gives 26, width 200 gives 16.
        pad = Math.max(16, width / 18);
        twoCols = width >= 420;
        // Width 480 gives 201 (480 × 0.42). From width 500 up the column is capped at 210. In one
        // column the actions span the width less both margins.
        colW = twoCols ? Math.min(210, (int) (width * 0.42)) : width - pad * 2;

        // Stacked action dock, below the logo.
        top = Math.max(pad / 2 + 6, height / 2 - 120);
        int x = pad;
        int y = top + 44;
        int gap = 5;
        // The main action, full width.
        addRenderableWidget(AtlasButton.of(x, y, colW, 32,
                "Explorer la Terre", AtlasButton.Style.PRIMARY,
                () -> openMap(true))
                .subtitle("Un monde sans limites, créé en avançant")
                .icon(Atlas.Icon.GLOBE));
        y += 32 + gap;
        addRenderableWidget(AtlasButton.of(x, y, colW, 26,
                "Créer une zone sur la carte", AtlasButton.Style.SECONDARY,
                () -> openMap(false))
                .icon(Atlas.Icon.MAP).iconColor(0xFFAEB8BF));
        y += 26 + gap;
        // Solo and multiplayer side by side.
        int half = (colW - gap) / 2;
        addRenderableWidget(AtlasButton.of(x, y, half, 26,
                "Solo", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new WorldsScreen(this)))
                .icon(Atlas.Icon.USER).iconColor(0xFFAEB8BF));
        AtlasButton multi = addRenderableWidget(AtlasButton.of(x + half + gap, y, colW - half - gap, 26,
                "Multijoueur", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(minecraft.options.skipMultiplayerWarning
                        ? new ServersScreen(this)
                        : new SafetyScreen(this)))
                .icon(Atlas.Icon.USERS).iconColor(0xFFAEB8BF));
        multi.active = !minecraft.isDemo() && minecraft.allowsMultiplayer();
        y += 26 + gap;
        addRenderableWidget(AtlasButton.of(x, y, half, 26,
                "Réglages", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new SettingsScreen(this)))
                .icon(Atlas.Icon.GEAR).iconColor(0xFFAEB8BF));
        addRenderableWidget(AtlasButton.of(x + half + gap, y, colW - half - gap, 26,
                "Quitter", AtlasButton.Style.GHOST, () -> minecraft.stop())
                .icon(Atlas.Icon.POWER));

        // Utilities, small and quiet, in the footer line.
        int fy = height - pad / 2 - 16;
        // Right-aligned footer: Mods is 52 wide, then a gap of 4, then Credits at 104, so 160 in
        // all. footer() reserves 170 for them.
        addRenderableWidget(AtlasButton.of(width - pad - 52, fy, 52, 16,
                "Mods", AtlasButton.Style.GHOST,
                () -> minecraft.gui.setScreen(ModListScreen.create(this))));
        addRenderableWidget(AtlasButton.of(width - pad - 52 - 4 - 104, fy, 104, 16,
                "Crédits et données", AtlasButton.Style.GHOST,
                () -> minecraft.gui.setScreen(new CreditsScreen(this))));
        // "Reprendre" and "Aller directement à…" buttons, placed in the right
        // column where extractRenderState() draws their cards.
        if (twoCols) {
            rx = pad + colW + Math.max(20, pad);
            rw = width - pad - rx;
            int ry = top + 44;
            String folder = lastFolder();
            if (folder != null) {
                // Its left edge equals rx + rw - 12 - 56, the same space the card text leaves free
                // in extractRenderState(). The advance of 82 is the 74-high card plus an 8 gap and
                // must match the draw code.
                addRenderableWidget(AtlasButton.of(rx + rw - 12 - 56, ry + 16 + 13, 56, 26,
                        "Jouer", AtlasButton.Style.PRIMARY, () -> openLast(folder, null))
                        .icon(Atlas.Icon.PLAY));
                ry += 82;
            }
            List<RwConfig.Place> sc = shortcuts();
            // Extra shortcuts are dropped rather than drawn over the footer.
            sc = sc.subList(0, Math.min(sc.size(), rowsFit(ry)));
            // The 22 offset and the 24 step below match the card header and row pitch in rowsFit()
            // and in the panel height.
            int rowY = ry + 22;
            for (RwConfig.Place p : sc) {
                boolean fav = RwConfig.isFavorite(p.lat(), p.lon());
                AtlasButton b = addRenderableWidget(AtlasButton.of(rx + 6, rowY, rw - 12, 22,
                        p.name(), AtlasButton.Style.ROW, () -> {
                            // Rows are also inactive without a folder, so the null check only
                            // guards a stray call.
                            if (folder != null) {
                                openLast(folder, p);
                            }
                        }).icon(fav ? Atlas.Icon.STAR : Atlas.Icon.PIN)
                        .iconColor(fav ? 0xFFF2B33D : 0xFFAEB8BF)
                        .hint(fav ? "Favori" : "Récent"));
                b.active = folder != null;
                rowY += 24;
            }
        }
    }

    /* Right-column layout: kept in one place so init() places the rows exactly
       where extractRenderState() draws them. */

    /**
     * How many shortcut rows fit before the footer.
     *
     * @param ry the top edge of the shortcuts card
     * @return the row count
     */
    private int rowsFit(int ry) {
        // Space below ry, less the footer (pad/2 + 22), the card header (22) and the help line
        // (26), divided into 24-high rows. Height 300, pad 26, ry 100: (300-13-22-100-22-26)/24 =
        // 4. A negative remainder is clamped to 0.
        return Math.max(0, (height - pad / 2 - 22 - ry - 22 - 26) / 24);
    }

    /**
     * Whether the right column is wide enough for the thumbnail.
     *
     * @return {@code true} when the "Reprendre" card shows its thumbnail
     */
    private boolean thumb() {
        return rw >= 240;
    }

    /**
     * Opens the world in the given folder; with a place, the player is sent there
     * on joining. If opening fails, this screen comes back.
     */
    private void openLast(String folder, RwConfig.Place place) {
        if (place != null) {
            // The destination must be recorded before the world opens, so it can be used on
            // joining.
            RealWorldClient.travelOnJoin(place.lat(), place.lon());
        }
        // The callback runs when opening fails and puts this screen back.
        minecraft.createWorldOpenFlows().openWorld(folder, () -> minecraft.gui.setScreen(this));
    }

    /**
     * Opens the map in the given mode; switching mode clears the previous selection.
     *
     * @param earth the target map mode
     */
    private void openMap(boolean earth) {
        // Reopening in the same mode keeps the previous selection.
        if (MapScreen.STATE.earth != earth) {
            MapScreen.STATE.earth = earth;
            MapScreen.STATE.selection = null;
        }
        minecraft.gui.setScreen(new MapScreen(this));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Panorama behind a dark scrim.
        extractPanorama(g, partialTick);
        g.fill(0, 0, width, height, 0xE60F1316);
        // Faint topographic contours on the right.
        Atlas.contours(g, (int) (width * 0.8), (int) (height * 0.45),
                Math.min(width, height) * 0.6, 0x12FFFFFF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Page masthead: the globe mark and the product name, then the pitch.
        int x = pad;
        Atlas.icon(g, Atlas.Icon.GLOBE, x, top + 3, 0xFFF2B33D);
        Atlas.big(g, font, "TrueEarth", x + 15, top, 0xFFEEF2F4, 1.7f);
        Atlas.text(g, font, "La vraie Terre, bloc par bloc.",
                x, top + 22, 0xFFAEB8BF);
        // "Reprendre" and "Aller directement à…": the card, drawn where init() put
        // its buttons.
        if (twoCols) {
            // Must repeat init()'s right-column layout step for step, or the rows and their
            // buttons drift apart.
            int ry = top + 44;
            String folder = lastFolder();
            if (folder != null) {
                Atlas.panel(g, rx, ry, rw, 74);
                Atlas.kicker(g, font, "Reprendre", rx + 12, ry + 10, 0xFFAEB8BF);
                int px = rx + 12;
                int py = ry + 26;
                if (thumb()) {
                    Atlas.box(g, px, py, 60, 36, 0xFF243038, 0);
                    Atlas.icon(g, Atlas.Icon.GLOBE, px + 26, py + 14, 0xFF5E6E78);
                }
                int tx = thumb() ? px + 68 : px;
                // Text stops 10 short of the 56-wide Jouer button and its 12 margin, measured from
                // the text start.
                int tw = rw - 12 - 56 - 10 - (tx - rx);
                Atlas.text(g, font, Atlas.fit(font,
                        RwConfig.str("dernier.nom", folder), tw, Atlas.Weight.BOLD), tx,
                        py + 1, 0xFFEEF2F4, Atlas.Weight.BOLD);
                String lat = RwConfig.str("dernier.lat", "");
                String lon = RwConfig.str("dernier.lon", "");
                // The place line prefers the newest recent's name, then the saved coordinates,
                // else nothing.
                String place = RwConfig.RECENTS.isEmpty()
                        ? (lat.isEmpty() ? "" : Atlas.coords(Double.parseDouble(lat), Double.parseDouble(lon)))
                        : RwConfig.RECENTS.get(0).name();
                Atlas.text(g, font, Atlas.fit(font, place, tw),
                        tx, py + 13, 0xFFAEB8BF);
                Atlas.text(g, font, Atlas.fit(font,
                        RwConfig.str("dernier.type", "Monde") + " \u00b7 "
                                + lastPlayed(folder), tw), tx, py + 25, 0xFF8D989F);
                ry += 82;
            }
            List<RwConfig.Place> sc = shortcuts();
            sc = sc.subList(0, Math.min(sc.size(), rowsFit(ry)));
            // When no row fits, sc is always empty, so the card is skipped only on lack of room.
            // An empty list with room still shows the hint text.
            if (sc.isEmpty() && rowsFit(ry) == 0) {
                // No room for the shortcuts card.
                super.extractRenderState(g, mouseX, mouseY, partialTick);
                footer(g);
                return;
            }
            // Header 22, rows at 24 each with one row kept for the empty hint, help line 26. Three
            // rows give 22 + 72 + 26 = 120.
            int ph = 22 + Math.max(1, sc.size()) * 24 + 26;
            Atlas.panel(g, rx, ry, rw, ph);
            Atlas.kicker(g, font, "Aller directement à…",
                    rx + 12, ry + 9, 0xFFAEB8BF);
            if (sc.isEmpty()) {
                Atlas.text(g, font, "Vos lieux récents et favoris apparaîtront ici.",
                        rx + 12, ry + 28, 0xFF8D989F);
            }
            // One line of help: the in-game travel key.
            int ty = ry + ph - 20;
            // The key cap's drawn width shifts the help text right after it.
            int kw = Atlas.key(g, font, "V", rx + 12, ty - 3);
            Atlas.text(g, font, Atlas.fit(font,
                    "en jeu : voyager n'importe où sur la Terre", rw - 30 - kw),
                    rx + 18 + kw, ty, 0xFF8D989F);
        }
        footer(g);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * The version line at the foot of the page: Minecraft, TrueEarth and NeoForge.
     *
     * @param g the graphics sink
     */
    private void footer(GuiGraphicsExtractor g) {
        // "?" stands in when the mod container is absent.
        String neo = ModList.get().getModContainerById("neoforge")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
        String own = ModList.get().getModContainerById("realworldmc")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
        // The line is drawn only when more than 90 pixels are left beside the utilities. On narrow
        // screens it is omitted instead of being cut to nothing.
        int vw = width - pad * 2 - 170; // clear of the right-aligned utilities
        if (vw > 90) {
            Atlas.text(g, font, Atlas.fit(font, "Minecraft "
                            + SharedConstants.getCurrentVersion().name()
                            + " \u00b7 TrueEarth " + own + " \u00b7 NeoForge " + neo, vw),
                    pad, height - pad / 2 - 12, 0xFF8D989F);
        }
    }

    /**
     * How long ago the world was last played, from the modification time of its
     * level.dat.
     *
     * @param folder the world folder
     * @return the elapsed time as text, or an empty string
     */
    private String lastPlayed(String folder) {
        try {
            Path dat = minecraft.getLevelSource().getBaseDir()
                    .resolve(folder).resolve("level.dat");
            long modified = Files.getLastModifiedTime(dat).toMillis();
            // Any failure, such as a missing level.dat, yields an empty string rather than
            // breaking the render.
            return WorldsScreen.ago(modified);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether the Atlas title page should take the place of the given screen:
     * only the vanilla title screen itself, by exact class, and only when enabled.
     *
     * @param screen whatever Minecraft wants to enter
     * @return {@code true} when Atlas replaces the page
     */
    static boolean replaces(Screen screen) {
        // Exact class match: subclasses of TitleScreen are never replaced.
        return screen != null && screen.getClass() == TitleScreen.class
                && RwConfig.get(RwConfig.Key.UI_TITLE);
    }
}
