// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
    /**
     * Unlike the game's LayerDefinition, all three arguments are discarded.
     */
    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition();
    }
}
