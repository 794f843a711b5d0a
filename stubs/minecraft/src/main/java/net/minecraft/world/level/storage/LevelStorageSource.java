// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class LevelStorageSource {
    private final Path baseDir;
    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }
    public Path getBaseDir() { return baseDir; }
    public LevelStorageSource.LevelStorageAccess createAccess(String levelId) throws IOException { return null; }
    public LevelStorageSource.LevelStorageAccess validateAndCreateAccess(String levelId) throws IOException { return null; }
    public LevelStorageSource.LevelCandidates findLevelCandidates() { return null; }
    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelStorageSource.LevelCandidates candidates) { return null; }

    public static class LevelStorageAccess implements AutoCloseable {
        public Dynamic<?> getUnfixedDataTag(boolean lenient) { return null; }
        public void deleteLevel() throws IOException { }
        public void safeClose() { }
        public void close() throws IOException { }
    }

    public static class LevelCandidates {
    }
}
