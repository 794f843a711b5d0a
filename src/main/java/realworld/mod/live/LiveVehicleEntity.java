/*
 * Represents one externally driven vehicle as an entity that has no physics, is never saved and
 * cannot be hurt. Its look (kind, size, paint, variant and flags) reaches clients through synched
 * data set by setup and the liveColor methods. Nothing here moves it, and clients interpolate its
 * position over 3 ticks. The server keeps it only while touched is refreshed. On the client, cars
 * derive steering, wheel spin, exhaust particles and engine sound from the motion seen between
 * ticks. Players board with a plain use and sit in a two-column seat grid sized per kind.
 */
package realworld.mod.live;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import realworld.live.Vehicle;
import realworld.live.VehicleType;
import realworld.mod.car.CarParticles;

/**
 * One live vehicle. Rideable, never saved, and discarded once the server stops touching it.
 */
public class LiveVehicleEntity extends Entity {

    /**
     * Synched fields describing the vehicle's look; the defaults from defineSynchedData hold until
     * setup runs, and later changes reach tracking clients.
     */
    static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(LiveVehicleEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Float> LENGTH = SynchedEntityData.defineId(LiveVehicleEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(LiveVehicleEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(LiveVehicleEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> COLOR2 = SynchedEntityData.defineId(LiveVehicleEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(LiveVehicleEntity.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Integer> FLAGS = SynchedEntityData.defineId(LiveVehicleEntity.class, EntityDataSerializers.INT);

    /**
     * Identifier of this vehicle on the live side.
     */
    String liveId;
    /**
     * Server game time of the last update from the live side; tick discards the entity once more
     * than 60 ticks pass without it being refreshed.
     */
    long touched;
    long lastHonk;
    int ySpike;
    /**
     * Gates the client engine-sound attempt in tick; while false, CarSound.maybeStart is retried
     * every 10 ticks.
     */
    boolean soundStarted;

    public LiveVehicleEntity(EntityType<? extends LiveVehicleEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity the entity never moves itself, and blocksBuilding false
        // lets blocks be placed inside its box.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.blocksBuilding = false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(KIND, 0).define(LENGTH, 12f).define(WIDTH, 2.5f).define(COLOR, 0xFFFFFFFF)
         .define(COLOR2, 0xFFFFFFFF).define(VARIANT, 0).define(FLAGS, 0);
    }

    /**
     * Populate the full visual + flag state in one shot.
     */
    void setup(Vehicle.Kind kind, double length, double width, int c1, int c2, int variant, int flags) {
        this.entityData.set(KIND, kind.ordinal());
        this.entityData.set(LENGTH, (float) length);
        this.entityData.set(WIDTH, (float) width);
        this.entityData.set(COLOR, c1);
        this.entityData.set(COLOR2, c2);
        this.entityData.set(VARIANT, variant);
        this.entityData.set(FLAGS, flags);
    }

    /**
     * Server-side live update of the second paint slot. Only pushes the sync if the value changed.
     */
    void liveColor2(int c) {
        if (this.entityData.get(COLOR2) != c) this.entityData.set(COLOR2, c);
    }

    /**
     * Server-side live update of the primary paint. Only pushes the sync if the value changed.
     */
    void liveColor(int c) {
        if (this.entityData.get(COLOR) != c) this.entityData.set(COLOR, c);
    }

    public Vehicle.Kind kind() {
        // floorMod keeps the stored ordinal inside the 8 kinds listed in seats(), so a stored 9
        // reads as ordinal 1 and -1 reads as ordinal 7 instead of throwing.
        return Vehicle.Kind.values()[Math.floorMod(this.entityData.get(KIND), Vehicle.Kind.values().length)];
    }

    public float length() {
        return this.entityData.get(LENGTH);
    }

    public float width() {
        return this.entityData.get(WIDTH);
    }

    public int color() {
        return this.entityData.get(COLOR);
    }

    public int color2() {
        return this.entityData.get(COLOR2);
    }

    public int variant() {
        return this.entityData.get(VARIANT);
    }

    public int flags() {
        return this.entityData.get(FLAGS);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    // live vehicles are never written to disk
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        // Pickable so the crosshair can target it for interact, while canBeCollidedWith false
        // keeps other entities from colliding with it.
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        // interpolate over 3 ticks between position updates
        return LinearInterpolationHandler.create(this, 3);
    }

    /**
     * NaN marks that no earlier client tick has been seen yet.
     */
    private float lastYaw = Float.NaN;
    private double lastX, lastZ, movedO;
    /**
     * Steering in [-1, 1] and the accumulated wheel angle, each kept with the previous tick's
     * value so steer(pt) and wheelRot(pt) can interpolate.
     */
    private float steer, steerO, wheelRot, wheelRotO;

    public float steer(float pt) {
        return Mth.lerp(pt, steerO, steer);
    }

    public float wheelRot(float pt) {
        return Mth.lerp(pt, wheelRotO, wheelRot);
    }

    // client-side steering, wheel spin and exhaust particles derived from the motion since last tick
    private void clientCarTick() {
        float yaw = getYRot();
        // The first tick seeds the previous pose with the current one, so the first delta is zero
        // rather than a jump from the origin.
        if (Float.isNaN(lastYaw)) {
            lastYaw = yaw;
            lastX = getX();
            lastZ = getZ();
        }
        float rad = yaw * Mth.DEG_TO_RAD;
        // Projects this tick's horizontal movement onto the heading (-sin yaw, cos yaw), giving a
        // signed forward distance that is negative when reversing.
        double fwd = -Mth.sin(rad) * (getX() - lastX) + Mth.cos(rad) * (getZ() - lastZ);
        float dYaw = Mth.wrapDegrees(yaw - lastYaw) * Mth.DEG_TO_RAD;
        lastYaw = yaw;
        lastX = getX();
        lastZ = getZ();
        // Below 0.02 blocks of travel the target stays put. Otherwise the turn per block, scaled
        // by max(1, type length * 0.6), goes through atan, is divided by 0.45 and clamped. E.g.
        // dYaw 0.05 over fwd 0.5 with length 5 gives atan(0.3) = 0.29, and 0.29 / 0.45 = 0.65.
        float target = Math.abs(fwd) < 0.02 ? steer
            : Mth.clamp((float) Math.atan(dYaw / fwd * Math.max(1, VehicleType.of(variant() >> 4).length * 0.6)) / 0.45f, -1, 1);
        steerO = steer;
        // Moves 30% of the remaining way to the target each tick, smoothing the steer between
        // ticks.
        steer += (target - steer) * 0.3f;
        wheelRotO = wheelRot;
        // The wheel angle advances by forward distance divided by 0.31, so 0.62 blocks adds 2.0,
        // and reversing turns it back.
        wheelRot += (float) (fwd / 0.31);
        // Particles appear only on even ticks while ClientView.near(this, 32) holds; movedO
        // carries the previous tick's forward distance.
        if ((this.tickCount & 1) == 0 && ClientView.near(this, 32)) {
            CarParticles.emit(level(), VehicleType.of(variant() >> 4), getX(), getY(), getZ(),
                yaw, fwd, movedO, false, 2);
        }
        movedO = fwd;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() && kind() == Vehicle.Kind.CAR) clientCarTick();
        if (level().isClientSide() && kind() == Vehicle.Kind.CAR && !soundStarted && this.tickCount % 10 == 0) {
            CarSound.maybeStart(this);                                       // a running car finds its voice
        }
        // Server side only: without a fresh touched stamp for over 60 game ticks, the vehicle
        // removes itself.
        if (!level().isClientSide() && level() instanceof ServerLevel sl && sl.getGameTime() - touched > 60L) {
            discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // a long train must still be seen from its middle
        double reach = Math.max(160, length() * 12);
        // distance arrives squared, so it is compared with reach squared; e.g. length 20 gives a
        // reach of 240, above the 160 floor.
        return distance < reach * reach;
    }

    @Override
    public AABB cullingBox() {
        // the chunk of a train may be off-screen while one of its carriages is not
        double half = Math.max(length(), width()) / 2 + 2;
        // Horizontal padding is half the larger dimension plus 2, e.g. 8 for the default 12 x 2.5.
        return getBoundingBox().inflate(half, kind() == Vehicle.Kind.PLANE ? 8 : 6, half);
    }

    /**
     * Number of passenger seats for the vehicle kind; lights and pedestrians take none.
     */
    private int seats() {
        return switch (kind()) {
            case CAR -> 4;
            case BUS -> 6;
            case TRAIN, TRAM -> 8;
            case SHIP -> 8;
            case PLANE -> 4;
            case LIGHT, PEDESTRIAN -> 0;
        };
    }

    @Override
    protected boolean canAddPassenger(Entity entity) {
        // LIGHT and PEDESTRIAN have zero seats, so they never accept riders.
        return getPassengers().size() < seats();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // sneaking passes, plain use hops aboard
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        // Riding is started only on the server, where a refused startRiding passes; the client
        // reports SUCCESS.
        if (!level().isClientSide() && !player.startRiding(this)) return InteractionResult.PASS;
        return InteractionResult.SUCCESS;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        // A passenger missing from the list, which indexOf reports as -1, is placed in seat 0.
        int i = Math.max(0, getPassengers().indexOf(passenger));
        int n = seats();
        // seat grid: two columns, rows spread across the length so a carriage reads as a carriage
        double along = length() * 0.6 * (i / 2 / Math.max(1.0, n / 2.0 - 1) - 0.5);
        // Even indices sit on one side and odd on the other; the offset scales with width up to
        // 1.5x, e.g. width 2.5 gives about 0.43.
        double side = (i % 2 == 0 ? 0.45 : -0.45) * Math.min(1.5, width() / 2.6);
        double y = switch (kind()) {
            case BUS -> 0.75;
            case TRAM -> 0.75;
            case TRAIN -> 1.1;
            case PLANE -> 1.3;
            case SHIP -> deckHeight();
            case CAR -> 0.35;
            case LIGHT, PEDESTRIAN -> 0.0;
        };
        // The local (side, up, along) offset is rotated by the yaw so the seats follow the
        // heading.
        return new Vec3(side, y, along).yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    double deckHeight() {
        // variant() / 10 picks the ship deck height; other variants split on a length of 140.
        return switch (variant() / 10) {
            case 6 -> 4.5;
            case 7, 8 -> 3.2;
            default -> length() < 140 ? 1.6 : 3;
        };
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // planes set riders down on the terrain below; the rest use the default
        if (kind() == Vehicle.Kind.PLANE) {
            int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(getX()), (int) Math.floor(getZ()));
            // The top of the motion-blocking column under the plane, plus 0.1, sets the rider on
            // the surface instead of at the plane's height.
            return new Vec3(getX(), y + 0.1, getZ());
        }
        return super.getDismountLocationForPassenger(passenger);
    }

}
