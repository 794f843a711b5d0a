// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType METAL = null;
    public static final SoundType GLASS = null;
    public static final SoundType WOOD = null;
    public static final SoundType STONE = null;
    public static final SoundType WOOL = null;
}
