// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;

public interface IPayloadContext {
    /** La tâche tourne sur le fil du client (voir Minecraft.runAllTasks). */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        // Always the client thread here, whereas NeoForge uses the thread of the receiving side.
        return CompletableFuture.runAsync(task, Minecraft.getInstance());
    }
}
