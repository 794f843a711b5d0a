// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.Locale;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** L'icône d'un monde, inscrite dans le gestionnaire de textures sous un identifiant tiré du dossier. */
public class FaviconTexture implements AutoCloseable {
    private final TextureManager textureManager;
    private final Identifier textureLocation;

    private FaviconTexture(TextureManager textureManager, Identifier textureLocation) {
        this.textureManager = textureManager;
        this.textureLocation = textureLocation;
    }

    public static FaviconTexture forWorld(TextureManager textureManager, String worldId) {
        String path = worldId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        return new FaviconTexture(textureManager, Identifier.withDefaultNamespace("worlds/" + path + "/icon"));
    }

    /**
     * There is no size check here; Minecraft's upload rejects an image that is not 64 by 64 pixels
     * with an IllegalArgumentException.
     */
    public void upload(NativeImage image) {
        textureManager.register(textureLocation, new DynamicTexture(textureLocation::toString, image));
    }

    public void clear() {
        textureManager.release(textureLocation);
    }

    @Override
    public void close() {
        clear();
    }

    public Identifier textureLocation() {
        return textureLocation;
    }
}
