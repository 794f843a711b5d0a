package realworld.mod.car;

import java.util.function.BooleanSupplier;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import realworld.live.VehicleType;

/** Véhicule conduisible : ZQSD conduisent (sprinter = pleine vitesse),
 *  Espace = frein à main, Maj = descendre. Dimensions et nombre de places
 *  selon le type (cf. {@link VehicleType}). */
public class CarEntity extends VehicleEntity {

    /**
     * Synced so clients can draw the colour; -1 means no colour has been chosen yet.
     */
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.defineId(CarEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the VehicleType ordinal, so reordering the enum changes what live entities show; saves
     * store the id instead.
     */
    private static final EntityDataAccessor<Integer> DATA_TYPE =
            SynchedEntityData.defineId(CarEntity.class, EntityDataSerializers.INT);

    /** Palette ARGB, dans l'ordre de {@link #COLOR_NAMES}. */
    public static final int[] COLORS = {
            -855312, -14803166, -10328469, -4670272, -13808486,
            -5364192, -13735364, -1919452, -2594530};
    /**
     * Same length and order as COLORS. Indices are saved and synced, so reordering recolours
     * existing cars.
     */
    public static final String[] COLOR_NAMES =
            {"blanc", "noir", "gris", "argent", "bleu", "rouge", "vert", "jaune", "orange"};

    /** Répartition des couleurs des voitures sans couleur choisie (indices dans
     *  {@link #COLOR_NAMES}). */
    private static final int[] PARKED = {
            0, 0, 0, 0, // blanc × 4
            1, 1, 1,    // noir × 3
            2, 2,       // gris × 2
            3, 3, 3,    // argent × 3
            4, 4,       // bleu × 2
            5, 5,       // rouge × 2
            6,          // vert
            7,          // jaune
            8           // orange
    };

    /** Entrées du conducteur côté client, fournies par le client. */
    public static volatile java.util.function.Supplier<net.minecraft.world.entity.player.Input>
            clientInput = () -> net.minecraft.world.entity.player.Input.EMPTY;

    /** Part minimale de la vmax atteinte au clavier sans sprinter (croisière). */
    private static final double CRUISE_PART = 0.75;
    /** Freinage clavier actif (m/s²). */
    private static final double KEY_BRAKE = 7.0;

    // Vitesse en blocs/tick et vitesse verticale.
    private double speed;
    private double vy;
    private float deltaYaw;    // rotation appliquée ce tick (transmise aux passagers)
    /** Angle cumulé des roues (suit la distance parcourue → roues qui tournent). */
    private float wheelRot, wheelRotO;
    private float steer, steerO; // braquage lissé (valeur courante / du tick précédent)
    private double movedO;       // distance parcourue au tick précédent

    /** Limite d'orientation du passager : ±95° du capot, 45° vers le haut et
     *  60° vers le bas. */
    static final float HEAD_YAW = 95F;
    static final float HEAD_PITCH_UP = -45F; // vers le haut
    static final float HEAD_PITCH_DOWN = 60F;

    public CarEntity(EntityType<? extends CarEntity> type, Level level) {
        super(type, level);
        // Blocks cannot be placed inside its box.
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COLOR, -1);
        builder.define(DATA_TYPE, 0);
    }

    public int colorIndex() { return this.entityData.get(DATA_COLOR); }

    public VehicleType type() { return VehicleType.of(this.entityData.get(DATA_TYPE)); }

    public void setType(VehicleType t) {
        // Resizes the hitbox at once; clients do the same in onSyncedDataUpdated.
        this.entityData.set(DATA_TYPE, t.ordinal());
        this.refreshDimensions();
    }

    /** Initialisation depuis le nom du type. */
    public void setup(String typeName) {
        VehicleType t = VehicleType.byName(typeName);
        if (t != null) setType(t);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_TYPE.equals(key)) this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        VehicleType t = type();
        float w = switch (t) {
            case SCOOTER, MOTO -> 1.0F;
            case TRUCK -> 3.0F;
            case TRACTOR, VAN -> 2.3F;
            default -> 2.0F;
        };
        // Hauteur du type avec une petite marge, au moins 1,2.
        float h = (float) Math.max(1.2, t.height + 0.1);
        return EntityDimensions.scalable(w, h);
    }

    /**
     * floorMod wraps any value into the palette (-1 → 8, 9 → 0), so this setter never stores -1.
     */
    public void setColorIndex(int idx) { this.entityData.set(DATA_COLOR, Math.floorMod(idx, COLORS.length)); }

    public int colorArgb() {
        int i = colorIndex();
        // Until the first server tick picks a colour the index is -1, which is drawn as the first
        // colour.
        return i < 0 ? COLORS[0] : COLORS[i % COLORS.length];
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Couleur", colorIndex());
        output.putString("Type", type().id);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Read raw: a missing value gives -1, so the next server tick picks a position-based
        // colour.
        this.entityData.set(DATA_COLOR, input.getIntOr("Couleur", -1));
        // The type is saved by id; an unknown or missing id becomes CAR.
        VehicleType t = VehicleType.byName(input.getStringOr("Type", "voiture"));
        setType(t != null ? t : VehicleType.CAR);
    }

    @Override
    protected net.minecraft.world.item.Item getDropItem() {
        return net.minecraft.world.item.Items.AIR; // aucun objet lâché
    }

    @Override
    protected net.minecraft.world.entity.InterpolationHandler createInterpolationHandler() {
        // Lissage client sur 3 ticks.
        return net.minecraft.world.entity.LinearInterpolationHandler.create(this, 3);
    }

    @Override
    public float maxUpStep() {
        return 1.05F; // passe les dalles / trottoirs bas sans sauter
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return true; // solide pour les autres entités
    }

    @Override
    public boolean isPushable() {
        return false; // ne se fait pas pousser
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // The type's seat count caps riders, so startRiding fails once the car is full.
        return this.getPassengers().size() < type().seats;
    }

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        // Le conducteur est le premier passager, s'il s'agit d'un joueur.
        return this.getFirstPassenger() instanceof Player p ? p : super.getControllingPassenger();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        InteractionResult r = super.interact(player, hand, location);
        // Any result the parent decides keeps priority over boarding.
        if (r != InteractionResult.PASS) return r;
        // Maj+clic droit : pas de montée.
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        // The server returns PASS when boarding fails, e.g. when full; the client answers SUCCESS
        // without trying.
        if (!this.level().isClientSide() && !player.startRiding(this)) return InteractionResult.PASS;
        return InteractionResult.SUCCESS;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity p, EntityDimensions dims, float scale) {
        // Siège du passager selon sa place (CarSeat), tourné avec la voiture.
        int idx = Math.max(0, this.getPassengers().indexOf(p));
        double[] s = realworld.mod.car.CarSeat.of(type()).place(idx);
        // Seat offsets are in car space and are turned by the car's yaw into world space.
        return new Vec3(s[0], s[1], s[2]).yRot(-this.getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void positionRider(Entity p, MoveFunction moveFunc) {
        super.positionRider(p, moveFunc);
        // Only the instance that owns the rider's view turns it; other instances receive it.
        if (p.isLocalInstanceAuthoritative()) {
            p.setYRot(p.getYRot() + deltaYaw);     // hérite du virage (rendu fluide)
            p.setYHeadRot(p.getYHeadRot() + deltaYaw);
            clampLook(p);                          // regard borné ±95° du capot
        }
        // The body always faces the hood, whatever the head does.
        p.setYBodyRot(this.getYRot());
    }

    // ---- Orientation du passager bornée ±95° du capot ----

    /** Active la limite d'orientation du passager. */
    public static BooleanSupplier limitLook = () -> true;

    /** Borne l'orientation du passager quand il tourne la tête. */
    @Override
    public void onPassengerTurned(Entity entity) {
        clampLook(entity);
    }

    private void clampLook(Entity p) {
        if (!limitLook.getAsBoolean()) return;
        // Relative yaw in -180..180: a car at 170° and a rider at -170° give 20°.
        float rel = Mth.wrapDegrees(p.getYRot() - this.getYRot());
        float c = Mth.clamp(rel, -HEAD_YAW, HEAD_YAW);
        // The previous yaw shifts by the same amount, so interpolation shows no snap.
        if (c != rel) { p.yRotO += (c - rel); p.setYRot(p.getYRot() + (c - rel)); }
        p.setYHeadRot(p.getYRot());
        float pitch = Mth.clamp(p.getXRot(), HEAD_PITCH_UP, HEAD_PITCH_DOWN);
        if (pitch != p.getXRot()) { p.xRotO = pitch; p.setXRot(pitch); }
    }

    @Override
    public void tick() {
        if (this.getHurtTime() > 0) this.setHurtTime(this.getHurtTime() - 1);
        if (this.getDamage() > 0) this.setDamage(this.getDamage() - 1);

        // Couleur choisie par hash de la position au 1er tick serveur :
        // la même voiture garde la même couleur (déterministe).
        if (!this.level().isClientSide() && colorIndex() < 0) {
            // r is in 0..999 and depends only on the block position. Vans are white when r % 10 <
            // 7 (70%). Taxis are white, black or grey. Others follow PARKED, e.g. white 4 times in
            // 19.
            int r = Math.floorMod(this.blockPosition().hashCode() * 31 + 7, 1000);
            setColorIndex(type() == VehicleType.VAN && r % 10 < 7 ? 0
                    : type() == VehicleType.TAXI ? new int[]{0, 1, 2}[r % 3]
                    : PARKED[r % PARKED.length]);
        }
        // Yaw before super.tick, used to measure this tick's turn for steering on other clients.
        float yb4 = this.getYRot();
        super.tick();
        // Position before this tick's own move, used for wheel distance on the authoritative side.
        double sx = this.getX(), sz = this.getZ();
        if (this.isLocalInstanceAuthoritative()) {
            deltaYaw = 0F;
            // Seul le client du conducteur applique ses entrées.
            boolean driving = this.level().isClientSide() && this.getControllingPassenger() instanceof Player;
            if (driving) drive(clientInput.get());
            else speed *= 0.8;                     // ralentit si personne ne conduit
            if (Math.abs(speed) < 0.001) speed = 0;
            // Gravité sur le relief (accroche au sol sinon, comme un véhicule).
            if (this.onGround()) vy = -0.04;
            else vy = Math.max(-2.5, (vy - 0.08) * 0.98);
            // A parked car on the ground is not moved. While driven it moves even at zero speed,
            // so vy keeps it pressed to the ground.
            if (speed != 0 || !this.onGround() || driving) {
                float yr = this.getYRot() * Mth.DEG_TO_RAD;
                this.move(MoverType.SELF, new Vec3(-Mth.sin(yr) * speed, vy, Mth.cos(yr) * speed));
                if (this.horizontalCollision) speed *= 0.2;   // mur → on casse la vitesse
            }
        } else {
            this.setDeltaMovement(Vec3.ZERO);      // côté spectateur : la position vient du serveur
        }
        // Roulage fluide : l'angle des roues avance avec la distance parcourue,
        // projetée sur l'axe de la voiture → roues qui tournent dans le bon sens,
        // et qui s'arrêtent quand la voiture est à l'arrêt.
        wheelRotO = wheelRot;
        float yb = this.getYRot() * Mth.DEG_TO_RAD;
        // Displacement projected on the forward axis: positive going forward, negative in reverse.
        double moved = (this.getX() - this.xo) * -Mth.sin(yb)
                + (this.getZ() - this.zo) * Mth.cos(yb);
        if (this.isLocalInstanceAuthoritative()) moved = (this.getX() - sx) * -Mth.sin(yb) + (this.getZ() - sz) * Mth.cos(yb);
        // One block forward turns the wheels by 1 / 0.31 ≈ 3.23.
        wheelRot += (float) (moved / 0.31);
        if (this.level().isClientSide()) {
            updateSteer(moved, Mth.wrapDegrees(this.getYRot() - yb4));
            // Only the local driver's own jump key counts as the handbrake.
            boolean handbrake = this.isLocalInstanceAuthoritative() && this.getControllingPassenger() instanceof Player
                    && clientInput.get().jump();
            if (this.getControllingPassenger() != null || Math.abs(moved) > 0.01) {
                realworld.mod.car.CarParticles.emit(this.level(), type(), this.getX(), this.getY(), this.getZ(),
                        this.getYRot(), moved, movedO, handbrake && Math.abs(moved) > 0.12, 1);
            }
            movedO = moved;
        }
    }

    /** Braquage lissé (±0,18/tick), lu au rendu via {@link #steer(float)}.
     *  Conducteur local : les touches dirigent ; sinon il est déduit du virage
     *  observé (inversé en marche arrière). */
    private void updateSteer(double moved, float turned) {
        steerO = steer;
        float target;
        if (this.isLocalInstanceAuthoritative()
                && this.getControllingPassenger() instanceof Player) {
            net.minecraft.world.entity.player.Input in = clientInput.get();
            // -1 for left, +1 for right, 0 with both keys or none.
            target = (in.left() ? -1 : 0) + (in.right() ? 1 : 0);
        } else if (this.getControllingPassenger() instanceof Player) {
            // A turn of 4.5° or more per tick gives full lock.
            target = Mth.clamp(turned / 4.5F, -1, 1) * (moved < 0 ? -1 : 1);
        } else {
            target = 0;
        }
        // Changes by at most 0.18 per tick, so going from 0 to full lock takes 6 ticks.
        steer += Mth.clamp(target - steer, -0.18F, 0.18F);
    }

    /** Angle de braquage courant du rendu (- = vers la gauche). */
    public float steer(float partialTicks) {
        return Mth.lerp(partialTicks, steerO, steer);
    }

    /** Conduite simple : puissance / frein / frein à main. */
    private void drive(net.minecraft.world.entity.player.Input in) {
        // speed is in blocks/tick; times 20 ticks/s, counting one block as a metre.
        double vel = speed * 20.0;                // vitesse courante en m/s
        VehicleType t = type();
        double vmax = t.vmaxKmh / 3.6;            // cap en m/s
        // Sprint = pleine vitesse ; sans sprint = croisière plafonnée à 25 m/s,
        // jamais sous CRUISE_PART × vmax.
        double target = in.sprint() ? vmax : Math.min(vmax, Math.max(CRUISE_PART * vmax, Math.min(25.0, vmax)));
        double baseAccel = t.accel;                    // accélération de base du type
        double brake = t == VehicleType.TRUCK ? KEY_BRAKE * 0.7 : KEY_BRAKE;
        double accel;
        if (!this.onGround()) accel = -Math.signum(vel) * 0.1;       // freine légèrement dans le vide
        else if (in.jump()) accel = -Math.signum(vel) * 9.0;          // frein à main
        else if (in.forward()) {
            if (vel < -0.1) accel = brake;                            // freine en marche arrière
            else accel = (baseAccel * (in.sprint() ? 1.7 : 1.0)) * (1.0 - Math.pow(Math.max(0, vel) / target, 4.0));
        } else if (in.backward()) {
            if (vel > 0.1) accel = -brake;                            // freine en marche avant
            else if (t.reverseKmh <= 0) accel = 0;
            else accel = -baseAccel * (1.0 - Math.pow(Math.max(0, -vel) / (t.reverseKmh / 3.6), 4.0));
        } else accel = -Math.signum(vel) * (0.35 + 0.0009 * vel * vel); // moteur-frein
        // One tick is 0.05 s.
        double nv = vel + accel * 0.05;
        if (accel * vel < 0 && nv * vel < 0) nv = 0;                  // le freinage s'arrête, ne recule pas
        speed = nv / 20.0;
        // No turning in the air or below 0.05 m/s.
        if (!this.onGround() || Math.abs(nv) < 0.05) return;
        double sv = Math.abs(nv);
        double grip = in.jump() && !t.twoWheel ? t.grip * 1.6 : t.grip;   // frein à main : virage plus serré
        // Yaw rate in rad/s is capped at 4, by speed over turn radius, and by grip over speed, so
        // lateral acceleration stays within grip. For example, at 20 m/s with radius 10 and grip
        // 8: min(2, 0.4) = 0.4.
        double turn = Math.min(Math.min(4.0, sv / t.turnRadius), grip / sv);
        // Scaled by steer and one tick, with the sign flipped in reverse; it is kept so riders
        // turn with the car.
        deltaYaw = (float) Math.toDegrees(steer * turn * Math.signum(nv) * 0.05);
        this.setYRot(this.getYRot() + deltaYaw);
    }

    /** Angle cumulé des roues pour la rotation de rendu (lissé entre ticks). */
    public float wheelRot(float partialTicks) {
        return Mth.lerp(partialTicks, wheelRotO, wheelRot);
    }

    /** Vitesse absolue (marche avant OU arrière) en km/h, pour le compteur. */
    public double kmh() {
        return Math.abs(speed * 20.0 * 3.6);
    }
}
