// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class DoubleArgumentType implements ArgumentType<Double> {
    public static DoubleArgumentType doubleArg(double min, double max) { return null; }
    public static double getDouble(CommandContext<?> context, String name) { return 0.0; }
}
