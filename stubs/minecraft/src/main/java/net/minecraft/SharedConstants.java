// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft;

public class SharedConstants {
    /**
     * A fixed name and protocol 0, unlike the game's real version data.
     */
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override
        public String name() {
            return "doublure";
        }

        @Override
        public int protocolVersion() {
            return 0;
        }
    };

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
