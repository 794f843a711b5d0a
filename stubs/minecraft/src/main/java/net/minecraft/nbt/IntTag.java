// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override
    public IntTag copy() {
        return this;
    }
}
