// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

/** La caméra du rendu ; rien ne se dessine. */
public class Camera {
}
