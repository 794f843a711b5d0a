// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height) {
    /**
     * Keeps only width and height, unlike Minecraft, which also records eye height.
     */
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height);
    }
}
