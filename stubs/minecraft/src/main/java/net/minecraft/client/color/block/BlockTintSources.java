// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockTintSources {
    private static final int FOLIAGE = 0xFF48B518;

    /** La teinte par défaut du feuillage : la doublure n'a pas de climat par biome. */
    public static BlockTintSource foliage() {
        return constant(FOLIAGE);
    }

    public static BlockTintSource constant(int color) {
        return new BlockTintSource() {
            @Override
            public int color(BlockState state) {
                return color;
            }

            @Override
            public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return color;
            }
        };
    }
}
