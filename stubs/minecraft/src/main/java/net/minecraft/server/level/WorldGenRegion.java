// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class WorldGenRegion {
    public ChunkPos getCenter() { return null; }
    public ServerLevel getLevel() { return null; }
}
