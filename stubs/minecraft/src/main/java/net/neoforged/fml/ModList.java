// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.fml;

import java.util.Optional;

/** La doublure ne charge aucun descripteur de mod : aucune version à montrer. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Always empty here, even for loaded mods, whereas NeoForge returns a loaded mod's container.
     */
    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.empty();
    }
}
