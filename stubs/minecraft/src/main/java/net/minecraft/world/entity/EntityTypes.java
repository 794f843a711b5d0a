// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

public class EntityTypes {
    public static final EntityType<?> COW = null;
    public static final EntityType<?> SHEEP = null;
    public static final EntityType<?> HORSE = null;
    public static final EntityType<?> CHICKEN = null;
    public static final EntityType<?> CAT = null;
    public static final EntityType<?> VILLAGER = null;
    public static final EntityType<?> PHANTOM = null;
    public static final EntityType<?> WANDERING_TRADER = null;
    public static final EntityType<?> TRADER_LLAMA = null;
    public static final EntityType<?> PILLAGER = null;
    public static final EntityType<?> VINDICATOR = null;
    public static final EntityType<?> RAVAGER = null;
    public static final EntityType<?> EVOKER = null;
    public static final EntityType<?> WITCH = null;
}
