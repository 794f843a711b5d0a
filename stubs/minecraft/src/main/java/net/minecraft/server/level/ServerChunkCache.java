// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    /** Tronçons demandés par ticket : l'hôte les charge à son prochain tick. */
    public final Queue<ChunkPos> tickets = new ConcurrentLinkedQueue<>();

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // Type and radius are ignored, and only the position is queued; Minecraft holds a ticket
        // loading all chunks within the radius.
        tickets.add(pos);
    }
}
