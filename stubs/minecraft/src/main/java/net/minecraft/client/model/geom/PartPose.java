// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.model.geom;

public class PartPose {
    public static final PartPose ZERO = new PartPose();
    public static PartPose offset(float x, float y, float z) { return null; }
    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) { return null; }
}
