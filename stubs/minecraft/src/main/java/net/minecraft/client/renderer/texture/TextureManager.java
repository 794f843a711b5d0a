// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureManager {
    public void register(Identifier id, AbstractTexture texture) { }
    public void release(Identifier id) { }
    public AbstractTexture getTexture(Identifier id) { return null; }
}
