// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer.resolver;

/** Hôte et port d'une adresse tapée (« hôte » ou « hôte:port », port 25565 par défaut) ; rien ne s'y connecte (voir ConnectScreen). */
public class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String address) {
        int colon = address.lastIndexOf(':');
        // Two or more colons, as in "a:b:1", keep the whole text as host with port 25565.
        if (colon > 0 && address.indexOf(':') == colon) {
            try {
                return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException e) {
                // port illisible : l'adresse entière pour hôte
            }
        }
        return new ServerAddress(address, 25565);
    }

    public String getHost() {
        return host;
    }
}
