// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16×16×16 blocs ; le tableau n'existe qu'une fois un bloc non vide posé. */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;

    /** Rend l'état remplacé. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        // The useLocks argument is ignored in this stub, unlike Minecraft, which takes the
        // section's lock when it is true.
        BlockState air = Blocks.AIR.defaultBlockState();
        if (states == null) {
            if (state == air) return air;
            states = new BlockState[4096];
        }
        int i = y << 8 | z << 4 | x;
        BlockState old = states[i] == null ? air : states[i];
        states[i] = state == air ? null : state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[y << 8 | z << 4 | x];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (nonAir < 4096 && predicate.test(Blocks.AIR.defaultBlockState())) return true;
        if (states == null) return false;
        for (BlockState s : states) {
            if (s != null && predicate.test(s)) return true;
        }
        return false;
    }
}
