// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) { return null; }
    public BlockState getBlockState(int x, int y, int z) { return null; }
    public boolean hasOnlyAir() { return false; }
    public boolean maybeHas(Predicate<BlockState> predicate) { return false; }
}
