// Doublure simple (stand-in) de la bibliothèque math de Mojang, pas le vrai code : seulement ce que realworld.mod utilise.
package com.mojang.math;

public interface Axis {
    /**
     * These axes carry no rotation here; the game's Axis turns an angle into a quaternion
     * (rotation, rotationDegrees).
     */
    Axis XP = new Axis() {};
    Axis YP = new Axis() {};
    Axis ZP = new Axis() {};
}
