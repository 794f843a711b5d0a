// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

public final class ContextKey<T> {
    /**
     * The name is dropped; Minecraft's key keeps it.
     */
    public ContextKey(Identifier name) {
    }
}
