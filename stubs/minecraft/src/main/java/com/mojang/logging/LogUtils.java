// Doublure simple (stand-in) de la bibliothèque logging de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.logging;

import org.slf4j.Logger;

public class LogUtils {
    public static Logger getLogger() { return null; }
}
