// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;

public interface HolderLookup<T> {

    /**
     * Les registres du monde. La doublure n'y connaît que les types de dimension : celui du jeu
     * (Y −64 sur 384), ou celui d'un pack de données du classpath (data/ESPACE/dimension_type/NOM.json,
     * min_y et height), chacun tenu avec sa clé.
     */
    public interface Provider {
        @SuppressWarnings("unchecked")
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
            // The registry key is ignored in this stub, so every lookup yields dimension types,
            // unlike Minecraft, which returns the lookup of the requested registry.
            return key -> {
                T type = (T) dimensionType(key.identifier());
                return new Holder<>() {
                    @Override
                    public T value() {
                        return type;
                    }

                    @Override
                    public Optional<ResourceKey<T>> unwrapKey() {
                        return Optional.of(key);
                    }
                };
            };
        }

        private static DimensionType dimensionType(Identifier id) {
            // Every minecraft type, nether and end included, gets Y -64 over 384 here; in the game
            // those two start at 0 with height 256.
            if (id.getNamespace().equals("minecraft")) return new DimensionType(-64, 384);
            String path = "/data/" + id.getNamespace() + "/dimension_type/" + id.getPath() + ".json";
            try (InputStream in = Provider.class.getResourceAsStream(path)) {
                if (in == null) throw new IllegalStateException("Type de dimension inconnu : " + id);
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new DimensionType(number(json, "min_y"), number(json, "height"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static int number(String json, String field) {
            Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(-?\\d+)").matcher(json);
            if (!m.find()) throw new IllegalStateException("Champ " + field + " absent");
            return Integer.parseInt(m.group(1));
        }
    }

    public interface RegistryLookup<T> extends HolderLookup<T> {
        Holder<T> getOrThrow(ResourceKey<T> key);
    }
}
