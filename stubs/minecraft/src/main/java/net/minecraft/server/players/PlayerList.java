// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.players;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    public ServerPlayer getPlayer(UUID id) { return null; }
}
