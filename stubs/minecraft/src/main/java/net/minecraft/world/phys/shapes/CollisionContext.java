// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /**
     * Each call makes a new context with no behaviour here, whereas Minecraft returns one shared
     * empty context.
     */
    static CollisionContext empty() {
        return new CollisionContext() {};
    }
}
