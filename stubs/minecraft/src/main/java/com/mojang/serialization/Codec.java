// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization;

/** Un codec écrit une valeur par les opérations d'un format (NbtOps…) et la relit. */
public interface Codec<A> {
    Codec<Double> DOUBLE = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Double input, DynamicOps<T> ops, T prefix) {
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

    default MapCodec<A> fieldOf(String name) {
        return field(name, DataResult.error(() -> "Champ absent : " + name));
    }

    /** Absent, le champ vaut {@code defaultValue}. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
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
