// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Dossiers du jeu, relatifs au dossier de travail (le dossier du jeu). */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String dir;

    FMLPaths(String dir) {
        this.dir = dir;
    }

    public Path get() {
        return Path.of(dir).toAbsolutePath();
    }
}
