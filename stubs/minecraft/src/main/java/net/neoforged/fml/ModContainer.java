// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public abstract class ModContainer {
    public abstract IModInfo getModInfo();
}
