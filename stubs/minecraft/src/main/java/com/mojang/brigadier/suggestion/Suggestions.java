// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    /**
     * Gives plain strings; Brigadier's getList gives Suggestion objects, each with its text range.
     */
    public List<String> getList() {
        return texts;
    }
}
