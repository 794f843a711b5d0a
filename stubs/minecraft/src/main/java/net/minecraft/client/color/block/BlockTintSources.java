// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.color.block;

public class BlockTintSources {
    public static BlockTintSource foliage() { return null; }
    public static BlockTintSource constant(int color) { return null; }
}
