/*
 * Shows the data credits from Credits.text(true) in a centred column at most 420 pixels wide,
 * wrapping each newline-separated paragraph to that width, with a back button that returns to the
 * screen that opened it.
 */
package realworld.mod;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import realworld.gen.Credits;
import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;

/**
 * The data credits, sources and licences, as an Atlas screen.
 */
public final class CreditsScreen extends Screen {
    /**
     * The screen restored by onClose, which the "Retour" button calls.
     */
    private final Screen parent;

    public CreditsScreen(Screen parent) {
        super(Component.literal(Tr.t("Crédits des données")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(AtlasButton.of(width / 2 - 60, height - 28, 120, 20,
                "Retour", AtlasButton.Style.SECONDARY, this::onClose));
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Atlas.background(g, width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The column keeps a 15-pixel margin on each side of narrow windows: at width 300, w = 270
        // and x = 15.
        int w = Math.min(420, width - 30);
        int x = width / 2 - w / 2;
        Atlas.text(g, font, "SOURCES ET LICENCES", x, 8, 0xFFAEB8BF);
        Atlas.big(g, font, "Crédits des données", x, 28, 0xFFEEF2F4, 1.5f);
        int y = 48;
        for (String para : Credits.text(true).split("\n")) {
            // Each paragraph is wrapped to the column width; lines stop above the
            // back button.
            for (FormattedCharSequence line
                    : font.split(Atlas.c(para), w)) {
                // This break leaves only the inner loop, but y no longer grows, so every later
                // paragraph also stops at its first line; the limit keeps text above the button at
                // height - 28.
                if (y > height - 40) {
                    break;
                }
                Atlas.text(g, font, line, x, y, 0xFFC9D2D8);
                y += 10;
            }
        }
        // Widgets are drawn after the text, so the button stays on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
