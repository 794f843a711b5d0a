// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core;

import com.mojang.math.Axis;
import java.util.Iterator;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;
    public Direction getOpposite() { return null; }
    public int getStepX() { return 0; }
    public int getStepZ() { return 0; }
    public static Direction fromAxisAndDirection(Direction.Axis axis, Direction.AxisDirection direction) { return null; }

    public enum Axis {
        X, Y, Z;
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE;
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL, VERTICAL;
        public Iterator<Direction> iterator() { return null; }
    }
}
