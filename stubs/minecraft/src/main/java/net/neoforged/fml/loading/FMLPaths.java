// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;
    private static Path root = Path.of(".");
    /** Le dossier du jeu, donné par le lanceur. */
    public static void loadAbsolutePaths(Path rootPath) { root = rootPath; }
    public Path get() { return root.resolve("config"); }
}
