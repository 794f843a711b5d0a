// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import java.net.UnknownHostException;
import net.minecraft.server.network.EventLoopGroupHolder;

/** Aucun réseau dans la doublure : les serveurs ne sont jamais interrogés. */
public class ServerStatusPinger {
    public ServerStatusPinger() {
    }

    public void pingServer(ServerData server, Runnable onPersistentDataChange, Runnable onPingResult, EventLoopGroupHolder eventLoopGroup) throws UnknownHostException {
    }

    public void tick() {
    }

    public void removeAll() {
    }
}
