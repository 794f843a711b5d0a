// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Dynamic;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Le dossier des sauvegardes : un monde par sous-dossier contenant un level.dat. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public LevelStorageSource.LevelStorageAccess createAccess(String levelId) throws IOException {
        // No session lock is taken here, unlike Minecraft, which locks the world folder when
        // access is opened.
        return new LevelStorageAccess(baseDir.resolve(levelId));
    }

    public LevelStorageSource.LevelStorageAccess validateAndCreateAccess(String levelId) throws IOException {
        // The access is created without checking the id here, where Minecraft validates the folder
        // first and may throw.
        return createAccess(levelId);
    }

    public LevelStorageSource.LevelCandidates findLevelCandidates() {
        List<Path> dirs = new ArrayList<>();
        if (Files.isDirectory(baseDir)) {
            try (Stream<Path> s = Files.list(baseDir)) {
                s.filter(d -> Files.isRegularFile(d.resolve("level.dat"))).sorted().forEach(dirs::add);
            } catch (IOException e) {
                // dossier illisible : aucun monde
            }
        }
        return new LevelCandidates(dirs);
    }

    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelStorageSource.LevelCandidates candidates) {
        List<LevelSummary> out = new ArrayList<>();
        for (Path dir : candidates.dirs) out.add(new LevelSummary(dir));
        return CompletableFuture.completedFuture(out);
    }

    public static class LevelStorageAccess implements AutoCloseable {
        private final Path dir;

        LevelStorageAccess(Path dir) {
            this.dir = dir;
        }

        /** La doublure ne lit pas le level.dat : les données restent dans le fichier. */
        public Dynamic<?> getUnfixedDataTag(boolean lenient) {
            return new Dynamic<>();
        }

        public Dynamic<?> getDataTag() throws IOException {
            return getUnfixedDataTag(false);
        }

        /** Le résumé du monde, lu de son dossier (le Dynamic vide de la doublure n'y sert pas). */
        public LevelSummary getSummary(Dynamic<?> dataTag) {
            return new LevelSummary(dir);
        }

        public String getLevelId() {
            return dir.getFileName().toString();
        }

        /** Écrit le nom (sans espaces autour) en LevelName dans le level.dat, le reste gardé. */
        public void renameLevel(String newName) throws IOException {
            Path dat = dir.resolve("level.dat");
            CompoundTag root = NbtIo.readCompressed(dat, NbtAccounter.unlimitedHeap());
            CompoundTag data = root.getCompoundOrEmpty("Data");
            data.putString("LevelName", newName.trim());
            root.put("Data", data);
            NbtIo.writeCompressed(root, dat);
        }

        public void deleteLevel() throws IOException {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }

        public void safeClose() {
        }

        @Override
        public void close() throws IOException {
        }
    }

    public static class LevelCandidates {
        private final List<Path> dirs;

        LevelCandidates(List<Path> dirs) {
            this.dirs = dirs;
        }
    }
}
