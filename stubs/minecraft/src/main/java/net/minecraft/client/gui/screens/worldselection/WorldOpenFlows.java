// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** L'ouverture d'un monde (serveur intégré, joueur, monde client) revient à l'hôte, qu'openWorld appelle. */
public class WorldOpenFlows {
    /** L'hôte (le lanceur) : dossier du monde, et son overworld s'il a été créé dans cette session (sinon null). */
    public static BiConsumer<Path, LevelStem> host = (dir, overworld) -> { };

    /** L'overworld de chaque monde créé ici, par dossier : l'hôte s'en sert en l'ouvrant. */
    private static final Map<String, LevelStem> CREATED = new ConcurrentHashMap<>();

    public void openWorld(String levelId, Runnable onCancel) {
        Path dir = Minecraft.getInstance().getLevelSource().getBaseDir().resolve(levelId);
        if (!Files.isRegularFile(dir.resolve("level.dat"))) {
            onCancel.run();
            return;
        }
        host.accept(dir, createdOverworld(levelId));
    }

    /**
     * Crée le dossier du monde (level.dat, et data/minecraft/world_gen_settings.dat qui nomme le
     * générateur de l'overworld), retient son overworld, puis l'ouvre ; un échec ramène à {@code parent}.
     */
    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options, Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            LevelStem overworld = dimensions.apply(new HolderLookup.Provider() {}).dimensions().get(LevelStem.OVERWORLD);
            Path dir = minecraft.getLevelSource().getBaseDir().resolve(levelId);
            Files.createDirectories(dir.resolve("data/minecraft"));
            writeNbt(dir.resolve("level.dat"), Map.of("Data", Map.of("LevelName", settings.levelName())));
            String type = overworld.generator().getTypeNameForDataFixer().map(k -> k.identifier().toString()).orElse("minecraft:noise");
            writeNbt(dir.resolve("data/minecraft/world_gen_settings.dat"),
                    Map.of("dimensions", Map.of("minecraft:overworld", Map.of("generator", Map.of("type", type)))));
            CREATED.put(levelId, overworld);
        } catch (IOException | RuntimeException e) {
            minecraft.gui.setScreen(parent);
            return;
        }
        openWorld(levelId, () -> minecraft.gui.setScreen(parent));
    }

    /** Pour l'hôte : l'overworld d'un monde créé dans cette session, ou null. */
    public static LevelStem createdOverworld(String levelId) {
        return CREATED.get(levelId);
    }

    /** NBT compressé : composés (Map) et chaînes. */
    private static void writeNbt(Path file, Map<String, ?> root) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            tag(out, "", root);
        }
    }

    private static void tag(DataOutputStream out, String name, Object value) throws IOException {
        out.writeByte(value instanceof Map ? 10 : 8);
        out.writeUTF(name);
        if (value instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) tag(out, (String) e.getKey(), e.getValue());
            out.writeByte(0);
        } else {
            out.writeUTF((String) value);
        }
    }
}
