// Doublure simple (stand-in) de la bibliothèque Brigadier de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message here; Brigadier's is built from an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
