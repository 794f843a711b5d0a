// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    public S any() { return null; }

    public static class Builder<O, S> {
        public StateDefinition.Builder<O, S> add(Property<?>... properties) { return null; }
    }
}
