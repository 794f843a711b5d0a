// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class WorldGenRegion {
    private final ServerLevel level;
    private final ChunkPos center;

    public WorldGenRegion(ServerLevel level, ChunkPos center) {
        this.level = level;
        this.center = center;
    }

    public ChunkPos getCenter() {
        return center;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
