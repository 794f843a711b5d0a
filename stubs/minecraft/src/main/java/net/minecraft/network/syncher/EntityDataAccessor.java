// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.syncher;

/** Une donnée synchronisée d'une classe d'entités : son numéro (celui des paquets) et son sérialiseur. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
