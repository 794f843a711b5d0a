package realworld.mod;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Keeps Earth worlds free of automatically spawned creatures:
 * <ul>
 *   <li><b>Automatic spawns are cancelled</b> (natural, chunk generation, structures, patrols,
 *       reinforcements, jockeys, events) when they are finalized.</li>
 *   <li>Cows, sheep, horses, chickens, cats and villagers <b>loaded from disk</b> are dropped,
 *       unless they are named or tamed.</li>
 *   <li>Freshly created special mobs (phantoms, wandering traders, illagers, witches, …) that
 *       are not persistent are dropped.</li>
 *   <li>Entities from this mod are never touched.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "realworldmc")
public final class NoCreatures {

    private NoCreatures() {}

    // Spawn reasons that are not the player's doing.
    private static final Set<EntitySpawnReason> AUTOMATIC = Set.of(
            EntitySpawnReason.NATURAL,
            EntitySpawnReason.CHUNK_GENERATION,
            EntitySpawnReason.STRUCTURE,
            EntitySpawnReason.PATROL,
            EntitySpawnReason.REINFORCEMENT,
            EntitySpawnReason.JOCKEY,
            EntitySpawnReason.EVENT);

    /** Mobs removed when loaded from disk, unless named or tamed. */
    private static final Set<EntityType<?>> OLD_GENERATED = Set.of(
            EntityTypes.COW, EntityTypes.SHEEP,
            EntityTypes.HORSE, EntityTypes.CHICKEN,
            EntityTypes.CAT, EntityTypes.VILLAGER);

    /** Mobs from special spawners, removed as they join unless persistent. */
    private static final Set<EntityType<?>> SPECIAL = Set.of(
            EntityTypes.PHANTOM,
            EntityTypes.WANDERING_TRADER,
            EntityTypes.TRADER_LLAMA,
            EntityTypes.PILLAGER, EntityTypes.VINDICATOR,
            EntityTypes.RAVAGER, EntityTypes.EVOKER,
            EntityTypes.WITCH);

    /**
     * True only for a server-side level whose chunk generator is an EarthChunkGenerator; client
     * levels and levels with any other generator give false.
     */
    static boolean earth(Object level) {
        return level instanceof ServerLevel sl
                && sl.getChunkSource().getGenerator() instanceof EarthChunkGenerator;
    }

    /**
     * Matches on the registry namespace, so every entity type registered under "realworldmc" is
     * exempt from all the rules here.
     */
    private static boolean ours(Entity e) {
        return "realworldmc".equals(EntityType.getKey(e.getType()).getNamespace());
    }

    /** Automatic spawns in an Earth world are cancelled at the source. */
    @SubscribeEvent
    static void finalizeSpawn(FinalizeSpawnEvent e) {
        // The check uses the underlying level, because earth() needs a ServerLevel to reach the
        // chunk generator.
        if (!earth(e.getLevel().getLevel()) || ours(e.getEntity())) return;
        // Spawns for any reason outside AUTOMATIC, such as a spawn egg, go through unchanged.
        if (AUTOMATIC.contains(e.getSpawnType()))
            e.setSpawnCancelled(true);
    }

    @SubscribeEvent
    static void join(EntityJoinLevelEvent e) {
        Entity en = e.getEntity();
        // Only mobs are filtered. Items, projectiles and other non-mob entities always join.
        if (!(en instanceof Mob mob)) return;
        if (ours(en) || !earth(e.getLevel())) return;

        if (e.loadedFromDisk()) {
            // Saved farm animals and villagers are dropped; named or tamed ones stay.
            if (OLD_GENERATED.contains(en.getType()) && !mob.hasCustomName()) {
                // Cats tame through TamableAnimal, while horses tame through AbstractHorse, which
                // is a separate hierarchy, so both checks are needed.
                if (en instanceof TamableAnimal t && t.isTame()) return;
                if (en instanceof AbstractHorse h && h.isTamed()) return;
                e.setCanceled(true);
            }
            // Loaded entities never reach the SPECIAL rule; that rule only applies to fresh joins.
            return;
        }
        // A special mob that has not ticked yet and is not persistent.
        if (SPECIAL.contains(en.getType()) && en.tickCount == 0 && !mob.isPersistenceRequired()) {
            e.setCanceled(true);
        }
    }
}
