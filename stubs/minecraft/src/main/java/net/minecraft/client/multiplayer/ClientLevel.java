// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public static final Component DEFAULT_QUIT_MESSAGE = Component.literal("Quitting");

    public ClientLevel(int minY, int height) {
        super(true, minY, height);
    }
}
