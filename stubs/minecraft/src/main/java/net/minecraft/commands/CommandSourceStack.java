// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Qui lance la commande, d'où ; les réponses vont au joueur, sinon à la console (sortie standard). */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity) {
        this(server, level, position, entity, false);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.silent = silent;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * The message is sent as is, whereas Minecraft styles failures red.
     */
    public void sendFailure(Component message) {
        send(message);
    }

    /**
     * broadcastToOps is ignored, whereas Minecraft also relays the message to operators when it is
     * set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    private void send(Component message) {
        if (silent) return;
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else System.out.println(message.getString());
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, entity, true);
    }
}
