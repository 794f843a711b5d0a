// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.util.datafix;

import com.mojang.serialization.Dynamic;
import net.minecraft.util.worldupdate.UpgradeProgress;
import net.minecraft.world.level.storage.LevelStorageSource;

/** La doublure ne met aucun monde à niveau : les fichiers restent tels quels. */
public class FileFixer {
    public void fix(LevelStorageSource.LevelStorageAccess access, Dynamic<?> tag, UpgradeProgress progress) {
    }
}
