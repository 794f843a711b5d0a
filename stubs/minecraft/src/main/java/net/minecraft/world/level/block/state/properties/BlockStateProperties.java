// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty LIT = null;
    public static final BooleanProperty OPEN = null;
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS = null;
}
