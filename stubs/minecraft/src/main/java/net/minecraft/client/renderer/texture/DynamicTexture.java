// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

/** Une texture tirée d'une image modifiable ; upload() n'envoie rien (pas de carte graphique). */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this(label, new NativeImage(width, height, useCalloc));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }
}
