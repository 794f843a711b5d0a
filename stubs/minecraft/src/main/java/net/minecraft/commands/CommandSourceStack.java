// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    public Entity getEntity() { return null; }
    public ServerPlayer getPlayer() { return null; }
    public ServerLevel getLevel() { return null; }
    public Vec3 getPosition() { return null; }
    public MinecraftServer getServer() { return null; }
    public void sendFailure(Component message) { }
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { }
    public CommandSourceStack withSuppressedOutput() { return null; }
}
