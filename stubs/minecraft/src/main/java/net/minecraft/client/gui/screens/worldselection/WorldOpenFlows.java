// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** L'ouverture d'un monde (serveur intégré, joueur, monde client) revient à l'hôte, qu'openWorld appelle. */
public class WorldOpenFlows {
    /** L'hôte (le lanceur) : dossier du monde, et son overworld s'il vient d'être créé (sinon null : l'hôte le relit du dossier). */
    public static BiConsumer<Path, LevelStem> host = (dir, overworld) -> { };

    public void openWorld(String levelId, Runnable onCancel) {
        Path dir = Minecraft.getInstance().getLevelSource().getBaseDir().resolve(levelId);
        if (!Files.isRegularFile(dir.resolve("level.dat"))) {
            onCancel.run();
            return;
        }
        host.accept(dir, null);
    }

    /**
     * Crée le dossier du monde (level.dat, et data/minecraft/world_gen_settings.dat où l'overworld est écrit :
     * son type de dimension, son générateur par ChunkGenerator.CODEC), puis l'ouvre ; un échec ramène à {@code parent}.
     */
    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options, Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        Minecraft minecraft = Minecraft.getInstance();
        LevelStem overworld;
        Path dir = minecraft.getLevelSource().getBaseDir().resolve(levelId);
        try {
            overworld = dimensions.apply(new HolderLookup.Provider() {}).dimensions().get(LevelStem.OVERWORLD);
            Files.createDirectories(dir.resolve("data/minecraft"));
            writeNbt(dir.resolve("level.dat"), Map.of("Data", Map.of("LevelName", settings.levelName())));
            String type = overworld.type().unwrapKey().orElseThrow().identifier().toString();
            writeNbt(dir.resolve("data/minecraft/world_gen_settings.dat"), Map.of("dimensions", Map.of("minecraft:overworld",
                    Map.of("type", type, "generator", ChunkGenerator.CODEC.encodeStart(NbtOps.INSTANCE, overworld.generator()).getOrThrow()))));
        } catch (IOException | RuntimeException e) {
            minecraft.gui.setScreen(parent);
            return;
        }
        host.accept(dir, overworld);
    }

    /** NBT compressé : composés (Map ou CompoundTag), chaînes, doubles et octets. */
    private static void writeNbt(Path file, Map<String, ?> root) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            tag(out, "", root);
        }
    }

    private static void tag(DataOutputStream out, String name, Object value) throws IOException {
        if (value instanceof StringTag(String s)) value = s;
        out.writeByte(value instanceof Map || value instanceof CompoundTag ? 10 : value instanceof DoubleTag ? 6 : value instanceof ByteTag ? 1 : 8);
        out.writeUTF(name);
        if (value instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) tag(out, (String) e.getKey(), e.getValue());
            out.writeByte(0);
        } else if (value instanceof CompoundTag c) {
            for (String k : c.keySet()) tag(out, k, c.get(k));
            out.writeByte(0);
        } else if (value instanceof DoubleTag(double d)) {
            out.writeDouble(d);
        } else if (value instanceof ByteTag(byte b)) {
            out.writeByte(b);
        } else {
            out.writeUTF((String) value);
        }
    }
}
