// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Un écran : ses widgets, ajoutés par init(), et celui qui a le focus. Un clic appuie sur le
 * bouton sous le pointeur ; Entrée sur le bouton qui a le focus ; Échap ferme l'écran.
 */
public abstract class Screen {
    private static final int KEY_ESCAPE = 256;

    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Ouvre l'écran à cette taille : init() pose les widgets, puis ScreenEvent.Init.Post part sur le bus du jeu. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        // Only ScreenEvent.Init.Post is posted here; NeoForge also posts ScreenEvent.Init.Pre
        // before the screen builds its widgets.
        rebuildWidgets();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, Collections.unmodifiableList(children), children::add));
    }

    protected void init() {
    }

    /** Les widgets de l'écran, dans l'ordre d'ajout. */
    public List<GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void rebuildWidgets() {
        children.clear();
        setFocused(null);
        init();
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void setFocused(GuiEventListener listener) {
        if (focused instanceof AbstractWidget w) w.setFocused(false);
        focused = listener;
        if (focused instanceof AbstractWidget w) w.setFocused(true);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button presses the widget here; Minecraft passes the click to each child's own
        // mouseClicked, and by default its buttons respond only to the left button.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child instanceof AbstractWidget w && w.active && w.visible && w.isMouseOver(event.x(), event.y())) {
                setFocused(w);
                if (w instanceof AbstractButton b) b.onPress(event);
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Only Escape and confirming the focused button are handled here; Minecraft also moves
        // focus with Tab and the arrow keys and passes other keys to the focused widget.
        if (focused instanceof AbstractButton b && b.active && event.isConfirmation()) {
            b.onPress(event);
            return true;
        }
        return false;
    }
}
