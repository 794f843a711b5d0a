// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.fml;

import java.util.Optional;

public class ModList {
    public static ModList get() { return null; }
    public Optional<? extends ModContainer> getModContainerById(String modId) { return null; }
}
