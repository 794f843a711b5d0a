// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public ChunkGenerator getGenerator() { return null; }
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return null; }
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) { }
}
