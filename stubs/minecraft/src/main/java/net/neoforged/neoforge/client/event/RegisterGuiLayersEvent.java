// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Garde les couches inscrites, par identifiant ; l'hôte peut les appeler (rien ne s'affiche). */
public class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    /**
     * The other argument is ignored here, so layers keep insertion order, whereas NeoForge places
     * the layer below other.
     */
    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        layers.put(id, layer);
    }

    public Map<Identifier, GuiLayer> getLayers() {
        return layers;
    }
}
