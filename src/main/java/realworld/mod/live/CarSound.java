package realworld.mod.live;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import java.util.ArrayList;
import java.util.List;

/**
 * Bruit de moteur : la vitesse de la voiture règle hauteur et volume.
 * Jusqu’à 6 simultanés.
 */
final class CarSound extends AbstractTickableSoundInstance {

    /**
     * Engine sounds start only within 28 blocks but stop beyond 34 (see tick), so a car hovering
     * near the edge does not start and stop repeatedly.
     */
    static final double RANGE = 28;
    /**
     * Engine sounds currently playing, at most 6; tick removes a sound it stops, and the sounds the
     * sound manager no longer plays are dropped before each start.
     */
    private static final List<CarSound> ACTIVE = new ArrayList<>();

    private final LiveVehicleEntity car;
    private double lastX;
    private double lastZ;

    private CarSound(LiveVehicleEntity car) {
        super(SoundEvents.MINECART_RIDING, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.car = car;
        this.looping = true;
        this.delay = 0;
        this.volume = 0;
        this.pitch = 0.5f;
        this.x = car.getX();
        this.y = car.getY();
        this.z = car.getZ();
        this.lastX = car.getX();
        this.lastZ = car.getZ();
    }

    static void maybeStart(LiveVehicleEntity car) {
        Minecraft mc = Minecraft.getInstance();
        ACTIVE.removeIf(s -> {
            if (mc.getSoundManager().isActive(s)) return false;
            s.car.soundStarted = false;
            return true;
        });
        if (mc.player == null || ACTIVE.size() >= 6 || car.distanceToSqr(mc.player) > RANGE * RANGE) return;
        CarSound sound = new CarSound(car);
        ACTIVE.add(sound);
        // This flag is cleared again in tick when the sound stops.
        car.soundStarted = true;
        mc.getSoundManager().play(sound);
    }

    @Override
    public boolean canStartSilent() {
        return true;   // le son démarre même à volume nul
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (car.isRemoved() || mc.player == null || car.distanceToSqr(mc.player) > 34.0 * 34.0) {
            stop();
            ACTIVE.remove(this);
            car.soundStarted = false;
            return;
        }
        double speed = Math.hypot(car.getX() - lastX, car.getZ() - lastZ);   // blocs / tick
        lastX = car.getX();
        lastZ = car.getZ();
        this.x = car.getX();
        this.y = car.getY();
        this.z = car.getZ();
        // Horizontal movement since the last tick, scaled to 0..1. For example, 0.35 b/t gives t =
        // 0.5, a volume target of 0.29 and a pitch target of 0.675.
        float t = (float) Mth.clamp(speed / 0.7, 0, 1);   // 0,7 b/t = plein régime
        // The target never drops below 0.08, so an idle car stays faintly audible. Each tick
        // closes 15% of the gap.
        volume = Mth.lerp(0.15f, volume, 0.08f + 0.42f * t);
        pitch = Mth.lerp(0.10f, pitch, 0.45f + 0.45f * t);
    }
}
