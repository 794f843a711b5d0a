// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity.vehicle;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    private static final EntityDataAccessor<Integer> DATA_HURT = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_DAMAGE = SynchedEntityData.defineId(VehicleEntity.class, EntityDataSerializers.FLOAT);

    public VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HURT, 0).define(DATA_DAMAGE, 0.0F);
    }

    /**
     * Ignores every hit here, whereas Minecraft's vehicles add damage, set the hurt time and break
     * past a threshold.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public int getHurtTime() {
        return entityData.get(DATA_HURT);
    }

    public void setHurtTime(int time) {
        entityData.set(DATA_HURT, time);
    }

    public float getDamage() {
        return entityData.get(DATA_DAMAGE);
    }

    public void setDamage(float damage) {
        entityData.set(DATA_DAMAGE, damage);
    }

    protected abstract Item getDropItem();
}
