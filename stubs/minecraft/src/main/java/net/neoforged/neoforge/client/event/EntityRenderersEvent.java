// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

/** Rien n'est dessiné dans la doublure : rendus et modèles inscrits ne sont pas gardés. */
public abstract class EntityRenderersEvent extends Event {

    public static class RegisterRenderers extends EntityRenderersEvent {
        /**
         * Does nothing here, whereas NeoForge records the provider used to build the type's
         * renderer.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
        }
    }

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        /**
         * Does nothing here, whereas NeoForge records the supplier used to bake the layer.
         */
        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
        }
    }
}
