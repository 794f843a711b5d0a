// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
    }

    /** Null : la doublure ne connaît aucun type d'entité de bloc (BLOCK_ENTITY_TYPE est vide). */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        return null;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public void setChanged() {
    }
}
