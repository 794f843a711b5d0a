// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.storage;

public interface ValueInput {
    String getStringOr(String key, String fallback);

    int getIntOr(String key, int fallback);
}
