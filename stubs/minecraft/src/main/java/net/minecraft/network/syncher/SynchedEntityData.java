// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.syncher;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) { return null; }
    public <T> T get(EntityDataAccessor<T> accessor) { return null; }
    public <T> void set(EntityDataAccessor<T> accessor, T value) { }

    public static class Builder {
        public <T> SynchedEntityData.Builder define(EntityDataAccessor<T> accessor, T value) { return null; }
    }
}
