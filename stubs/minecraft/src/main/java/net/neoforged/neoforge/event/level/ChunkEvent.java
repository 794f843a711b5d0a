// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final LevelAccessor level;
    private final ChunkAccess chunk;
    protected ChunkEvent(LevelAccessor level, ChunkAccess chunk) { this.level = level; this.chunk = chunk; }
    public LevelAccessor getLevel() { return level; }
    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        public Load(LevelAccessor level, ChunkAccess chunk) { super(level, chunk); }
    }

    public static class Unload extends ChunkEvent {
        public Unload(LevelAccessor level, ChunkAccess chunk) { super(level, chunk); }
    }
}
