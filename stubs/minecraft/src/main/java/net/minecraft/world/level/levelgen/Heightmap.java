// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    /** Rien à préparer : la doublure lit les hauteurs dans les blocs à chaque demande. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Heightmap.Types> types) {
    }

    public enum Types {
        /**
         * There is no OCEAN_FLOOR type here, unlike Minecraft.
         */
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;
    }
}
