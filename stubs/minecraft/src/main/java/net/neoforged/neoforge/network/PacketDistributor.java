// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PacketDistributor {
    private PacketDistributor() { }
    /** Les gestionnaires du client (RegisterClientPayloadHandlersEvent), remis par l'hôte. */
    public static Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> clientHandlers = Map.of();
    /** Jeu intégré, sans réseau : le paquet va droit au gestionnaire du client, son travail au fil du client. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        IPayloadContext ctx = new IPayloadContext() {
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, Minecraft.getInstance());
            }
        };
        IPayloadHandler h = clientHandlers.get(payload.type());
        if (h != null) h.handle(payload, ctx);
        for (CustomPacketPayload p : payloads) sendToPlayer(player, p);
    }
}
