// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    public static final Registry<Block> BLOCK = null;
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = null;
    public static final Registry<EntityType<?>> ENTITY_TYPE = null;
}
