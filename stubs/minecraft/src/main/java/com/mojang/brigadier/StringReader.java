// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier;

/** Lecture d'une ligne de commande, mot par mot. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Lit jusqu'à l'espace suivant (ou la fin). */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }
}
