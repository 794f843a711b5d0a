// Doublure simple (stand-in) de la bibliothèque DataFixerUpper de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.datafixers.kinds;

import com.mojang.datafixers.util.Function7;

public interface Applicative<F, Mu extends Applicative.Mu> {
    <T1, T2, T3, T4, T5, T6, T7, R> App<F, R> ap7(App<F, Function7<T1, T2, T3, T4, T5, T6, T7, R>> func, App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7);

    interface Mu {
    }
}
