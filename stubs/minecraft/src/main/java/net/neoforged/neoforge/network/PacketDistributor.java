// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Les messages envoyés aux joueurs restent en file ; l'hôte les remet au gestionnaire du client. */
public final class PacketDistributor {
    /** Un message et son destinataire. */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    /**
     * One queue shared by all players, kept until polled, whereas NeoForge sends over each
     * player's connection.
     */
    private static final Queue<Sent> SENT = new ConcurrentLinkedQueue<>();

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        SENT.add(new Sent(player, payload));
        for (CustomPacketPayload p : payloads) SENT.add(new Sent(player, p));
    }

    /** Pour l'hôte : le plus ancien message pas encore remis, ou null. */
    public static Sent poll() {
        return SENT.poll();
    }
}
