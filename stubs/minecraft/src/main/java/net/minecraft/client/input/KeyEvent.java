// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.input;

/** Codes GLFW : Entrée 257, Espace 32, Entrée du pavé 335. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isConfirmation() {
        return key == 257 || key == 32 || key == 335;
    }
}
