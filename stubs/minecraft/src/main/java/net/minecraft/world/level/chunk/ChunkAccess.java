// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Une colonne de 16×16 blocs sur toute la hauteur du monde, en sections de 16 de haut. */
public abstract class ChunkAccess implements BlockGetter, LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;
    /** Les données des entités de bloc remises au tronçon, par position, qui attendent son niveau. */
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.pos = pos;
        this.minY = heightAccessor.getMinY();
        this.sections = new LevelChunkSection[heightAccessor.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return sections.length * 16;
    }

    public BlockState getBlockState(BlockPos pos) {
        int i = (pos.getY() - minY) >> 4;
        if (i < 0 || i >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Rend l'état remplacé, ou null hors de la hauteur du monde. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int i = (pos.getY() - minY) >> 4;
        if (i < 0 || i >= sections.length) return null;
        // Only the section changes here; Minecraft's chunks also update their heightmaps and block
        // entities when a block is set.
        return sections[i].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
    }

    /** Y du plus haut bloc non vide de la colonne (minY - 1 si aucun) ; tous les types se valent ici. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--) {
                if (!sections[i].getBlockState(x & 15, y, z & 15).isAir()) return minY + i * 16 + y;
            }
        }
        return minY - 1;
    }

    /** La doublure ne garde pas les biomes ; le résolveur est appelé pour chaque quart de bloc. */
    public void fillBiomesFromNoise(BiomeResolver resolver) {
        int qx0 = pos.getMinBlockX() >> 2;
        int qz0 = pos.getMinBlockZ() >> 2;
        for (int qy = minY >> 2; qy < (minY + getHeight()) >> 2; qy++) {
            for (int qx = qx0; qx < qx0 + 4; qx++) {
                for (int qz = qz0; qz < qz0 + 4; qz++) resolver.getNoiseBiome(qx, qy, qz);
            }
        }
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** Les données d'une entité de bloc, gardées à la position de leurs {@code x}, {@code y}, {@code z} jusqu'au chargement du tronçon (LevelChunk.runPostLoad). */
    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag);
    }
}
