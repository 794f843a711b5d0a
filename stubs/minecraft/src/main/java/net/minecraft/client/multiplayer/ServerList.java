// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ServerList {
    public ServerList(Minecraft minecraft) {
    }
    public void load() { }
    public void save() { }
    public void add(ServerData server, boolean hidden) { }
    public int size() { return 0; }
    public ServerData get(int index) { return null; }
    public void remove(ServerData server) { }
}
