// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
