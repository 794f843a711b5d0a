// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

/**
 * Entrées nommées d'un registre, dans l'ordre d'inscription. Un registre peut créer à la demande
 * les entrées du jeu lui-même (espace {@code minecraft}), que la doublure n'énumère pas.
 */
public class Registry<T> implements HolderLookup<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Function<Identifier, T> vanilla;

    public Registry() {
        this(null);
    }

    public Registry(Function<Identifier, T> vanilla) {
        this.vanilla = vanilla;
    }

    public synchronized T register(Identifier id, T value) {
        byId.put(id, value);
        keys.put(value, id);
        return value;
    }

    public synchronized Identifier getKey(T value) {
        return keys.get(value);
    }

    public synchronized T getValue(Identifier id) {
        T value = byId.get(id);
        // Missing minecraft ids are created and registered on lookup here, so any such id exists;
        // Minecraft's registries hold only the entries loaded at startup.
        if (value == null && vanilla != null && id.getNamespace().equals("minecraft")) {
            value = register(id, vanilla.apply(id));
        }
        return value;
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public boolean containsKey(Identifier id) {
        return getValue(id) != null;
    }
}
