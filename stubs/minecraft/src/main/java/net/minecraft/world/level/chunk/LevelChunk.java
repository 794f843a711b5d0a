// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    /** Les entités de bloc en attente deviennent celles du niveau (BlockEntity.loadStatic), comme au chargement du tronçon. */
    public void runPostLoad() {
        pendingBlockEntities.forEach((pos, tag) -> {
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), tag, level.registryAccess());
            if (be != null) level.setBlockEntity(be);
        });
        pendingBlockEntities.clear();
    }
}
