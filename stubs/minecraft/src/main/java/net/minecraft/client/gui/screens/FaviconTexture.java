// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public class FaviconTexture implements AutoCloseable {
    public static FaviconTexture forWorld(TextureManager textureManager, String worldId) { return null; }
    public void upload(NativeImage image) { }
    public void clear() { }
    public void close() { }
    public Identifier textureLocation() { return null; }
}
