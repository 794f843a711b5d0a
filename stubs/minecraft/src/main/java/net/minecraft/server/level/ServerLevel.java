// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level implements WorldGenLevel, ServerLevelAccessor {
    public ServerChunkCache getChunkSource() { return null; }
    public List<ServerPlayer> players() { return null; }
    public MinecraftServer getServer() { return null; }
    public ServerLevel getLevel() { return null; }
    public boolean isPositionEntityTicking(BlockPos pos) { return false; }
    public LevelTicks<Block> getBlockTicks() { return null; }
    public void scheduleTick(BlockPos pos, Block block, int delay) { }
}
