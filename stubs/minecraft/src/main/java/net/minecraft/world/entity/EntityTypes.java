// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Les types d'entité du jeu : enregistrés sous leur nom, mais la doublure ne sait pas les créer. */
public class EntityTypes {
    public static final EntityType<?> PLAYER = vanilla("player", 0.6F, 1.8F);
    /**
     * Every size from here on is 1.0 by 1.0, unlike Minecraft, where each creature has its own
     * width and height.
     */
    public static final EntityType<?> COW = vanilla("cow", 1.0F, 1.0F);
    public static final EntityType<?> SHEEP = vanilla("sheep", 1.0F, 1.0F);
    public static final EntityType<?> HORSE = vanilla("horse", 1.0F, 1.0F);
    public static final EntityType<?> CHICKEN = vanilla("chicken", 1.0F, 1.0F);
    public static final EntityType<?> CAT = vanilla("cat", 1.0F, 1.0F);
    public static final EntityType<?> VILLAGER = vanilla("villager", 1.0F, 1.0F);
    public static final EntityType<?> PHANTOM = vanilla("phantom", 1.0F, 1.0F);
    public static final EntityType<?> WANDERING_TRADER = vanilla("wandering_trader", 1.0F, 1.0F);
    public static final EntityType<?> TRADER_LLAMA = vanilla("trader_llama", 1.0F, 1.0F);
    public static final EntityType<?> PILLAGER = vanilla("pillager", 1.0F, 1.0F);
    public static final EntityType<?> VINDICATOR = vanilla("vindicator", 1.0F, 1.0F);
    public static final EntityType<?> RAVAGER = vanilla("ravager", 1.0F, 1.0F);
    public static final EntityType<?> EVOKER = vanilla("evoker", 1.0F, 1.0F);
    public static final EntityType<?> WITCH = vanilla("witch", 1.0F, 1.0F);

    private static EntityType<?> vanilla(String name, float width, float height) {
        Identifier id = Identifier.withDefaultNamespace(name);
        EntityType<?> type = new EntityType<>(null, EntityDimensions.scalable(width, height), ResourceKey.create(Registries.ENTITY_TYPE, id));
        return BuiltInRegistries.ENTITY_TYPE.register(id, type);
    }
}
