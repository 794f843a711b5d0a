// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldPath, ChunkGenerator generator, int minY, int height) {
        super(worldPath, generator, minY, height);
    }
}
