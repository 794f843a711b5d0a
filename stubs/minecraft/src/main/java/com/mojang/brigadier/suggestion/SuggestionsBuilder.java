// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Rassemble les propositions d'un argument. */
public class SuggestionsBuilder {
    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) {
        texts.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        // Order and duplicates are kept here; Brigadier's Suggestions drops duplicates and sorts
        // the texts ignoring case.
        return CompletableFuture.completedFuture(new Suggestions(texts));
    }
}
