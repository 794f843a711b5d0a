// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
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

    /**
     * Retire les ticks échus (au plus {@code maxAllowedTicks}), puis les passe à {@code ticker} :
     * un tick reprogrammé par celui-ci attend son échéance.
     */
    public void tick(long gameTime, int maxAllowedTicks, BiConsumer<BlockPos, T> ticker) {
        // Due ticks run in HashMap order here, not sorted by trigger tick and priority as in
        // Minecraft, so which ones pass maxAllowedTicks is arbitrary.
        List<Map.Entry<BlockPos, T>> due = new ArrayList<>();
        for (var at = scheduled.entrySet().iterator(); at.hasNext(); ) {
            Map.Entry<BlockPos, Map<T, Long>> e = at.next();
            e.getValue().entrySet().removeIf(t -> t.getValue() <= gameTime && due.size() < maxAllowedTicks
                    && due.add(Map.entry(e.getKey(), t.getKey())));
            if (e.getValue().isEmpty()) at.remove();
        }
        for (Map.Entry<BlockPos, T> t : due) ticker.accept(t.getKey(), t.getValue());
    }
}
