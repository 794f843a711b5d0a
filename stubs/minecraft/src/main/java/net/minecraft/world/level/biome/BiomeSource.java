// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.Set;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    public static final Codec<BiomeSource> CODEC = new Codec<>() {};
    private final Set<Holder<Biome>> biomes;

    protected BiomeSource(Set<Holder<Biome>> biomes) {
        this.biomes = Set.copyOf(biomes);
    }

    public Set<Holder<Biome>> possibleBiomes() {
        return biomes;
    }
}
