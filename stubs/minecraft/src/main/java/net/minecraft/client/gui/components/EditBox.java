// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }
    public void setBordered(boolean bordered) { }
    public void setHint(Component hint) { }
    public void setMaxLength(int length) { maxLength = length; }
    public String getValue() { return value; }
    /** Comme le jeu : le texte est coupé à la longueur maximale, le répondeur prévenu. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
}
