// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

/** L'ouverture d'un monde (serveur intégré, joueur, monde client) revient à l'hôte : rien ici. */
public class WorldOpenFlows {
    public void openWorld(String levelId, Runnable onCancel) {
    }
}
