// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Une entité : position, rotation, mouvement, montures et données synchronisées, gardés tels
 * quels. Le seul appui simulé est le sol sous les pieds (move) ; pas d'autre collision.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    protected final SynchedEntityData entityData;
    public boolean noPhysics;
    public boolean blocksBuilding;
    public boolean horizontalCollision;
    public int tickCount;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.create();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    private float yBodyRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;
    /**
     * No-gravity, silence and the custom name are plain fields here, unlike Minecraft, which keeps
     * them in synced data, so setting them marks nothing dirty.
     */
    private boolean noGravity;
    private boolean silent;
    private Component customName;
    private boolean customNameVisible;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private EntityDimensions dimensions;
    private InterpolationHandler interpolation;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    /** Garde la position et la rotation d'avant ce tick, compte le tick, puis avance le lissage vers ce qu'a envoyé le serveur. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (interpolation != null) interpolation.interpolate();
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** La position et la rotation reçues du serveur : lissées si l'entité a son lissage, sinon prises telles quelles. */
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        if (interpolation == null) interpolation = createInterpolationHandler();
        if (interpolation != null) {
            interpolation.interpolateTo(pos, yRot, xRot);
            return;
        }
        setPos(pos.x, pos.y, pos.z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only sets the flag, unlike Minecraft, whose removal also ends riding both ways and
        // notifies the level.
        removed = true;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
    }

    public float getXRot() {
        return xRot;
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
    }

    public void setYRot(float yRot) {
        // Any float is stored here, NaN and infinity included, unlike Minecraft, which discards a
        // non-finite rotation.
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        this.yRot = yRotO = yRot;
        this.xRot = xRotO = xRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public AABB getBoundingBox() {
        double half = dimensions.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + dimensions.height(), z + half);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /** Déplace sans collision, sauf en descente : un bloc plein sous les pieds arrête l'entité dessus. */
    public void move(MoverType type, Vec3 motion) {
        double nx = x + motion.x;
        double ny = y + motion.y;
        double nz = z + motion.z;
        onGround = false;
        if (motion.y <= 0 && !noPhysics) {
            BlockPos below = BlockPos.containing(nx, ny, nz);
            // Only the block holding the end point is tested, unlike Minecraft's swept collision:
            // from y 66.0 with motion.y -2.5 the end is 63.5, so only block 63 counts, and a full
            // block at 64 or 65 is passed through; MoverType is ignored.
            VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
            if (!shape.isEmpty() && ny <= below.getY() + shape.max(Direction.Axis.Y)) {
                ny = below.getY() + shape.max(Direction.Axis.Y);
                onGround = true;
            }
        }
        setPos(nx, ny, nz);
    }

    public boolean onGround() {
        return onGround;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public Component getName() {
        // Falls back to a literal of the type's short string, not the translatable type name
        // Minecraft uses.
        return customName != null ? customName : Component.literal(type.toShortString());
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return Collections.unmodifiableList(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        // There is no loop check, and sendEvent is ignored; Minecraft refuses a vehicle that
        // already rides, directly or indirectly, on this entity.
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    public void resetFallDistance() {
    }

    /** Le pilote décide ; sans pilote, le serveur. */
    public boolean isLocalInstanceAuthoritative() {
        LivingEntity controller = getControllingPassenger();
        return controller != null ? controller.isLocalInstanceAuthoritative() : !level.isClientSide();
    }

    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        // Size is the mean of width and height, where Minecraft takes the mean of the box's three
        // sides: width 0.6 and height 1.8 give 1.2 here, so 76.8 blocks, against 1.0 and 64 blocks
        // in Minecraft at view scale 1.
        double size = (dimensions.width() + dimensions.height()) / 2.0 * 64.0;
        return distanceSq < size * size;
    }

    public boolean shouldBeSaved() {
        // Passengers count as saved here; Minecraft saves a rider only as part of its vehicle.
        return !removed;
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0, dimensions.height(), 0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, getBoundingBox().maxY, z);
    }

    /** Place le passager à son point d'attache. */
    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        Vec3 at = getPassengerAttachmentPoint(passenger, dimensions, 1.0F);
        moveFunction.accept(passenger, x + at.x, y + at.y, z + at.z);
    }

    public void onPassengerTurned(Entity passenger) {
    }

    protected InterpolationHandler createInterpolationHandler() {
        return null;
    }

    public double getEyeY() {
        return y + dimensions.height() * 0.85;
    }

    public Pose getPose() {
        return Pose.STANDING;
    }

    public AABB cullingBox() {
        return getBoundingBox();
    }

    public enum RemovalReason {
        DISCARDED
    }

    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
