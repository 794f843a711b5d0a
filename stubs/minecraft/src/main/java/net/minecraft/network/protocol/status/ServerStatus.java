// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.network.protocol.status;

/**
 * Carries nothing here; Minecraft's status holds description, players, version and icon.
 */
public record ServerStatus() {

    public record Players(int max, int online) {
    }
}
