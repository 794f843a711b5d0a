// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.util.Function7;

public final class Products {

    public static final class P7<F, T1, T2, T3, T4, T5, T6, T7> {
        public <R> App<F, R> apply(Object instance, App<F, Function7<T1, T2, T3, T4, T5, T6, T7, R>> function) {
            return new App<>() {};
        }
    }
}
