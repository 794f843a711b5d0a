// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    String getStringOr(String key, String fallback);

    int getIntOr(String key, int fallback);

    <T> Optional<T> read(String key, Codec<T> codec);
}
