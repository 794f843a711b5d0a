// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;

/** La doublure ne modélise pas les attributs : rien n'est gardé. */
public class EntityAttributeCreationEvent extends Event {
    /**
     * Does nothing here, whereas NeoForge records the attributes for that entity type.
     */
    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
    }
}
