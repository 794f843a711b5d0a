// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.resources.language;

/** La doublure ne traduit rien : la langue choisie ne change aucun texte. */
public class LanguageManager {
    public void setSelected(String code) {
    }
}
