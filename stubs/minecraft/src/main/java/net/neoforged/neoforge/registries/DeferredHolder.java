// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Une entrée à venir : null jusqu'au passage de RegisterEvent, puis la valeur inscrite. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private final Supplier<? extends T> supplier;
    private T value;

    protected DeferredHolder(ResourceKey<R> key, Supplier<? extends T> supplier) {
        this.key = key;
        this.supplier = supplier;
    }

    public Identifier getId() {
        return key.identifier();
    }

    void bind(Registry<R> registry) {
        value = supplier.get();
        registry.register(key.identifier(), value);
    }

    @Override
    public T get() {
        // Unbound gives null here, unlike NeoForge, which throws NullPointerException.
        return value;
    }
}
