// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart leftArm = null;
    public final ModelPart rightArm = null;
    public final ModelPart leftLeg = null;
    public final ModelPart rightLeg = null;
    public HumanoidModel(ModelPart root) {
        super(root);
    }
}
