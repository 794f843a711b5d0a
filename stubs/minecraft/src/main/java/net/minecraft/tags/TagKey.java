// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/**
 * Only a location here; Minecraft's TagKey also records its registry.
 */
public record TagKey<T>(Identifier location) {
}
