// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;

/** La région d'un tronçon en génération : son niveau et son tronçon central (le cache et l'étape ne servent pas). */
public class WorldGenRegion {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep generatingStep, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    public ServerLevel getLevel() {
        return level;
    }
}
