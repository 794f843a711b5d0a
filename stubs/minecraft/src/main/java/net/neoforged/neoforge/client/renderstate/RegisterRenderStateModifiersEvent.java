// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.client.renderstate;

import net.neoforged.bus.api.Event;

/** Rien n'est dessiné dans la doublure : les modificateurs ne sont pas gardés. */
public class RegisterRenderStateModifiersEvent extends Event {
    /**
     * Does nothing here, whereas NeoForge applies the modifier to each avatar's render state.
     */
    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
    }
}
