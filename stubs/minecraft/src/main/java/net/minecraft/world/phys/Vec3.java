// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = null;
    public final double x = 0.0;
    public final double y = 0.0;
    public final double z = 0.0;
    public Vec3(double x, double y, double z) {
    }
    public Vec3 yRot(float radians) { return null; }
    public double horizontalDistance() { return 0.0; }
}
