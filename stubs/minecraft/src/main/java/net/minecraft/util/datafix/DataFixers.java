// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util.datafix;

public class DataFixers {
    /** Les mondes écrits sont déjà au format de la doublure : le correcteur ne change rien. */
    public static FileFixer getFileFixer() { return new FileFixer(); }
}
