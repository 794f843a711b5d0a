// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    public boolean hasScheduledTick(BlockPos pos, T type) { return false; }
}
