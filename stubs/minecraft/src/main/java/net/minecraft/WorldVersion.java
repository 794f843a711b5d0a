// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft;

public interface WorldVersion {
    default String name() { return null; }
    default int protocolVersion() { return 0; }
}
