// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;

/** Rien n'est dessiné dans la doublure : les teintes inscrites ne sont pas gardées. */
public abstract class RegisterColorHandlersEvent extends Event {

    public static class BlockTintSources extends RegisterColorHandlersEvent {
        /**
         * Does nothing here, whereas NeoForge records the sources for those blocks.
         */
        public void register(List<BlockTintSource> sources, Block... blocks) {
        }
    }
}
