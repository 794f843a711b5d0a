/*
 * Spawns exhaust smoke behind a vehicle and, once it moves fast enough, skid clouds and soil
 * particles at both rear wheels. Every position comes from the vehicle's yaw, using a forward axis
 * (rx, rz), a sideways axis and the type's length and width. Comparing this tick's forward
 * distance with the previous one detects acceleration, which thickens the smoke, and hard braking,
 * which turns on the clouds. Each particle passes a 1-in-frequency draw, so frequency must be at
 * least 1.
 */
package realworld.mod.car;

import net.minecraft.util.Mth;

import realworld.live.VehicleType;

/** Fumée d'échappement et projections des roues des véhicules. */
public final class CarParticles {
    private CarParticles() {}

    /** @param movedO distance parcourue au tick précédent, pour repérer une
     *  accélération et réserver la grosse fumée aux relances.
     *  @param emphasis dérapage (frein à main) : nuages sous les roues arrière.
     *  @param frequency une particule sur {@code frequency} est émise. */
    public static void emit(net.minecraft.world.level.Level level, VehicleType t,
                            double x, double y, double z, float yRot, double moved,
                            double movedO, boolean emphasis, int frequency) {
        // The track is half the width minus 0.25, floored at 0 so that narrow types put both
        // wheels on the center line.
        double rear = t.length / 2.0, track = Math.max(0.0, t.width / 2.0 - 0.25);
        net.minecraft.util.RandomSource rnd = level.getRandom();
        float yr = yRot * Mth.DEG_TO_RAD;
        double rx = -Mth.sin(yr), rz = Mth.cos(yr);
        double rightX = Mth.cos(yr), rightZ = Mth.sin(yr);
        double absMoved = Math.abs(moved);
        // Acceleration means moving forward and gaining more than 0.004 blocks per tick. For
        // example, 0.29 → 0.30 counts.
        boolean acceleration = moved - movedO > 0.004 && moved > 0.0;
        // Hard braking also turns on the clouds: the previous speed is above 0.25 and the drop
        // exceeds 0.035, as in 0.40 → 0.36.
        emphasis |= movedO > 0.25 && movedO - moved > 0.035;

        double ex = x - rx * rear - rightX * Math.min(0.5, track);
        double ez = z - rz * rear - rightZ * Math.min(0.5, track);
        // The tractor's exhaust is a tall stack, 2.9 up and 0.75 ahead of its center. Other types
        // exhaust from the rear, at most 0.5 to the side and 0.32 up.
        double ey = y + (t == VehicleType.TRACTOR ? 2.9 : 0.32);
        if (t == VehicleType.TRACTOR) {
            ex = x + rx * 0.75 + rightX * 0.25;
            ez = z + rz * 0.75 + rightZ * 0.25;
        }
        // Accelerating gives three puffs; otherwise there is a 40% chance of one.
        int puffs = acceleration ? 3 : (rnd.nextFloat() < 0.4F ? 1 : 0);
        for (int i = 0; i < puffs; i++) {
            if (rnd.nextInt(frequency) == 0) {
                net.minecraft.core.particles.ParticleOptions smoke =
                        acceleration && rnd.nextFloat() < 0.3F
                                ? net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE
                                : net.minecraft.core.particles.ParticleTypes.SMOKE;
                level.addParticle(smoke, ex, ey, ez,
                        -rx * 0.08 + (rnd.nextFloat() - 0.5) * 0.02, 0.04,
                        -rz * 0.08 + (rnd.nextFloat() - 0.5) * 0.02);
            }
        }

        // Below 0.12 blocks per tick there are no wheel effects at all.
        if (absMoved < 0.12) return;
        for (int side = -1; side <= 1; side += 2) {
            // Wheel points sit 0.9 in from the rear end, one on each side.
            double wx = x - rx * (rear - 0.9) + rightX * track * side;
            double wz = z - rz * (rear - 0.9) + rightZ * track * side;
            if (emphasis && rnd.nextInt(frequency) == 0) {
                level.addParticle(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        wx, y + 0.10, wz,
                        (rnd.nextFloat() - 0.5) * 0.05, 0.02,
                        (rnd.nextFloat() - 0.5) * 0.05);
            }
            net.minecraft.world.level.block.state.BlockState surface =
                    level.getBlockState(net.minecraft.core.BlockPos.containing(wx, y - 0.2, wz));
            // The chance grows with speed: absMoved × 2.5, capped at 1. So 0.2 gives 50% and 0.4
            // or more emits every tick.
            if (unpaved(surface) && rnd.nextFloat() < Math.min(1.0, absMoved * 2.5)
                    && rnd.nextInt(frequency) == 0) {
                level.addParticle(
                        new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, surface),
                        wx, y + 0.10, wz,
                        -rx * absMoved * 0.3 + (rnd.nextFloat() - 0.5) * 0.1, 0.12,
                        -rz * absMoved * 0.3 + (rnd.nextFloat() - 0.5) * 0.1);
            }
        }
    }

    /**
     * Unpaved means the dirt or sand tags, gravel, dirt path or snow block.
     */
    private static boolean unpaved(net.minecraft.world.level.block.state.BlockState s) {
        return s.is(net.minecraft.tags.BlockTags.DIRT) || s.is(net.minecraft.tags.BlockTags.SAND)
                || s.is(net.minecraft.world.level.block.Blocks.GRAVEL)
                || s.is(net.minecraft.world.level.block.Blocks.DIRT_PATH)
                || s.is(net.minecraft.world.level.block.Blocks.SNOW_BLOCK);
    }
}
