// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;

public class BlockPlaceContext {
    private final Direction horizontalDirection;

    /**
     * Minecraft derives this from the placing player instead.
     */
    public BlockPlaceContext(Direction horizontalDirection) {
        this.horizontalDirection = horizontalDirection;
    }

    /** La direction horizontale où regarde le joueur qui pose le bloc. */
    public Direction getHorizontalDirection() {
        return horizontalDirection;
    }
}
