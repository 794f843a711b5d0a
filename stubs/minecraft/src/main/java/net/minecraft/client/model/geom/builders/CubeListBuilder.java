// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    public static CubeListBuilder create() { return null; }
    public CubeListBuilder texOffs(int u, int v) { return null; }
    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) { return null; }
}
