// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.input;

/** Bouton GLFW : 0 gauche, 1 droit, 2 milieu. */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
