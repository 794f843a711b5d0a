// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.resources.ResourceKey;

public class VillagerProfession {
    public static final ResourceKey<VillagerProfession> NONE = null;
    public static final ResourceKey<VillagerProfession> LIBRARIAN = null;
    public static final ResourceKey<VillagerProfession> CARTOGRAPHER = null;
    public static final ResourceKey<VillagerProfession> CLERIC = null;
    public static final ResourceKey<VillagerProfession> FARMER = null;
    public static final ResourceKey<VillagerProfession> BUTCHER = null;
    public static final ResourceKey<VillagerProfession> MASON = null;
    public static final ResourceKey<VillagerProfession> SHEPHERD = null;
    public static final ResourceKey<VillagerProfession> FLETCHER = null;
    public static final ResourceKey<VillagerProfession> TOOLSMITH = null;
}
