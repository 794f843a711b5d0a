// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Le bus des événements du jeu (le bus du mod est celui que reçoit son constructeur). */
public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
