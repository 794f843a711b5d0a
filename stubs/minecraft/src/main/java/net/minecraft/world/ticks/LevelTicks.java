// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.ticks;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;

/** Les ticks programmés, par position et par type, avec leur échéance. */
public class LevelTicks<T> {
    private final Map<BlockPos, Map<T, Long>> scheduled = new HashMap<>();

    public void schedule(BlockPos pos, T type, long triggerTick) {
        scheduled.computeIfAbsent(pos, p -> new HashMap<>()).putIfAbsent(type, triggerTick);
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        Map<T, Long> at = scheduled.get(pos);
        return at != null && at.containsKey(type);
    }
}
