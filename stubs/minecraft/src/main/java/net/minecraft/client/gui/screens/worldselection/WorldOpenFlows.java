// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** L'hôte qui fait tourner le monde ouvert (le lanceur) : dossier, overworld d'un monde neuf ou null. */
    public static BiConsumer<Path, LevelStem> host = (dir, stem) -> { };
    /** Les registres du jeu, réduits aux types de dimension lus dans data/<ns>/dimension_type/. */
    @SuppressWarnings("unchecked")
    public static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
        @Override
        public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
            return new HolderLookup.RegistryLookup<T>() {
                @Override
                public Holder<T> getOrThrow(ResourceKey<T> key) {
                    return (Holder<T>) Holder.direct(dimensionType(key.identifier()));
                }
            };
        }
    };
    private final Minecraft mc = Minecraft.getInstance();

    public void openWorld(String levelId, Runnable onCancel) {
        Path dir = mc.getLevelSource().getBaseDir().resolve(levelId);
        if (!Files.isRegularFile(dir.resolve("level.dat"))) {
            onCancel.run();
            return;
        }
        host.accept(dir, null);
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options, Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        Path dir = mc.getLevelSource().getBaseDir().resolve(levelId);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host.accept(dir, dimensions.apply(REGISTRIES).dimensions().get(LevelStem.OVERWORLD));
    }

    /** Hauteur d'un type de dimension d'après son JSON ; celle de l'overworld sans JSON. */
    static DimensionType dimensionType(Identifier id) {
        try (InputStream in = WorldOpenFlows.class.getResourceAsStream(
                "/data/" + id.getNamespace() + "/dimension_type/" + id.getPath() + ".json")) {
            if (in == null) return new DimensionType(-64, 384);
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new DimensionType(number(json, "min_y"), number(json, "height"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        if (!m.find()) throw new IllegalArgumentException("type de dimension sans " + key);
        return Integer.parseInt(m.group(1));
    }
}
