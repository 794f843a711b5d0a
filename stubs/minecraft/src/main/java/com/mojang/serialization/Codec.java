// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization;

public interface Codec<A> {
    static final Codec<Double> DOUBLE = null;
    static final Codec<String> STRING = null;
    static final Codec<Boolean> BOOL = null;
    default MapCodec<A> fieldOf(String name) { return null; }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return null; }
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return null; }
}
