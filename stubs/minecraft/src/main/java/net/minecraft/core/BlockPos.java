// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos {
    public BlockPos(int x, int y, int z) {
    }
    public static BlockPos containing(double x, double y, double z) { return null; }
    public static BlockPos of(long packed) { return null; }
    public static long asLong(int x, int y, int z) { return 0; }
    public static int getX(long packed) { return 0; }
    public static int getY(long packed) { return 0; }
    public static int getZ(long packed) { return 0; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public int getZ() { return 0; }
    public long asLong() { return 0; }
    public BlockPos above() { return null; }
    public BlockPos above(int n) { return null; }
    public BlockPos relative(Direction direction) { return null; }
    public BlockPos offset(int dx, int dy, int dz) { return null; }
    public BlockPos atY(int y) { return null; }
    public double distSqr(BlockPos other) { return 0.0; }
    public double distToCenterSqr(Vec3 pos) { return 0.0; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }
        public BlockPos.MutableBlockPos set(int x, int y, int z) { return null; }
    }
}
