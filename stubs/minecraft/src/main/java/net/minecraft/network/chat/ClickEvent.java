// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {

    public record OpenUrl(URI uri) implements ClickEvent {
    }
}
