// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import net.minecraft.world.level.GameType;

public class LevelSummary {
    public long getLastPlayed() { return 0; }
    public String getLevelId() { return null; }
    public String getLevelName() { return null; }
    public boolean canEdit() { return false; }
    public boolean isHardcore() { return false; }
    public GameType getGameMode() { return null; }
    public boolean isLocked() { return false; }
    public boolean primaryActionActive() { return false; }
    public boolean canDelete() { return false; }
    public Path getIcon() { return null; }
}
