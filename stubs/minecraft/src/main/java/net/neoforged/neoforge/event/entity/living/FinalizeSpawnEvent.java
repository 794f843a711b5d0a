// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

public class FinalizeSpawnEvent extends Event {
    public ServerLevelAccessor getLevel() { return null; }
    public Mob getEntity() { return null; }
    public EntitySpawnReason getSpawnType() { return null; }
    public void setSpawnCancelled(boolean cancel) { }
}
