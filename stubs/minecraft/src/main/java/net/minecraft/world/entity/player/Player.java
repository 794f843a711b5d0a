// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    protected Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isSecondaryUseActive() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Always true here; Minecraft reads the skin-part settings the client sent.
     */
    public boolean isModelPartShown(PlayerModelPart part) {
        return true;
    }

    /** Un joueur ne décide de ses mouvements que sur son propre client (voir LocalPlayer). */
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return false;
    }
}
