// Doublure simple (stand-in) de Blaze3D, le moteur de rendu de Minecraft (Mojang), pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScale() { return 2; }
}
