// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final SoundEvent MINECART_RIDING = vanilla("entity.minecart.riding");
    public static final SoundEvent BELL_BLOCK = vanilla("block.bell.use");
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(vanilla("block.note_block.bit"));

    private static SoundEvent vanilla(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
