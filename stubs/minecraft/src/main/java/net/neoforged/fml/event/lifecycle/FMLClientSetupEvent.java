// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
