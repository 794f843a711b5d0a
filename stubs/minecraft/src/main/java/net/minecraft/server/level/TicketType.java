// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.server.level;

public class TicketType {
    public static final TicketType PORTAL = new TicketType();
}
