// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static Identifier getKey(EntityType<?> type) { return null; }
    public T create(Level level, EntitySpawnReason reason) { return null; }
    public String toShortString() { return null; }

    public static class Builder<T extends Entity> {
        public static <T extends Entity> EntityType.Builder<T> of(EntityType.EntityFactory<T> factory, MobCategory category) { return null; }
        public EntityType.Builder<T> sized(float width, float height) { return null; }
        public EntityType.Builder<T> clientTrackingRange(int range) { return null; }
        public EntityType.Builder<T> updateInterval(int interval) { return null; }
        public EntityType.Builder<T> noSummon() { return null; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return null; }
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
