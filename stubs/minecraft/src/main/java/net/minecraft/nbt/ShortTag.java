// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

public record ShortTag(short value) implements Tag {
    @Override
    public ShortTag copy() {
        return this;
    }
}
