// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
