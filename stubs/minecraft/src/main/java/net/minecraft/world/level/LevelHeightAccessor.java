// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    default int getMinY() { return 0; }
    default int getMaxY() { return 0; }
    default int getHeight() { return 0; }
    default int getSectionYFromSectionIndex(int index) { return 0; }
}
