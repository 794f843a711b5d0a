// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;

/** Les valeurs en étiquettes : composés, listes, chaînes, doubles, octets (booléens). */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    @Override
    public Tag empty() {
        // Minecraft's NbtOps gives the end tag here; this stub gives a new empty compound.
        return new CompoundTag();
    }

    @Override
    public Tag createDouble(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        // Only a DoubleTag counts as a number here; Minecraft accepts any numeric tag, such as an
        // int or byte tag.
        return input instanceof DoubleTag(double d) ? DataResult.success(d) : DataResult.error(() -> "Pas un nombre : " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof ByteTag(byte b) ? DataResult.success(b != 0) : DataResult.error(() -> "Pas un booléen : " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag(String s) ? DataResult.success(s) : DataResult.error(() -> "Pas une chaîne : " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Pas une liste : " + input);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag c) || !(key instanceof StringTag(String k))) return DataResult.error(() -> "Pas un composé : " + map);
        CompoundTag out = c.copy();
        out.put(k, value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        Tag t = input instanceof CompoundTag c ? c.get(key) : null;
        return t != null ? DataResult.success(t) : DataResult.error(() -> "Pas de clé " + key);
    }
}
