// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Valeurs écrites en minuscules : {@code north}, {@code x}… */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    @Override
    public Optional<T> getValue(String text) {
        // This matches the lowercased constant name, where Minecraft uses each value's serialized
        // name.
        return getPossibleValues().stream().filter(v -> v.name().toLowerCase(Locale.ROOT).equals(text)).findFirst();
    }
}
