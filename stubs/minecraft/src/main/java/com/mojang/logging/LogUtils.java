// Doublure simple (stand-in) de la bibliothèque logging de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    /** Le journal slf4j nommé d'après la classe appelante. */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
