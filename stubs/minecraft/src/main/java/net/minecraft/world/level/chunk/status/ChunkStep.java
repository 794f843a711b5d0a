// Doublure simple (stand-in) de Minecraft, pas le vrai code : le type seul, pour la forme du constructeur de WorldGenRegion.
package net.minecraft.world.level.chunk.status;

public final class ChunkStep {
    private ChunkStep() { }
}
