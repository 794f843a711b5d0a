// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderTypes {
    /**
     * The texture is ignored, and each call gives a new, empty RenderType.
     */
    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType();
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType();
    }

    public static RenderType text(Identifier texture) {
        return new RenderType();
    }
}
