// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    public boolean active;
    public boolean visible;
    public AbstractWidget(int x, int y, int width, int height, Component message) {
    }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void setPosition(int x, int y) { }
    public void setWidth(int width) { }
    public Component getMessage() { return null; }
    public boolean isHoveredOrFocused() { return false; }
    public boolean isFocused() { return false; }
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    protected void updateWidgetNarration(NarrationElementOutput output) { }
    protected void defaultButtonNarrationText(NarrationElementOutput output) { }
}
