// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("creative_mode_tab")),
            Identifier.withDefaultNamespace("functional_blocks"));
}
