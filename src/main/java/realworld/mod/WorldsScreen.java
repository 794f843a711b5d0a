/*
 * Lists every saved world, newest played first, with filter chips by kind, a name search, a
 * scrollable page of rows, and footer actions to play, edit, delete or open the vanilla selection
 * screen. The constructor starts an asynchronous summary load. Its callback classifies each world
 * from its folder, stores the sorted list, selects the first world if none is selected, and
 * rebuilds the widgets. init() rebuilds every widget from the shared state (filter, query,
 * selected, scroll) after each change. It records where each visible row sits so
 * extractRenderState can draw thumbnails over those rows. Icon textures are created lazily, cached
 * by level id, and closed in removed().
 */
package realworld.mod;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/**
 * « Mes mondes » — la liste des sauvegardes.
 *
 * <p><b>Toutes</b> les sauvegardes sont listées (zones, Terre entière
 * <i>et</i> Minecraft vanilla mélangés, classés par dernier joué).
 * Le filtre s'applique seulement si un type est choisi — jamais par défaut.
 */
public final class WorldsScreen extends Screen {
    /** Ce que l'on choisit de montrer — jamais imposé par défaut. */
    private enum Kind {
        /**
         * ALL disables filtering; the other three match the values kindOf returns.
         */
        ALL("Tous"), EARTH("Terre entière"), ZONE("Zones"), VANILLA("Minecraft");

        /**
         * Shown on the chip, followed by the count of matching worlds.
         */
        final String label;

        Kind(String label) { this.label = label; }
    }

    private final Screen parent;
    /**
     * Replaced as a whole by the load callback; stays empty until the load finishes.
     */
    private List<LevelSummary> all = List.of();
    /**
     * Filled inside the load callback before all is assigned, so the worlds being listed already
     * have a kind when drawn.
     */
    private final Map<String, Kind> kinds = new HashMap<>();
    /**
     * Textures are created on first draw of a row and closed when the screen is removed.
     */
    private final Map<String, FaviconTexture> icons = new HashMap<>();
    /**
     * Stays true until the load callback runs or starting the load throws.
     */
    private boolean loading = true;
    /** La classe retenue — mémorisée pour la session. */
    private static Kind filter = Kind.ALL;
    /** Le texte cherché. */
    private String query = "";
    /** Le monde surligné — un clic le choisit, un second rapide le lance. */
    private String selected;
    /**
     * Index in visible of the first row shown; init clamps it, so callers may push it out of
     * range.
     */
    private int scroll;
    /**
     * Time in milliseconds of the last single click, used by pick to detect a double click.
     */
    private long lastClick;
    private EditBox search;
    /** Garde le focus sur la recherche : chaque frappe reconstruit les widgets. */
    private boolean searchFocused;
    /** x, y et index dans « visible » de chaque ligne rendue. */
    private final List<int[]> rows = new ArrayList<>();
    /**
     * Filtered snapshot from the last init; the int index stored in each rows entry points into
     * this list.
     */
    private List<LevelSummary> visible = List.of();

    public WorldsScreen(Screen parent) {
        super(Component.literal(Tr.t("Mes mondes")));
        this.parent = parent;
        // Loading starts in the constructor, so the list may still be empty when init first runs.
        load();
    }

    private void load() {
        loading = true;
        try {
            LevelStorageSource src = Minecraft.getInstance().getLevelSource();
            // thenAcceptAsync with the Minecraft instance as executor runs the callback on the
            // client thread, where rebuilding widgets is allowed.
            src.loadLevelSummaries(src.findLevelCandidates())
                    .thenAcceptAsync(list -> {
                        List<LevelSummary> sorted = new ArrayList<>(list);
                        // Descending by last-played time: timestamps 300, 100 and 200 come out as
                        // 300, 200, 100.
                        sorted.sort(Comparator.comparingLong(LevelSummary::getLastPlayed).reversed());
                        for (LevelSummary s : sorted) {
                            kinds.put(s.getLevelId(), kindOf(src.getBaseDir().resolve(s.getLevelId())));
                        }
                        all = sorted;
                        loading = false;
                        // An existing selection is kept; after a delete it is null, so the most
                        // recently played world becomes selected.
                        if (selected == null && !sorted.isEmpty()) {
                            selected = sorted.get(0).getLevelId();
                        }
                        rebuildWidgets();
                    }, Minecraft.getInstance());
        } catch (Exception e) {
            // If the load cannot even start, the empty-list message appears instead of the loading
            // text forever.
            loading = false;
            all = List.of();
        }
    }

    /** Trois types, reconnus sur disque. */
    private static Kind kindOf(Path dir) {
        // Checks run in order: a realworldmc dimension folder, then the earth generator id inside
        // the world-gen settings, then CREDITS.txt. Anything else is vanilla. Read errors fall
        // through to the later checks.
        if (Files.isDirectory(dir.resolve("dimensions").resolve("realworldmc"))) {
            return Kind.EARTH;
        }
        Path gen = dir.resolve("data").resolve("minecraft").resolve("world_gen_settings.dat");
        if (Files.isRegularFile(gen)) {
            try (InputStream in = new GZIPInputStream(Files.newInputStream(gen))) {
                // The file is gzip-compressed binary data. ISO-8859-1 maps each byte to one char,
                // so a plain substring search finds the id bytes.
                if (new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)
                        .contains("realworldmc:earth")) {
                    return Kind.EARTH;
                }
            } catch (Exception ignored) { } // NOSONAR — reconnaissance best-effort
        }
        return Files.exists(dir.resolve("CREDITS.txt")) ? Kind.ZONE : Kind.VANILLA;
    }

    /**
     * Kind filter and name query both apply. An empty query matches every name; otherwise matching
     * is a case-insensitive substring test, so "par" matches "Paris Nord".
     */
    private List<LevelSummary> filtered() {
        String q = query.toLowerCase(Locale.ROOT);
        List<LevelSummary> out = new ArrayList<>();
        for (LevelSummary s : all) {
            // A world with no entry in kinds never matches a specific kind.
            if (filter != Kind.ALL && kinds.get(s.getLevelId()) != filter) continue;
            if (!q.isEmpty() && !s.getLevelName().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(s);
        }
        return out;
    }

    /**
     * Searches all rather than visible, so the selection survives a filter that hides it; returns
     * null when nothing matches.
     */
    private LevelSummary current() {
        for (LevelSummary s : all) {
            if (s.getLevelId().equals(selected)) return s;
        }
        return null;
    }

    /** Marge du contenu, proportionnelle à la largeur. */
    private int pad() {
        // Width 432 gives 24; below width 288 the 16-pixel floor applies.
        return Math.max(16, width / 18);
    }

    // ───────────────────────── Construction ─────────────────────────

    @Override
    protected void init() {
        int pad = pad();
        int y = 14;

        addRenderableWidget(AtlasButton.of(pad, y, 22, 22, "", AtlasButton.Style.SECONDARY, this::onClose)
                .icon(Atlas.Icon.BACK));

        // Créations — à droite.
        int bw = 96;
        addRenderableWidget(AtlasButton.of(width - pad - bw, y, bw, 22, "Monde réel",
                AtlasButton.Style.PRIMARY, () -> {
                    // Switches the shared map state to whole-earth mode before opening the map
                    // screen.
                    MapScreen.STATE.earth = true;
                    minecraft.gui.setScreen(new MapScreen(this));
                }).icon(Atlas.Icon.PLUS));
        // The close callback returns to this screen once world creation is abandoned.
        addRenderableWidget(AtlasButton.of(width - pad - bw - 5 - 104, y, 104, 22, "Monde classique",
                AtlasButton.Style.SECONDARY,
                () -> CreateWorldScreen.openFresh(minecraft, () -> minecraft.gui.setScreen(this)))
                .icon(Atlas.Icon.PLUS).iconColor(0xFFAEB8BF));

        // Recherche par nom, si la place le permet.
        int sw = Math.min(150, width - 2 * pad - 2 * bw - 140);
        // The field only appears when the space left of the create buttons reaches 80. At width
        // 480, pad is 26, so the space is 480 - 52 - 192 - 140 = 96, and the field is shown.
        if (sw >= 80) {
            // The field sits left of the two create buttons. Sixteen pixels at its left are kept
            // for the magnifier drawn in extractRenderState.
            search = new EditBox(font, width - pad - bw - 5 - 104 - 8 - sw + 16, y + 7, sw - 20, 12,
                    Component.literal(Tr.t("Rechercher un monde")));
            search.setBordered(false);
            search.setHint(Atlas.c("Rechercher un monde").copy().withColor(0xFF8D989F));
            // The box is recreated on every rebuild, so the current query must be put back.
            search.setValue(query);
            search.setResponder(v -> {
                query = v;
                scroll = 0;
                // Set so the recreated box takes focus again after the rebuild this keystroke
                // triggers.
                searchFocused = true;
                rebuildWidgets();
            });
            addRenderableWidget(search);
            if (searchFocused) setFocused(search);
        } else {
            search = null;
        }

        // Filtres — par type, façon chips.
        int cx = pad;
        y = 44;
        for (Kind k : Kind.values()) {
            // Counts come from all and ignore the search query.
            long n = k == Kind.ALL ? all.size()
                    : all.stream().filter(s -> kinds.get(s.getLevelId()) == k).count();
            String label = k.label + " (" + n + ")";
            int w = Atlas.width(font, label, Atlas.Weight.SEMI) + 16;
            addRenderableWidget(AtlasButton.of(cx, y, w, 16, label, AtlasButton.Style.CHIP, () -> {
                filter = k;
                scroll = 0;
                rebuildWidgets();
            }).selected(() -> filter == k));
            cx += w + 4;
        }

        // Liste — une page de lignes, défilable à la molette.
        visible = filtered();
        rows.clear();
        int listTop = 68;
        int rowH = 36;
        int gap = 4;
        int bottom = height - 44;
        // Rows are 36 high plus a 4 gap. At height 300 the list spans 68 to 256, giving (188 / 40)
        // = 4 rows, and never fewer than 1.
        int perPage = Math.max(1, (bottom - listTop) / (rowH + gap));
        // Clamps scroll to the range 0 to size minus perPage. With 10 worlds and 4 per page the
        // maximum is 6; with fewer worlds than perPage the bound goes negative and the outer max
        // gives 0.
        scroll = Math.max(0, Math.min(scroll, visible.size() - perPage));

        for (int i = scroll; i < Math.min(visible.size(), scroll + perPage); i++) {
            LevelSummary s = visible.get(i);
            int ry = listTop + (i - scroll) * (rowH + gap);
            String id = s.getLevelId();
            AtlasButton row = AtlasButton.of(pad, ry, width - 2 * pad, rowH, s.getLevelName(),
                    AtlasButton.Style.ROW, () -> pick(id))
                    .subtitle(subtitle(s))
                    .hint(ago(s.getLastPlayed()))
                    .inset(66)
                    .selected(() -> id.equals(selected));
            addRenderableWidget(row);
            // Position plus index into visible, read back by extractRenderState to place
            // thumbnails.
            rows.add(new int[] { pad, ry, i });
        }

        // Actions — ce qui s'applique au surligné.
        LevelSummary cur = current();
        int fy = height - 32;
        int fx = width - pad;
        AtlasButton play = AtlasButton.of(fx - 80, fy, 80, 24, "Jouer", AtlasButton.Style.PRIMARY,
                () -> play(current())).icon(Atlas.Icon.PLAY);
        // Play, edit and delete are disabled without a selection, and each also follows the
        // summary's own permission.
        play.active = cur != null && cur.primaryActionActive();
        addRenderableWidget(play);
        // Each step moves left by the button just placed plus a 5-pixel gap.
        fx -= 85;
        AtlasButton more = AtlasButton.of(fx - 104, fy, 104, 24, "Plus d'options…", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new SelectWorldScreen(this)));
        addRenderableWidget(more);
        fx -= 109;
        AtlasButton edit = AtlasButton.of(fx - 70, fy, 70, 24, "Modifier", AtlasButton.Style.SECONDARY, this::edit);
        edit.active = cur != null && cur.canEdit();
        addRenderableWidget(edit);
        fx -= 75;
        AtlasButton del = AtlasButton.of(fx - 74, fy, 74, 24, "Supprimer", AtlasButton.Style.DANGER, this::delete);
        del.active = cur != null && cur.canDelete();
        addRenderableWidget(del);
    }

    /** La phrase sous le nom : type, mode de jeu et verrou éventuel. */
    private String subtitle(LevelSummary s) {
        // An unclassified world is labelled as vanilla.
        Kind k = kinds.getOrDefault(s.getLevelId(), Kind.VANILLA);
        String type = switch (k) {
            case EARTH -> "Terre entière";
            case ZONE -> "Zone réelle";
            default -> "Minecraft";
        };
        // Hardcore replaces the game mode word.
        String mode = s.isHardcore() ? "extrême" : switch (s.getGameMode()) {
            case CREATIVE -> "créatif";
            case SURVIVAL -> "survie";
            case ADVENTURE -> "aventure";
            case SPECTATOR -> "spectateur";
        };
        // For example "Zone réelle · survie · déjà ouvert" for a locked survival zone.
        return type + " · " + mode + (s.isLocked() ? " · déjà ouvert" : "");
    }

    /** « Hier, 20 h 31 » plutôt qu'une date en chiffres. */
    static String ago(long t) {
        // A non-positive timestamp gives an empty hint.
        if (t <= 0) return "";
        ZonedDateTime d = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault());
        LocalDate today = LocalDate.now();
        // Counts calendar days in the system zone, so a world played at 23:59 the previous day
        // yields 1 (Hier) even minutes later.
        long days = ChronoUnit.DAYS.between(d.toLocalDate(), today);
        if (days == 0) return String.format(Locale.FRANCE, "Aujourd'hui, %d h %02d",
                d.getHour(), d.getMinute());
        if (days == 1) return String.format(Locale.FRANCE, "Hier, %d h %02d",
                d.getHour(), d.getMinute());
        if (days < 7) return "Il y a " + days + " jours";
        // A week or older shows the day number and full French month name.
        return "Le " + d.format(DateTimeFormatter.ofPattern("d MMMM", Locale.FRANCE));
    }

    // ───────────────────────────── Actions ─────────────────────────────

    private void pick(String id) {
        long now = System.currentTimeMillis();
        // A second click on the same row within 350 ms plays it: clicks at 1000 and 1200 ms differ
        // by 200 and launch the world.
        if (id.equals(selected) && now - lastClick < 350) {
            play(current());
            return;
        }
        lastClick = now;
        selected = id;
        rebuildWidgets();
    }

    /** Lance le monde via la voie d'origine de Minecraft. */
    private void play(LevelSummary s) {
        if (s == null || !s.primaryActionActive()) return;
        // The vanilla open-world flow returns here if opening is cancelled or fails.
        minecraft.createWorldOpenFlows().openWorld(s.getLevelId(), () -> minecraft.gui.setScreen(this));
    }

    private void delete() {
        LevelSummary s = current();
        if (s == null) return;
        // Either answer returns to this screen. A confirmed delete closes the storage access
        // through try-with-resources, logs any error, then reloads the list.
        minecraft.gui.setScreen(new ConfirmScreen(ok -> {
            if (ok) {
                try (LevelStorageSource.LevelStorageAccess access =
                             minecraft.getLevelSource().createAccess(s.getLevelId())) {
                    access.deleteLevel();
                } catch (Exception e) {
                    RealWorldMod.LOGGER.error("Suppression du monde {}", s.getLevelId(), e);
                }
                // Cleared so the reload selects the first remaining world.
                selected = null;
                load();
            }
            minecraft.gui.setScreen(this);
        }, Component.literal(Tr.t("Supprimer « " + s.getLevelName() + " » ?")),
                Component.literal(Tr.t("Le monde sera effacé définitivement, sans retour possible.")),
                Component.literal(Tr.t("Supprimer")), Component.literal(Tr.t("Annuler"))));
    }

    private void edit() {
        LevelSummary s = current();
        if (s == null) return;
        try {
            // Not in try-with-resources because the edit screen keeps using the access; it is
            // closed in the done callback.
            LevelStorageSource.LevelStorageAccess access =
                    minecraft.getLevelSource().validateAndCreateAccess(s.getLevelId());
            minecraft.gui.setScreen(EditWorldScreen.create(minecraft, access, done -> {
                access.safeClose();
                load();
                minecraft.gui.setScreen(this);
            }));
        } catch (Exception e) {
            RealWorldMod.LOGGER.error("Modification du monde {}", s.getLevelId(), e);
            // If access cannot be validated, the vanilla selection screen is shown instead.
            minecraft.gui.setScreen(new SelectWorldScreen(this));
        }
    }

    private FaviconTexture icon(LevelSummary s) {
        // One texture per level id. A missing or unreadable icon file leaves the texture cleared,
        // and the row shows a placeholder.
        return icons.computeIfAbsent(s.getLevelId(), id -> {
            FaviconTexture t = FaviconTexture.forWorld(minecraft.getTextureManager(), id);
            Path p = s.getIcon();
            if (p != null && Files.isRegularFile(p)) {
                try (InputStream in = Files.newInputStream(p)) {
                    t.upload(NativeImage.read(in));
                } catch (Exception e) {
                    t.clear();
                }
            } else {
                t.clear();
            }
            return t;
        });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One row per wheel notch whatever the magnitude. Scrolling up (positive scrollY) moves
        // toward the top, and init clamps the result.
        scroll -= (int) Math.signum(scrollY);
        rebuildWidgets();
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // Also runs when this screen opens a child screen; on return the cache is refilled lazily.
        icons.values().forEach(FaviconTexture::close);
        icons.clear();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF0F1316);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int pad = pad();
        Atlas.big(g, font, "Mes mondes", pad + 30, 18, 0xFFEEF2F4, 1.5f);

        // La loupe dans le champ de recherche.
        if (search != null) {
            // Draws the frame behind the borderless EditBox; the border turns amber while it has
            // focus.
            Atlas.box(g, search.getX() - 16, 14, search.getWidth() + 20, 22, 0xFF181D21,
                    search.isFocused() ? 0xFFF2B33D : 0xFF2C343A);
            Atlas.icon(g, Atlas.Icon.SEARCH, search.getX() - 12, 21, 0xFFAEB8BF);
        }

        // Widgets are drawn here, so thumbnails drawn afterwards lie on top of the row buttons.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // La vignette de chaque ligne, par-dessus le widget.
        for (int[] r : rows) {
            // Valid because rows and visible are rebuilt together in init.
            LevelSummary s = visible.get(r[2]);
            int x = r[0] + 6;
            int y = r[1] + 4;
            FaviconTexture t = icon(s);
            Atlas.box(g, x, y, 54, 28, 0xFF243038, 0);
            // The icon file is checked again each frame to choose between the texture and a
            // placeholder.
            if (s.getIcon() != null && Files.isRegularFile(s.getIcon())) {
                // Draws the whole 64×64 image scaled to 28×28, centred in the 54-wide box: (54 -
                // 28) / 2 = 13.
                g.blit(RenderPipelines.GUI_TEXTURED, t.textureLocation(),
                        x + 13, y, 0.0f, 0.0f, 28, 28, 64, 64, 64, 64);
            } else {
                // Whole-earth worlds get a globe placeholder; all others get a map.
                Atlas.icon(g, kinds.get(s.getLevelId()) == Kind.EARTH ? Atlas.Icon.GLOBE : Atlas.Icon.MAP,
                        x + 23, y + 10, 0xFF5E6E78);
            }
        }

        if (loading) {
            Atlas.text(g, font, "Chargement des mondes…", pad, 72, 0xFFAEB8BF);
        } else if (visible.isEmpty()) {
            Atlas.text(g, font, all.isEmpty()
                    ? "Aucun monde pour l'instant : créez-en un avec les boutons en haut."
                    : "Aucun monde ne correspond.", pad, 72, 0xFFAEB8BF);
        }

        // Pied — le nom du surligné, en clair, au-dessus des actions.
        g.fill(pad, height - 40, width - pad, height - 39, 0xFF2C343A);
        LevelSummary cur = current();
        // The selected name is drawn only if more than 60 pixels remain beside the action buttons,
        // and it is truncated to fit.
        int room = width - 2 * pad - 418;
        if (cur != null && room > 60) {
            Atlas.text(g, font, Atlas.fit(font, cur.getLevelName(), room, Atlas.Weight.BOLD),
                    pad, height - 24, 0xFFEEF2F4, Atlas.Weight.BOLD);
        }
    }
}
