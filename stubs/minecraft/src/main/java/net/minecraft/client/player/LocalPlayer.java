// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.player;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** Le joueur de ce client. */
public class LocalPlayer extends Player implements ClientAvatarEntity {
    public ClientPacketListener connection = new ClientPacketListener();
    public ClientInput input = new ClientInput();
    private final StatsCounter stats = new StatsCounter();

    public LocalPlayer(ClientLevel level) {
        super(EntityTypes.PLAYER, level);
    }

    @Override
    public boolean isLocalInstanceAuthoritative() {
        return true;
    }

    public StatsCounter getStats() {
        return stats;
    }

    /**
     * Always the default wide skin here, whereas Minecraft gives the skin from the player's
     * connection info.
     */
    public PlayerSkin getSkin() {
        return new PlayerSkin(() -> Identifier.withDefaultNamespace("entity/player/wide/steve"), PlayerModelType.WIDE);
    }
}
