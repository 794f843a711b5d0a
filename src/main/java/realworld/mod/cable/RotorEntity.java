package realworld.mod.cable;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * A purely visual entity whose shape is drawn by {@link RotorClient}:
 * a wind turbine, a cable-car line, a helicopter or rotating night
 * light beams. No physics, no collision, nothing happens on tick.
 */
public final class RotorEntity extends Entity {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "realworldmc");

    /**
     * Rotors never move, so there is no periodic position resync. The 0.5 box only anchors the
     * entity; rendering culls with cullingBox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RotorEntity>> ROTOR = ENTITIES.register("rotor",
            () -> EntityType.Builder.<RotorEntity>of(RotorEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(16)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("realworldmc", "rotor"))));

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }

    /** 0 = wind turbine, 2 = cable-car line, 3 = helicopter; anything else is a night light beam. */
    static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(RotorEntity.class, EntityDataSerializers.INT);
    /** Blade radius, line length or beam length, in blocks. */
    static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(RotorEntity.class, EntityDataSerializers.FLOAT);
    /** Yaw in degrees. */
    static final EntityDataAccessor<Float> HEADING = SynchedEntityData.defineId(RotorEntity.class, EntityDataSerializers.FLOAT);
    /** Height difference along a cable-car line. */
    static final EntityDataAccessor<Float> DY = SynchedEntityData.defineId(RotorEntity.class, EntityDataSerializers.FLOAT);
    /** Cable-car style: 1 chair, 2 small cabin, 3 large cabin, 4 plate on a long hanger. */
    static final EntityDataAccessor<Integer> CABIN = SynchedEntityData.defineId(RotorEntity.class, EntityDataSerializers.INT);

    public RotorEntity(EntityType<? extends RotorEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Apply "kind,radius,heading"; cable cars append ",dy,cabin". */
    public void setup(String data) {
        // Fewer than three fields changes nothing. An empty or missing save string therefore keeps
        // the defaults: a turbine of radius 20 with cabin style 1.
        String[] p = data.split(",");
        if (p.length < 3) {
            return;
        }
        try {
            // Integer.parseInt rejects surrounding spaces, hence the trim; Float.parseFloat
            // already ignores them. A bad number stops parsing and keeps the earlier fields.
            this.entityData.set(KIND, Integer.parseInt(p[0].trim()));
            this.entityData.set(RADIUS, Float.parseFloat(p[1]));
            this.entityData.set(HEADING, Float.parseFloat(p[2]));
            // DY and CABIN are read only when both are present, so a four-field string leaves them
            // unchanged.
            if (p.length > 4) {
                this.entityData.set(DY, Float.parseFloat(p[3]));
                this.entityData.set(CABIN, Integer.parseInt(p[4].trim()));
            }
        } catch (NumberFormatException ignored) {
            // malformed entry: keep whatever was parsed so far
        }
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public float radius() {
        return this.entityData.get(RADIUS);
    }

    public float heading() {
        return this.entityData.get(HEADING);
    }

    public float dy() {
        return this.entityData.get(DY);
    }

    public int cabin() {
        return this.entityData.get(CABIN);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(KIND, 0).define(RADIUS, 20.0F).define(HEADING, 0.0F).define(DY, 0.0F).define(CABIN, 1);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        setup(in.getStringOr("rotor", ""));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // All five fields are always written, so DY and CABIN reload for every kind. Locale.ROOT
        // keeps '.' decimals apart from the ',' separator. Radius and heading round to 0.1, dy to
        // 0.01.
        out.putString("rotor", String.format(Locale.ROOT,
                "%d,%.1f,%.1f,%.2f,%d", kind(), radius(), heading(), dy(), cabin()));
    }

    @Override
    public void tick() {
        // Purely decorative: no movement, no collision, no AI.
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * d is the squared distance, so the limit is 400 blocks.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Large rotors and long lines are visible far beyond the
        // small bounding box.
        return d < 400.0 * 400.0;
    }

    /** The entity box only bounds the anchor, so blade tips and cable-car
     * lines would vanish at side angles without an inflated box. */
    public AABB cullingBox() {
        float r = radius();
        // Radius 20 with dy 0 grows the anchor box 21 blocks sideways and 8 up and down. A
        // cable-car line adds its full height difference vertically.
        return this.getBoundingBox().inflate(r + 1.0F, Math.abs(this.dy()) + r * 0.2 + 4.0, r + 1.0F);
    }
}
