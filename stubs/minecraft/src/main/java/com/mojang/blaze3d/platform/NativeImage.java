// Doublure simple (stand-in) de Blaze3D, le moteur de rendu de Minecraft (Mojang), pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class NativeImage implements AutoCloseable {
    /** Doublure : les pixels ARGB, ligne par ligne, dans un tableau ordinaire. */
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(ByteBuffer buffer) throws IOException { return null; }
    public static NativeImage read(InputStream stream) throws IOException { return null; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
    public void setPixel(int x, int y, int color) { pixels[y * width + x] = color; }
    public void close() { }
}
