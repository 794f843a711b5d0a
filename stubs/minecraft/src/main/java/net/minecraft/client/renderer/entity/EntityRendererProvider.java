// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(EntityRendererProvider.Context context);

    public static class Context {
        /** Les modèles inscrits ne sont pas gardés : la racine est vide (voir ModelPart.getChild). */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return new ModelPart(new HashMap<>());
        }
    }
}
