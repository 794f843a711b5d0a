// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level implements WorldGenLevel, ServerLevelAccessor {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final GameRules gameRules = new GameRules();

    public ServerLevel(MinecraftServer server, ChunkGenerator generator, int minY, int height) {
        super(false, minY, height);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
    }

    /** Vitesse du jour (time rate) et fraction de tick accumulée. */
    private double dayTimeRate = 1;
    private double dayTimeFraction;

    public void setDayTime(long time) {
        dayTime = time;
    }

    public void setDayTimeRate(double rate) {
        dayTimeRate = rate;
    }

    /** Les durées sont ignorées : le temps reste tel jusqu'au prochain réglage. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Pour le serveur, à chaque tick : le jour avance de sa vitesse. */
    public void tickTime() {
        dayTimeFraction += dayTimeRate;
        dayTime += (long) dayTimeFraction;
        dayTimeFraction -= (long) dayTimeFraction;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        return getAllEntities().stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(pos, block, getGameTime() + delay);
    }
}
