// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
    }
    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
    }
    public NativeImage getPixels() { return null; }
    public void upload() { }
}
