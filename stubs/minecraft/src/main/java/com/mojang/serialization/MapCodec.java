// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** Des champs d'un composé : son codec les ajoute au composé donné et les y relit. */
public abstract class MapCodec<A> {
    public abstract Codec<A> codec();

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public Codec<A> codec() {
                return codec;
            }
        };
    }

    /** N'écrit rien ; relit toujours {@code defaultValue}. */
    public static <A> MapCodec<A> unit(A defaultValue) {
        return assumeMapUnsafe(new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(prefix);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return DataResult.success(defaultValue);
            }
        });
    }
}
