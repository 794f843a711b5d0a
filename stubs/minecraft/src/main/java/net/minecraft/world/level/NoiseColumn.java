// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

public class NoiseColumn {
    /**
     * Both arguments are dropped here, while the game's column keeps them.
     */
    public NoiseColumn(int minY, BlockState[] column) {
    }
}
