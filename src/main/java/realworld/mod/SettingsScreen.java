/*
 * Builds a two-column settings screen: a left rail holding a back button, the vanilla option pages
 * that fit, and the mod's tabs, plus a content column showing one toggle row per config key of the
 * active tab. The live tab also gets a density switch and a ship-key box, and the data tab gets
 * cache size, clear and open-folder controls. Every state change (tab, scroll, language, density)
 * calls rebuildWidgets, which reruns init to rebuild the widgets and re-clamp scroll. The render
 * methods recompute the same layout numbers (navW, contentX, visible rows), so drawn panels line
 * up with the widgets. The active tab is static and survives reopening the screen, while scroll
 * and cacheInfo belong to each instance.
 */
package realworld.mod;

import com.mojang.blaze3d.Blaze3D;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.ChatOptionsScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/** Preferences studio layout with the shared atlas navigation rail. */
public final class SettingsScreen extends Screen {
    /** A settings tab: label, subtitle and the rows it shows, in order. */
    private record Tab(String label, String title, List<RwConfig.Key> keys) {}

    /**
     * Order matters: init and render single out tabs by position (1 is the live tab, 4 the data
     * tab), so reordering means updating those checks. The last tab has no keys; its content comes
     * from the cache block instead.
     */
    private static final List<Tab> TABS = List.of(
            new Tab("Affichage en jeu", "Ce que le HUD montre pendant que vous jouez.",
                    List.of(RwConfig.Key.HUD_PLACE, RwConfig.Key.HUD_COMPASS, RwConfig.Key.HUD_MINIMAP,
                            RwConfig.Key.HUD_COORDS, RwConfig.Key.HUD_REGION, RwConfig.Key.HUD_TOASTS,
                            RwConfig.Key.HUD_COMMUNE)),
            new Tab("Monde vivant", "Ce qui se passe en vrai, en ce moment, apparaît dans votre monde.",
                    List.of(RwConfig.Key.WORLD_WEATHER, RwConfig.Key.WORLD_SUN, RwConfig.Key.LIVE_TRAINS,
                            RwConfig.Key.LIVE_BUSES, RwConfig.Key.LIVE_CARS, RwConfig.Key.LIVE_SIGNALS,
                            RwConfig.Key.LIVE_PEDS, RwConfig.Key.LIVE_PLANES, RwConfig.Key.LIVE_SHIPS)),
            new Tab("Génération", "S'applique aux régions créées ensuite ; celles déjà visitées ne changent pas.",
                    List.of(RwConfig.Key.GEN_SIGNS, RwConfig.Key.GEN_FURNITURE, RwConfig.Key.GEN_INTERIORS,
                            RwConfig.Key.GEN_FIELDS, RwConfig.Key.GEN_SNOW, RwConfig.Key.GEN_PRELOAD,
                            RwConfig.Key.GEN_REPAIR)),
            new Tab("Menus du mod", "Les écrans du mod remplacent ceux du jeu.",
                    List.of(RwConfig.Key.UI_TITLE, RwConfig.Key.UI_PAUSE)),
            new Tab("Données et cache", "Données téléchargées, gardées sur votre disque.",
                    List.of()));
    /**
     * Static, so reopening the screen returns to the last chosen tab; always an index into TABS.
     */
    private static int tab = 0;

    /**
     * Toggle buttons are ROW_H - 1 tall, leaving a 1px gap where render draws the row divider.
     */
    private static final int ROW_H = 30;
    private static final int LIST_TOP = 50;

    private final Screen parent;
    /**
     * Null until the data tab is first built; it is then reused so the directory walk doesn't
     * rerun on every rebuild, and clearCache overwrites it.
     */
    private String cacheInfo = null;
    /** First visible row of the active tab (the read layout scrolls). */
    private int scroll = 0;

    public SettingsScreen(Screen parent) {
        super(Component.literal(Tr.t("Réglages")));
        this.parent = parent;
    }

    /** Width of the navigation rail in content coordinates. */
    private int navW() {
        // Clamped to 124..160: width 480 gives 120, raised to 124; width 800 gives 200, capped at
        // 160.
        return Math.max(124, Math.min(160, width / 4));
    }

    /** Left edge of the read content column, full-screen studio layout. */
    private int contentX() {
        // The margin is max(16, width/24); at width 800 this gives 160 + 33 = 193.
        return navW() + Math.max(16, width / 24);
    }

    private int contentW() {
        // Subtracts the same margin on the right, so the column is inset equally on both sides.
        return width - contentX() - Math.max(16, width / 24);
    }

    /** Vanilla option pages listed in the rail. */
    private List<Map.Entry<String, Supplier<Screen>>> gameScreens() {
        // Each supplier builds its screen only when clicked, with this screen as parent, so
        // leaving that page comes back here.
        Options o = minecraft.options;
        return List.of(
                Map.entry("Vidéo", () -> new VideoSettingsScreen(this, minecraft, o)),
                Map.entry("Audio", () -> new SoundOptionsScreen(this, o)),
                Map.entry("Commandes", () -> new ControlsScreen(this, o)),
                Map.entry("Langue", () -> new LanguageSelectScreen(this, o, minecraft.getLanguageManager())),
                Map.entry("Accessibilité", () -> new AccessibilityOptionsScreen(this, o)),
                Map.entry("Discussion", () -> new ChatOptionsScreen(this, o)),
                Map.entry("Toutes les options…", () -> new OptionsScreen(this, o)));
    }

    /** Rows to actually show: whatever fits in the upper half of the rail. */
    private int gameRows() {
        // 52 is the y of the first game button and 19 the row step (18 tall + 1 gap). Height 480
        // gives (240-52)/19 = 9, so all 7 show; height 240 gives 3 rows; a negative budget becomes
        // 0.
        int budget = (height / 2 - 52) / 19;
        return Math.min(gameScreens().size(), Math.max(0, budget));
    }

    @Override
    protected void init() {
        // Rail, top to bottom: back, vanilla settings, TrueEarth tabs.
        int nx = 8, nw = navW() - 16, y = 52;
        addRenderableWidget(AtlasButton.of(nx, 10, 22, 22, "", AtlasButton.Style.SECONDARY, this::onClose)
                .icon(Atlas.Icon.BACK));
        List<Map.Entry<String, Supplier<Screen>>> games = gameScreens();
        for (int i = 0; i < gameRows(); i++) {
            Map.Entry<String, Supplier<Screen>> e = games.get(i);
            addRenderableWidget(AtlasButton.of(nx, y, nw, 18, e.getKey(), AtlasButton.Style.TAB,
                    () -> minecraft.gui.setScreen(e.getValue().get())));
            y += 19;
        }
        // This 16px gap holds the "TrueEarth" heading that render draws at 52 + rows*19 + 4.
        y += 16;
        // Stops once a button would cross height - 4, so on short windows the lower tabs are not
        // shown.
        for (int i = 0; i < TABS.size() && y + 18 <= height - 4; i++, y += 19) {
            final int k = i;
            addRenderableWidget(AtlasButton.of(nx, y, nw, 18, TABS.get(i).label(), AtlasButton.Style.TAB,
                            () -> {
                                // Switching tab resets scroll to the top and rebuilds, so the
                                // content column lists the new tab's keys.
                                tab = k;
                                scroll = 0;
                                rebuildWidgets();
                            })
                    .selected(() -> tab == k));
        }

        // Content: one toggle row per key of the active tab, scrolled to what fits.
        int x = contentX() + 1, w = contentW() - 2, y2 = LIST_TOP + 1;
        List<RwConfig.Key> keys = TABS.get(tab).keys();
        // Rows that fit below the header, at least one: height 240 gives (240-34-50)/30 = 5.
        int visible = Math.max(1, (height - 34 - LIST_TOP) / ROW_H);
        // Clamps scroll into 0..keys-visible: 9 keys with 5 visible allow up to 4. When the keys
        // all fit, or the tab is empty, the upper bound is negative and the outer max yields 0.
        scroll = Math.max(0, Math.min(scroll, keys.size() - visible));
        // After the loop, y2 sits just below the last shown row; the ship-key box is placed from
        // it.
        for (int i = scroll; i < Math.min(keys.size(), scroll + visible); i++, y2 += ROW_H) {
            RwConfig.Key key = keys.get(i);
            addRenderableWidget(AtlasButton.of(x, y2, w, ROW_H - 1, key.label, AtlasButton.Style.TOGGLE,
                            () -> toggle(key))
                    .subtitle(key.help)
                    .selected(() -> RwConfig.get(key)));
        }

        // Language switch, top right of the content column; on the live tab it leaves room for density.
        String lang = LanguageScreen.current();
        String ll = lang.equals("fr") ? "Langue : Français" : "Language: English";
        int lw = Atlas.width(font, ll, Atlas.Weight.SEMI) + 20;
        // On the live tab, the language button shifts left by the density label width plus 28 (20
        // padding + 8 gap), so it doesn't overlap the density button.
        int lx = contentX() + contentW() - lw - (tab == 1
                ? Atlas.width(font, "Densité : normale", Atlas.Weight.SEMI) + 28 : 0);
        addRenderableWidget(AtlasButton.of(lx, 12, lw, 20, ll, AtlasButton.Style.SECONDARY,
                () -> {
                    LanguageScreen.choose(lang.equals("fr") ? "en" : "fr");
                    rebuildWidgets();
                }));

        // Live density switch, cycling basse -> normale -> haute -> basse.
        if (tab == 1) {
            // Read once per build; any stored value other than basse or haute is labelled normale.
            String d = RwConfig.str(RwConfig.DENSITY, "normale");
            String s = switch (d) {
                case "basse" -> "basse";
                case "haute" -> "haute";
                default -> "normale";
            };
            String label = "Densité : " + s;
            int bw = Atlas.width(font, label, Atlas.Weight.SEMI) + 20;
            addRenderableWidget(AtlasButton.of(contentX() + contentW() - bw, 12, bw, 20, label,
                    AtlasButton.Style.SECONDARY, () -> {
                        // Uses the d captured at build time, which stays current because each
                        // click rebuilds the button.
                        String next = switch (d) {
                            case "basse" -> "normale";
                            case "normale" -> "haute";
                            default -> "basse";
                        };
                        RwConfig.put(RwConfig.DENSITY, next);
                        rebuildWidgets();
                    }));
        }

        // Shown only when the list is scrolled to its end and there is room below the last row.
        if (tab == 1 && scroll + visible >= keys.size() && y2 + ROW_H < height - 20) {
            // y2 is LIST_TOP + 1 + visible*ROW_H, so +20 lands 6px inside the frame render draws
            // at +15. The 260-wide frame minus 16 leaves 8px insets, and the box is borderless
            // because that frame serves as its border.
            EditBox box = new EditBox(font, contentX() + 8, y2 + 20, Math.min(contentW(), 260) - 16, 12,
                    Component.literal(Tr.t("Clé aisstream.io")));
            box.setBordered(false);
            box.setMaxLength(120);
            box.setHint(Atlas.c("Clé aisstream.io pour les navires").copy().withColor(0xFF8D989F));
            box.setValue(RwConfig.str(RwConfig.AIS_KEY, ""));
            // Saves on every keystroke, trimmed of surrounding whitespace.
            box.setResponder(v -> RwConfig.put(RwConfig.AIS_KEY, v.trim()));
            addRenderableWidget(box);
        }

        if (tab == 4) {
            // Below the wrapped description and the size line drawn at LIST_TOP + 52.
            int by = LIST_TOP + 72;
            addRenderableWidget(AtlasButton.of(contentX(), by, 110, 22, "Vider le cache",
                    AtlasButton.Style.SECONDARY, this::clearCache));
            addRenderableWidget(AtlasButton.of(contentX() + 115, by, 120, 22, "Ouvrir le dossier",
                    AtlasButton.Style.GHOST, () -> Blaze3D.openPath(cacheDir())));
            // Computed only on the first build of the data tab; later rebuilds keep the cached
            // text.
            if (cacheInfo == null) cacheInfo = "Taille actuelle : " + humanSize(size(cacheDir()));
        }
    }

    /** Flips the flag and re-applies the runtime effect through existing paths; the
     *  gate on the affected code does the actual work. Cache-writing flags need no push. */
    private void toggle(RwConfig.Key key) {
        // Reads the current value and writes its inverse, so each click flips the flag once.
        boolean v = !RwConfig.get(key);
        RwConfig.set(key, v);
        // Generation flags reconfigure the server's engine.
        IntegratedServer server = minecraft.getSingleplayerServer();
        // Only keys whose id starts with "gen." reach the engine, and only when the overworld uses
        // EarthChunkGenerator; the reconfigure runs on the server thread.
        if (server != null && key.id.startsWith("gen.")
                && server.overworld().getChunkSource().getGenerator() instanceof EarthChunkGenerator gen) {
            server.execute(() -> EarthUpkeep.configure(gen.engine()));
        }
        // A server exists once the player is ingame (singleplayer runs it in-process).
        if (server != null && minecraft.player != null) {
            // Turning the sun off resets the time rate to 1 through a command whose output is
            // suppressed.
            if (key == RwConfig.Key.WORLD_SUN && !v) {
                server.execute(() -> server.getCommands().performPrefixedCommand(
                        server.createCommandSourceStack().withSuppressedOutput(), "time rate 1"));
            }
            if (key == RwConfig.Key.WORLD_SUN && v && EarthClient.active()) {
                // The position is converted on the client thread; the lambda captures the
                // resulting array for the server thread.
                double[] ll = EarthClient.latLon(minecraft.player.getX(), minecraft.player.getZ());
                server.execute(() -> EarthServer.syncSun(server, ll[0], ll[1]));
            }
            if (key == RwConfig.Key.WORLD_WEATHER && v && EarthClient.active()) {
                double[] ll = EarthClient.latLon(minecraft.player.getX(), minecraft.player.getZ());
                server.execute(() -> EarthServer.syncWeather(server, ll[0], ll[1]));
            }
        }
    }

    private static Path cacheDir() {
        return Path.of(System.getProperty("user.home"), ".realworldmc", "cache");
    }

    private static long size(Path dir) {
        // A missing cache directory counts as size 0.
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            // A file that can't be measured counts as 0, while a failure of the walk itself makes
            // the whole total 0.
            return s.filter(Files::isRegularFile).mapToLong(p -> {
                try {
                    return Files.size(p);
                } catch (IOException e) {
                    return 0L;
                }
            }).sum();
        } catch (IOException | UncheckedIOException e) {
            return 0;
        }
    }

    private static String humanSize(long b) {
        // Above 1 GiB the size is shown in Go with one decimal (1.5 GiB gives "1,5 Go" in the
        // French locale); otherwise it is shown in whole Mo (500 MiB gives "500 Mo").
        return b > 1 << 30
                ? String.format(Locale.FRANCE, "%.1f Go", b / (1024.0 * 1024 * 1024))
                : String.format(Locale.FRANCE, "%.0f Mo", b / (1024.0 * 1024));
    }

    private void clearCache() {
        Path dir = cacheDir();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order puts each child path before its parent directory, so directories
                // are already emptied when they are deleted. The cache root itself is kept, and
                // each failed delete is skipped.
                s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir))
                        .forEach(p -> {
                            try {
                                Files.delete(p);
                            } catch (IOException ignored) {
                            }
                        });
            } catch (IOException | UncheckedIOException ignored) {
            }
        }
        // Re-measured after deleting, so any files that failed to delete still show in the size;
        // render reads this field every frame, so no rebuild is needed.
        cacheInfo = "Cache vidé. Taille actuelle : " + humanSize(size(dir));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // A wheel-up (positive sy) moves one row toward the top; the value may leave range here
        // because init clamps it during the rebuild.
        scroll -= (int) Math.signum(sy);
        rebuildWidgets();
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Nearly opaque (alpha F2) over a running world, fully opaque on the menus.
        g.fill(0, 0, width, height, minecraft.level != null ? 0xF20F1316 : 0xFF0F1316);
        // Rail background and its divider line.
        g.fill(0, 0, navW(), height, 0xFF181D21);
        g.fill(navW(), 0, navW() + 1, height, 0xFF2C343A);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        Atlas.big(g, font, "Réglages", 36, 14, 0xFFEEF2F4, 1.4f);
        Atlas.text(g, font, "Jeu", 14, 41, 0xFF8D989F, Atlas.Weight.SEMI);
        // Mirrors init's rail layout, so the heading falls in the 16px gap above the mod tabs.
        int gy = 52 + gameRows() * 19 + 4;
        if (gy + 10 < height) Atlas.text(g, font, "TrueEarth", 14, gy, 0xFF8D989F, Atlas.Weight.SEMI);
        int x = contentX(), w = contentW();
        Tab t = TABS.get(tab);
        Atlas.big(g, font, t.label(), x, 12, 0xFFEEF2F4, 1.4f);
        Atlas.text(g, font, Atlas.fit(font, t.title(), w), x, 30, 0xFFAEB8BF);

        List<RwConfig.Key> keys = t.keys();
        if (!keys.isEmpty()) {
            // Capped by the keys left after scroll, so the panel shrinks to the rows actually
            // built, matching init's loop bound.
            int visible = Math.min(keys.size() - scroll, Math.max(1, (height - 34 - LIST_TOP) / ROW_H));
            // The extra pixel includes the bottom edge of the last row.
            Atlas.panel(g, x, LIST_TOP, w, visible * ROW_H + 1);
            // Dividers at multiples of ROW_H fill the 1px gaps between buttons, which start at
            // LIST_TOP + 1.
            for (int i = 1; i < visible; i++)
                g.fill(x + 1, LIST_TOP + i * ROW_H, x + w - 1, LIST_TOP + i * ROW_H + 1, 0xFF2C343A);
            // Frame for the ship-key box, drawn under the same end-of-list condition init uses.
            if (tab == 1 && scroll + visible >= keys.size()) {
                int by = LIST_TOP + visible * ROW_H + 15;
                if (by + 22 < height - 20)
                    Atlas.box(g, x, by, Math.min(w, 260), 20, 0xFF0F1316, 0xFF3A444B);
            }
        }
        if (tab == 4) {
            // The wrapped text starts at LIST_TOP + 4; the size line at +52 and init's buttons at
            // +72 sit below it.
            Atlas.wrap(g, font, "OpenStreetMap, altitude, IGN et recherches de lieux sont gardés dans "
                            + cacheDir() + " pour accélérer les régions déjà visitées et ménager les serveurs publics.",
                    x, LIST_TOP + 4, w, 0xFFC9D2D8);
            Atlas.text(g, font, cacheInfo == null ? "" : cacheInfo, x, LIST_TOP + 52, 0xFF7FD3C0);
            Atlas.text(g, font, Atlas.fit(font, "Client : TrueEarth/0.1 (prototype; generateur de mondes Minecraft a partir d'OSM)", w),
                    x, height - 16, 0xFF8D989F);
        }
        if (tab == 1) {
            Atlas.text(g, font, Atlas.fit(font, "/train, /monter et /transports : prendre un train, monter dans un véhicule, état des flux.", w),
                    x, height - 16, 0xFF8D989F);
        }

        // Widgets are drawn last, on top of the text and panels.
        super.extractRenderState(g, mouseX, mouseY, a);
    }
}
