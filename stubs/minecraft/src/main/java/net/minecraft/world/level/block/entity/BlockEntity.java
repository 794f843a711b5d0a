// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class BlockEntity {
    private final BlockPos pos;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
    }

    /** L'entité du type que nomme l'{@code id} du composé (BLOCK_ENTITY_TYPE), ses données relues ; null pour un id inconnu. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        BlockEntity be = type.create(pos, state);
        be.loadAdditional(input(tag));
        return be;
    }

    /** Les valeurs du composé, relues par NbtOps. */
    private static ValueInput input(CompoundTag tag) {
        return new ValueInput() {
            @Override
            public String getStringOr(String key, String fallback) {
                return tag.getStringOr(key, fallback);
            }

            @Override
            public int getIntOr(String key, int fallback) {
                return tag.getIntOr(key, fallback);
            }

            @Override
            public <T> Optional<T> read(String key, Codec<T> codec) {
                return Optional.ofNullable(tag.get(key)).flatMap(t -> codec.parse(NbtOps.INSTANCE, t).result());
            }
        };
    }

    protected void loadAdditional(ValueInput input) {
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /**
     * Empty here, while the game marks the chunk as needing a save and updates neighbouring
     * blocks.
     */
    public void setChanged() {
    }
}
