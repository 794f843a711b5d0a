// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Dossiers du jeu, relatifs au dossier du jeu (par défaut, le dossier de travail). */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path root = Path.of("");
    private final String dir;

    FMLPaths(String dir) {
        this.dir = dir;
    }

    public Path get() {
        return root.resolve(dir).toAbsolutePath();
    }

    /** Le dossier du jeu, donné par le lanceur ; le dossier config y est créé, comme FML le fait. */
    public static void loadAbsolutePaths(Path rootPath) throws IOException {
        root = rootPath;
        Files.createDirectories(CONFIGDIR.get());
    }
}
