// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends PathfinderMob {
    protected AbstractHorse(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Always false here; Minecraft reads the tamed flag.
     */
    public boolean isTamed() {
        return false;
    }
}
