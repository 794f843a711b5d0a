// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server;

import java.nio.file.Path;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
    public ServerLevel overworld() { return null; }
    public void tickServer() { }
    public void execute(Runnable task) { }
    public int getTickCount() { return 0; }
    public Path getWorldPath(LevelResource resource) { return null; }
    public PlayerList getPlayerList() { return null; }
    public long getAverageTickTimeNanos() { return 0; }
    public Commands getCommands() { return null; }
    public CommandSourceStack createCommandSourceStack() { return null; }
}
