// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.input;

public interface InputWithModifiers {
    default boolean hasShiftDown() {
        return false;
    }
}
