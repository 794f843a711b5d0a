// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level) {
        super(EntityTypes.PLAYER, level);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Le mode de jeu (commande gamemode). */
    private GameType gameMode = GameType.SURVIVAL;

    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) return false;
        this.gameMode = gameMode;
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Le message de chat s'affiche sur la sortie standard. */
    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    /** Comme dans le jeu, le joueur téléporté descend de sa monture. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        stopRiding();
        setLevel(level);
        // Only X, Y and Z are read as relative; relative rotation flags and resetCamera are
        // ignored, unlike Minecraft, which applies them too.
        snapTo(relatives.contains(Relative.X) ? getX() + x : x,
                relatives.contains(Relative.Y) ? getY() + y : y,
                relatives.contains(Relative.Z) ? getZ() + z : z, yRot, xRot);
        return true;
    }
}
