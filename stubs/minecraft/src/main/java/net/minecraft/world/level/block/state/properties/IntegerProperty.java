// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
    public static IntegerProperty create(String name, int min, int max) { return null; }
}
