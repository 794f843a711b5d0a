// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.phys.shapes;

import java.util.Map;
import net.minecraft.core.Direction;

public class Shapes {
    public static VoxelShape empty() { return null; }
    public static VoxelShape or(VoxelShape first, VoxelShape second) { return null; }
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) { return null; }
}
