// Doublure simple (stand-in) de Blaze3D, le moteur de rendu de Minecraft (Mojang), pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

/** Rien n'est dessiné dans la doublure : les transformations ne font rien. */
public class PoseStack {
    public void pushPose() {
    }

    public void popPose() {
    }

    public void translate(float x, float y, float z) {
    }

    public void scale(float x, float y, float z) {
    }

    public void rotateDegrees(Axis axis, float degrees) {
    }

    /**
     * Empty here; Minecraft's Pose holds the pose and normal matrices.
     */
    public static class Pose {
    }
}
