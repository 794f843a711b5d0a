// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.network.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Garde le gestionnaire de chaque type de message, pour que l'hôte lui remette les messages reçus. */
public class RegisterClientPayloadHandlersEvent extends Event {
    private final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> handlers = new LinkedHashMap<>();

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        handlers.put(type, handler);
    }

    public Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> getHandlers() {
        return handlers;
    }
}
