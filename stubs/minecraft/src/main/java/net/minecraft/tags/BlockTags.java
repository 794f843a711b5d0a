// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** La doublure ne charge pas les étiquettes des données du jeu : aucun bloc n'en porte. */
public class BlockTags {
    public static final TagKey<Block> DIRT = new TagKey<>(Identifier.withDefaultNamespace("dirt"));
    public static final TagKey<Block> SAND = new TagKey<>(Identifier.withDefaultNamespace("sand"));
}
