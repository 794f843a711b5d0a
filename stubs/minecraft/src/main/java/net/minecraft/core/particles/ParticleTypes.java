// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType SMOKE = null;
    public static final SimpleParticleType LARGE_SMOKE = null;
    public static final SimpleParticleType CLOUD = null;
    public static final SimpleParticleType WHITE_SMOKE = null;
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = null;
    public static final ParticleType<BlockParticleOption> BLOCK = null;
}
