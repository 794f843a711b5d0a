// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    /**
     * Minecraft has sixteen; other names return the fallback here.
     */
    WHITE, BLACK;

    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor c : values()) {
            if (c.name().toLowerCase(Locale.ROOT).equals(name)) return c;
        }
        return fallback;
    }
}
