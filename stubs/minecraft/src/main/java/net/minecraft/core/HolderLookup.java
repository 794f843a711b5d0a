// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {

    public interface Provider {
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) { return null; }
    }

    public interface RegistryLookup<T> extends HolderLookup<T> {
        default Holder<T> getOrThrow(ResourceKey<T> key) { return null; }
    }
}
