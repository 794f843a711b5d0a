// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.util.Function7;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** Un champ d'un enregistrement O (sa valeur tirée de O, son codec), ou le groupe de ses champs. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<O, F> getter;
    /** Relit la valeur ; pour un champ, l'écrit aussi. */
    private final MapCodec<F> codec;
    /** Les champs d'un groupe, qui écrivent chacun sa part de O ; null pour un champ. */
    private final List<RecordCodecBuilder<O, ?>> parts;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec, List<RecordCodecBuilder<O, ?>> parts) {
        this.getter = getter;
        this.codec = codec;
        this.parts = parts;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec, null);
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<RecordCodecBuilder.Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    /**
     * Only mapCodec is given here; DataFixerUpper also has create, which gives the Codec directly
     * from the same builder function.
     */
    public static <O> MapCodec<O> mapCodec(Function<RecordCodecBuilder.Instance<O>, ? extends App<RecordCodecBuilder.Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return MapCodec.assumeMapUnsafe(new Codec<>() {
            @Override
            public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) {
                return record.write(input, ops, prefix);
            }

            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                return record.codec.codec().parse(ops, input);
            }
        });
    }

    /** Écrit dans {@code prefix} la part de {@code o} que tient ce champ (ou chacun des champs du groupe). */
    private <T> DataResult<T> write(O o, DynamicOps<T> ops, T prefix) {
        if (parts == null) return codec.codec().encode(getter.apply(o), ops, prefix);
        DataResult<T> r = DataResult.success(prefix);
        for (RecordCodecBuilder<O, ?> p : parts) r = r.flatMap(t -> p.write(o, ops, t));
        return r;
    }

    public static final class Mu<O> {
    }

    public static final class Instance<O> implements Applicative<RecordCodecBuilder.Mu<O>, RecordCodecBuilder.Instance.Mu<O>> {
        /**
         * Only seven-field groups exist here; DataFixerUpper's Instance has group for one to
         * sixteen fields, each product with its own apply.
         */
        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5, T6, T7> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5, App<RecordCodecBuilder.Mu<O>, T6> t6, App<RecordCodecBuilder.Mu<O>, T7> t7) {
            return new Products.P7<>(t1, t2, t3, t4, t5, t6, t7);
        }

        public <A> App<RecordCodecBuilder.Mu<O>, A> stable(A value) {
            return RecordCodecBuilder.of(o -> value, MapCodec.unit(value));
        }

        /** Le groupe : chaque champ écrit sa part de O ; relus, les champs passent à la fonction qui fait la valeur. */
        @Override
        public <T1, T2, T3, T4, T5, T6, T7, R> App<RecordCodecBuilder.Mu<O>, R> ap7(App<RecordCodecBuilder.Mu<O>, Function7<T1, T2, T3, T4, T5, T6, T7, R>> func, App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5, App<RecordCodecBuilder.Mu<O>, T6> t6, App<RecordCodecBuilder.Mu<O>, T7> t7) {
            List<RecordCodecBuilder<O, ?>> parts = List.of(unbox(func), unbox(t1), unbox(t2), unbox(t3), unbox(t4), unbox(t5), unbox(t6), unbox(t7));
            return new RecordCodecBuilder<>(o -> null, MapCodec.assumeMapUnsafe(new Codec<R>() {
                @Override
                public <T> DataResult<T> encode(R input, DynamicOps<T> ops, T prefix) {
                    return DataResult.success(prefix);
                }

                @Override
                @SuppressWarnings("unchecked")
                public <T> DataResult<R> parse(DynamicOps<T> ops, T input) {
                    List<Object> v = new ArrayList<>();
                    for (RecordCodecBuilder<O, ?> p : parts) {
                        Optional<?> r = p.codec.codec().parse(ops, input).result();
                        if (r.isEmpty()) return DataResult.error(() -> "Champ illisible");
                        v.add(r.get());
                    }
                    return DataResult.success(((Function7<T1, T2, T3, T4, T5, T6, T7, R>) v.get(0)).apply((T1) v.get(1),
                            (T2) v.get(2), (T3) v.get(3), (T4) v.get(4), (T5) v.get(5), (T6) v.get(6), (T7) v.get(7)));
                }
            }), parts);
        }

        public static final class Mu<O> implements Applicative.Mu {
        }
    }
}
