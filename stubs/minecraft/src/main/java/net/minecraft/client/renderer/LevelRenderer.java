// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.renderer;

/** Rien à dessiner : tout est toujours « rendu ». */
public class LevelRenderer {
    public boolean hasRenderedAllSections() {
        return true;
    }
}
