// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    protected final SynchedEntityData entityData = null;
    public boolean noPhysics;
    public boolean blocksBuilding;
    public boolean horizontalCollision;
    public int tickCount;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public Entity(EntityType<?> type, Level level) {
    }
    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(ValueInput input);
    protected abstract void addAdditionalSaveData(ValueOutput output);
    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);
    public void tick() { }
    public double getX() { return 0.0; }
    public double getY() { return 0.0; }
    public double getZ() { return 0.0; }
    public int getBlockX() { return 0; }
    public int getBlockY() { return 0; }
    public int getBlockZ() { return 0; }
    public Level level() { return null; }
    public boolean isRemoved() { return false; }
    public void discard() { }
    public EntityType<?> getType() { return null; }
    public int getId() { return 0; }
    public UUID getUUID() { return null; }
    public String getStringUUID() { return null; }
    public float getYRot() { return 0f; }
    public float getYRot(float partialTick) { return 0f; }
    public float getXRot() { return 0f; }
    public float getXRot(float partialTick) { return 0f; }
    public void setYRot(float yRot) { }
    public void setXRot(float xRot) { }
    public float getYHeadRot() { return 0f; }
    public void setYHeadRot(float yHeadRot) { }
    public void setYBodyRot(float yBodyRot) { }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { }
    public void setPos(double x, double y, double z) { }
    public BlockPos blockPosition() { return null; }
    public Vec3 position() { return null; }
    public AABB getBoundingBox() { return null; }
    public Vec3 getDeltaMovement() { return null; }
    public void setDeltaMovement(Vec3 motion) { }
    public void setDeltaMovement(double x, double y, double z) { }
    public void move(MoverType type, Vec3 motion) { }
    public boolean onGround() { return false; }
    public double distanceToSqr(Entity other) { return 0.0; }
    public double distanceToSqr(double x, double y, double z) { return 0.0; }
    public float distanceTo(Entity other) { return 0f; }
    public Component getName() { return null; }
    public Component getCustomName() { return null; }
    public void setCustomName(Component name) { }
    public void setCustomNameVisible(boolean visible) { }
    public boolean hasCustomName() { return false; }
    public void setNoGravity(boolean noGravity) { }
    public void setSilent(boolean silent) { }
    public RandomSource getRandom() { return null; }
    public Entity getVehicle() { return null; }
    public List<Entity> getPassengers() { return null; }
    public Entity getFirstPassenger() { return null; }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean isVehicle() { return false; }
    public boolean isPassenger() { return false; }
    public boolean startRiding(Entity vehicle) { return false; }
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) { return false; }
    public void ejectPassengers() { }
    public void resetFallDistance() { }
    public boolean isLocalInstanceAuthoritative() { return false; }
    public void refreshDimensions() { }
    public EntityDimensions getDimensions(Pose pose) { return null; }
    public float maxUpStep() { return 0f; }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public boolean isPushable() { return false; }
    public boolean shouldRenderAtSqrDistance(double distanceSq) { return false; }
    public boolean shouldBeSaved() { return false; }
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) { }
    protected boolean canAddPassenger(Entity passenger) { return false; }
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return null; }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) { return null; }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return null; }
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) { }
    public void onPassengerTurned(Entity passenger) { }
    protected InterpolationHandler createInterpolationHandler() { return null; }
    public double getEyeY() { return 0.0; }
    public Pose getPose() { return null; }
    public AABB cullingBox() { return null; }

    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
