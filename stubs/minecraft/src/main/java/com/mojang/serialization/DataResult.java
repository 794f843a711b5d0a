// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization;

import java.util.Optional;

public interface DataResult<R> {
    Optional<R> result();

    static <R> DataResult<R> success(R result) {
        return () -> Optional.of(result);
    }

    default R getOrThrow() {
        return result().orElseThrow();
    }
}
