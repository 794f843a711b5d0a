// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor METAL = null;
    public static final MapColor COLOR_GRAY = null;
    public static final MapColor COLOR_BLACK = null;
    public static final MapColor QUARTZ = null;
    public static final MapColor COLOR_GREEN = null;
    public static final MapColor WOOD = null;
    public static final MapColor COLOR_RED = null;
    public static final MapColor STONE = null;
    public static final MapColor WOOL = null;
    public static final MapColor COLOR_YELLOW = null;
    public static final MapColor COLOR_BLUE = null;
    public static final MapColor SNOW = null;
}
