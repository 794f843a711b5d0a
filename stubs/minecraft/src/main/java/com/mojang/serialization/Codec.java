// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization;

/**
 * Un codec de la doublure se construit et se compose comme le vrai, mais n'encode rien :
 * les valeurs restent dans les objets du jeu.
 */
public interface Codec<A> {
    Codec<Double> DOUBLE = new Codec<>() {};
    Codec<String> STRING = new Codec<>() {};
    Codec<Boolean> BOOL = new Codec<>() {};

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {};
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>() {};
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.success(ops.empty());
    }
}
