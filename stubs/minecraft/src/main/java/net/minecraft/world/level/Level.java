// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public boolean isClientSide() { return false; }
    public BlockState getBlockState(BlockPos pos) { return null; }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }
    public int getHeight(Heightmap.Types type, int x, int z) { return 0; }
    public long getGameTime() { return 0; }
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public boolean isBrightOutside() { return false; }
    public RandomSource getRandom() { return null; }
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) { }
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double xd, double yd, double zd) { }
    public boolean addFreshEntity(Entity entity) { return false; }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) { return null; }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return null; }
    public List<? extends Player> players() { return null; }
    public Entity getEntity(int id) { return null; }
    public boolean hasChunkAt(BlockPos pos) { return false; }
    public boolean hasChunk(int chunkX, int chunkZ) { return false; }
    public boolean isLoaded(BlockPos pos) { return false; }
    public boolean canSeeSky(BlockPos pos) { return false; }
    public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    public void setBlockEntity(BlockEntity blockEntity) { }
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { }
    public RegistryAccess registryAccess() { return null; }
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }
}
