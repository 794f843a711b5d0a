// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** L'ouverture d'un monde (serveur intégré, joueur, monde client) revient à l'hôte : rien ici. */
public class WorldOpenFlows {
    public void openWorld(String levelId, Runnable onCancel) {
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options, Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
    }
}
