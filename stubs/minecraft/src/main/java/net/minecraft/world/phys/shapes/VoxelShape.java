// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public abstract class VoxelShape {
    public boolean isEmpty() { return false; }
    public double max(Direction.Axis axis) { return 0.0; }
}
