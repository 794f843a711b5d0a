/*
 * Defines a passer-by mob whose only state beyond the base mob is a skin index and a child flag.
 * setup writes them and clients read them through look() and isBaby(). Distance despawning is
 * turned off, yet the mob is left out of saves, so it lasts only until discarded or unloaded.
 */
package realworld.mod.live;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * No-AI passer-by: silent, invulnerable, never pushed and never saved.
 */
public final class Passant extends PathfinderMob {

    static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.defineId(Passant.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Boolean> CHILD = SynchedEntityData.defineId(Passant.class, EntityDataSerializers.BOOLEAN);

    public Passant(EntityType<? extends Passant> type, Level level) {
        super(type, level);
        this.setNoAi(true);
        this.setSilent(true);
        // Together with removeWhenFarAway returning false, this stops natural despawning.
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // The base mob data must be defined first, or the living-entity accessors would be missing
        // when read.
        super.defineSynchedData(b);
        b.define(LOOK, 0).define(CHILD, false);
    }

    public void setup(int look, boolean child) {
        this.entityData.set(LOOK, look);
        this.entityData.set(CHILD, child);
    }

    public int look() {
        return this.entityData.get(LOOK);
    }

    @Override
    public boolean isBaby() {
        return this.entityData.get(CHILD);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean removeWhenFarAway(double distSq) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

}
