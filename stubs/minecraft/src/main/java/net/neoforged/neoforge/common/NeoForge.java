// Doublure simple (stand-in) de NeoForge, pas le vrai code : le bus du jeu, celui du vrai net.neoforged:bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() { }
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
