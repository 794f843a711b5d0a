// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Garde le codec de chaque type de message, pour que l'hôte les écrive et les relise. */
public class RegisterPayloadHandlersEvent extends Event {
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new LinkedHashMap<>();

    /**
     * The version is ignored here, whereas NeoForge uses it when client and server negotiate
     * channels.
     */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(codecs);
    }

    public Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> getCodecs() {
        return codecs;
    }
}
