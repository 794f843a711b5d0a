// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util.random;

public class WeightedList<E> {
    public static <E> WeightedList<E> of() {
        return new WeightedList<>();
    }
}
