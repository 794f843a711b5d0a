// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer.resolver;

/** Rien ne s'y connecte dans la doublure (voir ConnectScreen). */
public class ServerAddress {
    public static ServerAddress parseString(String address) {
        return new ServerAddress();
    }
}
