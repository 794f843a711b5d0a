// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Une valeur, ou un échec (vide). */
public interface DataResult<R> {
    Optional<R> result();

    static <R> DataResult<R> success(R result) {
        return () -> Optional.of(result);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return Optional::empty;
    }

    default R getOrThrow() {
        // Errors here drop their message, so this throws NoSuchElementException; DataFixerUpper's
        // getOrThrow throws IllegalStateException carrying the error message.
        return result().orElseThrow();
    }

    default <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        Optional<T> r = result().map(function);
        return () -> r;
    }

    default <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
        Optional<R2> r = result().flatMap(v -> function.apply(v).result());
        return () -> r;
    }
}
