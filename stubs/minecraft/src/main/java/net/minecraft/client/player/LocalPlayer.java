// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.player;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player implements ClientAvatarEntity {
    public ClientPacketListener connection;
    public ClientInput input;
    protected LocalPlayer(EntityType<?> type, Level level) {
        super(type, level);
    }
    public StatsCounter getStats() { return null; }
    public PlayerSkin getSkin() { return null; }
}
