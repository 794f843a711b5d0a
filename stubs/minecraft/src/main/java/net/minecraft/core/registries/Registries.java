// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;

public class Registries {
    public static final ResourceKey<Registry<MapCodec<? extends ChunkGenerator>>> CHUNK_GENERATOR = null;
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = null;
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = null;
    public static final ResourceKey<Registry<DimensionType>> DIMENSION_TYPE = null;
}
