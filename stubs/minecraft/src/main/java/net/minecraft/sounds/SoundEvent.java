// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvent {
    public static SoundEvent createVariableRangeEvent(Identifier id) { return null; }
}
