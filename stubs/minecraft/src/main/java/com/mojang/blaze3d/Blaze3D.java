// Doublure simple (stand-in) de Blaze3D, le moteur de rendu de Minecraft (Mojang), pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;

/** Ni navigateur ni explorateur de fichiers dans la doublure : rien ne s'ouvre. */
public class Blaze3D {
    public static void openUri(URI uri) {
    }

    public static void openPath(Path path) {
    }
}
