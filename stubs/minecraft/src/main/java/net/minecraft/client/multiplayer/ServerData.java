// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.status.ServerStatus;

public class ServerData {
    public String name;
    public String ip;
    public int protocol;
    public long ping;
    public ServerStatus.Players players;
    public ServerData(String name, String ip, ServerData.Type type) {
    }
    public void setState(ServerData.State state) { }
    public ServerData.State state() { return null; }
    public void copyFrom(ServerData other) { }
    public void setResourcePackStatus(ServerData.ServerPackStatus status) { }
    public ServerData.ServerPackStatus getResourcePackStatus() { return null; }

    public enum Type {
        LAN, REALM, OTHER;
    }

    public enum State {
        INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL;
    }

    public enum ServerPackStatus {
        ENABLED, DISABLED, PROMPT;
    }
}
