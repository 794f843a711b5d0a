// Doublure simple (stand-in) de NeoForge (FML), pas le vrai code : marque les événements du bus du mod.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
