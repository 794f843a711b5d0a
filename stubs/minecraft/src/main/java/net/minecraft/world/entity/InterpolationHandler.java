// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Le lissage d'une entité du client vers la position et la rotation reçues du serveur : chaque
 * interpolate() fait une part égale du chemin qui reste, la cible atteinte en {@code steps} ticks.
 */
public class InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private Vec3 target;
    private float yRot;
    private float xRot;
    private int left;

    public InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    public void interpolateTo(Vec3 pos, float yRot, float xRot) {
        target = pos;
        this.yRot = yRot;
        this.xRot = xRot;
        left = steps;
    }

    public void interpolate() {
        if (left <= 0) return;
        double f = 1.0 / left--;
        entity.setPos(Mth.lerp(f, entity.getX(), target.x), Mth.lerp(f, entity.getY(), target.y), Mth.lerp(f, entity.getZ(), target.z));
        entity.setYRot(entity.getYRot() + (float) (Mth.wrapDegrees(yRot - entity.getYRot()) * f));
        entity.setXRot(Mth.lerp((float) f, entity.getXRot(), xRot));
    }
}
