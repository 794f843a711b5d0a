// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.phys;

public class AABB {
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
    }
    public AABB inflate(double x, double y, double z) { return null; }
    public AABB inflate(double amount) { return null; }
    public boolean contains(Vec3 point) { return false; }
}
