// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.level.GameType;

/** Un monde sauvegardé, vu de son dossier : nom du dossier, date du level.dat ; mode survie. */
public class LevelSummary {
    private final Path dir;

    LevelSummary(Path dir) {
        this.dir = dir;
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
        return getLevelId();
    }

    public boolean canEdit() {
        return true;
    }

    public boolean isHardcore() {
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
