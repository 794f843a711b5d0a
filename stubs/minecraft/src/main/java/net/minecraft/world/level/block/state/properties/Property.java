// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** Une propriété nommée d'un bloc et ses valeurs possibles, la première servant par défaut. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Properties compare by identity here; Minecraft's equals compares the name and the value
     * class.
     */
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    /** La valeur écrite {@code text} (comme dans {@code [facing=north]}), si elle est possible. */
    public abstract Optional<T> getValue(String text);

    @Override
    public String toString() {
        return name;
    }
}
