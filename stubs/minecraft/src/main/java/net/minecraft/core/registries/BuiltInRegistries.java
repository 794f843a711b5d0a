// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Les registres du jeu. Les blocs du jeu ({@code minecraft:…}) naissent à la première demande, pleins
 * (les trois airs exceptés : air, cave_air, void_air) ; les types d'entité de bloc du jeu sont ceux des panneaux.
 */
public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new HashMap<>();

    /**
     * Any vanilla block id other than the three airs gets default properties here, so water, glass
     * or flowers come out as plain full blocks, unlike in the game.
     */
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, new Registry<>(id -> new Block(Set.of("air", "cave_air", "void_air").contains(id.getPath())
            ? BlockBehaviour.Properties.of().noCollision().air() : BlockBehaviour.Properties.of())));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, new Registry<>());

    static {
        // Les types d'entité de bloc du jeu s'inscrivent avec leur classe, comme au démarrage du jeu.
        BlockEntityType<?> _ = BlockEntityType.SIGN;
    }

    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        REGISTRIES.put(key, registry);
        return registry;
    }

    /** Le registre de cette clé, créé vide au premier appel s'il n'existe pas encore. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new Registry<>());
    }
}
