// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
