/*
 * Keeps an Earth-generated overworld in step with its engine while the server runs, driven by
 * server ticks, chunk loads and server shutdown. When a region retry succeeds, its chunk keys go
 * into pendingChunks, which lasts across unloads and restarts; keys of chunks loaded at that
 * moment also go into patchQueue. The tick drains patchQueue two keys at a time and rewrites each
 * chunk from the engine's region data. The same tick preloads terrain around and ahead of each
 * player once per second and retries one degraded region at most once a minute. All state is
 * static: it is read from a text file on a world's first tick and written back after each
 * successful patch, each retry and at shutdown.
 */
package realworld.mod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import realworld.earth.EarthEngine;
import realworld.gen.WorldGenerator;
import realworld.util.Tr;
import realworld.world.BlockWorld;

/**
 * Guardien des mondes terrestres pendant qu'ils tournent.
 *
 * - essaie periodiquement de refaire les regions degradees (creees
 *   sans reseau) ;
 * - quand une region est enfin refaite, recopie ses blocs dans les
 *   chunks deja generes ;
 * - precharge en fond le relief autour et devant chaque joueur ;
 * - conserve la liste de rattrapage d'une session a l'autre.
 */
@EventBusSubscriber(modid = "realworldmc")
public final class EarthUpkeep {
    private EarthUpkeep() {
    }

    /**
     * Last sampled {x, z} of each player by UUID; because sampling happens every 20 ticks, the
     * difference from the current position is a speed in blocks per second at the normal tick
     * rate.
     */
    private static final Map<UUID, double[]> lastPos = new HashMap<>();

    /**
     * Chunk keys still waiting for a rewrite, loaded or not; a key leaves only after a successful
     * patch or at shutdown. The synchronized wrapper lets save() iterate under its lock, and
     * insertion order is kept in the saved file.
     */
    private static final Set<Long> pendingChunks =
            Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Keys of loaded chunks to rewrite soon; ArrayDeque is not thread-safe, so it is touched only
     * on the server thread, which is why chunkLoad and the retry callback add through
     * server.execute.
     */
    private static final Deque<Long> patchQueue = new ArrayDeque<>();
    /**
     * Set on the server thread and cleared on whichever thread completes the retry future, hence
     * volatile; it keeps at most one retry in flight.
     */
    private static volatile boolean retrying = false;
    /**
     * Guards the one-time load() on the first Earth tick; reset on stopping so the next world in
     * the same process reads its own file.
     */
    private static boolean loaded = false;
    /**
     * Wall-clock millis when the last retry started, spacing attempts at least 60 000 ms apart.
     */
    private static long lastRetry = 0L;

    /**
     * Packs chunk x into the high 32 bits and z into the low 32; masking z stops a negative z from
     * sign-extending over x. Example: x = 1, z = -1 gives 0x00000001FFFFFFFF, and (int)(k >> 32) =
     * 1, (int)k = -1 recover the pair as the rest of the class does.
     */
    private static long key(int x, int z) {
        return (long) x << 32 ^ (z & 0xffffffffL);
    }

    /**
     * Null unless the overworld's generator is an EarthChunkGenerator; every handler returns early
     * on null, so other world types are left alone.
     */
    private static EarthChunkGenerator generator(MinecraftServer server) {
        return server.overworld().getChunkSource().getGenerator() instanceof EarthChunkGenerator gen
                ? gen : null;
    }

    /** Applique la configuration des ajouts a un moteur fraichement cree. */
    static void configure(EarthEngine e) {
        // Reads six config switches on each call, four through configure and two through
        // configureLive, so a new engine starts with the current settings.
        e.configure(RwConfig.get(RwConfig.Key.GEN_SIGNS),
                RwConfig.get(RwConfig.Key.GEN_FURNITURE),
                RwConfig.get(RwConfig.Key.GEN_INTERIORS),
                RwConfig.get(RwConfig.Key.GEN_ANIMALS));
        e.configureLive(RwConfig.get(RwConfig.Key.GEN_FIELDS),
                RwConfig.get(RwConfig.Key.GEN_SNOW));
    }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        EarthChunkGenerator gen = generator(server);
        if (gen == null) {
            return; // monde non terrestre
        }
        EarthEngine engine = gen.engine();
        ServerLevel level = server.overworld();

        // 1. Premier tick d'un monde : reprendre, si besoin, la liste de
        //    rattrapage sauvegardee a l'arret precedent.
        if (!loaded) {
            // Set before load so load runs once per world even when it reads nothing.
            loaded = true;
            load(server, engine);
        }

        // 2. Recopier un peu du travail en attente (deux chunks par tick).
        for (int n = 0; n < 2 && !patchQueue.isEmpty(); n++) {
            // Two keys per tick spreads block rewriting over many ticks. A key whose chunk is no
            // longer loaded is dropped from the queue but stays in pendingChunks, so chunkLoad
            // queues it again when the chunk returns.
            long k = patchQueue.poll();
            LevelChunk ch = level.getChunkSource()
                    .getChunkNow((int) (k >> 32), (int) k);
            if (ch != null) {
                // patch returns false while the region has no value yet, and the key goes to the
                // back so other keys are tried first. On success the file is rewritten at once, so
                // a restart does not redo finished chunks.
                if (patch(level, ch, engine)) {
                    pendingChunks.remove(k);
                    save(server, engine);
                } else {
                    patchQueue.add(k); // donnees pas encore pretes ; plus tard
                }
            }
        }

        if (server.getTickCount() % 20 != 0) {
            return; // ce qui suit, une fois par seconde
        }

        // 3. Prechargement du relief autour et devant chaque joueur.
        if (RwConfig.get(RwConfig.Key.GEN_PRELOAD)) {
            for (ServerPlayer p : level.players()) {
                double x = p.getX();
                double z = p.getZ();
                // put returns the previous sample, so on a player's first sample only the 3x3
                // block of 256-block tiles around them is prefetched and the look-ahead is
                // skipped.
                double[] last = lastPos.put(p.getUUID(), new double[]{x, z});
                // floorDiv rounds toward negative infinity, so x = -1 falls in tile -1, not 0.
                int tx = Math.floorDiv((int) Math.floor(x), 256);
                int tz = Math.floorDiv((int) Math.floor(z), 256);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        engine.prefetch(tx + dx, tz + dz);
                    }
                }
                if (last == null) {
                    continue;
                }
                // vx and vz are the blocks moved since the previous sample, one second earlier, so
                // they act as a per-second velocity.
                double vx = x - last[0];
                double vz = z - last[1];
                double v = Math.hypot(vx, vz);
                if (v < 1.5 || v > 400) {
                    continue; // a l'arret ou deplacement trop grand (teleportation)
                }
                // (nx, nz) is the unit vector perpendicular to the motion, used to prefetch tiles
                // beside the predicted path.
                double nx = -vz / v;
                double nz = vx / v;
                for (int t : new int[]{8, 16, 30, 45}) {
                    // Anticipation de t secondes, bornee a 1200 blocs.
                    double k = Math.min(t, 1200.0 / v);
                    // Example: at v = 10 blocks/s, 1200/v = 120, so each t is used as is; at v =
                    // 100, k caps at 12, so the 16, 30 and 45 s points all land 1200 blocks ahead.
                    double fx = x + vx * k;
                    double fz = z + vz * k;
                    engine.prefetch(Math.floorDiv((int) Math.floor(fx),
                            256), Math.floorDiv((int) Math.floor(fz),
                            256));
                    // At the 16-second point, also prefetch one tile width (256 blocks) to each
                    // side of the path, s = -1 then +1.
                    if (t == 16) {
                        for (int s = -1; s <= 1; s += 2) {
                            engine.prefetch(Math.floorDiv(
                                    (int) Math.floor(fx + nx * 256.0 * s),
                                    256), Math.floorDiv(
                                    (int) Math.floor(fz + nz * 256.0 * s),
                                    256));
                        }
                    }
                }
                // 4. Regions juste devant le joueur, calculees a l'avance.
                engine.regionAt((int) Math.floor(x + vx * 6), (int) Math.floor(z + vz * 6));
                // The results of both calls are discarded; only the requests for the points 6 and
                // 14 seconds ahead matter here.
                engine.regionAt((int) Math.floor(x + vx * 14), (int) Math.floor(z + vz * 14));
            }
        }

        // 5. Nouvelle tentative discrete pour les regions degradees.
        long now = System.currentTimeMillis();
        // Goes on only if repair is enabled, no retry is running and 60 s have passed since the
        // last start.
        if (!RwConfig.get(RwConfig.Key.GEN_REPAIR) || retrying
                || now - lastRetry < 60_000) {
            return;
        }
        List<int[]> bad = engine.degradedRegions();
        if (bad.isEmpty()) {
            return;
        }
        // Stamped at start, not completion, so a slow retry still counts toward the spacing. Only
        // the first degraded region is tried; the rest wait for later rounds.
        lastRetry = now;
        retrying = true;
        int[] r = bad.get(0);
        // whenComplete runs on whichever thread completes the future, so only the volatile flag is
        // cleared here and all other work goes to the server thread; region is null when the retry
        // ended with ex.
        engine.retry(r[0], r[1]).whenComplete((region, ex) -> {
            retrying = false;
            server.execute(() -> {
                // Saves before checking the result, so the degraded list is written as it now
                // stands even when the retry failed.
                save(server, engine);
                if (region != null && !region.degraded()) {
                    // Les blocs de la region sont enfin corrects : chaque
                    // chunk de la region sera recopie, tout de suite s'il
                    // est charge, sinon a son prochain chargement.
                    int queued = 0;
                    // A region spans 16 by 16 chunks starting at region * 16; region (2, -1)
                    // covers chunks 32..47 by -16..-1, 256 keys.
                    for (int cx = r[0] * 16; cx < r[0] * 16 + 16; cx++) {
                        for (int cz = r[1] * 16; cz < r[1] * 16 + 16; cz++) {
                            long k = key(cx, cz);
                            pendingChunks.add(k);
                            if (level.getChunkSource().getChunkNow(cx, cz) != null) {
                                patchQueue.add(k);
                                queued++;
                            }
                        }
                    }
                    // This second save records the newly pending chunks.
                    save(server, engine);
                    RealWorldMod.LOGGER.info(
                            "Région {} {} refaite avec les données complètes "
                                    + "({} chunks chargés à recopier)", r[0], r[1], queued);
                    for (ServerPlayer p : level.players()) {
                        p.sendSystemMessage(Component.literal(Tr.t(
                                "§7[Monde réel] Une région créée sans réseau a été complétée avec les vraies données.")));
                    }
                }
            });
        });
    }

    @SubscribeEvent
    static void chunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk ch)) {
            return;
        }
        // Only chunks already pending are queued; the add is deferred to the server thread, which
        // owns patchQueue, and the contains check stops a chunk loaded again from being queued
        // twice.
        long k = key(ch.getPos().x(), ch.getPos().z());
        if (pendingChunks.contains(k)) {
            level.getServer().execute(() -> {
                if (!patchQueue.contains(k)) {
                    patchQueue.add(k);
                }
            });
        }
    }

    @SubscribeEvent
    static void stopping(ServerStoppingEvent event) {
        // Saves before clearing so the pending list reaches the next session; the statics outlive
        // the world, so they are reset for a later server in the same process.
        EarthChunkGenerator gen = generator(event.getServer());
        if (gen != null) {
            save(event.getServer(), gen.engine());
        }
        loaded = false;
        pendingChunks.clear();
        patchQueue.clear();
        lastPos.clear();
    }

    // --- Recopie des regions regenerees dans les chunks deja emis ----

    private static boolean patch(ServerLevel level, LevelChunk ch, EarthEngine engine) {
        int cx = ch.getPos().x();
        int cz = ch.getPos().z();
        // The chunk corner's block coordinates select the region; getNow(null) does not wait and
        // gives null while the future is incomplete, which makes the caller queue the key again.
        WorldGenerator.Region r = engine.regionAt(cx * 16, cz * 16).getNow(null);
        if (r == null) {
            return false;
        }
        BlockWorld w = r.world();
        // On ne recopie que la plage d'ordonnees utile : de peu sous le
        // sol jusqu'au plus haut bloc du chunk ou de la region.
        int minG = Integer.MAX_VALUE;
        // Example of the range: lowest ground 60 gives y0 = 54, and maxY is the larger of the
        // chunk's highest surface + 1 and the top of the region's highest present section.
        int maxY = level.getMinY();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                minG = Math.min(minG, r.groundAt(cx * 16 + x, cz * 16 + z));
                maxY = Math.max(maxY, ch.getHeight(
                        Heightmap.Types.WORLD_SURFACE, x, z) + 1);
            }
        }
        // Scans sections from the top and stops at the first present one; its top is minY + si *
        // 16 + 15, so minY -64 and si 8 give 79.
        for (int si = w.sectionCount - 1; si >= 0; si--) {
            if (w.section(cx, cz, si) != null) {
                maxY = Math.max(maxY, w.minY + si * 16 + 15);
                break;
            }
        }
        int y0 = Math.max(level.getMinY(), minG - 6);
        int y1 = Math.min(level.getMaxY(), maxY);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = y0; y <= y1; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int wx = cx * 16 + x;
                    int wz = cz * 16 + z;
                    // Checked per column: with ground 64, y 61 and up are written, while y0 can be
                    // lower because it follows the lowest column.
                    if (y < r.groundAt(wx, wz) - 3) {
                        continue; // sous le sol : laisse tel quel
                    }
                    BlockState target = EarthChunkGenerator.state(w.getState(wx, y, wz));
                    pos.set(wx, y, wz);
                    // Block states are shared instances, so the identity check finds real changes;
                    // flag 18 is 2 plus 16, sending the change to clients without neighbour shape
                    // updates.
                    if (ch.getBlockState(pos) != target) {
                        // ne poser que si la case a réellement change
                        level.setBlock(pos, target, 18);
                    }
                }
            }
        }
        // Entités de bloc de la région
        for (CompoundTag tag : EarthChunkGenerator.blockEntityTags(w, cx, cz)) {
            // Block entities are rebuilt after the block loop, so loadStatic sees the new state at
            // p; coordinates missing from the tag default to 0.
            BlockPos p = new BlockPos(tag.getIntOr("x", 0),
                    tag.getIntOr("y", 0), tag.getIntOr("z", 0));
            BlockEntity be = BlockEntity.loadStatic(p, level.getBlockState(p),
                    tag, level.registryAccess());
            if (be != null) {
                level.setBlockEntity(be);
            }
        }
        // True as soon as the region was available, whatever was written.
        return true;
    }

    // --- Sauvegarde de la liste de rattrapage ------------------------

    private static Path file(MinecraftServer server) {
        // Lives inside the world's own folder, so each world keeps a separate list.
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("realworldmc_rattrapage.txt");
    }

    private static void load(MinecraftServer server, EarthEngine engine) {
        Path f = file(server);
        if (!Files.exists(f)) {
            return;
        }
        try {
            // Each line is "R x z" for a degraded region or "C x z" for a pending chunk. A blank
            // line splits into one token and is skipped, like other token counts and unknown tags.
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String[] p = line.trim().split("\\s+");
                if (p.length != 3) {
                    continue;
                }
                int a = Integer.parseInt(p[1]);
                int b = Integer.parseInt(p[2]);
                if (p[0].equals("R")) {
                    engine.markDegraded(a, b);
                } else if (p[0].equals("C")) {
                    pendingChunks.add(key(a, b));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A bad number stops reading at that line; entries read before it stay applied.
            RealWorldMod.LOGGER.warn("Liste de rattrapage illisible : {}", e.toString());
        }
    }

    private static void save(MinecraftServer server, EarthEngine engine) {
        StringBuilder sb = new StringBuilder();
        for (int[] r : engine.degradedRegions()) {
            sb.append("R ").append(r[0]).append(' ').append(r[1]).append('\n');
        }
        // Iterating a synchronized set must hold its lock, or an add from another thread could
        // break the iteration.
        synchronized (pendingChunks) {
            for (long k : pendingChunks) {
                sb.append("C ").append((int) (k >> 32)).append(' ').append((int) k).append('\n');
            }
        }
        try {
            Path f = file(server);
            Files.createDirectories(f.getParent());
            // The whole file is replaced each time, so it mirrors the current state; with nothing
            // pending it becomes empty.
            Files.writeString(f, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            RealWorldMod.LOGGER.warn("Liste de rattrapage non enregistrée : {}", e.toString());
        }
    }
}
