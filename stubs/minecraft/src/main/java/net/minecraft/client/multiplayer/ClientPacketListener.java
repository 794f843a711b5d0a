// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public void sendCommand(String command) { }
    public ClientAdvancements getAdvancements() { return null; }
}
