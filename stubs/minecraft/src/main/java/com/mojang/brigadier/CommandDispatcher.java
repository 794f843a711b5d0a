// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class CommandDispatcher<S> {
    public void register(LiteralArgumentBuilder<S> command) { }
}
