// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, CHUNK_GENERATION, STRUCTURE, PATROL, REINFORCEMENT, JOCKEY, EVENT, COMMAND, LOAD;
}
