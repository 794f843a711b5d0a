// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    @Override
    public DoubleTag copy() {
        return this;
    }
}
