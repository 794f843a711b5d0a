// Doublure simple (stand-in) de NeoForge, pas le vrai code : seulement ce que realworld.mod utilise.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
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

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final String namespace;
    /** Les entrées en attente, par nom, créées dans l'ordre à RegisterEvent. */
    private final Map<String, Map.Entry<DeferredHolder<T, ?>, Supplier<? extends T>>> entries = new LinkedHashMap<>();

    DeferredRegister(ResourceKey<? extends Registry<T>> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) { return new DeferredRegister<>(registry, namespace); }
    public static DeferredRegister.Blocks createBlocks(String namespace) { return new Blocks(namespace); }
    public static DeferredRegister.Items createItems(String namespace) { return new Items(namespace); }
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return add(name, new DeferredHolder<>(), supplier);
    }
    <I extends T, H extends DeferredHolder<T, I>> H add(String name, H holder, Supplier<? extends I> supplier) {
        entries.put(name, Map.entry(holder, supplier));
        return holder;
    }
    /** À RegisterEvent, chaque entrée est créée et inscrite au registre du jeu sous namespace:nom. */
    @SuppressWarnings("unchecked")
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, e -> entries.forEach((name, en) -> {
            T value = en.getValue().get();
            ((DeferredHolder<T, T>) en.getKey()).value = value;
            BuiltInRegistries.registry(registry).register(Identifier.fromNamespaceAndPath(namespace, name), value);
        }));
    }

    public static class Blocks extends DeferredRegister<Block> {
        Blocks(String namespace) { super(Registries.BLOCK, namespace); }
        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory, Supplier<BlockBehaviour.Properties> properties) {
            return add(name, new DeferredBlock<>(), () -> factory.apply(properties.get()));
        }
    }

    public static class Items extends DeferredRegister<Item> {
        Items(String namespace) { super(Registries.ITEM, namespace); }
        public void registerSimpleBlockItem(DeferredHolder<Block, ?> block) { }
    }
}
