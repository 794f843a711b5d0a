// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

/**
 * Not cancellable here, unlike NeoForge, where cancelling skips the mob's finalizeSpawn, so only
 * setSpawnCancelled is offered.
 */
public class FinalizeSpawnEvent extends Event {
    private final Mob entity;
    private final ServerLevelAccessor level;
    private final EntitySpawnReason spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob entity, ServerLevelAccessor level, EntitySpawnReason spawnType) {
        this.entity = entity;
        this.level = level;
        this.spawnType = spawnType;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public Mob getEntity() {
        return entity;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }

    public void setSpawnCancelled(boolean cancel) {
        spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
