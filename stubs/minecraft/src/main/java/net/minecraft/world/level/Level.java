// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Un monde : ses tronçons chargés, ses entités et ses entités de bloc, dans des collections
 * simples. Temps fixe (jour clair) ; particules, sons et mises à jour réseau ne font rien.
 */
public abstract class Level implements LevelAccessor {
    private final boolean clientSide;
    private final int minY;
    private final int height;
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final RegistryAccess registryAccess = new RegistryAccess() {};
    private long gameTime;

    protected Level(boolean clientSide, int minY, int height) {
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Le tronçon, créé vide s'il n'était pas chargé. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), pos -> new LevelChunk(this, pos));
    }

    private LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.get(new ChunkPos(chunkX, chunkZ));
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored here, so no neighbour updates, client sync or build-height check
        // happen, unlike the game's setBlock, which returns false for a position outside the build
        // height.
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state) != null;
    }

    /** Le premier Y libre au-dessus du plus haut bloc de la colonne. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkNow(x >> 4, z >> 4);
        return chunk == null ? minY : chunk.getHeight(type, x, z) + 1;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Heure du jour (0 au lever, 24000 par jour) et temps qu'il fait, posés par les commandes time et weather. */
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    public long getDayTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public boolean isBrightOutside() {
        // Always true here, whatever dayTime, rain or thunder hold, while the game works it out
        // from how far the sky has darkened.
        return true;
    }

    public RandomSource getRandom() {
        return random;
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double xd, double yd, double zd) {
    }

    /**
     * Ajoute l'entité, sauf si EntityJoinLevelEvent est annulé ; celles retirées depuis (discard)
     * quittent la liste au passage.
     */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entities.removeIf(Entity::isRemoved);
        // Unlike the game, which refuses an entity whose UUID is already in the level, this adds
        // it again.
        entities.add(entity);
        return true;
    }

    /** Les entités présentes (non retirées), pour l'hôte qui les fait vivre. */
    public List<Entity> getAllEntities() {
        return entities.stream().filter(e -> !e.isRemoved()).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<? extends Player> players() {
        return getAllEntities().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // One map serves the whole level, with no check that the chunk or a matching block is
        // there, where the game keeps block entities in their chunk.
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
