// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** Un codec écrit une valeur par les opérations d'un format (NbtOps…) et la relit. */
public interface Codec<A> {
    Codec<Double> DOUBLE = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Double input, DynamicOps<T> ops, T prefix) {
            // The prefix is dropped, as in STRING and BOOL below; DataFixerUpper's primitive
            // codecs merge into the prefix and fail when it is not empty.
            return DataResult.success(ops.createDouble(input));
        }

        @Override
        public <T> DataResult<Double> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    };
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** La valeur lue par ce codec, changée par {@code to} ; écrite après {@code from}. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return Codec.this.encode(from.apply(input), ops, prefix);
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return Codec.this.parse(ops, input).map(to);
            }
        };
    }

    /** Une liste, chaque élément écrit et relu par ce codec ; un élément illisible fait échouer la liste. */
    default Codec<List<A>> listOf() {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    Optional<T> v = Codec.this.encodeStart(ops, a).result();
                    if (v.isEmpty()) return DataResult.error(() -> "Élément non écrit : " + a);
                    out.add(v.get());
                }
                // The list is written on its own and the prefix is dropped; DataFixerUpper's list
                // codec builds the list into the prefix.
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    for (T t : s.toList()) {
                        Optional<A> v = Codec.this.parse(ops, t).result();
                        if (v.isEmpty()) return DataResult.error(() -> "Élément illisible : " + t);
                        out.add(v.get());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return field(name, DataResult.error(() -> "Champ absent : " + name));
    }

    /** Absent, le champ vaut {@code defaultValue}. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // A value equal to the default is still written here; DataFixerUpper's optionalFieldOf
        // leaves the field out when the value equals the default.
        return field(name, DataResult.success(defaultValue));
    }

    /** La valeur sous la clé {@code name} du composé ; {@code absent} quand la clé manque. */
    private MapCodec<A> field(String name, DataResult<A> absent) {
        return MapCodec.assumeMapUnsafe(new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return Codec.this.encodeStart(ops, input).flatMap(v -> ops.mergeToMap(prefix, ops.createString(name), v));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                DataResult<T> v = ops.get(input, name);
                return v.result().isPresent() ? v.flatMap(x -> Codec.this.parse(ops, x)) : absent;
            }
        });
    }
}
