// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    @Override
    public ByteTag copy() {
        return this;
    }
}
