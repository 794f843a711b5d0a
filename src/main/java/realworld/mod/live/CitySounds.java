/*
 * Drives the client-side city soundscape from chunk load and unload events plus a client tick
 * handler. Chunk loads scan block sections for bells, terrace tables, fountains and checkouts and
 * store their packed positions in synchronized sets; unloads drop the keys inside that chunk's
 * 16×16 column. Each client tick plays due bell strikes. Every 10 ticks it sets the traffic hum
 * from the nearby car count, starts sirens and train rumbles keyed by entity id, and runs the
 * store and station sounds. Every 20 ticks it moves the terrace and fountain loops, and on the
 * local hour it queues bell strikes. When there is no level or player, all of this state is
 * cleared.
 */
package realworld.mod.live;

import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import realworld.live.NightLights;
import realworld.live.Vehicle;
import realworld.live.VehicleType;
import realworld.mod.EarthClient;
import realworld.mod.block.StreetBlocks;

/**
 * Ambiance sonore de la ville : boucle de circulation dont le volume monte
 * avec le nombre de voitures près du joueur, roulements de trains, sirènes,
 * terrasses, fontaines, magasins, et cloches qui sonnent l'heure locale.
 */
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class CitySounds {
    private CitySounds() {
    }

    /** Boucle de circulation, volume lissé. */
    private static final class Hum extends AbstractTickableSoundInstance {
        /**
         * Volume the hum eases toward; clientTick rewrites it every 10 ticks from the car count.
         */
        float target;

        Hum() {
            super(CitySoundEvents.TRAFFIC.get(), SoundSource.AMBIENT, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01f;
            // The position is relative to the listener and left at zero with no attenuation, so
            // the hum sounds the same wherever the player moves.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            // Each tick closes 5% of the gap, e.g. from 0.01 toward 0.15 the first tick gives
            // 0.017. Once the target is 0 and the volume falls under 0.01 the loop stops itself,
            // and clientTick builds a new Hum when cars come back.
            this.volume += (this.target - this.volume) * 0.05f;
            if (this.target <= 0 && this.volume < 0.01f) {
                this.stop();
            }
        }

        void end() {
            this.stop();
        }
    }

    /**
     * One siren per vehicle entity id; entries are dropped in clientTick once the sound stops or
     * the car is removed, after which the same car may get a new siren.
     */
    private static final Map<Integer, Siren> sirens = new HashMap<>();

    private static final class Rumble extends AbstractTickableSoundInstance {
        /**
         * Train or tram whose position and speed the loop follows; the caller picks volume 4 for
         * trains and 2 for trams.
         */
        final LiveVehicleEntity train;

        Rumble(LiveVehicleEntity train, float vol) {
            super(CitySoundEvents.TRAIN.get(), SoundSource.AMBIENT, RandomSource.create());
            this.train = train;
            this.looping = true;
            this.delay = 0;
            this.volume = vol;
            this.x = train.getX();
            this.y = train.getY();
            this.z = train.getZ();
        }

        @Override
        public void tick() {
            if (this.train.isRemoved()) {
                this.stop();
                return;
            }
            this.x = this.train.getX();
            // The sound is raised one block above the vehicle's position.
            this.y = this.train.getY() + 1;
            this.z = this.train.getZ();
            // un peu de pitch selon la vitesse : le roulement s'anime au départ
            double v = this.train.getDeltaMovement().horizontalDistance();
            // Pitch is 0.7 + 1.5·v clamped to [0.6, 1.3]: standing still gives 0.7, v = 0.2 gives
            // 1.0, and any v ≥ 0.4 gives 1.3.
            this.pitch = (float) Math.max(0.6, Math.min(1.3, 0.7 + v * 1.5));
        }
    }

    /** Boucle positionnée statique (terrasse/fontaine) qui s'arrête
     *  dès que alive passe à faux. */
    private static final class Spot extends AbstractTickableSoundInstance {
        final BlockPos at;
        /**
         * Set to false by place or by the world reset; the next tick then stops the loop, so a
         * replaced spot never keeps playing beside its successor.
         */
        boolean alive = true;

        Spot(SoundEvent ev, BlockPos at, float vol) {
            super(ev, SoundSource.AMBIENT, RandomSource.create());
            this.at = at;
            this.looping = true;
            this.delay = 0;
            this.volume = vol;
            this.x = at.getX() + 0.5;
            this.y = at.getY() + 1;
            this.z = at.getZ() + 0.5;
        }

        @Override
        public void tick() {
            if (!this.alive) {
                this.stop();
            }
        }
    }

    /**
     * Looping siren that tracks its car 1.5 blocks above it until the entity is removed.
     */
    private static final class Siren extends AbstractTickableSoundInstance {
        final LiveVehicleEntity car;

        Siren(LiveVehicleEntity car) {
            super(CitySoundEvents.SIREN.get(), SoundSource.AMBIENT, RandomSource.create());
            this.car = car;
            this.looping = true;
            this.delay = 0;
            this.volume = 4f;
            this.x = car.getX();
            this.y = car.getY() + 1.5;
            this.z = car.getZ();
        }

        @Override
        public void tick() {
            if (this.car.isRemoved()) {
                this.stop();
                return;
            }
            // la sirène suit la voiture
            this.x = this.car.getX();
            this.y = this.car.getY() + 1.5;
            this.z = this.car.getZ();
        }
    }

    // --- Compteurs de test de la bande-son ---
    public static int sirensStarted;
    /**
     * These counters are only incremented here, each time the matching sound is started or a bell
     * strike is queued.
     */
    public static int humStarted;
    public static int rumbleStarted;
    public static int bellStrikes;
    public static int terraceStarted;
    public static int fountainStarted;
    public static int stationChimes;
    /**
     * The spot loops currently playing; clientTick replaces them through place, and null means
     * none.
     */
    private static Spot terrace;
    private static Spot fountain;

    private static boolean isTerrace(BlockState st) {
        return st.getBlock() instanceof StreetBlocks.TerraceTable;
    }

    private static boolean isFountain(BlockState st) {
        Identifier k = BuiltInRegistries.BLOCK.getKey(st.getBlock());
        return k.getNamespace().equals("realworldmc") && k.getPath().startsWith("fontaine");
    }

    /**
     * Linear scan under the set's lock, which iterating a synchronized set requires. The vertical
     * gap counts four times in squared terms, so a spot 3 across and 2 up scores 9 + 16 = 25 and
     * loses to one 4 across on the same level, which scores 16. Returns null when nothing scores
     * strictly below r².
     */
    private static BlockPos nearest(Set<Long> set, double px, double py, double pz, double r) {
        BlockPos best = null;
        double bd = r * r;
        synchronized (set) {
            for (long l : set) {
                double dx = BlockPos.getX(l) + 0.5 - px;
                double dy = (BlockPos.getY(l) - py);
                double dz = BlockPos.getZ(l) + 0.5 - pz;
                double d = dx * dx + dy * dy * 4 + dz * dz;   // y pesé pour rester sur le même niveau
                if (d < bd) {
                    bd = d;
                    best = BlockPos.of(l);
                }
            }
        }
        return best;
    }

    /**
     * Keeps the current loop when the new nearest spot is under 8 blocks from it (squared distance
     * below 64) and it is still playing; a move of 5 blocks (25) keeps it. Otherwise the old loop
     * is released and, unless at is null, a fresh one is started and counted.
     */
    private static Spot place(Minecraft mc, Spot cur, BlockPos at, SoundEvent ev, float vol, boolean isTerrace) {
        if (cur != null && at != null && cur.at.distSqr(at) < 64 && !cur.isStopped()
                && mc.getSoundManager().isActive(cur)) {
            return cur;   // déjà branchée sur le plus proche
        }
        if (cur != null) {
            cur.alive = false;   // le plus proche a changé : on libère l'autre
        }
        if (at == null) {
            return null;
        }
        Spot sp = new Spot(ev, at, vol);
        mc.getSoundManager().play(sp);
        if (isTerrace) {
            terraceStarted++;
        } else {
            fountainStarted++;
        }
        return sp;
    }

    private static final Map<Integer, Rumble> rumbles = new HashMap<>();

    private static int tick;
    private static final Set<Long> BELLS = Collections.synchronizedSet(new HashSet<>());
    private static final Set<Long> TERRACES = Collections.synchronizedSet(new HashSet<>());
    private static final Set<Long> FOUNTAINS = Collections.synchronizedSet(new HashSet<>());
    private static int lastHour = -1;
    private static final Deque<long[]> strikes = new ArrayDeque<>();
    private static Hum hum;

    @SubscribeEvent
    static void chunkLoad(ChunkEvent.Load e) {
        // Only client levels with full LevelChunk instances are indexed; other chunk kinds have
        // nothing to scan.
        if (!e.getLevel().isClientSide() || !(e.getChunk() instanceof LevelChunk ch)) {
            return;
        }
        LevelChunkSection[] secs = ch.getSections();
        int x0 = ch.getPos().getMinBlockX();
        int z0 = ch.getPos().getMinBlockZ();
        for (int i = 0; i < secs.length; i++) {
            LevelChunkSection s = secs[i];
            // maybeHas checks the section palette, so sections that cannot contain any wanted
            // block are skipped without reading their 4096 states.
            if (s == null || s.hasOnlyAir()
                    || !s.maybeHas(st -> st.is(Blocks.BELL) || isTerrace(st) || isFountain(st) || isCheckout(st))) {
                continue;
            }
            // Section index to section Y, shifted left by 4 to get the section's lowest block Y.
            int y0 = ch.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState st = s.getBlockState(x, y, z);
                        // Absolute packed position; nearest, chunkUnload and the bell code all
                        // decode it with BlockPos.getX/Y/Z.
                        long key = BlockPos.asLong(x0 + x, y0 + y, z0 + z);
                        // The else-if chain puts each block in at most one set, checked in this
                        // order.
                        if (st.is(Blocks.BELL)) {
                            BELLS.add(key);
                        } else if (isTerrace(st)) {
                            TERRACES.add(key);
                        } else if (isFountain(st)) {
                            FOUNTAINS.add(key);
                        } else if (isCheckout(st)) {
                            CHECKOUTS.add(key);
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    static void chunkUnload(ChunkEvent.Unload e) {
        if (!e.getLevel().isClientSide()) {
            return;
        }
        int x0 = e.getChunk().getPos().getMinBlockX();
        int z0 = e.getChunk().getPos().getMinBlockZ();
        // Removes every key whose x and z fall in this chunk's 16×16 column, whatever its height.
        for (Set<Long> set : List.of(BELLS, TERRACES, FOUNTAINS, CHECKOUTS)) {
            synchronized (set) {
                set.removeIf(k -> {
                    int bx = BlockPos.getX(k);
                    int bz = BlockPos.getZ(k);
                    return bx >= x0 && bx < x0 + 16 && bz >= z0 && bz < z0 + 16;
                });
            }
        }
    }

    // --- Magasins ---
    private static final Set<Long> CHECKOUTS = Collections.synchronizedSet(new HashSet<>());
    /**
     * Tick values before which the next announcement or beep may not play; both start at 0, so the
     * first one can fire at once.
     */
    private static long nextAnnounce;
    private static long nextBeep;
    /** Tests : annonces et bips effectivement joués. */
    public static int storeAnnouncements;
    public static int beeps;

    private static boolean isCheckout(BlockState st) {
        Identifier k = BuiltInRegistries.BLOCK.getKey(st.getBlock());
        return k.getNamespace().equals("realworldmc") && k.getPath().equals("caisse");
    }

    /** Nombre de tables connues (tests). */
    public static int terraceCount() {
        return TERRACES.size();
    }

    /** Nombre de fontaines connues (tests). */
    public static int fountainCount() {
        return FOUNTAINS.size();
    }

    /**
     * Smallest per-sample train displacement seen, counting only samples after each train's first;
     * it starts at 99.
     */
    public static double minTrainMove = 99;

    /** État de la terrasse la plus proche. */
    public static String debugTerrace() {
        Minecraft mc = Minecraft.getInstance();
        // Reads the player and level without null checks, so it needs a loaded world.
        BlockPos t = nearest(TERRACES, mc.player.getX(), mc.player.getY(), mc.player.getZ(), 60);
        return t == null ? "aucune à 60 blocs" : t + " à " + Math.round(Math.sqrt(t.distToCenterSqr(mc.player.position())))
                + " blocs, " + mc.level.getBlockState(t) + ", son actif " + (terrace != null && !terrace.isStopped());
    }

    /**
     * Per train id: [last x, last z, last displacement or -1 before any, tick of last station
     * chime, 1 if moving since the last chime]. The -100000 start lets the first stop qualify at
     * once.
     */
    private static final Map<Integer, double[]> trains = new HashMap<>();

    @SubscribeEvent
    static void clientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world releases the loops and forgets every indexed block, so stale positions
        // cannot sound in the next world.
        if (mc.level == null || mc.player == null) {
            if (hum != null) {
                hum.end();
                hum = null;
            }
            rumbles.clear();
            BELLS.clear();
            strikes.clear();
            TERRACES.clear();
            FOUNTAINS.clear();
            CHECKOUTS.clear();
            trains.clear();
            if (terrace != null) {
                terrace.alive = false;
            }
            if (fountain != null) {
                fountain.alive = false;
            }
            terrace = fountain = null;
            return;
        }
        tick++;
        // strikes is kept sorted by due tick, so popping from the head until the next strike is in
        // the future plays exactly those that are due. This runs every tick, before the 10-tick
        // gate, so the 45-tick spacing is exact.
        while (!strikes.isEmpty() && strikes.peekFirst()[0] <= tick) {
            long[] s = strikes.pollFirst();
            mc.getSoundManager().play(new SimpleSoundInstance(SoundEvents.BELL_BLOCK, SoundSource.AMBIENT,
                    9f, 0.5f, RandomSource.create(), s[1] + 0.5, s[2] + 0.5, s[3] + 0.5));
        }
        // Everything below runs on one tick in ten.
        if (tick % 10 != 0) {
            return;
        }

        // --- Circulation : bruit de fond selon le trafic, rumbles de train, sirènes ---
        double px = mc.player.getX();
        double pz = mc.player.getZ();
        // Cars count toward the hum only inside this 48/24/48 box; the wider 96/40/96 scan serves
        // sirens and rumbles, which also need distances under 90 and 80.
        AABB box = mc.player.getBoundingBox().inflate(48, 24, 48);
        int cars = 0;
        for (LiveVehicleEntity v : mc.level.getEntitiesOfClass(LiveVehicleEntity.class,
                mc.player.getBoundingBox().inflate(96, 40, 96))) {
            if (v.kind() == Vehicle.Kind.CAR && box.contains(v.position())) {
                cars++;
            }
            // Sirène : véhicule prioritaire dont le bit 0x10 de color2 est levé, à moins de 90 blocs.
            if (v.kind() == Vehicle.Kind.CAR && !sirens.containsKey(v.getId())
                    && v.distanceToSqr(mc.player) < 90.0 * 90.0) {
                // The vehicle type comes from variant shifted right by 4, so its low 4 bits play
                // no part in choosing the type.
                VehicleType vt = VehicleType.of(v.variant() >> 4);
                if (vt.emergency() && (v.color2() & 0x10) != 0) {
                    Siren sr = new Siren(v);
                    sirens.put(v.getId(), sr);
                    mc.getSoundManager().play(sr);
                    sirensStarted++;
                }
            }
            if ((v.kind() == Vehicle.Kind.TRAIN || v.kind() == Vehicle.Kind.TRAM)
                    && !rumbles.containsKey(v.getId())
                    && v.distanceToSqr(mc.player) < 80.0 * 80) {
                Rumble r = new Rumble(v, v.kind() == Vehicle.Kind.TRAM ? 2.0f : 4.0f);
                rumbles.put(v.getId(), r);
                mc.getSoundManager().play(r);
                rumbleStarted++;
            }
        }
        // Dropping an entry lets the next scan start a new rumble for the same id while the train
        // is still in range.
        rumbles.values().removeIf(r -> r.isStopped()
                || (!mc.getSoundManager().isActive(r) && r.train.isRemoved()));
        sirens.values().removeIf(sr -> sr.isStopped() || sr.car.isRemoved());
        // 0.06 + 0.03 per car, capped at 0.55: 1 car gives 0.09, 5 give 0.21, 16 give 0.54 and 17
        // or more hit the cap.
        float target = cars == 0 ? 0f : (float) Math.min(0.55, 0.06 + cars * 0.03);
        // A new Hum replaces one that stopped after fading out or that the sound manager dropped;
        // with no cars, an existing one just gets target 0 and fades.
        if (target > 0 && (hum == null || hum.isStopped() || !mc.getSoundManager().isActive(hum))) {
            hum = new Hum();
            mc.getSoundManager().play(hum);
            humStarted++;
        }
        if (hum != null) {
            hum.target = target;
        }

        // --- Terrasse/fontaine : boucle positionnée sur la plus proche, relue aux 20 ticks ---
        if (tick % 20 == 0) {
            double py = mc.player.getY();
            BlockPos t = nearest(TERRACES, px, py, pz, 20);
            // la table a pu changer depuis le chargement du chunk : on revérifie son état OUT
            if (t != null) {
                BlockState ts = mc.level.getBlockState(t);
                // A table that is no longer a TerraceTable, or whose OUT value is false, counts as
                // none, so place releases the loop.
                if (!(ts.getBlock() instanceof StreetBlocks.TerraceTable) || !ts.getValue(StreetBlocks.OUT)) {
                    t = null;
                }
            }
            terrace = place(mc, terrace, t, CitySoundEvents.TERRACE.get(), 1f, true);
            BlockPos f = nearest(FOUNTAINS, px, py, pz, 10);
            fountain = place(mc, fountain, f, CitySoundEvents.FOUNTAIN.get(), 0.45f, false);
        }

        // --- Magasins : annonce à l'intérieur près d'une caisse, bip de caisse à portée ---
        if (!CHECKOUTS.isEmpty()) {
            double py = mc.player.getY();
            BlockPos c = nearest(CHECKOUTS, px, py, pz, 25);
            // dedans = pas de ciel au-dessus de la tête
            boolean inside = c != null && !mc.level.canSeeSky(mc.player.blockPosition().above());
            if (inside && tick >= nextAnnounce) {
                // forUI plays without position, so the announcement is heard at full level
                // anywhere inside.
                mc.getSoundManager().play(SimpleSoundInstance.forUI(CitySoundEvents.STORE.get(), 1f, 0.45f));
                nextAnnounce = tick + 2400 + mc.level.getRandom().nextInt(2400);   // 2 à 4 min
                storeAnnouncements++;
            } else if (!inside && nextAnnounce < tick + 400) {
                nextAnnounce = tick + 400;   // dehors : pas d'annonce avant 20 s
            }
            // The beep needs a closer checkout, within 14 blocks, and is placed on that checkout.
            BlockPos b = nearest(CHECKOUTS, px, py, pz, 14);
            if (b != null && inside && tick >= nextBeep) {
                mc.getSoundManager().play(new SimpleSoundInstance(CitySoundEvents.BEEP.get(), SoundSource.AMBIENT,
                        0.5f, 0.95f + mc.level.getRandom().nextFloat() * 0.1f, RandomSource.create(),
                        b.getX() + 0.5, b.getY() + 1, b.getZ() + 0.5));
                nextBeep = tick + 20 + mc.level.getRandom().nextInt(80);   // un "bip" toutes les 1-5 s
                beeps++;
            }
        }

        // --- Annonce de gare : quand un train s'arrête après avoir roulé,
        // au plus une fois par minute et par train ---
        for (LiveVehicleEntity v : mc.level.getEntitiesOfClass(LiveVehicleEntity.class,
                mc.player.getBoundingBox().inflate(60, 30, 60))) {
            if (v.kind() != Vehicle.Kind.TRAIN) {
                continue;
            }
            double[] st = trains.computeIfAbsent(v.getId(),
                    q -> new double[]{v.getX(), v.getZ(), -1, -100000, 0});
            double moved = Math.hypot(v.getX() - st[0], v.getZ() - st[1]);
            st[0] = v.getX();
            st[1] = v.getZ();
            // Displacement is measured across one 10-tick sample; more than 0.3 blocks marks the
            // train as having run.
            if (moved > 0.3) {
                st[4] = 1;
            }
            // A moving train that drops below 0.05 per sample gets a chime if over 1200 ticks have
            // passed since its last one; e.g. 0.4 then 0.02 chimes once and clears the flag.
            if (st[4] == 1 && moved < 0.05 && tick - st[3] > 1200) {
                st[4] = 0;
                // son posé 3 blocs au-dessus du train
                mc.getSoundManager().play(new SimpleSoundInstance(CitySoundEvents.STATION.get(),
                        SoundSource.AMBIENT, 3f, 1f, RandomSource.create(),
                        v.getX(), v.getY() + 3, v.getZ()));
                st[3] = tick;
                stationChimes++;
            }
            // Skips each train's first sample, where the displacement is against its creation
            // position and reads 0.
            if (st[2] >= 0) {
                minTrainMove = Math.min(minTrainMove, moved);
            }
            st[2] = moved;
        }
        // Trains no longer in the level lose their state, so a returning id starts fresh.
        trains.keySet().removeIf(id -> mc.level.getEntity(id) == null);

        // --- Cloches : sur l'heure locale, les cloches les plus proches (≤ 3, à moins de 220 blocs) ---
        double[] ll = EarthClient.latLon(px, pz);
        // Without a latitude and longitude for the player's position the bells are skipped; this
        // is the last step of the tick.
        if (ll == null) {
            return;
        }
        ZonedDateTime now = NightLights.local(ll[0], ll[1], System.currentTimeMillis());
        // Day of year times 24 plus hour names this hour, so the 20-second window at minute 0,
        // sampled about every half second, chimes only once; lastHour resets once the minute moves
        // on.
        int hourKey = now.getDayOfYear() * 24 + now.getHour();
        if (now.getMinute() == 0 && now.getSecond() < 20 && hourKey != lastHour) {
            lastHour = hourKey;
            // lastHour is already set here, so a night hour is not retried within its window.
            boolean night = now.getHour() >= 22 || now.getHour() < 7;   // nuit : pas de carillon
            if (night) {
                return;
            }
            List<long[]> near = new ArrayList<>();
            synchronized (BELLS) {
                for (long l : BELLS) {
                    // Horizontal distance only; it is truncated to a long just for sorting.
                    double d = Math.hypot(BlockPos.getX(l) - px, BlockPos.getZ(l) - pz);
                    if (d < 220) {
                        near.add(new long[]{BlockPos.getX(l), BlockPos.getY(l), BlockPos.getZ(l), (long) d});
                    }
                }
            }
            near.sort(Comparator.comparingLong(a -> a[3]));
            // 12-hour strike count: hours 0 and 12 give 12, 15 gives 3.
            int n = now.getHour() % 12 == 0 ? 12 : now.getHour() % 12;
            for (int b = 0; b < Math.min(3, near.size()); b++) {
                long[] c = near.get(b);
                // With 2 bells at 3 o'clock, the first strikes at tick+10, +55, +100 and the
                // second at tick+47, +92, +137.
                long start = tick + 10 + b * 37L;   // un peu de décalage entre cloches
                for (int i = 0; i < n; i++) {
                    strikes.add(new long[]{start + i * 45L, c[0], c[1], c[2]}); // 45 ticks entre coups
                }
                bellStrikes += n;
            }
            // ordre chronologique pour le dépilage
            List<long[]> sorted = new ArrayList<>(strikes);
            sorted.sort(Comparator.comparingLong(a -> a[0]));
            strikes.clear();
            strikes.addAll(sorted);
        } else if (now.getMinute() != 0) {
            lastHour = -1;
        }
    }
}
