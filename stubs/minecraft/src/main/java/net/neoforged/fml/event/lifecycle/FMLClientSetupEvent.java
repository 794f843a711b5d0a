// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
