// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.levelgen.presets;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** Le monde « normal » de la doublure : un overworld du type du jeu, dont le générateur ne produit rien. */
public class WorldPresets {
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        ChunkGenerator noise = new ChunkGenerator(new BiomeSource(Set.of()) {}) {
            @Override
            protected MapCodec<? extends ChunkGenerator> codec() {
                return null;
            }
        };
        // Only the overworld is built here; Minecraft's normal preset also has the Nether and the
        // End.
        return new WorldDimensions(Map.of(LevelStem.OVERWORLD, new LevelStem(registries.lookupOrThrow(Registries.DIMENSION_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace("overworld"))), noise)));
    }
}
