/*
 * Stores a decorative cable as a fixed entity. Its position is one end, and five synced floats
 * hold the offset to the other end, the thickness and the tension. setup parses these from a
 * comma-separated string, which is also the form written to and read from the save data. Damage,
 * picking, collision, pushing and ticking are all turned off. The only client-facing behaviour is
 * the render distance and a culling box that grows with the same sag CableClient draws.
 */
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
 * A decorative cable drawn by {@link CableClient} as a sagging curve.
 *
 * <p>Position is one end of the cable; {@link #dx()}/{@link #dy()}/
 * {@link #dz()} are the offsets to the other end.
 */
public final class CableEntity extends Entity {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "realworldmc");

    /**
     * An update interval of Integer.MAX_VALUE means the tracker practically never resends
     * position, which suits an entity that never moves; the tracking range of 16 is in chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CableEntity>> CABLE = ENTITIES.register("cable",
            () -> EntityType.Builder.<CableEntity>of(CableEntity::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F)
                    .clientTrackingRange(16)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("realworldmc", "cable"))));

    public static void register(IEventBus modBus) {
        // Must run on the mod event bus before CABLE.get() is used, as CableClient does when
        // registering the renderer.
        ENTITIES.register(modBus);
    }

    /**
     * These are synced data, so the client renderer sees the server's values. DX, DY and DZ give
     * the far end relative to the entity position, in blocks.
     */
    static final EntityDataAccessor<Float> DX = SynchedEntityData.defineId(CableEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> DY = SynchedEntityData.defineId(CableEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> DZ = SynchedEntityData.defineId(CableEntity.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> THICK = SynchedEntityData.defineId(CableEntity.class, EntityDataSerializers.FLOAT);
    /** Tension parameter: higher = tighter = less sag. */
    static final EntityDataAccessor<Float> TENSION = SynchedEntityData.defineId(CableEntity.class, EntityDataSerializers.FLOAT);

    public CableEntity(EntityType<? extends CableEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the entity from being moved by anything.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Apply "dx,dy,dz,thick[,tension]". */
    public void setup(String data) {
        // Fewer than four fields leaves every value unchanged. For example, "12,-1.5,4,0.1" sets
        // the first four, and tension falls back to 900.
        String[] p = data.split(",");
        if (p.length < 4) {
            return;
        }
        // Fields are parsed in order, and a failure keeps the ones set before it. A bad tension
        // field, for example, keeps the new offsets and thickness but the old tension.
        try {
            this.entityData.set(DX, Float.parseFloat(p[0]));
            this.entityData.set(DY, Float.parseFloat(p[1]));
            this.entityData.set(DZ, Float.parseFloat(p[2]));
            this.entityData.set(THICK, Float.parseFloat(p[3]));
            // Tension is optional and defaults to 900.
            this.entityData.set(TENSION, p.length > 4 ? Float.parseFloat(p[4]) : 900.0F);
        } catch (NumberFormatException ignored) {
            // malformed entry: keep whatever was parsed so far
        }
    }

    public float dx() {
        return this.entityData.get(DX);
    }

    public float dy() {
        return this.entityData.get(DY);
    }

    public float dz() {
        return this.entityData.get(DZ);
    }

    public float thick() {
        return this.entityData.get(THICK);
    }

    public float tension() {
        return this.entityData.get(TENSION);
    }

    /** Horizontal span between the two ends, in blocks. */
    public double span() {
        // Ignores dy; this is the span passed to CableClient.sag.
        return Math.hypot(dx(), dz());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // The tension default matches setup's fallback of 900. Zero offsets mean a span below one
        // block, which CableClient does not draw.
        b.define(DX, 0.0F).define(DY, 0.0F).define(DZ, 0.0F)
                .define(THICK, 0.09F).define(TENSION, 900.0F);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // A missing key yields "", which splits into a single field and so keeps the current
        // values.
        setup(in.getStringOr("cable", ""));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Locale.ROOT forces '.' as the decimal mark; a locale comma would break the split in
        // setup. Round trips lose precision: offsets keep two decimals, thickness keeps three, and
        // tension is rounded to a whole number.
        out.putString("cable", String.format(Locale.ROOT,
                "%.2f,%.2f,%.2f,%.3f,%.0f", dx(), dy(), dz(), thick(), tension()));
    }

    /**
     * An empty override, so none of the base entity's per-tick update runs.
     */
    @Override
    public void tick() {
        // Decorative: no physics, never moves.
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Refuses all damage, so attacks cannot remove the cable.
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

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // d is a squared distance, so the cable renders within 300 blocks.
        return d < 300.0 * 300.0;
    }

    /** Culling box expanded by the sag apex so arcing cables never vanish
     * in front of the camera. */
    public AABB cullingBox() {
        // Example: offsets (40, 0, 30) with tension 900 give a span of 50 and an apex of 2500/7200
        // ≈ 0.35. The box then reaches 2.35 blocks above and below and 1 block past each end
        // horizontally.
        double apex = CableClient.sag(span(), tension());
        // The two ends are passed as corners, and AABB orders them, so negative offsets work.
        return new AABB(getX(), getY(), getZ(), getX() + dx(), getY() + dy(), getZ() + dz())
                .inflate(1.0, apex + 2.0, 1.0);
    }
}
