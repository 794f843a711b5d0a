/*
 * Shows the places in RwConfig.DISCOVERED as a scrolling grid of cards, with a stats header and a
 * hint when the list is empty. init builds the close button and two action buttons per visible
 * card, while extractRenderState draws the card panels and text. Both repeat the same layout
 * arithmetic (padding, column count, card width, visible index range), so a change to one must be
 * made to the other. mouseScrolled changes scroll and rebuilds the widgets, and init clamps it
 * back into range.
 */
package realworld.mod;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/**
 * The notebook of discovered places. Each card can teleport the player back to the place
 * (through {@code /terre tp}) or set it as the compass target.
 */
public final class NotebookScreen extends Screen {

    /**
     * Shown again by onClose; when null, closing returns straight to the game.
     */
    private final Screen parent;
    /**
     * Index of the first visible card row, not of a card.
     */
    private int scroll = 0;

    public NotebookScreen(Screen parent) {
        super(Component.literal(Tr.t("Carnet de lieux")));
        this.parent = parent;
    }

    /**
     * At least 16, and wider on big screens: a width of 450 gives 25.
     */
    private int pad() { return Math.max(16, width / 18); }

    // Wider screens show more card columns.
    private int cols() { return width >= 560 ? 3 : width >= 360 ? 2 : 1; }

    private int cardH() { return 62; }

    private int top() { return 56; }

    /**
     * Never below 1; a height of 240 gives (240 - 56 - 8) / 69 = 2 rows.
     */
    private int rowsVisible() {
        return Math.max(1, (height - top() - 8) / (cardH() + 7));
    }

    @Override
    protected void init() {
        int pad = pad();
        addRenderableWidget(AtlasButton.of(pad, 14, 22, 22, "", AtlasButton.Style.SECONDARY,
                this::onClose).icon(Atlas.Icon.CLOSE));

        List<RwConfig.Place> list = RwConfig.DISCOVERED;
        int cols = cols();
        int gap = 7;
        // Width 600 with 3 columns: pad 33, so (600 - 66 - 14) / 3 = 173.
        int cw = (width - 2 * pad - (cols - 1) * gap) / cols;
        // Ceiling division: 7 places in 3 columns need 3 rows.
        int totalRows = (list.size() + cols - 1) / cols;
        // The upper bound is applied first, so when all rows fit, scroll becomes 0 instead of
        // going negative. This must run before the loop, because mouseScrolled can push scroll out
        // of range.
        scroll = Math.max(0, Math.min(scroll, totalRows - rowsVisible()));

        // Both actions need the player's connection or the Earth target, so they stay disabled
        // outside an active Earth world.
        boolean can = EarthClient.active() && minecraft.player != null;
        // Runs from the first card of row scroll to the end of the last visible row, capped at the
        // list size. With scroll 1, 3 columns and 2 rows, that is indexes 3 to 8.
        for (int i = scroll * cols; i < Math.min(list.size(), (scroll + rowsVisible()) * cols); i++) {
            RwConfig.Place p = list.get(i);
            int r = i / cols - scroll;
            int c = i % cols;
            int x = pad + c * (cw + gap);
            int y = top() + r * (cardH() + gap);
            // Two buttons per card: teleport back, or set as the compass target.
            int bw = (cw - 24 - 5) / 2;
            AtlasButton go = AtlasButton.of(x + 12, y + cardH() - 26, bw, 20, "Y retourner",
                    AtlasButton.Style.SECONDARY, () -> {
                // Locale.ROOT keeps a dot as the decimal separator, so the command parses the same
                // in any locale.
                minecraft.player.connection.sendCommand(String.format(Locale.ROOT,
                        "terre tp %.6f %.6f", p.lat(), p.lon()));
                minecraft.gui.setScreen(null);
            });
            go.active = can;
            addRenderableWidget(go);
            // The second button takes what is left of the card width, so an odd width still fills
            // the card exactly.
            AtlasButton mark = AtlasButton.of(x + 12 + bw + 5, y + cardH() - 26, cw - 24 - bw - 5, 20,
                    "Boussole", AtlasButton.Style.GHOST, () -> {
                EarthClient.target = p;
                minecraft.gui.setScreen(null);
            });
            mark.active = can;
            addRenderableWidget(mark);
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Each wheel notch moves one row, and scrolling up lowers scroll. rebuildWidgets runs init
        // again, which clamps scroll and recreates the buttons for the new rows.
        scroll -= (int) Math.signum(sy);
        rebuildWidgets();
        return true;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, minecraft.level != null ? -233893098 : -15789290);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int pad = pad();
        Atlas.big(g, font, "Carnet de lieux", pad + 30, 14, -1117452, 1.5f);
        Atlas.text(g, font, "Les lieux remarquables s'ajoutent quand vous passez à côté.", pad + 30, 30, -5326657);

        String[][] stats = {
                {"Lieux", String.valueOf(RwConfig.DISCOVERED.size())},
                {"Communes", String.valueOf(EarthClient.communes.size())},
                {"Parcouru", Atlas.distance(EarthClient.traveledM)},
        };
        int sx = width - pad;
        // Drawn from right to left only on wide screens. Each column is as wide as its label or
        // its value, whichever is wider, plus a 16-pixel gap.
        if (width >= 600) for (int i = stats.length - 1; i >= 0; i--) {
            int w = Math.max(Atlas.width(font, stats[i][0]), Atlas.bigWidth(font, stats[i][1], 1.3f));
            Atlas.text(g, font, stats[i][0], sx - Atlas.width(font, stats[i][0]), 14, -7497569);
            Atlas.big(g, font, stats[i][1], sx - Atlas.bigWidth(font, stats[i][1], 1.3f), 25, -1117452, 1.3f);
            sx -= w + 16;
        }

        // Card backgrounds and text are drawn here; their buttons are built in init.
        List<RwConfig.Place> list = RwConfig.DISCOVERED;
        int cols = cols();
        int gap = 7;
        int cw = (width - 2 * pad - (cols - 1) * gap) / cols;
        for (int i = scroll * cols; i < Math.min(list.size(), (scroll + rowsVisible()) * cols); i++) {
            RwConfig.Place p = list.get(i);
            int r = i / cols - scroll;
            int c = i % cols;
            int x = pad + c * (cw + gap);
            int y = top() + r * (cardH() + gap);
            Atlas.panel(g, x, y, cw, cardH());

            Atlas.icon(g, Atlas.Icon.PIN, x + 12, y + 9, -871619);
            double[] tw = EarthClient.toward(p.lat(), p.lon());
            // With no direction from EarthClient.toward, the distance is blank and takes no width.
            String dist = tw == null ? "" : Atlas.distance(tw[0]);
            int dw = Atlas.width(font, dist);
            Atlas.text(g, font, dist, x + cw - 12 - dw, y + 10, -7497569);
            // The name gets the room left over after the distance, so the two never overlap.
            Atlas.text(g, font, Atlas.fit(font, p.name(), cw - 44 - dw, Atlas.Weight.BOLD),
                    x + 26, y + 10, -1117452, Atlas.Weight.BOLD);
            Atlas.text(g, font, Atlas.fit(font, p.detail(), cw - 38), x + 26, y + 22, -5326657);
        }

        if (list.isEmpty()) {
            Atlas.wrap(g, font, "Explorez un monde Terre entière : églises, mairies, gares, musées, parcs et monuments "
                    + "s'ajoutent ici quand vous passez devant. Vous pourrez ensuite y retourner d'un clic.",
                    pad, top() + 4, Math.min(420, width - 2 * pad), -3550504);
        }
        // Called last so the buttons are drawn above the card panels.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
