// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

/** La liste des serveurs, en mémoire : load() et save() ne lisent ni n'écrivent de fichier. */
public class ServerList {
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
    }

    public void load() {
    }

    public void save() {
    }

    public void add(ServerData server, boolean hidden) {
        servers.add(server);
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public void remove(ServerData server) {
        servers.remove(server);
    }
}
