// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
