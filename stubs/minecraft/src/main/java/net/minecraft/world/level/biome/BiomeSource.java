// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Set;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** La seule source de biomes de la doublure, celle de l'overworld normal : écrite par son préréglage, relue de lui. */
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(BiomeSource input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToMap(prefix, ops.createString("type"), ops.createString("minecraft:multi_noise"))
                    .flatMap(m -> ops.mergeToMap(m, ops.createString("preset"), ops.createString("minecraft:overworld")));
        }

        @Override
        public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            // The type and the preset's value are ignored, and the source returned has no biomes.
            return ops.get(input, "preset").map(_ -> new BiomeSource(Set.of()) { });
        }
    };
    private final Set<Holder<Biome>> biomes;

    protected BiomeSource(Set<Holder<Biome>> biomes) {
        this.biomes = Set.copyOf(biomes);
    }

    public Set<Holder<Biome>> possibleBiomes() {
        return biomes;
    }
}
