/*
 * Runs the server side of a live transport world: on every server tick it checks which live
 * features are enabled and builds, or rebuilds, a LiveService bound to the overworld's
 * EarthChunkGenerator. It then turns the service's snapshot of vehicles and pedestrians into
 * entities resting on real block heights. Entities are tracked by service id in ENTS and WALKERS,
 * and each tick's keep set decides which ones survive: placement must finish before the cleanup
 * loops, or live entities would be discarded. Booking a train with /train records a pending
 * boarding that the tick checks every 10 ticks; stop() tears everything down when all features are
 * off, the generator changes or the server stops.
 */
package realworld.mod.live;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import realworld.live.LiveService;
import realworld.util.Tr;

// ════════════════════════════════════════════════════════════════════════════════════════
//  LES TRANSPORTS VIVANTS
//
//  Trains, bus, trams, avions, navires, voitures et piétons du service, posés en entités
//  dans le monde autour des joueurs. « /train <numero> » donne rendez-vous en gare, avec
//  montée automatique à l'arrivée du train.
// ════════════════════════════════════════════════════════════════════════════════════════
@EventBusSubscriber(modid = "realworldmc")
public final class LiveWorld {

    // ══ MODE FIL : horloge multipliée ════════════════════════════════════════
    // Un facteur de vitesse du monde vivant ; clock() accumule depuis le dernier
    // changement → pas de saut à la commutation.

    private static double filmScale = 1.0;
    /**
     * filmBase stays 0 until the scale is first changed, and clock0 uses that to mean real time;
     * filmVirtual is the virtual time reached at the real instant filmBase.
     */
    private static long filmBase = 0, filmVirtual = 0;

    /** Change le facteur de vitesse de l'horloge sans saut. */
    public static synchronized void setFilmScale(double scale) {
        // The current virtual time is taken with the old scale before the new one is stored, so
        // the clock carries on from where it was. Example: base 1000, virtual 1000, scale 2; at
        // real 1500 virtual is 2000, then scale 0.5 gives virtual 2100 at real 1700.
        long real = System.currentTimeMillis();
        filmVirtual = clock0(real);
        filmBase = real;
        filmScale = scale;
    }

    /**
     * With filmBase 0 it returns the real time unchanged; otherwise elapsed real milliseconds are
     * scaled and added to the stored virtual time, truncated to a long.
     */
    private static long clock0(long real) {
        return filmBase == 0 ? real : filmVirtual + (long)((real - filmBase) * filmScale);
    }

    /** Heure du monde vivant (réelle tant que le facteur n'a jamais été changé). */
    static synchronized long clock() {
        // Synchronized with setFilmScale so the base, virtual and scale fields are never read
        // halfway through an update.
        return clock0(System.currentTimeMillis());
    }

    private LiveWorld() {}

    /**
     * Entries below only exist in the registry once register(modBus) has attached this register to
     * the mod event bus.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.ENTITY_TYPE, "realworldmc");

    /**
     * Used for every non-car kind (trains, buses, trams, planes, ships, lights): 3×3 box, tracked
     * up to 16 chunks away, position sent every tick, and noSummon keeps it out of /summon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LiveVehicleEntity>> VEHICLE =
        ENTITIES.register("live_vehicle",
            () -> EntityType.Builder.of(LiveVehicleEntity::new, MobCategory.MISC)
                .sized(3.0f, 3.0f)
                .clientTrackingRange(16)
                .updateInterval(1)
                .noSummon()
                .build(ResourceKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("realworldmc", "live_vehicle"))));

    /**
     * Car entities use a smaller box and send updates only every third tick, which lightens
     * network load for the most numerous vehicles.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LiveVehicleEntity>> CAR =
        ENTITIES.register("live_car",
            () -> EntityType.Builder.of(LiveVehicleEntity::new, MobCategory.MISC)
                .sized(2.0f, 1.5f)
                .clientTrackingRange(14)
                .updateInterval(3)
                .noSummon()
                .build(ResourceKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("realworldmc", "live_car"))));

    // ══ Piétons ══════════════════════════════════════════════════════════════

    public static final DeferredHolder<EntityType<?>, EntityType<Passant>> PASSANT =
        ENTITIES.register("passant",
            () -> EntityType.Builder.of(Passant::new, MobCategory.MISC)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(8)
                .updateInterval(2)
                .build(ResourceKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("realworldmc", "passant"))));

    /**
     * Must run on the mod bus during setup; Passant is a Mob and needs an attribute set, so the
     * listener supplies default mob attributes for it.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent e) ->
            e.put(PASSANT.get(), Mob.createMobAttributes().build()));
    }

    // ── Service & suivi ─────────────────────────────────────────────────────────────────

    private static LiveService service;
    /** Entités véhicules suivies, par identifiant. */
    private static final Map<String, LiveVehicleEntity> ENTS = new HashMap<>();
    /** Départs en attente : joueur → numéro de train demandé. */
    private static final Map<UUID, String> PENDING = new HashMap<>();
    /**
     * Boarding station coordinates {x, z} per player; written and removed together with PENDING.
     */
    private static final Map<UUID, double[]> PENDING_POS = new HashMap<>();
    /** Le générateur pour lequel le service a été créé. */
    private static realworld.mod.EarthChunkGenerator serviceFor;
    /** Obstacles routiers (joueurs à pied + voitures de joueurs) transmis au service tous les 5 ticks. */
    private static List<double[]> roadObstacles(ServerLevel level) {
        // Each entry is {x, z, radius, occupied}. A player riding a live vehicle adds nothing, not
        // even the cars around them. A player on foot counts as radius 0.4, occupied; every
        // CarEntity within 200 blocks horizontally and 16 vertically counts as radius 1.0,
        // occupied when it carries a passenger. A car near two players is listed twice.
        List<double[]> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.getVehicle() instanceof realworld.mod.live.LiveVehicleEntity) continue;
            if (!(p.getVehicle() instanceof realworld.mod.car.CarEntity))
                out.add(new double[]{p.getX(), p.getZ(), 0.4, 1});   // à pied
            // voitures autour du joueur, marquées occupées ou non
            for (realworld.mod.car.CarEntity cc : level.getEntitiesOfClass(realworld.mod.car.CarEntity.class,
                    p.getBoundingBox().inflate(200, 16, 200)))
                out.add(new double[]{cc.getX(), cc.getZ(), 1.0, cc.isVehicle() ? 1 : 0});
        }
        return out;
    }
    /** Adaptation charge serveur : facteur de densité réduit si le MSPT grimpe (anti-lag). */
    private static double adapt = 1.0;

    /**
     * Returns null whenever no service is running.
     */
    public static realworld.live.LiveService serviceForTests() { return service; }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post event) {
        // Only the overworld is driven; if its generator is not an EarthChunkGenerator the method
        // returns without stopping anything.
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        if (!(level.getChunkSource().getGenerator() instanceof realworld.mod.EarthChunkGenerator gen)) return;
        // transports OU piétons OU feux actifs : sinon on coupe le service
        boolean trains = realworld.mod.RwConfig.get(realworld.mod.RwConfig.Key.LIVE_TRAINS);
        boolean buses = realworld.mod.RwConfig.get(realworld.mod.RwConfig.Key.LIVE_BUSES);
        boolean planes = realworld.mod.RwConfig.get(realworld.mod.RwConfig.Key.LIVE_PLANES);
        boolean ships = realworld.mod.RwConfig.get(realworld.mod.RwConfig.Key.LIVE_SHIPS);
        boolean cars = realworld.mod.RwConfig.get(realworld.mod.RwConfig.Key.LIVE_CARS);
        boolean signals = realworld.mod.RwConfig.get(realworld.mod.RwConfig.Key.LIVE_SIGNALS);
        boolean peds = realworld.mod.RwConfig.get(realworld.mod.RwConfig.Key.LIVE_PEDS);
        // With all seven features off, any running service and its entities are removed.
        if (!trains && !buses && !planes && !ships && !cars && !signals && !peds) {
            stop();
            return;
        }
        // A new generator instance means a new world, so stop() first discards the old entities
        // and shuts the old service down; the blocked callback captures this level and generator.
        if (service == null || serviceFor != gen) {
            stop();
            service = new realworld.live.LiveService(gen.engine());
            serviceFor = gen;
            // piétons : bloqués par les collisions réelles des chunks chargés
            service.blocked = (x, z) -> sidewalkBlocked(level, gen, x, z);
        }
        // Game time drives every schedule below: gt % 20 once a second, % 10 twice, % 5 four
        // times, % 100 every five seconds.
        long gt = level.getGameTime();
        // config + adaptation de charge : 1×/s
        if (gt % 20 == 0) {
            service.trains = trains;
            service.buses = buses;
            service.planes = planes;
            service.ships = ships;
            service.cars = cars;
            service.signals = signals;
            service.peds = peds;
            // Average tick time in milliseconds. Above 45 ms density drops 10% per second down to
            // 0.35 (from 1.0 at a steady 50 ms, 0.9, 0.81… about ten seconds to the floor); below
            // 30 ms it recovers 5% per second up to 1.0; in between it stays.
            double mspt = server.getAverageTickTimeNanos() / 1e6;
            if (mspt > 45) adapt = Math.max(0.35, adapt * 0.9);
            else if (mspt < 30) adapt = Math.min(1.0, adapt * 1.05);
            service.density = realworld.mod.RwConfig.densityFactor() * adapt;
            // The key comes from config, falling back to an environment variable and then to an
            // empty string.
            service.aisKey = realworld.mod.RwConfig.str(realworld.mod.RwConfig.AIS_KEY,
                System.getenv().getOrDefault("AISSTREAM_KEY", ""));
            // Positions are sent as {x, z, yaw} before the empty-server check below, so the
            // service also learns when no player is left.
            List<double[]> xz = new ArrayList<>();
            for (ServerPlayer p : level.players())
                xz.add(new double[]{p.getX(), p.getZ(), p.getYRot()});
            service.setPlayers(xz);
        }
        // With no players nothing is placed or removed, so existing entities stay as they are
        // until someone returns.
        if (level.players().isEmpty()) return;
        if (gt % 5 == 0) service.obstacles = roadObstacles(level);
        // Weather factor: 0.25 in thunder, 0.45 in rain, 1.0 otherwise.
        if (gt % 100 == 0)   // météo relue toutes les 5 s
            service.weather = level.isThundering() ? 0.25 : level.isRaining() ? 0.45 : 1.0;

        // keep gathers every id confirmed this tick; HEADS and HELD only describe the current
        // tick, hence the clears.
        Set<String> keep = new HashSet<>();
        HEADS.clear();
        HELD.clear();
        // trains occupés : préchargement des chunks sur 700 m devant eux, un point tous les 48 m
        if (gt % 20 == 0) {
            // Only occupied trains are preloaded. The service train id is the liveId before '#'.
            // acc starts at 48 so the first point is loaded, then a chunk is requested each time
            // the path length reaches 48: points at 0, 20, 40 and 60 m load at 0 and 60.
            for (LiveVehicleEntity e : ENTS.values()) {
                if (!e.isVehicle() || e.liveId == null || !e.liveId.startsWith("train:")) continue;
                double last = Double.NaN, lz = 0, acc = 48;
                for (double[] q : service.trainAhead(e.liveId.substring(0, e.liveId.indexOf('#')), 700)) {
                    if (!Double.isNaN(last)) acc += Math.hypot(q[0] - last, q[1] - lz);
                    last = q[0];
                    lz = q[1];
                    if (acc >= 48) {
                        acc = 0;
                        ensureLoaded(level, q[0], q[1]);
                    }
                }
            }
        }
        // The snapshot is taken at the virtual clock, so the film scale speeds up or slows down
        // every vehicle.
        for (realworld.live.Vehicle v : service.snapshot(clock())) {
            if (v.kind() == realworld.live.Vehicle.Kind.TRAIN) {
                // The regex keeps the first run of digits in the label, e.g. "Train 123 to X"
                // gives "123"; a label with no digits does not match and is kept whole.
                HEADS.put(v.label().replaceAll("^[^0-9]*([0-9]+).*$", "$1"), new double[]{v.x(), v.z()});
                for (int i = 0; i < v.cars().size(); i++) {
                    var c = v.cars().get(i);
                    // Each train car gets its own entity with id "<vehicle id>#<index>"; only car
                    // 0 receives the label, so it is the one that records the number and that
                    // players board.
                    place(level, v.id() + "#" + i, v, c.x(), c.z(), c.yaw(), c.flags(),
                        i == 0 ? v.label() : null, keep);
                }
            } else if (v.kind() == realworld.live.Vehicle.Kind.PEDESTRIAN) {
                placePedestrian(level, gen, v, keep);
            } else {
                place(level, v.id(), v, v.x(), v.z(), v.yaw(), 0, v.label(), keep);
            }
        }
        // passants absents de ce cycle : supprimés
        for (var it = WALKERS.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (e.getValue().isRemoved()) { it.remove(); continue; }
            if (!keep.contains(e.getKey())) { e.getValue().discard(); it.remove(); }
        }
        // Every 100 ticks, Passant entities within 160 blocks of a player that are not tracked
        // (e.g. reloaded with a saved chunk) are discarded.
        if (gt % 100 == 0) {   // filet périodique : passants non suivis
            for (ServerPlayer p : level.players())
                for (Passant v : level.getEntitiesOfClass(Passant.class,
                        p.getBoundingBox().inflate(160), x -> !WALKERS.containsValue(x)))
                    v.discard();
        }
        // Vehicles absent from keep eject their passengers before being discarded, so players are
        // not removed with them.
        for (var it = ENTS.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (e.getValue().isRemoved()) { it.remove(); continue; }
            if (!keep.contains(e.getKey())) {
                e.getValue().ejectPassengers();
                e.getValue().discard();
                it.remove();
            }
        }
        // départs en attente (1×/0,5 s)
        if (!PENDING.isEmpty() && gt % 10 == 0) {
            for (ServerPlayer p : level.players()) {
                String num = PENDING.get(p.getUUID());
                if (num == null) continue;
                // train terminé ou retiré du service : le rendez-vous est annulé
                if (!service.trainsLoading() && service.trainsAround(p.getX(), p.getZ(), 100_000).stream()
                        .noneMatch(x -> x.number().equals(num))) {
                    PENDING.remove(p.getUUID());
                    PENDING_POS.remove(p.getUUID());
                    p.sendSystemMessage(Component.literal(Tr.t("Le train " + num + " ne circule plus."))
                        .withStyle(ChatFormatting.YELLOW));
                    continue;
                }
                // une fois le chunk chargé, ramène le joueur au quai s'il s'en est éloigné
                double[] h = PENDING_POS.get(p.getUUID());
                // Teleport back to the platform only when more than 64 blocks away, not riding,
                // and the chunk is already loaded; otherwise ensureLoaded just requests the ticket
                // and a later check does the teleport.
                if (h != null && Math.hypot(h[0] - p.getX(), h[1] - p.getZ()) > 64 && !p.isPassenger()
                        && ensureLoaded(level, h[0], h[1])) {
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(h[0]), (int) Math.floor(h[1]));
                    p.teleportTo(level, h[0], y + 1, h[1], Set.of(), p.getYRot(), p.getXRot(), false);
                }
                // Boarding needs a lead car (suffix #0) within 80 blocks whose recorded number
                // matches; the first car where startRiding succeeds wins and the booking ends.
                for (LiveVehicleEntity e : ENTS.values())
                    if (e.liveId != null && e.liveId.endsWith("#0")
                        && Math.hypot(e.getX() - p.getX(), e.getZ() - p.getZ()) < 80
                        && trainNumber(e).equals(num)
                        && p.startRiding(e, true, true)) {
                        p.resetFallDistance();   // pas de dégât de chute pour « prendre le train »
                        p.sendSystemMessage(Component.literal(Tr.t("Vous êtes à bord. Maj pour descendre en gare."))
                            .withStyle(ChatFormatting.GREEN));
                        PENDING.remove(p.getUUID());
                        PENDING_POS.remove(p.getUUID());
                        HEADS.remove(num);
                        break;
                    }
            }
        }
    }

    /**
     * Returns "" when place() has not yet recorded a number for this train.
     */
    private static String trainNumber(LiveVehicleEntity e) {
        // liveId = "<idTrain>#<wagon>" → numéro enregistré pour ce train
        String id = e.liveId.substring(0, e.liveId.indexOf('#'));
        return NUMBERS.getOrDefault(id, "");
    }

    /**
     * Service train id → digits taken from the label, filled by place() for lead cars only.
     */
    private static final Map<String, String> NUMBERS = new HashMap<>();
    /** Position de tête de chaque train (numéro → (x,z)). */
    private static final Map<String, double[]> HEADS = new HashMap<>();

    /** Vrai si le trottoir au point (X,Z) est physiquement bloqué (murs, bâtiments, mobilier),
     *  LU DANS LES CHUNKS DU MONDE (collisions de blocs RÉELLES) ; chunk non chargé = libre. */
    private static boolean sidewalkBlocked(ServerLevel level, realworld.mod.EarthChunkGenerator gen, double x, double z) {
        // Checks the feet and head blocks above the engine's surface height; getChunkNow never
        // loads a chunk, so an unloaded column reads as free.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) return false;
        BlockPos at = new BlockPos(bx, gen.engine().surfaceY(bx, bz) + 1, bz);
        return !chunk.getBlockState(at).getCollisionShape(level, at).isEmpty()
            || !chunk.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty();
    }

    // ── Habitants (petites entités villageoises) : les PIÉTONS du monde réel ──
    private static final Map<String, Passant> WALKERS = new HashMap<>();
    private static final String WALKER_TAG = "realworldmc_passant";
    private static final net.minecraft.resources.ResourceKey<?>[] PROFESSIONS = {
        net.minecraft.world.entity.npc.villager.VillagerProfession.NONE,
        net.minecraft.world.entity.npc.villager.VillagerProfession.NONE,
        net.minecraft.world.entity.npc.villager.VillagerProfession.NONE,
        net.minecraft.world.entity.npc.villager.VillagerProfession.LIBRARIAN,
        net.minecraft.world.entity.npc.villager.VillagerProfession.CARTOGRAPHER,
        net.minecraft.world.entity.npc.villager.VillagerProfession.CLERIC,
        net.minecraft.world.entity.npc.villager.VillagerProfession.FARMER,
        net.minecraft.world.entity.npc.villager.VillagerProfession.BUTCHER,
        net.minecraft.world.entity.npc.villager.VillagerProfession.MASON,
        net.minecraft.world.entity.npc.villager.VillagerProfession.SHEPHERD,
        net.minecraft.world.entity.npc.villager.VillagerProfession.FLETCHER,
        net.minecraft.world.entity.npc.villager.VillagerProfession.TOOLSMITH,
    };

    /** Crée ou déplace le passant d'un piéton du service, posé sur le sol réel le plus proche. */
    private static void placePedestrian(ServerLevel level, realworld.mod.EarthChunkGenerator gen,
                                  realworld.live.Vehicle v, Set<String> keep) {
        // A pedestrian in a chunk that is not loaded or not entity-ticking is not added to keep,
        // so an existing walker there is discarded by the cleanup in tick().
        BlockPos col = BlockPos.containing(v.x(), 0, v.z());
        if (!level.hasChunkAt(col) || !level.isPositionEntityTicking(col)) return;
        int bx = (int) Math.floor(v.x()), bz = (int) Math.floor(v.z());
        // sol : la surface de collision la plus proche de la hauteur actuelle (ou du terrain)
        Passant e = WALKERS.get(v.id());
        // The floor search starts from the walker's current height, or the engine surface + 1 for
        // a new one, so walkers stay on the level they are on (street vs bridge).
        double near = e != null && !e.isRemoved() ? e.getY() : gen.engine().surfaceY(bx, bz) + 1;
        double y = roadTop(level, bx, bz, near);
        // No floor within 1.6 blocks: an existing walker stays where it is, a new one is not
        // spawned.
        if (Double.isNaN(y) || Math.abs(y - near) > 1.6) {
            // rien de solide à portée : on garde le passant existant sans le déplacer
            if (e != null && !e.isRemoved()) keep.add(v.id());
            return;
        }
        if (e != null && !e.isRemoved())
            y = e.getY() + Math.max(-0.5, Math.min(0.5, y - e.getY()));   // jamais de TP de montée/descente
        keep.add(v.id());
        float yaw = v.yaw();
        if (e != null && !e.isRemoved()) {
            e.setPos(v.x(), y, v.z());
            e.setYRot(yaw);
            e.setYHeadRot(yaw);
            e.setYBodyRot(yaw);
            return;
        }
        // A null from create() just skips this pedestrian; the next snapshot tries again.
        e = PASSANT.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        if (e == null) return;
        int variant = v.variant();
        // The second setup argument is true when (variant >> 8) % 9 is 0, e.g. variant 0x900 gives
        // 9, true.
        e.setup(variant, (variant >> 8) % 9 == 0);
        e.snapTo(v.x(), y, v.z(), yaw, 0);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        level.addFreshEntity(e);
        WALKERS.put(v.id(), e);
    }

    // ── Placement des véhicules ──────────────────────────────────────────────────────────

    private static void place(ServerLevel level, String id, realworld.live.Vehicle v, double x, double z,
                       float yaw, int flags, String label, Set<String> keep) {
        BlockPos column = BlockPos.containing(x, 0, z);
        LiveVehicleEntity e = ENTS.get(id);
        // Placement requires the column's chunk to be both present and entity-ticking.
        boolean loaded = level.hasChunkAt(column) && level.isPositionEntityTicking(column);

        // Unoccupied vehicles in unloaded chunks are not kept and get discarded. Occupied ones
        // keep their entity, keep their chunk requested, and the train is held by the service for
        // 50; HELD.add fails for the other cars of the same train, so it is held once per tick.
        if (!loaded) {
            // chunk hors simulation : seuls les véhicules occupés sont gardés, leur chunk est
            // maintenu chargé et un train occupé est retenu par le service
            if (e != null && !e.isRemoved() && e.isVehicle()) {
                ensureLoaded(level, x, z);
                keep.add(id);
                e.touched = level.getGameTime();
                if (v.kind() == realworld.live.Vehicle.Kind.TRAIN && HELD.add(v.id()))
                    service.holdTrain(v.id(), 50);
            }
            return;
        }

        double y;
        // Lights: yaw gives the forward vector (-sin, cos), and (cx, cz) is its perpendicular; the
        // light moves sideways in 0.5 m steps up to 3 m to the first column whose feet and head
        // blocks are free.
        if (v.kind() == realworld.live.Vehicle.Kind.LIGHT) {
            // feu : décalé sur le côté jusqu'au premier point dont la colonne est libre (0 à 3 m)
            double a = Math.toRadians(yaw), ox = -Math.sin(a), oz = Math.cos(a);
            double cx = -oz, cz = ox;                  // vecteur « côté » (latéral)
            double fx = Double.NaN, fz = 0;
            for (double d = 0; d <= 3.01; d += 0.5) {   // 0, 0.5, 1, 1.5, 2, 2.5, 3 m
                if (!sidewalkBlocked(level, serviceFor, x + cx * d, z + cz * d)) { fx = x + cx * d; fz = z + cz * d; break; }
            }
            if (Double.isNaN(fx)) return;               // aucun point libre : on ne met RIEN
            x = fx; z = fz;
            // serviceFor is non-null here because place() is only reached while a service exists.
            y = serviceFor.engine().surfaceY((int) Math.floor(x), (int) Math.floor(z)) + 1;
        } else {
            y = targetY(level, v, x, z, e);
        }
        // NaN means no usable height (e.g. new entity in an unloaded column), so nothing is
        // spawned and the id is not kept.
        if (Double.isNaN(y)) return;                    // rien de solide sous les roues : rien
        keep.add(id);

        // Only the lead car passes a label, so only it records the train number.
        if (v.kind() == realworld.live.Vehicle.Kind.TRAIN && label != null) {
            String num = v.label().replaceAll("^[^0-9]*([0-9]+).*$", "$1");
            NUMBERS.put(v.id(), num);
        }

        // Existing entities are moved in place; touched records the last tick the service
        // confirmed them.
        if (e != null && !e.isRemoved()) {
            e.touched = level.getGameTime();
            if (v.kind() == realworld.live.Vehicle.Kind.LIGHT) e.liveColor(v.color());
            if (v.kind() == realworld.live.Vehicle.Kind.CAR) e.liveColor2(v.color2());
            e.setPos(x, y, z);
            e.setYRot(yaw);
            if (v.kind() == realworld.live.Vehicle.Kind.CAR) {
                // INCLINAISON d'après les hauteurs de route à 1,9 m devant et derrière
                double a = Math.toRadians(yaw), fx = -Math.sin(a), fz = Math.cos(a);
                double hf = roadTop(level, (int) Math.floor(x + fx * 1.9), (int) Math.floor(z + fz * 1.9), y);
                double hr = roadTop(level, (int) Math.floor(x - fx * 1.9), (int) Math.floor(z - fz * 1.9), y);
                float pitch = Double.isNaN(hf) || Double.isNaN(hr) ? 0 : (float) -Math.toDegrees(Math.atan2(hf - hr, 3.8));
                pitch = Math.max(-25f, Math.min(25f, pitch));
                e.setXRot(e.getXRot() + (pitch - e.getXRot()) * 0.35f);   // filtré : pas de basculement saccadé
                // Bit 8 of color2 triggers a horn, at most once every 30 ticks per car.
                if ((v.color2() & 8) != 0 && level.getGameTime() - e.lastHonk > 30) {
                    e.lastHonk = level.getGameTime();
                    level.playSound(null, x, y + 1, z, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(),
                        net.minecraft.sounds.SoundSource.NEUTRAL, 1.6f, 0.75f);
                }
            }
            // The name is rewritten only when it differs, avoiding a metadata update every tick.
            if (label != null && (e.getCustomName() == null || !label.equals(e.getCustomName().getString())))
                e.setCustomName(Component.literal(label));
            return;
        }

        // Cars use the CAR type, every other kind the VEHICLE type; the name is made visible only
        // on creation.
        e = (v.kind() == realworld.live.Vehicle.Kind.CAR ? CAR : VEHICLE).get()
            .create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        if (e == null) return;
        e.liveId = id;
        e.setup(v.kind(), v.length(), v.width(), v.color(), v.color2(), v.variant(), flags);
        e.snapTo(x, y, z, yaw, 0);
        e.touched = level.getGameTime();
        if (label != null) {
            e.setCustomName(Component.literal(label));
            e.setCustomNameVisible(true);
        }
        level.addFreshEntity(e);
        ENTS.put(id, e);
    }

    /** Garde le chunk du point chargé (ticket de rayon 2 autour). Renvoie s'il l'est DÉJÀ. */
    public static boolean ensureLoaded(ServerLevel level, double x, double z) {
        // Returns true without adding a ticket when the chunk already exists. Otherwise it adds a
        // PORTAL ticket of radius 2 and returns false; the ticket type governs how long it lasts,
        // so callers repeat the call.
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        if (level.hasChunk(cx, cz)) return true;
        level.getChunkSource().addTicketWithRadius(net.minecraft.server.level.TicketType.PORTAL,
            new net.minecraft.world.level.ChunkPos(cx, cz), 2);
        return false;
    }

    /** Hauteur cible du véhicule, lue dans les chunks chargés et lissée d'après sa hauteur
     *  précédente ; NaN si inconnue. */
    private static double targetY(ServerLevel level, realworld.live.Vehicle v, double x, double z,
                                  LiveVehicleEntity prev) {
        // Planes take the service's altitude, raised to the motion-blocking height when the column
        // is loaded; Integer.MIN_VALUE otherwise lets max keep the service value.
        if (v.kind() == realworld.live.Vehicle.Kind.PLANE) {
            // altitude donnée par le service, jamais sous le sol si la colonne est chargée
            double y = v.y();
            int ground = level.hasChunkAt(BlockPos.containing(x, 0, z))
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z))
                : Integer.MIN_VALUE;
            return Math.max(y, ground);
        }
        // Unloaded column: an existing entity keeps its height; a new one gets NaN and is not
        // spawned.
        if (!level.hasChunkAt(BlockPos.containing(x, 0, z)))
            return prev == null ? Double.NaN : prev.getY();    // garde la position précédente, rien d'autre
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        double target;
        if (v.kind() == realworld.live.Vehicle.Kind.SHIP) {
            // MOTION_BLOCKING counts fluids, so ships sit on the water surface.
            target = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        } else if (v.kind() == realworld.live.Vehicle.Kind.TRAIN) {
            // les trains ne montent PAS aux arbres : plus haut RAIL sous la surface, proche
            // de la hauteur précédente
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            // Scans 64 blocks down from the top in columns bx and bx+1 for a rail within 12 blocks
            // of the previous height; break leaves only the inner loop, and the NaN test stops the
            // outer one. Without a rail: previous height, or the top for a new train.
            target = Double.NaN;
            var m = new BlockPos.MutableBlockPos();
            for (int dx = 0; dx <= 1 && Double.isNaN(target); dx++)
            for (int y = top; y > top - 64; y--) {
                m.set(bx + dx, y, bz);
                if (level.hasChunkAt(new BlockPos(bx + dx, 0, bz))
                    && level.getBlockState(m).getBlock() instanceof BaseRailBlock
                    && (prev == null || Math.abs(y - prev.getY()) < 12)) {
                    target = y + 0.05;
                    break;
                }
            }
            if (Double.isNaN(target))
                target = prev != null ? prev.getY() : top;
        } else if (v.kind() == realworld.live.Vehicle.Kind.CAR
            || v.kind() == realworld.live.Vehicle.Kind.BUS
            || v.kind() == realworld.live.Vehicle.Kind.TRAM) {
            // collé à la route : le sol le plus proche de la hauteur précédente, ou à
            // l'apparition de la hauteur du terrain
            double near = prev != null ? prev.getY()
                : v.kind() == realworld.live.Vehicle.Kind.CAR && (v.variant() & 1) != 0 || serviceFor == null
                    ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz)
                    : serviceFor.engine().surfaceY(bx, bz) + 1;
            double r = roadTop(level, bx, bz, near);
            if (Double.isNaN(r)) return prev != null ? prev.getY()
                : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            // montée/descente limitée à 0,6 par tick
            if (prev == null) return r;
            // Road vehicles return here with a ±0.6 step, so the spike hold below never applies to
            // them.
            return prev.getY() + Math.max(-0.6, Math.min(0.6, r - prev.getY()));
        } else {
            target = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        }
        // New entities take the target directly.
        if (prev == null) return target;
        double d = target - prev.getY();
        // écart brutal (> 2,5) : on reste à la hauteur précédente pendant 15 ticks avant de suivre
        if (Math.abs(d) > 2.5 && v.kind() != realworld.live.Vehicle.Kind.SHIP) {
            if (++prev.ySpike < 15) return prev.getY();
        } else {
            prev.ySpike = 0;
        }
        return prev.getY() + Math.max(-0.7, Math.min(0.7, d));
    }

    /** Dessus de la route sous les roues, lu dans les chunks déjà chargés (getChunkNow) :
     *  entre near+3 et near-4, le sol praticable (pas un mur, place libre au-dessus) le plus
     *  proche de near. Renvoie NaN si rien de solide à portée. */
    static double roadTop(ServerLevel level, int bx, int bz, double near) {
        // Unloaded chunk: NaN, and callers fall back to the previous height.
        var chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) return Double.NaN;                 // chunk non chargé : on ne sait pas
        int y0 = (int) Math.floor(near);
        double best = Double.NaN, bd = Double.MAX_VALUE;
        // Scans 8 levels, from near+3 down to near-4. Shapes taller than 1.01 (walls, fences) are
        // skipped. A full block needs empty space in the two blocks above it; a partial block such
        // as a slab needs the block above it empty.
        for (int y = y0 + 3; y >= y0 - 4; y--) {
            var at = new BlockPos(bx, y, bz);
            var shape = chunk.getBlockState(at).getCollisionShape(level, at);
            if (shape.isEmpty()) continue;
            double top = y + shape.max(net.minecraft.core.Direction.Axis.Y);
            if (top > y + 1.01) continue;                         // mur : pas un sol réel
            BlockPos up = top >= y + 0.99 ? at.above() : at;      // bloc plein : on teste celui du dessus
            if (up != at && !chunk.getBlockState(up).getCollisionShape(level, up).isEmpty()) continue;
            BlockPos up2 = up.above();
            if (!chunk.getBlockState(up2).getCollisionShape(level, up2).isEmpty()) continue;   // pas de place au-dessus
            // Strict < keeps the higher candidate on ties, since the scan runs downward. Example
            // near 64: tops at 64 and 66 give distances 0 and 2, so 64.
            double d = Math.abs(top - near);
            if (d < bd) { bd = d; best = top; }
        }
        return best;
    }

    /** Trains déjà retenus auprès du service pendant ce tick. */
    private static final Set<String> HELD = new HashSet<>();

    /**
     * Leaves PENDING in place, so a booking survives a service rebuild; only stopping() clears it.
     */
    private static void stop() {
        for (LiveVehicleEntity e : ENTS.values())
            if (!e.isRemoved()) { e.ejectPassengers(); e.discard(); }
        ENTS.clear();
        for (Passant e : WALKERS.values()) if (!e.isRemoved()) e.discard();
        WALKERS.clear();
        if (service != null) service.shutdown();
        service = null;
        serviceFor = null;
    }

    @SubscribeEvent
    static void stopping(ServerStoppingEvent e) {
        PENDING.clear();
        stop();
    }

    // ── Commandes ───────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    static void commands(RegisterCommandsEvent e) {
        // /train lists trains, /train <numero> books one, /monter mounts the nearest vehicle,
        // /transports shows counts. A RuntimeException while booking is logged and reported to the
        // player with result 0.
        e.getDispatcher().register(Commands.literal("train")
            .executes(c -> listTrains(c.getSource()))
            .then(Commands.argument("numero", StringArgumentType.word())
                .executes(c -> {
                    try {
                        return takeTrain(c.getSource(), StringArgumentType.getString(c, "numero"));
                    } catch (RuntimeException ex) {
                        realworld.mod.RealWorldMod.LOGGER.error("/train", ex);
                        c.getSource().sendFailure(Component.literal(Tr.t("Erreur : " + ex)));
                        return 0;
                    }
                })));
        e.getDispatcher().register(Commands.literal("monter")
            .executes(c -> mount(c.getSource())));
        e.getDispatcher().register(Commands.literal("transports")
            .executes(c -> status(c.getSource())));
    }

    private static int listTrains(CommandSourceStack src) {
        // Fails for non-player sources or when no service runs; while the timetable loads it
        // answers with a wait message.
        if (!(src.getEntity() instanceof ServerPlayer p) || service == null) return fail(src);
        if (service.trainsLoading()) {
            src.sendSuccess(() -> Component.literal(Tr.t("Horaires SNCF en cours de chargement… réessayez dans quelques secondes.")), false);
            return 0;
        }
        List<LiveService.TrainInfo> list = service.trainsAround(p.getX(), p.getZ(), 8);
        if (list.isEmpty()) {
            src.sendSuccess(() -> Component.literal(Tr.t("Aucun train en circulation pour le moment.")), false);
            return 0;
        }
        src.sendSuccess(() -> Component.literal(Tr.t("Trains les plus proches (/train <numéro> pour monter) :"))
            .withStyle(ChatFormatting.GOLD), false);
        // Distances are shown in km with one decimal in French number format; the result is the
        // number of trains listed.
        for (LiveService.TrainInfo t : list)
            src.sendSuccess(() -> Component.literal(Tr.t(String.format(Locale.FRANCE, " %s, %s, à %.1f km",
                t.label(), t.where(), t.distM() / 1000.0))), false);
        return list.size();
    }

    private static int takeTrain(CommandSourceStack src, String num) {
        // Looks the train up by exact number and records the booking and station position; the
        // station chunk is requested at once so it may be loaded when the player arrives.
        if (!(src.getEntity() instanceof ServerPlayer p) || service == null || serviceFor == null) return fail(src);
        LiveService.TrainInfo t = service.trainsAround(p.getX(), p.getZ(), 100_000).stream()
            .filter(x -> x.number().equals(num)).findFirst().orElse(null);
        if (t == null) {
            src.sendFailure(Component.literal(Tr.t("Le train " + num + " ne circule pas en ce moment (/train pour la liste).")));
            return 0;
        }
        PENDING.put(p.getUUID(), num);
        PENDING_POS.put(p.getUUID(), new double[]{t.boardX(), t.boardZ()});
        ensureLoaded(p.level(), t.boardX(), t.boardZ());    // précharge la gare de montée
        // Under 60 s the train counts as at the platform; otherwise minutes are rounded to
        // nearest: 89 s gives 119/60 = 1 min, 90 s gives 2 min.
        String when = t.boardInS() < 60 ? "à quai"
            : "arrivée dans " + (t.boardInS() + 30) / 60 + " min";
        src.sendSuccess(() -> Component.literal(Tr.t("Rendez-vous en gare de " + t.boardName() + " pour le "
            + t.label() + " (" + when + "). Montée automatique à son arrivée.")).withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    private static int mount(CommandSourceStack src) {
        if (!(src.getEntity() instanceof ServerPlayer p)) return fail(src);
        // Picks the closest non-removed live vehicle by 3D distance under 48 blocks; forced riding
        // may still fail, and that gives the same failure message.
        LiveVehicleEntity best = null;
        for (LiveVehicleEntity e : ENTS.values())
            if (!e.isRemoved() && e.distanceTo(p) < 48 && (best == null || e.distanceTo(p) < best.distanceTo(p)))
                best = e;
        if (best == null || !p.startRiding(best, true, true)) {
            src.sendFailure(Component.literal(Tr.t("Aucun véhicule à moins de 48 blocs.")));
            return 0;
        }
        src.sendSuccess(() -> Component.literal(Tr.t("À bord. Maj pour descendre.")), false);
        return 1;
    }

    private static int status(CommandSourceStack src) {
        if (service == null) {
            src.sendSuccess(() -> Component.literal(Tr.t("Monde vivant inactif (monde Terre entière et réglages « Monde vivant »).")), false);
            return 0;
        }
        // Counts per kind; trains are counted per car entity, since each car is its own entity.
        Map<realworld.live.Vehicle.Kind, Integer> n = new EnumMap<>(realworld.live.Vehicle.Kind.class);
        for (LiveVehicleEntity e : ENTS.values()) if (!e.isRemoved()) n.merge(e.kind(), 1, Integer::sum);
        src.sendSuccess(() -> Component.literal(Tr.t(String.format(Locale.FRANCE,
            "Autour de vous : %d voitures de train, %d bus, %d trams, %d avions, %d navires, %d voitures.",
            n.getOrDefault(realworld.live.Vehicle.Kind.TRAIN, 0), n.getOrDefault(realworld.live.Vehicle.Kind.BUS, 0),
            n.getOrDefault(realworld.live.Vehicle.Kind.TRAM, 0), n.getOrDefault(realworld.live.Vehicle.Kind.PLANE, 0),
            n.getOrDefault(realworld.live.Vehicle.Kind.SHIP, 0), n.getOrDefault(realworld.live.Vehicle.Kind.CAR, 0)))), false);
        // A traffic summary is added when cars are enabled and the source has an entity, followed
        // by each problem the service reports.
        if (realworld.mod.RwConfig.get(realworld.mod.RwConfig.Key.LIVE_CARS) && src.getEntity() != null) {
            String t = service.trafficSummary(src.getEntity().getX(), src.getEntity().getZ());
            src.sendSuccess(() -> Component.literal(t).withStyle(ChatFormatting.GRAY), false);
        }
        for (String pb : service.problems())
            src.sendSuccess(() -> Component.literal(Tr.t("⚠ " + pb)).withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Shared failure reply for commands run without a player or without a running service; returns
     * 0.
     */
    private static int fail(CommandSourceStack src) {
        src.sendFailure(Component.literal(Tr.t("Disponible dans un monde Terre entière, réglage « Monde vivant » activé.")));
        return 0;
    }
}
