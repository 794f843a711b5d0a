// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    @Override
    public LongTag copy() {
        return this;
    }
}
