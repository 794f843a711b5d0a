// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {

    public static class Pre extends RenderFrameEvent {
    }

    public static class Post extends RenderFrameEvent {
    }
}
