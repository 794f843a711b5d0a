/*
 * Shows a custom pause screen: a column of navigation buttons and, on screens at least 440 wide
 * with a player present, a card with the current place and three actions. Every position comes
 * from the small layout helpers, which read only width and height, so init and extractRenderState
 * line up without sharing state. The card actions use here() to turn the player's X/Z into
 * latitude and longitude. copy and favorite set feedback, which the render pass prints under the
 * card.
 */
package realworld.mod;

import com.mojang.blaze3d.Blaze3D;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/**
 * Menu pause « Atlas ». Colonne de navigation (Reprendre, Voyager, Carnet, Progrès · Statistiques,
 * Réglages · Autres…, Sauvegarder et quitter) ; et, sur les écrans larges, le lieu courant (commune,
 * route, coordonnées) avec ses actions (favori, copier, OpenStreetMap). Le bouton « Autres… » ouvre le
 * menu pause vanilla.
 */
public final class AtlasPauseScreen extends Screen {

    /**
     * Message shown below the location card; null draws nothing, and nothing in this class clears
     * it, so the last message stays while the screen is open.
     */
    private String feedback = null;

    public AtlasPauseScreen() { super(Component.literal(Tr.t("Pause"))); }

    /**
     * Below 440 the card is dropped and the button column is centred instead of left-aligned.
     */
    private boolean wide() { return width >= 440; }
    private int pad() { return Math.max(16, width / 18); }
    /**
     * Example at width 480: pad = max(16, 26) = 26, colW = min(200, 172) = 172, left = 26, cardX =
     * 26 + 172 + 26 = 224, cardW = 480 - 26 - 224 = 230.
     */
    private int colW() { return wide() ? Math.min(200, (int) (width * 0.36)) : Math.min(220, width - 2 * pad()); }
    private int left() { return wide() ? pad() : (width - colW()) / 2; }
    private int top() { return Math.max(12, height / 2 - 100); }
    private int cardX() { return left() + colW() + Math.max(20, pad()); }
    private int cardW() { return width - pad() - cardX(); }

    @Override
    protected void init() {
        // Buttons start 28 below top(), leaving room for the title that extractRenderState draws
        // at top().
        int x = left(), w = colW(), y = top() + 28, gap = 5;
        addRenderableWidget(AtlasButton.of(x, y, w, 28, "Reprendre", AtlasButton.Style.PRIMARY,
                () -> minecraft.gui.setScreen(null)));
        y += 28 + gap;
        addRenderableWidget(AtlasButton.of(x, y, w, 24, "Voyager", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new TravelScreen(this)))
                .icon(Atlas.Icon.MAP).iconColor(-5326657).keyHint(RealWorldClient.TRAVEL.getTranslatedKeyMessage().getString()));
        y += 24 + gap;
        addRenderableWidget(AtlasButton.of(x, y, w, 24, "Carnet de lieux", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new NotebookScreen(this)))
                .icon(Atlas.Icon.BOOK).iconColor(-5326657).keyHint(RealWorldClient.NOTEBOOK.getTranslatedKeyMessage().getString()));
        y += 24 + gap;
        // The right button of each pair gets w - half - gap, so odd widths still fill the column:
        // with w = 172, half = 83 and the right button is 84.
        int half = (w - gap) / 2;
        addRenderableWidget(AtlasButton.of(x, y, half, 24, "Progrès", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new AdvancementsScreen(
                        minecraft.player.connection.getAdvancements(), this))));
        addRenderableWidget(AtlasButton.of(x + half + gap, y, w - half - gap, 24, "Statistiques", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new StatsScreen(this, minecraft.player.getStats()))));
        y += 24 + gap;
        addRenderableWidget(AtlasButton.of(x, y, half, 24, "Réglages", AtlasButton.Style.SECONDARY,
                () -> minecraft.gui.setScreen(new SettingsScreen(this))));
        addRenderableWidget(AtlasButton.of(x + half + gap, y, w - half - gap, 24, "Autres…", AtlasButton.Style.SECONDARY,
                () -> { RealWorldClient.vanillaPauseOnce = true; minecraft.gui.setScreen(new PauseScreen(true)); }));
        y += 24 + gap + 6;
        // The label depends on whether the server is local; the disconnect runs as the callback
        // passed to draftReportHandled.
        addRenderableWidget(AtlasButton.of(x, y, w, 24, minecraft.isLocalServer() ? "Sauvegarder et quitter" : "Se déconnecter",
                AtlasButton.Style.DANGER, () -> minecraft.getReportingContext().draftReportHandled(minecraft, this,
                        () -> minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE), true)));

        // cy sits 104 below the card's top edge (top() + 28), so the 22-high buttons end at 126,
        // inside the 136-high panel.
        if (wide() && minecraft.player != null) {
            int cx = cardX(), cy = top() + 28 + 104;
            int b1 = Atlas.width(font, "Ajouter aux favoris", Atlas.Weight.SEMI) + 18;
            int b2 = Atlas.width(font, "Copier les coordonnées", Atlas.Weight.SEMI) + 18;
            int b3 = Atlas.width(font, "OpenStreetMap", Atlas.Weight.SEMI) + 18;
            boolean fav = isFav();
            addRenderableWidget(AtlasButton.of(cx + 14, cy, b1, 22, fav ? "Retirer des favoris" : "Ajouter aux favoris",
                    AtlasButton.Style.GHOST, this::favorite));
            // Each extra button is added only if the whole row up to it fits inside the card with
            // a 14-pixel margin; the OpenStreetMap button needs the copy button's width counted
            // too.
            if (14 + b1 + 5 + b2 <= cardW() - 14)
                addRenderableWidget(AtlasButton.of(cx + 14 + b1 + 5, cy, b2, 22, "Copier les coordonnées",
                        AtlasButton.Style.GHOST, this::copy));
            if (14 + b1 + 5 + b2 + 5 + b3 <= cardW() - 14)
                addRenderableWidget(AtlasButton.of(cx + 14 + b1 + 5 + b2 + 5, cy, b3, 22, "OpenStreetMap",
                        AtlasButton.Style.GHOST, this::openOsm));
        }
    }

    /**
     * Returns null when there is no player, and every caller returns early in that case.
     */
    private double[] here() {
        return minecraft.player == null ? null
                : EarthClient.latLon(minecraft.player.getX(), minecraft.player.getZ());
    }

    private boolean isFav() {
        double[] ll = here();
        return ll != null && RwConfig.isFavorite(ll[0], ll[1]);
    }

    private void openOsm() {
        double[] ll = here();
        if (ll == null) return;
        // Locale.ROOT keeps a dot as the decimal separator, so the coordinates stay valid in the
        // URI.
        Blaze3D.openUri(java.net.URI.create(String.format(java.util.Locale.ROOT,
                "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=18/%.6f/%.6f",
                ll[0], ll[1], ll[0], ll[1])));
    }

    private void copy() {
        double[] ll = here();
        if (ll == null) return;
        minecraft.keyboardHandler.setClipboard(
                String.format(java.util.Locale.ROOT, "%.6f, %.6f", ll[0], ll[1]));
        feedback = "Coordonnées copiées";
    }

    private void favorite() {
        double[] ll = here();
        if (ll == null) return;
        EarthClient.Location loc = EarthClient.location();
        // Name preference: "road, commune" (or just the road), then the commune alone, then
        // formatted coordinates when there is no location or both fields are empty.
        String name = loc == null ? Atlas.coords(ll[0], ll[1])
                : !loc.road().isEmpty() ? loc.road() + (loc.commune().isEmpty() ? "" : ", " + loc.commune())
                : loc.commune();
        if (name.isEmpty()) name = Atlas.coords(ll[0], ll[1]);
        boolean on = RwConfig.toggleFavorite(new RwConfig.Place(name,
                loc == null ? "" : loc.county(), ll[0], ll[1]));
        feedback = on ? "Ajouté aux favoris" : "Retiré des favoris";
        // Rebuilding the widgets runs init again, so the favourite button's label follows the new
        // state from isFav().
        rebuildWidgets();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Translucent dark fill over the whole screen.
        g.fill(0, 0, width, height, 0xCC0A0D0F);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int x = left(), y = top();
        Atlas.big(g, font, "Jeu en pause", x, y, -1117452, 1.6f);

        if (wide() && minecraft.player != null) {
            int cx = cardX(), cw = cardW(), cy = y + 28;
            Atlas.panel(g, cx, cy, cw, 136);
            Atlas.kicker(g, font, "Vous êtes ici", cx + 14, cy + 12, -5326657);
            double[] ll = here();
            EarthClient.Location loc = EarthClient.location();
            // Without a road the commune becomes the title and the county moves to the subtitle.
            String title = loc == null ? "Localisation…" : !loc.road().isEmpty() ? loc.road() : loc.commune();
            String sub = loc == null ? "" : loc.road().isEmpty() ? loc.county() :
                    loc.commune() + (loc.county().isEmpty() ? "" : ", " + loc.county());
            // The title is drawn at 1.4× scale, so the fit width is divided by 1.4: with cw = 230
            // that gives (202 / 1.4) = 144.
            Atlas.big(g, font, Atlas.fit(font, title, (int) ((cw - 28) / 1.4), Atlas.Weight.BOLD),
                    cx + 14, cy + 28, -1117452, 1.4f);
            Atlas.text(g, font, Atlas.fit(font, sub, cw - 28), cx + 14, cy + 44, -5326657);

            // trois colonnes : coordonnées · altitude · parcouru
            int colw = (cw - 28) / 3, vy = cy + 64;
            // Each row is a label and its value; coordinates use the French locale here for
            // display, unlike the root locale used for copying and links.
            String[][] d = {
                    {"Coordonnées", ll == null ? "" :
                            String.format(java.util.Locale.FRANCE, "%.4f, %.4f", ll[0], ll[1])},
                    {"Altitude réelle", Math.round(EarthClient.altitude(minecraft.player.getY())) + " m"},
                    {"Parcouru", Atlas.distance(EarthClient.traveledM) + " · " + EarthClient.communes.size() + " communes"}
            };
            // The three rows share the inner card width equally: with cw = 230 each column is 202
            // / 3 = 67 wide, and values are cut to 61.
            for (int i = 0; i < 3; i++) {
                int dx = cx + 14 + i * colw;
                Atlas.text(g, font, d[i][0], dx, vy, -7497569);
                Atlas.text(g, font, Atlas.fit(font, d[i][1], colw - 6, Atlas.Weight.SEMI),
                        dx, vy + 12, -1117452, Atlas.Weight.SEMI);
            }
            // Drawn at cy + 144, just under the 136-high panel.
            if (feedback != null)
                Atlas.text(g, font, feedback, cx + 14, cy + 136 + 8, -8399936);
        }
        // Called last so the buttons render above the card and title.
        super.extractRenderState(g, mouseX, mouseY, a);
    }
}
