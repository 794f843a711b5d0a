// Doublure simple (stand-in) de Blaze3D, le moteur de rendu de Minecraft (Mojang), pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class NativeImage implements AutoCloseable {
    public static NativeImage read(ByteBuffer buffer) throws IOException { return null; }
    public static NativeImage read(InputStream stream) throws IOException { return null; }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public int getPixel(int x, int y) { return 0; }
    public void setPixel(int x, int y, int color) { }
    public void close() { }
}
