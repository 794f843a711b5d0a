// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.renderstate;

import net.neoforged.bus.api.Event;

public class RegisterRenderStateModifiersEvent extends Event {
    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) { }
}
