// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.server.network.EventLoopGroupHolder;

/**
 * Aucun serveur du jeu ne répond dans la doublure, et rien n'est envoyé : l'hôte de l'adresse est
 * résolu (une adresse irrésoluble lève UnknownHostException), puis le serveur est injoignable.
 */
public class ServerStatusPinger {
    public ServerStatusPinger() {
    }

    /**
     * Neither callback is ever run here, whereas Minecraft queries the server and reports the ping
     * result through them.
     */
    public void pingServer(ServerData server, Runnable onPersistentDataChange, Runnable onPingResult, EventLoopGroupHolder eventLoopGroup) throws UnknownHostException {
        InetAddress.getByName(ServerAddress.parseString(server.ip).getHost());
        server.setState(ServerData.State.UNREACHABLE);
    }

    public void tick() {
    }

    public void removeAll() {
    }
}
