// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface Registry<T> extends HolderLookup<T> {
    default Identifier getKey(T value) { return null; }
    default T getValue(Identifier id) { return null; }
    default Optional<T> getOptional(Identifier id) { return null; }
    default boolean containsKey(Identifier id) { return false; }
}
