// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity.vehicle;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    public VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public int getHurtTime() { return 0; }
    public void setHurtTime(int time) { }
    public float getDamage() { return 0f; }
    public void setDamage(float damage) { }
    protected abstract Item getDropItem();
}
