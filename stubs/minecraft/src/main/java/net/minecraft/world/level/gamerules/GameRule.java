// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.gamerules;

/** Une règle du jeu : son nom (celui de la commande gamerule) et sa valeur par défaut. */
public final class GameRule<T> {
    final String id;
    final T defaultValue;

    GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }
}
