// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.material;

public class MapColor {
    /**
     * These carry no id or colour value here, unlike Minecraft's map colours.
     */
    public static final MapColor METAL = new MapColor();
    public static final MapColor COLOR_GRAY = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor QUARTZ = new MapColor();
    public static final MapColor COLOR_GREEN = new MapColor();
    public static final MapColor WOOD = new MapColor();
    public static final MapColor COLOR_RED = new MapColor();
    public static final MapColor STONE = new MapColor();
    public static final MapColor WOOL = new MapColor();
    public static final MapColor COLOR_YELLOW = new MapColor();
    public static final MapColor COLOR_BLUE = new MapColor();
    public static final MapColor SNOW = new MapColor();
}
