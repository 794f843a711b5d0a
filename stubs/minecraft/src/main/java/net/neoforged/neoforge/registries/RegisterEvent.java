// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

/** Posté une fois sur le bus du mod : chaque DeferredRegister inscrit alors ses entrées dans son registre. */
public class RegisterEvent extends Event {
}
