// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Le lien avec le serveur : en solo, une commande part directement au serveur intégré. */
public class ClientPacketListener {
    private final ClientAdvancements advancements = new ClientAdvancements();

    /** La commande (sans barre oblique) tourne sur le fil du serveur, au nom du joueur serveur de même UUID. */
    public void sendCommand(String command) {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        LocalPlayer local = minecraft.player;
        // Unlike the game's listener, which sends a command packet over its connection, this drops
        // the command with no integrated server or player.
        if (server == null || local == null) return;
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(local.getUUID());
            if (player != null) server.getCommands().performPrefixedCommand(
                    new CommandSourceStack(server, player.level(), player.position(), player), command);
        });
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }
}
