// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Any value is stored unchecked here; Minecraft's OptionInstance.set rejects a value the
     * option does not allow and runs the option's update callback.
     */
    public void set(T value) {
        this.value = value;
    }
}
