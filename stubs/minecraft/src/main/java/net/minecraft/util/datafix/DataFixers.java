// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util.datafix;

public class DataFixers {
    public static FileFixer getFileFixer() {
        return new FileFixer();
    }
}
