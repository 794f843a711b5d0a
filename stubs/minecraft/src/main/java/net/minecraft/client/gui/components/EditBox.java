// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(0, 0, 0, 0, (Component) null);
    }
    public void setBordered(boolean bordered) { }
    public void setHint(Component hint) { }
    public void setMaxLength(int length) { }
    public String getValue() { return null; }
    public void setValue(String text) { }
    public void setResponder(Consumer<String> responder) { }
}
