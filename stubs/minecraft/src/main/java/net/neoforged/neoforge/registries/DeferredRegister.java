// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/** Entrées annoncées d'avance, créées et inscrites quand RegisterEvent passe sur le bus du mod. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public static DeferredRegister.Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static DeferredRegister.Items createItems(String namespace) {
        return new Items(namespace);
    }

    /**
     * No duplicate-name check here, unlike NeoForge, which throws IllegalArgumentException on a
     * repeated name.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return add(new DeferredHolder<>(key(name), supplier));
    }

    protected ResourceKey<T> key(String name) {
        return ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(namespace, name));
    }

    protected <H extends DeferredHolder<T, ? extends T>> H add(H holder) {
        entries.add(holder);
        return holder;
    }

    public void register(IEventBus bus) {
        // This listener acts on every RegisterEvent and never checks which registry it is for,
        // while NeoForge posts one event per registry and each DeferredRegister handles only its
        // own.
        bus.addListener(RegisterEvent.class, event -> {
            Registry<T> registry = BuiltInRegistries.registry(registryKey);
            for (DeferredHolder<T, ? extends T> holder : entries) holder.bind(registry);
        });
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory, Supplier<BlockBehaviour.Properties> properties) {
            return add(new DeferredBlock<>(key(name), () -> factory.apply(properties.get())));
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        public void registerSimpleBlockItem(DeferredHolder<Block, ?> block) {
            // Registers a plain Item, unlike NeoForge, which makes a BlockItem for the block.
            register(block.getId().getPath(), Item::new);
        }
    }
}
