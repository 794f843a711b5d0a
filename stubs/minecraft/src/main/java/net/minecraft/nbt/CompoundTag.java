// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

public class CompoundTag implements Tag {
    public CompoundTag() {
    }
    public void putString(String key, String value) { }
    public void putInt(String key, int value) { }
    public void putBoolean(String key, boolean value) { }
    public Tag put(String key, Tag value) { return null; }
    public int getIntOr(String key, int fallback) { return 0; }
    public CompoundTag copy() { return null; }
}
