/*
 * Draws a GUI button whose look comes from a Style plus optional extras set through chainable
 * setters, and passes itself to a callback when pressed. The constructor and setters fix alignment
 * and content once. extractContents runs on every draw: it picks background, border, text colour
 * and weight from the style, hover or focus, the selected supplier and the active flag. It then
 * lays out, in order, an optional icon, a right-hand element (toggle rail or hint) and the label
 * with its optional subtitle. Because the selected supplier is polled on each draw, selection
 * follows outside state without the button being told.
 */
package realworld.mod.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Bouton du design system : styles, sous-titre, raccourci et icone. */
public class AtlasButton extends AbstractButton {

    /**
     * Style only chooses colours, font weight and the initial alignment: the constructor makes
     * TAB, ROW and TOGGLE start left-aligned.
     */
    public enum Style {
        /** Action principale — remplissage accent, texte sombre. */
        PRIMARY,
        /** Action neutre — contour, fond discret. */
        SECONDARY,
        /** Action discrète — contour, fond au survol. */
        GHOST,
        /** Action destructive — contour rouge. */
        DANGER,
        /** Choix type segmenté — actif en clair. */
        CHIP,
        /** Onglet de la barre latérale (icône + libellé). */
        TAB,
        /** Entrée de liste alignée à gauche. */
        ROW,
        /** Réglage on/off — rail à curseur à droite. */
        TOGGLE
    }

    private final Style style;
    private final Consumer<AtlasButton> action;
    private String subtitle;
    private String hint;
    private boolean keycap;
    private Atlas.Icon icon;
    /**
     * Zero means no custom tint, and the icon then takes the text colour, so a fully transparent
     * black tint cannot be requested.
     */
    private int iconColor = 0;
    /**
     * Defaults to never selected; read once per draw.
     */
    private BooleanSupplier selected = () -> false;
    /**
     * Set by the constructor and by subtitle, hint, keyHint, icon, left and inset; no method
     * clears it.
     */
    private boolean leftAligned;
    /**
     * Added to the text start only when there is no icon, because an icon resets the text start to
     * x + pad + 15.
     */
    private int inset;
    /**
     * The label width is bounded by the larger of this value and the space taken by the hint or
     * toggle.
     */
    private int reserve;

    public AtlasButton(final int x, final int y, final int w, final int h,
                       final String label, final Style style, final Consumer<AtlasButton> action) {
        super(x, y, w, h, Component.literal(label));
        this.style = style;
        this.action = action;
        this.leftAligned = style == Style.TAB || style == Style.ROW || style == Style.TOGGLE;
    }

    public static AtlasButton of(final int x, final int y, final int w, final int h,
                                 final String label, final Style style, final Runnable action) {
        // Adapts a plain Runnable by wrapping it in a Consumer that ignores the button.
        return new AtlasButton(x, y, w, h, label, style, b -> action.run());
    }

    public AtlasButton subtitle(final String s) { this.subtitle = s; this.leftAligned = true; return this; }

    public AtlasButton hint(final String s) { this.hint = s; this.leftAligned = true; return this; }

    /**
     * Same slot as hint, but drawn as a keycap that is at least 14 px wide.
     */
    public AtlasButton keyHint(final String s) { this.hint = s; this.keycap = true; this.leftAligned = true; return this; }

    public AtlasButton icon(final Atlas.Icon i) { this.icon = i; this.leftAligned = true; return this; }

    public AtlasButton iconColor(final int c) { this.iconColor = c; return this; }

    public AtlasButton selected(final BooleanSupplier s) { this.selected = s; return this; }

    public AtlasButton left() { this.leftAligned = true; return this; }

    /** Place un retrait (px) entre le bord gauche et le texte (sans icône). */
    public AtlasButton inset(final int px) { this.inset = px; this.leftAligned = true; return this; }

    /** Reserve une zone a droite (px) que le libellé et le sous-titre ne recouvrent pas. */
    public AtlasButton reserve(final int px) { this.reserve = px; return this; }

    /** Met a jour le sous-titre en direct. */
    public void setSubtitle(final String s) { this.subtitle = s; }

    @Override
    public void onPress(final InputWithModifiers input) { this.action.accept(this); }

    @Override
    protected void extractContents(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        final Font font = Minecraft.getInstance().font;
        final int x = getX();
        final int y = getY();
        final int w = getWidth();
        final int h = getHeight();
        // An inactive button never shows the hover look, even when hovered or focused.
        final boolean hot = isHoveredOrFocused() && this.active;
        final boolean sel = this.selected.getAsBoolean();

        int bg;
        int border;
        int fg;
        // Subtitle grey by default; only PRIMARY overrides it.
        int sub = 0xFFAEB8BF;
        Atlas.Weight wt = Atlas.Weight.SEMI;
        switch (this.style) {
            case PRIMARY -> {
                bg = hot ? 0xFFFFC65A : 0xFFF2B33D;
                border = 0;
                fg = 0xFF1B1406;
                sub = 0xFF4A3810;
                wt = Atlas.Weight.BOLD;
            }
            case SECONDARY -> {
                bg = hot ? 0xFF20262B : 0xFF181D21;
                border = hot ? 0xFFF2B33D : 0xFF2C343A;
                fg = 0xFFEEF2F4;
            }
            case DANGER -> {
                bg = hot ? 0xFF2A1714 : 0;
                border = 0xFF5A3A33;
                fg = 0xFFF4A08F;
            }
            case CHIP -> {
                bg = sel ? 0xFFEEF2F4 : (hot ? 0xFF20262B : 0);
                border = sel ? 0 : (hot ? 0xFFF2B33D : 0xFF2C343A);
                fg = sel ? 0xFF0F1316 : 0xFFEEF2F4;
            }
            case TAB -> {
                bg = sel ? 0xFF2A2414 : (hot ? 0xFF20262B : 0);
                border = 0;
                fg = sel ? 0xFFF2C46A : 0xFFEEF2F4;
                wt = sel ? Atlas.Weight.BOLD : Atlas.Weight.REGULAR;
            }
            case ROW -> {
                bg = sel ? 0xFF2A2414 : (hot ? 0xFF20262B : 0);
                border = sel ? 0xFFF2B33D : 0;
                fg = 0xFFEEF2F4;
            }
            case TOGGLE -> {
                bg = hot ? 0xFF20262B : 0;
                border = 0;
                fg = 0xFFEEF2F4;
            }
            default -> { // GHOST
                bg = hot ? 0xFF20262B : 0;
                border = hot ? 0xFFF2B33D : 0xFF2C343A;
                fg = hot ? 0xFFEEF2F4 : 0xFFAEB8BF;
            }
        }
        // Runs after the style switch, so a disabled button of any style gets the same grey text
        // and subtitle.
        if (!this.active) {
            fg = 0xFF8D989F;
            sub = 0xFF8D989F;
        }
        // The frame is skipped only when both colours have zero alpha. For example, an unhovered
        // TOGGLE (bg 0, border 0) draws nothing, while an unhovered GHOST still draws its
        // 0xFF2C343A outline.
        if ((bg >>> 24) != 0 || (border >>> 24) != 0) {
            Atlas.box(g, x, y, w, h, bg, border);
        }

        // Contenu — retrait augmente s'il y a une icône.
        final String label = getMessage().getString();
        // Padding from the size, e.g. w=30 gives 2, w=100 with h=24 gives 9, and w=100 with h=20
        // gives 6.
        final int pad = w < 34 ? 2 : (h >= 22 ? 9 : 6);
        int tx = x + pad + this.inset;
        if (this.icon != null) {
            // The custom tint is used unless it is zero, the style is PRIMARY, or the button is a
            // selected CHIP; otherwise the icon uses fg.
            final int ic = this.iconColor != 0 && this.style != Style.PRIMARY
                    && (this.style != Style.CHIP || !sel) ? this.iconColor : fg;
            Atlas.icon(g, this.icon, x + pad, y + (h - 9) / 2, ic);
            tx = x + pad + 15;
        }

        // Élément de droite selon le style. [hintW] : largeur réservée à droite du libellé.
        int hintW = 0;
        if (this.style == Style.TOGGLE) {
            final int tw = 22;
            final int th = 12;
            // A 22x12 rail sits pad px from the right edge. Its 8 px knob sits at sx+2 when off
            // and at sx+12 (tw-10) when on.
            final int sx = x + w - tw - pad;
            final int sy = y + (h - th) / 2;
            Atlas.box(g, sx, sy, tw, th, sel ? 0xFFF2B33D : 0xFF3A444B, 0);
            final int kx = sel ? sx + tw - 10 : sx + 2;
            Atlas.box(g, kx, sy + 2, 8, th - 4, sel ? 0xFF1B1406 : 0xFFEEF2F4, 0);
            hintW = tw + pad + 6;
        } else if (this.hint != null) {
            // With a keycap, a hint 4 px wide gives max(14, 12) = 14. Plain hints use their
            // regular text width.
            final int hw = this.keycap
                    ? Math.max(14, Atlas.width(font, this.hint, Atlas.Weight.SEMI) + 8)
                    : Atlas.width(font, this.hint);
            hintW = hw + pad + 4;
            final int hx = x + w - pad - hw;
            if (this.keycap) {
                Atlas.key(g, font, this.hint, hx, y + (h - 14) / 2);
            } else {
                Atlas.text(g, font, this.hint, hx, y + (h - 8) / 2,
                        this.style == Style.PRIMARY ? 0xFF4A3810 : 0xFFAEB8BF);
            }
        }

        // Libellé (+ sous-titre), aligné à gauche ou centré.
        final int avail = x + w - Math.max(hintW, this.reserve) - tx - 2;
        // Below 26 px of height the subtitle is not drawn and only the label shows. Otherwise the
        // label is drawn 10 px above the middle and the subtitle 2 px below it.
        if (this.subtitle != null && h >= 26) {
            Atlas.text(g, font, Atlas.fit(font, label, avail, wt), tx, y + h / 2 - 10, fg, wt);
            Atlas.text(g, font, Atlas.fit(font, this.subtitle, avail), tx, y + h / 2 + 2, sub);
        } else if (this.leftAligned) {
            Atlas.text(g, font, Atlas.fit(font, label, avail, wt), tx, y + (h - 8) / 2, fg, wt);
        } else {
            // The centred path fits the label to the width minus both paddings and any icon, then
            // centres the combined icon and text width sw.
            final String s = Atlas.fit(font, label, w - 2 * pad - (this.icon != null ? 15 : 0), wt);
            final int sw = Atlas.width(font, s, wt) + (this.icon != null ? 15 : 0);
            int sx = x + (w - sw) / 2;
            if (this.icon != null) {
                Atlas.icon(g, this.icon, sx, y + (h - 9) / 2,
                        this.style == Style.PRIMARY ? fg : (this.iconColor != 0 ? this.iconColor : fg));
                sx += 15;
            }
            Atlas.text(g, font, s, sx, y + (h - 8) / 2, fg, wt);
        }
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // Narration reads only the label; subtitle and hint are not spoken.
        this.defaultButtonNarrationText(output);
    }
}
