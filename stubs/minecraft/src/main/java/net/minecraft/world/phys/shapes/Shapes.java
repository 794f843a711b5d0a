// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = of(List.of());
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private static VoxelShape of(List<AABB> boxes) {
        return new VoxelShape(boxes) {};
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * No bounds check here, whereas Minecraft's box throws IllegalArgumentException when a min
     * value exceeds its max.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return of(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /**
     * Boxes are only appended here, so overlaps stay, whereas Minecraft merges both into one
     * shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<AABB> boxes = new ArrayList<>(first.boxes);
        boxes.addAll(second.boxes);
        return of(boxes);
    }

    /** La forme tournée vers chaque direction horizontale, à partir de celle tournée vers le nord. */
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            List<AABB> boxes = new ArrayList<>();
            for (AABB b : north.boxes) {
                boxes.add(switch (d) {
                    case EAST -> new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX);
                    case SOUTH -> new AABB(1 - b.maxX, b.minY, 1 - b.maxZ, 1 - b.minX, b.maxY, 1 - b.minZ);
                    case WEST -> new AABB(b.minZ, b.minY, 1 - b.maxX, b.maxZ, b.maxY, 1 - b.minX);
                    default -> b;
                });
            }
            out.put(d, of(boxes));
        }
        return out;
    }
}
