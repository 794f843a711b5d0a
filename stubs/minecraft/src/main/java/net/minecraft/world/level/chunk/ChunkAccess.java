// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter, LevelHeightAccessor {
    public ChunkPos getPos() { return null; }
    public BlockState getBlockState(BlockPos pos) { return null; }
    public int getHeight(Heightmap.Types type, int x, int z) { return 0; }
    public void fillBiomesFromNoise(BiomeResolver resolver) { }
    public int getSectionsCount() { return 0; }
    public LevelChunkSection getSection(int index) { return null; }
    public LevelChunkSection[] getSections() { return null; }
    public void setBlockEntityNbt(CompoundTag tag) { }
}
