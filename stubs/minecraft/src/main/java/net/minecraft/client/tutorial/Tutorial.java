// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.tutorial;

/** Pas de tutoriel dans la doublure. */
public class Tutorial {
    public void setStep(TutorialSteps step) {
    }
}
