// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Aucun son n'est joué : aucun n'est donc jamais actif. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }

    public boolean isActive(SoundInstance sound) {
        return false;
    }
}
