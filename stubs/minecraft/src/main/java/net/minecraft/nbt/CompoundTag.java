// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Valeurs nommées : texte, entiers, booléens ou étiquettes imbriquées (NbtIo les écrit toutes). */
public class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public Tag put(String key, Tag value) {
        Object old = values.put(key, value);
        return old instanceof Tag t ? t : null;
    }

    public Tag get(String key) {
        // Values set by putString, putInt or putBoolean are not tags here, so this gives null for
        // them, unlike Minecraft.
        return values.get(key) instanceof Tag t ? t : null;
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Integer i ? i : values.get(key) instanceof IntTag(int i) ? i : fallback;
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : values.get(key) instanceof StringTag(String s) ? s : fallback;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return values.get(key) instanceof ListTag l ? l : new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof Tag t ? t.copy() : v));
        return copy;
    }
}
