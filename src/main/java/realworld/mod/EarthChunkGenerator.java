/*
 * Builds each chunk of a Minecraft world from regions produced by an EarthEngine, which is created
 * lazily from the saved origin, scale, detail, tiles and ortho settings. createBiomes and
 * buildTerrain each block until the engine's region for the chunk's corner is ready. buildTerrain
 * then lays bedrock and stone below the ground, copies the region's non-air blocks section by
 * section, and attaches sign and block-entity data. spawnOriginalMobs later queues the region's
 * entities onto the server thread. Structures, decoration and natural spawning are left empty, and
 * block-state strings are parsed once into a cache shared by all generators.
 */
package realworld.mod;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

import realworld.earth.EarthEngine;
import realworld.gen.Settings;
import realworld.gen.WorldGenerator;
import realworld.mod.cable.CableEntity;
import realworld.mod.cable.RotorEntity;
import realworld.mod.car.CarEntity;
import realworld.util.Tr;
import realworld.world.BlockWorld;

/**
 * Générateur qui produit le monde réel, chunk par chunk.
 * Le terrain est rempli directement à partir des régions du moteur.
 */
public final class EarthChunkGenerator extends ChunkGenerator {

    /**
     * Codec: paramètres du monde enregistrés avec le générateur.
     */
    public static final MapCodec<EarthChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource),
            Codec.DOUBLE.fieldOf("origin_lat").forGetter(g -> g.originLat),
            Codec.DOUBLE.fieldOf("origin_lon").forGetter(g -> g.originLon),
            Codec.DOUBLE.fieldOf("scale").forGetter(g -> g.scale),
            Codec.STRING.optionalFieldOf("detail", "medium").forGetter(g -> g.detail),
            Codec.STRING.optionalFieldOf("tiles", "").forGetter(g -> g.tiles),
            Codec.BOOL.optionalFieldOf("ortho", false).forGetter(g -> g.ortho)
    ).apply(i, i.stable(EarthChunkGenerator::new)));

    /**
     * Épaisseur de pierre sous le point le plus bas du terrain de la colonne et de ses voisines.
     */
    public static final int SUBSOIL = 48;

    /**
     * Fixed vertical extent: y runs from -2032 up to -2032 + 4064 - 1 = 2031. isEarthHeight checks
     * a level against exactly these two values.
     */
    public static final int MIN_Y = -2032;
    public static final int HEIGHT = 4064;

    /**
     * These settings round-trip through CODEC and are only read when the engine is first built.
     */
    private final double originLat;
    private final double originLon;
    private final double scale;
    /**
     * Only "low" and "high" are recognised by engine(); any other string, including the codec
     * default "medium", gives MEDIUM.
     */
    private final String detail;
    private final String tiles;
    private final boolean ortho;
    /** Instancié paresseusement. */
    private volatile EarthEngine engine;
    /**
     * Static, so a block-state string is parsed at most once for every generator instance, and the
     * concurrent map's computeIfAbsent keeps that true across threads.
     */
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();
    /**
     * Built on the first biomeHolder call; concurrent first calls may each build an identical map,
     * and the last assignment wins.
     */
    private volatile Map<String, Holder<Biome>> biomeHolders;

    /**
     * Older signature: ortho defaults to false.
     */
    public EarthChunkGenerator(BiomeSource biomes, double originLat, double originLon, double scale,
                               String detail, String tiles) {
        this(biomes, originLat, originLon, scale, detail, tiles, false);
    }

    public EarthChunkGenerator(BiomeSource biomes, double originLat, double originLon, double scale,
                               String detail, String tiles, boolean ortho) {
        super(biomes);
        this.originLat = originLat;
        this.originLon = originLon;
        this.scale = scale;
        this.detail = detail;
        this.tiles = tiles;
        this.ortho = ortho;
    }

    /**
     * True only when both the minimum y and the height match this generator's constants exactly.
     */
    public static boolean isEarthHeight(LevelHeightAccessor level) {
        return level.getMinY() == MIN_Y && level.getHeight() == HEIGHT;
    }

    public double originLat() {
        return originLat;
    }

    public double originLon() {
        return originLon;
    }

    public double scale() {
        return scale;
    }

    /**
     * Double-checked locking: the volatile field is read once without the lock, then re-checked
     * under the lock, so only one engine is built and EarthUpkeep.configure runs once with it.
     */
    public EarthEngine engine() {
        EarthEngine e = engine;
        if (e == null) {
            synchronized (this) {
                if (engine == null) {
                    Settings.Detail detail = switch (this.detail) {
                        case "low" -> Settings.Detail.LOW;
                        case "high" -> Settings.Detail.HIGH;
                        default -> Settings.Detail.MEDIUM;
                    };
                    engine = new EarthEngine(originLat, originLon, scale, detail, tiles, ortho);
                    EarthUpkeep.configure(engine);
                }
                e = engine;
            }
        }
        return e;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Returns the cached state for a block-state string, parsing it on first use. A string that
     * fails to parse is cached as stone, so its warning is logged once per string.
     */
    static BlockState state(String s) {
        return STATES.computeIfAbsent(s, k -> {
            try {
                // "minecraft:chain" is 15 characters long, so substring(15) keeps any properties,
                // e.g. "minecraft:chain[axis=y]" becomes "minecraft:iron_chain[axis=y]".
                String id = (k.startsWith("minecraft:chain[") || k.equals("minecraft:chain"))
                        ? "minecraft:iron_chain" + k.substring(15) : k;
                return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, id, false).blockState();
            } catch (CommandSyntaxException e) {
                RealWorldMod.LOGGER.warn("Bloc inconnu {} : remplacé par de la pierre", k);
                return Blocks.STONE.defaultBlockState();
            }
        });
    }

    /**
     * Maps a biome identifier string to a holder from the biome source. An unknown key falls back
     * to plains, and then to the first possible biome.
     */
    private Holder<Biome> biomeHolder(String key) {
        Map<String, Holder<Biome>> m = biomeHolders;
        if (m == null) {
            m = new HashMap<>();
            // Holders without a registry key are not put in the map and cannot be looked up by
            // name.
            for (Holder<Biome> h : biomeSource.possibleBiomes()) {
                Map<String, Holder<Biome>> mm = m;
                h.unwrapKey().ifPresent(k -> mm.put(k.identifier().toString(), h));
            }
            biomeHolders = m;
        }
        Holder<Biome> h = m.get(key);
        if (h == null) h = m.get("minecraft:plains");
        if (h == null) h = biomeSource.possibleBiomes().iterator().next();
        return h;
    }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        int cx = chunk.getPos().x();
        int cz = chunk.getPos().z();
        try {
            // join() blocks this generation call until the engine has produced the region
            // containing the chunk's corner block.
            BlockWorld w = engine().regionAt(cx * 16, cz * 16).join().world();
            // The filler gives quart coordinates of four blocks; shifting left by 2 turns qx = 3
            // into block x = 12. qy is ignored, so each column has one biome at every height.
            chunk.fillBiomesFromNoise((qx, qy, qz) -> biomeHolder(w.biome(qx << 2, qz << 2)));
        } catch (RuntimeException e) {
            // If the region cannot be obtained, the superclass fills biomes from the biome source
            // instead.
            return super.createBiomes(randomState, blender, structureManager, chunk);
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState randomState,
                                                       StructureManager structureManager, BiomeManager biomeManager,
                                                       @Nullable WorldGenRegion carverBiomeRegion,
                                                       Set<Holder<Biome>> possibleBiomes) {
        int cx = chunk.getPos().x();
        int cz = chunk.getPos().z();
        WorldGenerator.Region region;
        try {
            region = engine().regionAt(cx * 16, cz * 16).join();
        } catch (RuntimeException e) {
            // Région indisponible : le chunk reste vide.
            RealWorldMod.LOGGER.error("Région réelle impossible à générer pour le chunk {} {}", cx, cz, e);
            // The chunk is returned untouched, so it stays empty rather than failing generation.
            return CompletableFuture.completedFuture(chunk);
        }
        BlockWorld w = region.world();
        int minY = chunk.getMinY();
        int sections = chunk.getSectionsCount();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        // Sous-sol : bedrock puis pierre sous chaque colonne du chunk.
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = cx * 16 + lx;
                int z = cz * 16 + lz;
                // Ground heights are read from the region, including neighbours one block outside
                // this chunk.
                int g = region.groundAt(x, z);
                // La pierre s'arrête sous le sol de la colonne et sous celui de ses quatre voisines.
                int low = Math.min(g - 4,
                        Math.min(Math.min(region.groundAt(x - 1, z), region.groundAt(x + 1, z)),
                                Math.min(region.groundAt(x, z - 1), region.groundAt(x, z + 1))) - 2);
                // Example: ground 100 with neighbours 98, 101, 100, 100 gives low = min(96, 98 -
                // 2) = 96, so bedrock goes at 48 and stone fills 49 to 95. floor is clamped to the
                // chunk's minimum y.
                int floor = Math.max(minY, low - SUBSOIL);
                set(chunk, lx, floor, lz, bedrock, minY, sections);
                // Stone stops one below low, leaving the region's own blocks from low upward.
                for (int y = floor + 1; y < low; y++) {
                    set(chunk, lx, y, lz, stone, minY, sections);
                }
            }
        }
        // Blocs du monde réel, section par section ; les sections absentes et l'air sont ignorés.
        BlockState[] palette = new BlockState[w.stateCount()];
        // Section indices come from the BlockWorld's own minY and section count, not the chunk's;
        // set drops anything outside the chunk's range.
        for (int si = 0; si < w.sectionCount; si++) {
            short[] sec = w.section(cx, cz, si);
            if (sec == null) continue;
            // Index layout inside a section: x = i & 15, z = (i >> 4) & 15, y = i >> 8; e.g. i =
            // 300 gives x = 12, z = 2, y = 1.
            int baseY = w.minY + si * 16;
            for (int i = 0; i < 4096; i++) {
                int id = sec[i];
                if (id == 0) continue;
                BlockState st = palette[id];
                // The palette converts each state id to a BlockState once per chunk. It is sized
                // by stateCount, so ids are expected to be below that count.
                if (st == null) st = palette[id] = state(w.state(id));
                set(chunk, i & 15, baseY + (i >> 8), (i >> 4) & 15, st, minY, sections);
            }
        }
        // Tags without a "y" value read as Integer.MIN_VALUE and fail the range check, as do
        // entities above or below the chunk.
        for (CompoundTag tag : blockEntityTags(w, cx, cz)) {
            int y = tag.getIntOr("y", Integer.MIN_VALUE);
            if (y >= minY && y < minY + sections * 16) {
                chunk.setBlockEntityNbt(tag);
            }
        }
        // Primed only after every block is placed, so the two worldgen heightmaps reflect the
        // final terrain.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Writes into the section that holds y, passing false so the section lock is not used.
     * Positions outside the chunk's sections are skipped silently.
     */
    private static void set(ChunkAccess chunk, int lx, int y, int lz, BlockState st, int minY, int sections) {
        int si = (y - minY) >> 4;
        if (si < 0 || si >= sections) return;
        LevelChunkSection s = chunk.getSection(si);
        // y & 15 also works for negative y: -2032 & 15 is 0, the bottom of section 0.
        s.setBlockState(lx, y & 15, lz, st, false);
    }

    /**
     * Left empty, so no vanilla structures are started or referenced in these chunks.
     */
    @Override
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state,
                                 StructureManager structureManager, ChunkAccess centerChunk,
                                 StructureTemplateManager templateManager, ResourceKey<Level> level) {
    }

    @Override
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess centerChunk) {
    }

    /**
     * Left empty, so no vanilla features or ores are added on top of the copied blocks.
     */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
    }

    /**
     * Données des entités de bloc du chunk : panneaux et autres blocs à entité.
     */
    static List<CompoundTag> blockEntityTags(BlockWorld w, int cx, int cz) {
        // Signs come first, then the other block entities, each with "id" and "x", "y", "z" as the
        // chunk expects.
        List<CompoundTag> out = new ArrayList<>();
        for (BlockWorld.Sign sg : w.signs(cx, cz)) {
            try {
                List<Component> msgs = new ArrayList<>();
                // Always four lines: a missing or null line becomes an empty string, and every
                // line goes through Tr.t.
                for (int i = 0; i < 4; i++) {
                    msgs.add(Component.literal(
                            Tr.t(i < sg.lines().length && sg.lines()[i] != null ? sg.lines()[i] : "")));
                }
                // A colour name that is not recognised falls back to black.
                DyeColor color = DyeColor.byName(sg.color(), DyeColor.BLACK);
                // The same lines are used as plain and filtered text, with no glowing text.
                SignText text = new SignText(msgs, msgs, color, false);
                Tag enc = SignText.CODEC.encodeStart(NbtOps.INSTANCE, text).getOrThrow();
                CompoundTag tag = new CompoundTag();
                tag.putString("id", sg.hanging() ? "minecraft:hanging_sign" : "minecraft:sign");
                tag.putInt("x", sg.x());
                tag.putInt("y", sg.y());
                tag.putInt("z", sg.z());
                // Waxed, so players cannot edit the sign text.
                tag.putBoolean("is_waxed", true);
                tag.put("front_text", enc);
                // The back gets a copy so the two sides do not share one tag instance.
                tag.put("back_text", enc.copy());
                out.add(tag);
            } catch (RuntimeException e) {
                RealWorldMod.LOGGER.debug("Panneau ignoré en {} {} {}", sg.x(), sg.y(), sg.z(), e);
            }
        }
        for (BlockWorld.Entity e : w.entities(cx, cz)) {
            Identifier id = Identifier.tryParse(e.id());
            // Unparseable ids and ids that are not registered block-entity types are skipped. Only
            // the id and position are written, so other data is left to the block entity's
            // defaults.
            if (id == null || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id)) continue;
            CompoundTag tag = new CompoundTag();
            tag.putString("id", e.id());
            tag.putInt("x", e.x());
            tag.putInt("y", e.y());
            tag.putInt("z", e.z());
            out.add(tag);
        }
        return out;
    }

    /**
     * Fait apparaître, sur le fil du serveur, les mobs réels du chunk.
     */
    public void spawnOriginalMobs(WorldGenRegion region) {
        // Uses the region's centre chunk, the same corner lookup as buildTerrain.
        ChunkPos cp = region.getCenter();
        WorldGenerator.Region r;
        try {
            r = engine().regionAt(cp.x() * 16, cp.z() * 16).join();
        } catch (RuntimeException e) {
            // If the region is unavailable, no entities are spawned for this chunk.
            return;
        }
        List<BlockWorld.Mob> mobs = r.world().mobs(cp.x(), cp.z());
        if (mobs.isEmpty()) return;
        ServerLevel level = region.getLevel();
        // Entity creation and adding are deferred to the server thread through execute rather than
        // done on the calling thread.
        level.getServer().execute(() -> {
            for (BlockWorld.Mob m : mobs) {
                Identifier id = Identifier.tryParse(m.id());
                if (id == null) continue;
                BuiltInRegistries.ENTITY_TYPE.getOptional(id).ifPresent(type -> {
                    // create may return null, and such entries are skipped.
                    Entity e = type.create(level, EntitySpawnReason.CHUNK_GENERATION);
                    if (e == null) return;
                    // Placed at the recorded position and yaw with pitch 0.
                    e.snapTo(m.x(), m.y(), m.z(), m.yaw(), 0.0F);
                    // Persistence stops placed mobs from despawning.
                    if (e instanceof Mob mob) mob.setPersistenceRequired();
                    // Villagers are placed without AI, so they stay where the region put them.
                    if (e instanceof Villager v) v.setNoAi(true);
                    // The mod's cable, rotor and car entities are configured from the entry's data
                    // only when that data is present.
                    if (e instanceof CableEntity cable && m.data() != null) cable.setup(m.data());
                    if (e instanceof RotorEntity rotor && m.data() != null) rotor.setup(m.data());
                    if (e instanceof CarEntity car && m.data() != null) car.setup(m.data());
                    level.addFreshEntity(e);
                });
            }
        });
    }

    @Override
    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(Level level, StructureManager structures,
                                                                MobCategory category, BlockPos pos) {
        // Aucune apparition naturelle ici : les mobs réels sont placés par spawnOriginalMobs.
        return WeightedList.of();
    }

    /**
     * The generation depth equals the whole fixed height of 4064.
     */
    @Override
    public int getGenDepth() {
        return HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        return WorldGenerator.SEA_Y;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    /**
     * Asks the engine for the surface height and returns the block just above it, whatever
     * heightmap type is requested.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
                             RandomState randomState) {
        return engine().surfaceY(x, z) + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // A solid stone column from the accessor's minimum y up to the surface, clamped to between
        // 0 and the level height. Example: minimum -2032 and surface 64 give 64 + 2032 + 1 = 2097
        // blocks.
        int top = engine().surfaceY(x, z);
        BlockState[] col = new BlockState[Math.max(0, Math.min(heightAccessor.getHeight(), top - heightAccessor.getMinY() + 1))];
        Arrays.fill(col, Blocks.STONE.defaultBlockState());
        return new NoiseColumn(heightAccessor.getMinY(), col);
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos,
                                   SamplerContext samplerContext) {
        // Converts the centre of the player's block to latitude and longitude; the line shows
        // ll[0] and ll[1] in that order.
        double[] ll = engine().latLon(feetPos.getX() + 0.5, feetPos.getZ() + 0.5);
        result.add(String.format(Locale.ROOT, "Monde réel : %.6f, %.6f (échelle %s)",
                ll[0], ll[1], scale));
        // The engine's last reported problem is shown only when one exists.
        String p = engine().lastProblem();
        if (p != null) result.add(p);
    }
}
