// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization;

import java.util.stream.Stream;

/** Les opérations d'un format : valeurs simples, listes et composés (clé → valeur). */
public interface DynamicOps<T> {
    T empty();

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    /** Le composé {@code map} augmenté de {@code key} → {@code value}. */
    DataResult<T> mergeToMap(T map, T key, T value);

    DataResult<T> get(T input, String key);
}
