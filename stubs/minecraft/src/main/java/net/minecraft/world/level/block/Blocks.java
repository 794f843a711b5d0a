// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Blocks {
    public static final Block AIR = vanilla("air");
    public static final Block STONE = vanilla("stone");
    public static final Block BEDROCK = vanilla("bedrock");
    public static final Block GRAVEL = vanilla("gravel");
    public static final Block DIRT_PATH = vanilla("dirt_path");
    public static final Block SNOW_BLOCK = vanilla("snow_block");
    public static final Block OAK_LEAVES = vanilla("oak_leaves");
    public static final Block DARK_OAK_LEAVES = vanilla("dark_oak_leaves");
    public static final Block JUNGLE_LEAVES = vanilla("jungle_leaves");
    public static final Block ACACIA_LEAVES = vanilla("acacia_leaves");
    public static final Block BIRCH_LEAVES = vanilla("birch_leaves");
    public static final Block BELL = vanilla("bell");
    public static final Block POLISHED_ANDESITE = vanilla("polished_andesite");
    public static final Block STONE_BRICK_STAIRS = vanilla("stone_brick_stairs");
    public static final Block SMOOTH_QUARTZ = vanilla("smooth_quartz");
    public static final Block STONE_BRICKS = vanilla("stone_bricks");
    public static final Block SEA_LANTERN = vanilla("sea_lantern");

    /**
     * Blocks are looked up here from those already in BLOCK, while the game's Blocks creates and
     * registers them.
     */
    private static Block vanilla(String name) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name));
    }
}
