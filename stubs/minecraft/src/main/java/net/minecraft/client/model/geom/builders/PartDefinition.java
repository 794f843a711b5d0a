// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

/** Les définitions de modèles ne sont pas gardées (rien n'est dessiné). */
public class PartDefinition {
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        return new PartDefinition();
    }
}
