// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Champ de texte : garde sa valeur, bornée à sa longueur maximale, et signale chaque changement. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setBordered(boolean bordered) {
    }

    public void setHint(Component hint) {
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value.substring(0, length));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        // An unchanged value notifies nobody here, whereas Minecraft's EditBox calls the responder
        // on every accepted setValue.
        if (next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }
}
