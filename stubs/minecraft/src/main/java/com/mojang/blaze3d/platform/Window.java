// Doublure simple (stand-in) de Blaze3D, le moteur de rendu de Minecraft (Mojang), pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.blaze3d.platform;

/** Fenêtre de 854×480 pixels à l'échelle d'interface 2, soit 427×240 unités d'interface. */
public class Window {
    /**
     * The size is fixed in this stub; Minecraft's window reports its real, resizable size.
     */
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
