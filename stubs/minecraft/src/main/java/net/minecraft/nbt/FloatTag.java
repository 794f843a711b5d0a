// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

public record FloatTag(float value) implements Tag {
    @Override
    public FloatTag copy() {
        return this;
    }
}
