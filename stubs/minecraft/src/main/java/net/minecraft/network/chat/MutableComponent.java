// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

/** Un texte suivi de ses textes ajoutés ; les styles ne changent rien (rien n'est dessiné). */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        // Unlike Minecraft's literal contents, this holds no text.
        this.contents = new ComponentContents() {};
        this.text = text;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Styles and colours are ignored and the same component is returned; Minecraft records the
     * style.
     */
    public MutableComponent withStyle(Style style) {
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    public MutableComponent withColor(int color) {
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }
}
