// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.model.geom;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER = null;
    public static final ModelLayerLocation PLAYER_SLIM = null;
}
