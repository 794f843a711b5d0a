// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft;

public class SharedConstants {
    public static WorldVersion getCurrentVersion() { return null; }
}
