// Doublure simple (stand-in) de Minecraft, pas le vrai code : le type seul, pour la forme du constructeur de WorldGenRegion.
package net.minecraft.util;

public class StaticCache2D<T> {
    private StaticCache2D() { }
}
