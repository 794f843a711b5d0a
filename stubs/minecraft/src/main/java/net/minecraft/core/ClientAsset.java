// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {

    public interface Texture {
        Identifier texturePath();
    }
}
