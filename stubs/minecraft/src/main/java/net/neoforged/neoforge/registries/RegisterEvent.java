// Doublure simple (stand-in) de NeoForge, pas le vrai code : les registres différés se remplissent à cet événement.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
}
