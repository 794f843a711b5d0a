// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Générateur de tronçons ; par défaut, il ne produit rien (tronçon vide, aucune apparition). */
public abstract class ChunkGenerator {
    /** Le générateur : les champs qu'écrit son codec, et « type », le nom de ce codec au registre des générateurs. */
    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(ChunkGenerator input, DynamicOps<T> ops, T prefix) {
            Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> type = input.getTypeNameForDataFixer();
            if (type.isEmpty()) return DataResult.error(() -> "Générateur hors du registre");
            return ((MapCodec<ChunkGenerator>) input.codec()).codec().encode(input, ops, prefix).flatMap(m ->
                    ops.mergeToMap(m, ops.createString("type"), ops.createString(type.get().identifier().toString())));
        }

        @Override
        public <T> DataResult<ChunkGenerator> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "type").flatMap(ops::getStringValue).flatMap(id -> {
                MapCodec<? extends ChunkGenerator> c = BuiltInRegistries.registry(Registries.CHUNK_GENERATOR).getValue(Identifier.parse(id));
                return c == null ? DataResult.error(() -> "Type inconnu : " + id) : c.codec().parse(ops, input).<ChunkGenerator>map(g -> g);
            });
        }
    };
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** La clé sous laquelle le codec de ce générateur est inscrit. */
    public Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> getTypeNameForDataFixer() {
        Identifier id = BuiltInRegistries.registry(Registries.CHUNK_GENERATOR).getKey(codec());
        return Optional.ofNullable(id == null ? null : ResourceKey.create(Registries.CHUNK_GENERATOR, id));
    }

    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        // The chunk is returned untouched here; Minecraft's default fills the chunk's biomes from
        // the biome source at this step.
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState randomState, StructureManager structureManager, BiomeManager biomeManager, WorldGenRegion carverRegion, Set<Holder<Biome>> possibleBiomes) {
        return CompletableFuture.completedFuture(chunk);
    }

    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state, StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templateManager, ResourceKey<Level> level) {
    }

    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
    }

    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
    }

    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(Level level, StructureManager structureManager, MobCategory category, BlockPos pos) {
        // There are no spawns here; Minecraft draws them from the biome and from any structure at
        // the position.
        return WeightedList.of();
    }

    public int getGenDepth() {
        // This and the next two methods give fixed values here (384, 63 and -64), where each
        // Minecraft generator gives its own.
        return 384;
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getMinY() {
        return -64;
    }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return level.getMinY();
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        return new NoiseColumn(level.getMinY(), new BlockState[0]);
    }

    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos, SamplerContext samplerContext) {
    }

    public void spawnOriginalMobs(WorldGenRegion region) {
    }
}
