// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block STONE = null;
    public static final Block BEDROCK = null;
    public static final Block GRAVEL = null;
    public static final Block DIRT_PATH = null;
    public static final Block SNOW_BLOCK = null;
    public static final Block OAK_LEAVES = null;
    public static final Block DARK_OAK_LEAVES = null;
    public static final Block JUNGLE_LEAVES = null;
    public static final Block ACACIA_LEAVES = null;
    public static final Block BIRCH_LEAVES = null;
    public static final Block BELL = null;
    public static final Block POLISHED_ANDESITE = null;
    public static final Block STONE_BRICK_STAIRS = null;
    public static final Block SMOOTH_QUARTZ = null;
    public static final Block STONE_BRICKS = null;
    public static final Block SEA_LANTERN = null;
}
