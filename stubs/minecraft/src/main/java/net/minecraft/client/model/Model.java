// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public class Model<S> {
    private final Function<Identifier, RenderType> renderType;

    public Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.renderType = renderType;
    }

    /**
     * Unlike the game's Model, which resets part poses first, this does nothing.
     */
    public void setupAnim(S state) {
    }

    public RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }
}
