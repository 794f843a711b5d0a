// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

/**
 * Les valeurs synchronisées d'une entité ; un changement est signalé à l'entité et marqué à
 * envoyer (packDirty), comme le font les paquets de données d'entité du jeu.
 */
public class SynchedEntityData {
    /** Numéros des données : uniques dans tout le jeu (le jeu les numérote par classe). */
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values;
    private final Map<EntityDataAccessor<?>, Object> defaults;
    private final Set<EntityDataAccessor<?>> dirty = new LinkedHashSet<>();

    private SynchedEntityData(Entity entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
        this.defaults = new HashMap<>(values);
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(IDS.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!Objects.equals(values.put(accessor, value), value)) {
            dirty.add(accessor);
            entity.onSyncedDataUpdated(accessor);
        }
    }

    /** Les valeurs changées depuis le dernier appel, puis plus rien à envoyer ; null sans changement. */
    public List<DataValue<?>> packDirty() {
        // Values come out in order of first change, not in data id order as in Minecraft.
        if (dirty.isEmpty()) return null;
        List<DataValue<?>> out = pack(dirty);
        dirty.clear();
        return out;
    }

    /** Les valeurs qui diffèrent de leur défaut (l'entité qui apparaît à un client) ; null s'il n'y en a pas. */
    public List<DataValue<?>> getNonDefaultValues() {
        // Hash map order here, not data id order as in Minecraft.
        List<DataValue<?>> out = pack(values.keySet().stream().filter(a -> !Objects.equals(values.get(a), defaults.get(a))).toList());
        return out.isEmpty() ? null : out;
    }

    private List<DataValue<?>> pack(Iterable<EntityDataAccessor<?>> accessors) {
        List<DataValue<?>> out = new ArrayList<>();
        for (EntityDataAccessor<?> a : accessors) out.add(value(a));
        return out;
    }

    private <T> DataValue<T> value(EntityDataAccessor<T> accessor) {
        return DataValue.create(accessor, get(accessor));
    }

    /** Les valeurs reçues du serveur : chacune remplace la sienne, et l'entité en est avertie. */
    public void assignValues(List<DataValue<?>> received) {
        for (DataValue<?> v : received) {
            for (EntityDataAccessor<?> a : values.keySet()) {
                // The serializer is not compared, unlike Minecraft, which throws on a mismatched
                // one, and no list-wide onSyncedDataUpdated call follows the loop.
                if (a.id() != v.id()) continue;
                values.put(a, v.value());
                entity.onSyncedDataUpdated(a);
            }
        }
    }

    /** Une valeur telle que l'envoie le paquet : le numéro de sa donnée, son sérialiseur, la valeur. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> SynchedEntityData.Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, values);
        }
    }
}
