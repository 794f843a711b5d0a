// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {

    public static class Post extends ClientTickEvent {
    }
}
