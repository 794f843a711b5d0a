// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<?> type, Level level) {
        super(type, level);
    }
    public void setNoAi(boolean noAi) { }
    public void setPersistenceRequired() { }
    public boolean isPersistenceRequired() { return false; }
    public boolean removeWhenFarAway(double distanceSq) { return false; }
    public static AttributeSupplier.Builder createMobAttributes() { return null; }
}
