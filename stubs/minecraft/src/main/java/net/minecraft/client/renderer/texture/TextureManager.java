// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Les textures inscrites, par identifiant ; rien n'est envoyé à la carte graphique. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    public AbstractTexture getTexture(Identifier id) {
        // An unknown id gives null here, whereas Minecraft loads and registers a texture for it.
        return textures.get(id);
    }
}
