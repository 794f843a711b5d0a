// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE, BLACK;
    public static DyeColor byName(String name, DyeColor fallback) { return null; }
}
