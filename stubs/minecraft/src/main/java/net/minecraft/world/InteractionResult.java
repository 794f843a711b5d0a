// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult PASS = new InteractionResult() {};
    InteractionResult SUCCESS = new InteractionResult() {};
}
