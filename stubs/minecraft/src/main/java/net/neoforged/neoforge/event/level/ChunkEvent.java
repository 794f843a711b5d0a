// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    public LevelAccessor getLevel() { return null; }
    public ChunkAccess getChunk() { return null; }

    public static class Load extends ChunkEvent {
    }

    public static class Unload extends ChunkEvent {
    }
}
