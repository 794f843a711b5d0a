// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() { return null; }
    float nextFloat();
    int nextInt(int bound);
    double nextDouble();
}
