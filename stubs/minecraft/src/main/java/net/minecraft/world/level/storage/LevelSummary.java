// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.GameType;

/** Un monde sauvegardé, vu de son dossier : nom du dossier, LevelName et date du level.dat ; mode survie. */
public class LevelSummary {
    private final Path dir;
    private final String levelName;

    LevelSummary(Path dir) {
        this.dir = dir;
        this.levelName = levelName(dir);
    }

    /** Le LevelName du level.dat ; le nom du dossier sans lui ou pour un level.dat illisible. */
    private static String levelName(Path dir) {
        String id = dir.getFileName().toString();
        try {
            return NbtIo.readCompressed(dir.resolve("level.dat"), NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Data").getStringOr("LevelName", id);
        } catch (IOException | RuntimeException e) {
            return id;
        }
    }

    public long getLastPlayed() {
        try {
            return Files.getLastModifiedTime(dir.resolve("level.dat")).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    public String getLevelId() {
        return dir.getFileName().toString();
    }

    public String getLevelName() {
        return levelName;
    }

    public boolean canEdit() {
        // This is always true here, and isLocked is always false, where Minecraft reads both from
        // the world.
        return true;
    }

    public boolean isHardcore() {
        // This is always false here, where Minecraft reads the world's hardcore flag.
        return false;
    }

    public GameType getGameMode() {
        return GameType.SURVIVAL;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean primaryActionActive() {
        return true;
    }

    public boolean canDelete() {
        return true;
    }

    public Path getIcon() {
        return dir.resolve("icon.png");
    }
}
