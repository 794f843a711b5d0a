// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.status.ServerStatus;

public class ServerData {
    public String name;
    public String ip;
    public int protocol;
    public long ping;
    public ServerStatus.Players players;
    private ServerData.Type type;
    private ServerData.State state = State.INITIAL;
    private ServerData.ServerPackStatus resourcePackStatus = ServerPackStatus.PROMPT;

    public ServerData(String name, String ip, ServerData.Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public void setState(ServerData.State state) {
        this.state = state;
    }

    public ServerData.State state() {
        return state;
    }

    public void copyFrom(ServerData other) {
        name = other.name;
        ip = other.ip;
        type = other.type;
        resourcePackStatus = other.resourcePackStatus;
    }

    public void setResourcePackStatus(ServerData.ServerPackStatus status) {
        resourcePackStatus = status;
    }

    public ServerData.ServerPackStatus getResourcePackStatus() {
        return resourcePackStatus;
    }

    /** L'entrée de servers.dat : son nom et son adresse. */
    public CompoundTag write() {
        // Unlike the game, which also writes acceptTextures and the icon, only two keys go out, so
        // resourcePackStatus is back to PROMPT after a reload.
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("ip", ip);
        return tag;
    }

    public static ServerData read(CompoundTag tag) {
        return new ServerData(tag.getStringOr("name", ""), tag.getStringOr("ip", ""), ServerData.Type.OTHER);
    }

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
