// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob {
    protected TamableAnimal(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Always false here; Minecraft reads the tame flag.
     */
    public boolean isTame() {
        return false;
    }
}
