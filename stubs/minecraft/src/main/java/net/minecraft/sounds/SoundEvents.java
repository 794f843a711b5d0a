// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public class SoundEvents {
    public static final SoundEvent MINECART_RIDING = null;
    public static final SoundEvent BELL_BLOCK = null;
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = null;
}
