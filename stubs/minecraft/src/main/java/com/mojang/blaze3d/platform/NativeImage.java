// Doublure simple (stand-in) de Blaze3D, le moteur de rendu de Minecraft (Mojang), pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

/** Une image en mémoire, pixels ARGB ; lue depuis un PNG (ou tout format que lit ImageIO). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * useCalloc is ignored here; Minecraft uses it to choose how native memory is allocated.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(ByteBuffer buffer) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return read(new ByteArrayInputStream(bytes));
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage img = ImageIO.read(stream);
        if (img == null) throw new IOException("Image illisible");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * No bounds check here: an x past the width reads into the next row, where Minecraft throws
     * for coordinates outside the image.
     */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    /**
     * Frees nothing here; Minecraft releases the image's native memory.
     */
    @Override
    public void close() {
    }
}
