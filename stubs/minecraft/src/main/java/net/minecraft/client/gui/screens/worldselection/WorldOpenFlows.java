// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** L'ouverture d'un monde (serveur intégré, joueur, monde client) revient à l'hôte, qu'openWorld appelle. */
public class WorldOpenFlows {
    /** L'hôte (le lanceur) : dossier du monde, et son overworld s'il vient d'être créé (sinon null : l'hôte le relit du dossier). */
    public static BiConsumer<Path, LevelStem> host = (dir, overworld) -> { };

    /**
     * Unlike the game, no world or server is started here: a folder with a level.dat goes to host,
     * otherwise onCancel runs.
     */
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
            CompoundTag data = new CompoundTag();
            // Unlike the game, only LevelName goes into level.dat; the seed in options and the
            // other settings fields are not written.
            data.putString("LevelName", settings.levelName());
            NbtIo.writeCompressed(compound("Data", data), dir.resolve("level.dat"));
            CompoundTag stem = new CompoundTag();
            stem.putString("type", overworld.type().unwrapKey().orElseThrow().identifier().toString());
            stem.put("generator", ChunkGenerator.CODEC.encodeStart(NbtOps.INSTANCE, overworld.generator()).getOrThrow());
            NbtIo.writeCompressed(compound("dimensions", compound("minecraft:overworld", stem)),
                    dir.resolve("data/minecraft/world_gen_settings.dat"));
        } catch (IOException | RuntimeException e) {
            minecraft.gui.setScreen(parent);
            return;
        }
        host.accept(dir, overworld);
    }

    private static CompoundTag compound(String key, Tag value) {
        CompoundTag c = new CompoundTag();
        c.put(key, value);
        return c;
    }
}
