// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PacketDistributor {
    private PacketDistributor() { }
    /** Les codecs (RegisterPayloadHandlersEvent) et les gestionnaires du client (RegisterClientPayloadHandlersEvent), remis par l'hôte. */
    public static Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = Map.of();
    public static Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> clientHandlers = Map.of();
    /** Jeu intégré, sans réseau : le paquet, écrit puis relu par son codec, va au gestionnaire du client, son travail au fil du client. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        IPayloadContext ctx = new IPayloadContext() {
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, Minecraft.getInstance());
            }
        };
        StreamCodec c = codecs.get(payload.type());
        IPayloadHandler h = clientHandlers.get(payload.type());
        if (c != null && h != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            c.encode(buf, payload);
            h.handle((CustomPacketPayload) c.decode(buf), ctx);
        }
        for (CustomPacketPayload p : payloads) sendToPlayer(player, p);
    }
}
