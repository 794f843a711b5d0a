// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen {
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    /** Les widgets ajoutés par init(), relus par le lanceur et les tests. */
    private final List<GuiEventListener> children = new ArrayList<>();
    protected Screen(Component title) {
    }
    /** Ouverture par Gui.setScreen : init() puis ScreenEvent.Init.Post. */
    public void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }
    public List<GuiEventListener> children() { return children; }
    protected void init() { }
    public void onClose() { }
    public boolean shouldCloseOnEsc() { return false; }
    public boolean isPauseScreen() { return false; }
    public void tick() { }
    public void removed() { }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) { }
    protected <T extends GuiEventListener> T addRenderableWidget(T widget) { children.add(widget); return widget; }
    protected void rebuildWidgets() {
        children.clear();
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children));
    }
    protected void setInitialFocus(GuiEventListener listener) { }
    public void setFocused(GuiEventListener listener) { }
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    public boolean keyPressed(KeyEvent event) { return false; }
}
