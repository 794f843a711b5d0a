// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Garde les touches inscrites, pour que l'hôte puisse les presser. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keys = new ArrayList<>();

    /**
     * Does nothing here, whereas NeoForge records the category.
     */
    public void registerCategory(KeyMapping.Category category) {
    }

    public void register(KeyMapping key) {
        keys.add(key);
    }

    public List<KeyMapping> getKeyMappings() {
        return keys;
    }
}
