// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.network;

public class EventLoopGroupHolder {
    public static EventLoopGroupHolder remote(boolean useNativeTransport) {
        // Holds nothing; Minecraft's holder wraps a Netty event loop group.
        return new EventLoopGroupHolder();
    }
}
