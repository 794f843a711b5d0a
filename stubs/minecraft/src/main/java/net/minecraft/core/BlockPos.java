// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** Position d'un bloc. Rangée dans un long : x sur 26 bits, z sur 26 bits, y sur 12 bits. */
public class BlockPos {
    private static final int BITS_XZ = 26;
    private static final int BITS_Y = 12;
    private static final int Z_OFFSET = BITS_Y;
    private static final int X_OFFSET = BITS_Y + BITS_XZ;

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & (1L << BITS_XZ) - 1) << X_OFFSET
                | ((long) y & (1L << BITS_Y) - 1)
                | ((long) z & (1L << BITS_XZ) - 1) << Z_OFFSET;
    }

    public static int getX(long packed) {
        return (int) (packed >> X_OFFSET);
    }

    public static int getY(long packed) {
        return (int) (packed << 64 - BITS_Y >> 64 - BITS_Y);
    }

    public static int getZ(long packed) {
        return (int) (packed << 64 - X_OFFSET >> 64 - BITS_XZ);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public BlockPos above() {
        return above(1);
    }

    public BlockPos above(int n) {
        return offset(0, n, 0);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    /**
     * Always makes a new object, even for a zero offset, unlike Minecraft, which returns the same
     * position when all three deltas are zero. Both results are still equal under equals and
     * hashCode, so only identity checks can tell them apart.
     */
    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos atY(int y) {
        return new BlockPos(x, y, z);
    }

    public double distSqr(BlockPos other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Vec3 pos) {
        double dx = x + 0.5 - pos.x;
        double dy = y + 0.5 - pos.y;
        double dz = z + 0.5 - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public BlockPos.MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
