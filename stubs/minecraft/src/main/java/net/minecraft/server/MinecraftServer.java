// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/** Le serveur d'un monde : un seul monde (overworld), ses joueurs, ses commandes et ses tâches. */
public abstract class MinecraftServer {
    private final Path worldPath;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    protected MinecraftServer(Path worldPath, ChunkGenerator generator, int minY, int height) {
        this.worldPath = worldPath;
        this.overworld = new ServerLevel(this, generator, minY, height);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** Met la tâche en file ; elle tourne au prochain tick du serveur. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Un tick : le compteur et le temps du monde avancent, puis les tâches en file tournent. */
    public void tickServer() {
        tickCount++;
        // Time advances here for the one level, unlike Minecraft, where each level advances its
        // own game and day time in its own tick.
        overworld.setGameTime(overworld.getGameTime() + 1);
        overworld.tickTime();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public int getTickCount() {
        return tickCount;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** La doublure ne mesure pas la durée des ticks. */
    public long getAverageTickTimeNanos() {
        return 0;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, Vec3.ZERO, null);
    }
}
