// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft;

public interface WorldVersion {
    String name();

    int protocolVersion();
}
