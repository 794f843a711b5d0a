// Lanceur de la doublure : la part du jeu côté serveur intégré (ouvrir un monde, son joueur, ses
// tronçons bâtis par le générateur du monde ou lus sur le disque, ses ticks, ses tronçons portés au client,
// ses commandes), rien de plus.
package launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import realworld.tools.Preview;

final class Game {
    private Game() { }

    /**
     * Rayon, en tronçons, bâti, gardé et tické autour de chaque joueur et de chaque ticket, et envoyé
     * au client : la distance de simulation et de rendu par défaut du jeu.
     */
    static final int RADIUS = 12;
    /** Codecs des messages (RegisterPayloadHandlersEvent) et gestionnaires du client, remis par le lanceur. */
    static Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = Map.of();
    static Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> handlers = Map.of();
    /** Règles posées par gamerule dans le monde ouvert, par nom sans « _ » ni majuscules (random_tick_speed = randomTickSpeed). */
    private static final Map<String, String> RULES = new ConcurrentHashMap<>();
    /** Les tronçons bâtis ou lus sur le disque du monde ouvert, qui reçoivent les ticks aléatoires. */
    private static final List<LevelChunk> LOADED = new ArrayList<>();
    /** Les copies au client des entités du serveur, par identifiant, avec la dernière position envoyée. */
    private static final Map<Integer, Tracked> TRACKED = new HashMap<>();

    private record Tracked(Entity server, Entity copy, Vec3 pos, float yRot, float xRot) { }

    /**
     * Ouvre le monde du dossier : {@code stem} est l'overworld d'un monde neuf, null pour un monde
     * déjà écrit, relu alors de data/minecraft/world_gen_settings.dat s'il y est ; sans lui (monde de
     * zone), ses tronçons sont sur le disque, le joueur va au spawn du level.dat.
     */
    static void open(Path dir, LevelStem stem) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSingleplayerServer() != null) mc.disconnectFromWorld(null);
        LOADED.clear();
        TRACKED.clear();
        if (stem == null) stem = overworld(dir);
        int minY = stem != null ? stem.type().value().minY() : -64;
        int height = stem != null ? stem.type().value().height() : 384;
        ChunkGenerator gen = stem != null ? stem.generator() : null;
        IntegratedServer server = new IntegratedServer(dir, gen, minY, height);
        server.getCommands().getDispatcher().register(Commands.literal("tp")
                .then(Commands.argument("position", StringArgumentType.greedyString())
                        .executes(c -> tp(c.getSource(), StringArgumentType.getString(c, "position").split(" ")))));
        commands(server.getCommands().getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLevel level = server.overworld();
        RULES.clear();
        ServerPlayer player = new ServerPlayer(level);
        double[] spawn = spawn(dir);
        player.setPos(spawn[0], spawn[1], spawn[2]);
        level.addFreshEntity(player);
        if (Files.isDirectory(dir.resolve("region"))) load(level, dir);
        server.getPlayerList().getPlayers().add(player);
        if (gen != null) {
            build(level, 0, 0);
            LevelChunk c = level.getChunk(0, 0);
            player.setPos(0.5, c.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0) + 1, 0.5);
        }
        mc.setSingleplayerServer(server);
        mc.level = new ClientLevel(minY, height);
        mc.player = new LocalPlayer(mc.level);
        mc.player.setId(player.getId());
        mc.player.setUUID(player.getUUID());
        follow(mc, player);
        mc.level.addEntity(mc.player);
        mc.gui.setScreen(null);
    }

    /**
     * Un tick du serveur : ses tâches, les tronçons autour des joueurs, les ticks de blocs et des
     * entités, puis ServerTickEvent ; le client reçoit ensuite les tronçons autour de son joueur et
     * les entités qui s'y trouvent.
     */
    static void tick(IntegratedServer server) {
        server.tickServer();
        ServerLevel level = server.overworld();
        if (level.getChunkSource().getGenerator() != null) {
            for (ServerPlayer p : level.players()) build(level, p.getBlockX() >> 4, p.getBlockZ() >> 4);
            for (ChunkPos t; (t = level.getChunkSource().tickets.poll()) != null; ) build(level, t.x(), t.z());
        }
        tickBlocks(level);
        tickEntities(level);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        for (PacketDistributor.Sent m; (m = PacketDistributor.poll()) != null; ) deliver(m.payload());
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer p = mc.player == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID());
        if (p != null && !mc.player.isPassenger()) follow(mc, p);
        if (mc.player != null) send(mc, level);
        if (p != null) track(mc, level, p);
    }

    /**
     * Le suivi des entités, comme ses paquets : chaque entité du serveur dans les tronçons que tient le
     * client, sauf son joueur, y a sa copie faite par son type, même identifiant et même UUID ; position,
     * rotation, données synchronisées, nom et monture la suivent ; une copie part avec son entité, ou
     * hors de portée. Le client garde la position de la monture qu'il conduit.
     */
    private static void track(Minecraft mc, ServerLevel level, ServerPlayer player) {
        int cx = mc.player.getBlockX() >> 4;
        int cz = mc.player.getBlockZ() >> 4;
        Set<Integer> seen = new HashSet<>();
        for (Entity e : level.getAllEntities()) {
            int ex = e.getBlockX() >> 4;
            int ez = e.getBlockZ() >> 4;
            // Every entity within RADIUS chunks of the client's player gets a copy, and a changed
            // position is sent on the same tick; the game gives each entity type its own tracking
            // range and sends movement only every few ticks, by that type's update interval.
            if (e == player || Math.max(Math.abs(ex - cx), Math.abs(ez - cz)) > RADIUS || !mc.level.hasChunk(ex, ez)) continue;
            Tracked t = TRACKED.get(e.getId());
            if (t == null) {
                Entity copy = e.getType().create(mc.level, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                copy.snapTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                List<SynchedEntityData.DataValue<?>> data = e.getEntityData().getNonDefaultValues();
                if (data != null) copy.getEntityData().assignValues(data);
                mc.level.addEntity(copy);
                t = new Tracked(e, copy, e.position(), e.getYRot(), e.getXRot());
            } else {
                List<SynchedEntityData.DataValue<?>> data = e.getEntityData().packDirty();
                if (data != null) t.copy().getEntityData().assignValues(data);
                boolean moved = !e.position().equals(t.pos()) || e.getYRot() != t.yRot() || e.getXRot() != t.xRot();
                if (moved && !t.copy().isLocalInstanceAuthoritative()) {
                    t.copy().moveOrInterpolateTo(e.position(), e.getYRot(), e.getXRot());
                    t = new Tracked(e, t.copy(), e.position(), e.getYRot(), e.getXRot());
                }
            }
            t.copy().setYHeadRot(e.getYHeadRot());
            t.copy().setCustomName(e.getCustomName());
            TRACKED.put(e.getId(), t);
            seen.add(e.getId());
        }
        TRACKED.keySet().removeIf(id -> {
            if (seen.contains(id)) return false;
            mc.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
            return true;
        });
        for (Tracked t : TRACKED.values()) ride(t.copy(), t.server());
        ride(mc.player, player);
    }

    /** La copie monte la copie de la monture de son entité du serveur, ou descend si celle-ci ne monte rien de suivi. */
    private static void ride(Entity copy, Entity server) {
        Tracked v = server.getVehicle() == null ? null : TRACKED.get(server.getVehicle().getId());
        if (copy.getVehicle() == (v == null ? null : v.copy())) return;
        if (v == null) copy.stopRiding();
        else copy.startRiding(v.copy(), true, false);
    }

    /**
     * Le tick du client dans un monde : ses entités font leur tick ; la monture que conduit son joueur
     * envoie ensuite sa position et sa rotation à son entité du serveur, qui y replace le joueur.
     */
    static void tickClient(Minecraft mc) {
        mc.level.tickEntities();
        Entity v = mc.player.getVehicle();
        Tracked t = v == null ? null : TRACKED.get(v.getId());
        if (t == null || v.getControllingPassenger() != mc.player) return;
        t.server().snapTo(v.getX(), v.getY(), v.getZ(), v.getYRot(), v.getXRot());
        for (Entity p : t.server().getPassengers()) t.server().positionRider(p);
        TRACKED.put(v.getId(), new Tracked(t.server(), v, t.server().position(), v.getYRot(), v.getXRot()));
    }

    /**
     * Les ticks programmés échus (le bloc encore là reçoit son tick), puis, dans chaque section non
     * vide des tronçons chargés, randomTickSpeed positions au hasard : un bloc à ticks aléatoires y
     * reçoit randomTick.
     */
    private static void tickBlocks(ServerLevel level) {
        RandomSource r = level.getRandom();
        level.getBlockTicks().tick(level.getGameTime(), 65536, (pos, block) -> {
            BlockState s = level.getBlockState(pos);
            if (s.is(block)) s.tick(level, pos, r);
        });
        int speed = Integer.parseInt(rule("random_tick_speed", "3"));
        // Random ticks go to every loaded chunk, however far it lies from any player, including
        // chunks read from region files; the game gives them only to chunks within simulation
        // distance of a player.
        for (LevelChunk c : LOADED) {
            LevelChunkSection[] secs = c.getSections();
            for (int i = 0; i < secs.length; i++) {
                if (secs[i].hasOnlyAir()) continue;
                for (int n = 0; n < speed; n++) {
                    int x = r.nextInt(16), y = r.nextInt(16), z = r.nextInt(16);
                    BlockState s = secs[i].getBlockState(x, y, z);
                    // Only block states get random ticks here; the game also gives one to the
                    // fluid state at the chosen position when that fluid ticks randomly, lava for
                    // instance.
                    if (s.isRandomlyTicking()) s.randomTick(level, new BlockPos(c.getPos().getMinBlockX() + x,
                            (c.getSectionYFromSectionIndex(i) << 4) + y, c.getPos().getMinBlockZ() + z), r);
                }
            }
        }
    }

    /** Chaque entité non retirée qui ne monte rien d'autre fait son tick, puis ses passagers, replacés sur elle. */
    private static void tickEntities(ServerLevel level) {
        for (Entity e : level.getAllEntities()) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.tick();
            // Only direct passengers tick here, and the loop above skips every entity that rides
            // something, so a passenger's own passengers never tick; the game ticks the whole
            // stack of riders, each placed on its vehicle.
            for (Entity p : List.copyOf(e.getPassengers())) {
                p.tick();
                if (p.getVehicle() == e) e.positionRider(p);
            }
        }
    }

    /** Les tronçons du serveur autour du joueur, pas encore au client, y arrivent comme par le réseau, avec ChunkEvent.Load. */
    private static void send(Minecraft mc, ServerLevel level) {
        int cx = mc.player.getBlockX() >> 4;
        int cz = mc.player.getBlockZ() >> 4;
        for (int x = cx - RADIUS; x <= cx + RADIUS; x++) {
            for (int z = cz - RADIUS; z <= cz + RADIUS; z++) {
                if (!level.hasChunk(x, z) || mc.level.hasChunk(x, z)) continue;
                // Les sections mêmes du serveur : ses changements de blocs suivent, comme leurs paquets.
                LevelChunk c = mc.level.getChunk(x, z);
                System.arraycopy(level.getChunk(x, z).getSections(), 0, c.getSections(), 0, c.getSectionsCount());
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(c, mc.level));
            }
        }
    }

    /** Sans réseau : le message, écrit puis relu par son codec, va au gestionnaire du client, son travail au fil du client. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload) {
        StreamCodec c = codecs.get(payload.type());
        IPayloadHandler h = handlers.get(payload.type());
        if (c == null || h == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        c.encode(buf, payload);
        h.handle((CustomPacketPayload) c.decode(buf), new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, Minecraft.getInstance());
            }
        });
    }

    /** Le joueur du client reprend la position du joueur du serveur (ce que le réseau apporterait). */
    private static void follow(Minecraft mc, ServerPlayer p) {
        mc.player.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
    }

    /** Charge les blocs des régions du monde (region/*.mca, lus par Preview) dans ses tronçons, puis ChunkEvent.Load. */
    private static void load(ServerLevel level, Path dir) {
        Map<String, BlockState> states = new HashMap<>();
        Set<LevelChunk> chunks = new LinkedHashSet<>();
        try {
            Preview.forEachBlock(dir, (x, y, z, name) -> {
                LevelChunk c = level.getChunk(x >> 4, z >> 4);
                c.setBlockState(new BlockPos(x, y, z), states.computeIfAbsent(name,
                        n -> BuiltInRegistries.BLOCK.getValue(Identifier.parse(n)).defaultBlockState()));
                chunks.add(c);
            });
        } catch (IOException e) {
            throw new IllegalStateException("régions illisibles : " + dir, e);
        }
        LOADED.addAll(chunks);
        for (LevelChunk c : chunks) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(c, level));
    }

    /**
     * Bâtit par le générateur du monde les tronçons pas encore là autour du tronçon (cx, cz), y fait naître leurs
     * entités, puis charge les entités de bloc que le générateur leur a remises.
     */
    private static void build(ServerLevel level, int cx, int cz) {
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        for (int x = cx - RADIUS; x <= cx + RADIUS; x++) {
            for (int z = cz - RADIUS; z <= cz + RADIUS; z++) {
                if (level.hasChunk(x, z)) continue;
                LevelChunk c = level.getChunk(x, z);
                gen.createBiomes(null, null, null, c).join();
                gen.buildTerrain(c, null, null, null, null, null, null).join();
                gen.spawnOriginalMobs(new WorldGenRegion(level, null, null, c));
                c.runPostLoad();
                LOADED.add(c);
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(c, level));
            }
        }
    }

    /** La commande du jeu dont se servent les parcours du mod : {@code tp @s x y z [lacet tangage]}, ~ relatif (angles compris). */
    private static int tp(CommandSourceStack src, String[] a) {
        ServerPlayer p = src.getPlayer();
        // Only the executor itself (@s) with absolute or ~ coordinates is taken; the game's tp
        // also takes other targets, local ^ coordinates and a facing target, and a ^ value here
        // throws NumberFormatException from coord.
        if (p == null || a.length < 4 || !a[0].equals("@s")) {
            src.sendFailure(Component.literal("tp @s <x> <y> <z> [lacet tangage]"));
            return 0;
        }
        p.teleportTo(p.level(), coord(a[1], p.getX()), coord(a[2], p.getY()), coord(a[3], p.getZ()), Set.of(),
                (float) coord(a.length > 4 ? a[4] : "~", p.getYRot()), (float) coord(a.length > 5 ? a[5] : "~", p.getXRot()), true);
        return 1;
    }

    /**
     * Les autres commandes du jeu que le mod envoie : {@code gamemode <mode>}, {@code ride @s mount <cible>},
     * {@code ride @s dismount}, {@code gamerule <règle> <valeur>}, {@code kill <cible>},
     * {@code setblock <x> <y> <z> <état>} (~ relatif ; l'état lu comme ceux du générateur, {@code espace:bloc[propriété=valeur,…]}).
     */
    private static void commands(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> mode = Commands.literal("gamemode");
        for (GameType t : GameType.values()) mode.then(Commands.literal(t.name().toLowerCase(Locale.ROOT))
                .executes(c -> c.getSource().getPlayer().setGameMode(t) ? 1 : 0));
        d.register(mode);
        // Mounting goes straight to startRiding, with none of the checks of the game's ride
        // command (already riding, mounting a player, mounting itself or one of its own riders),
        // and ride here acts only on the executor.
        d.register(Commands.literal("ride").then(Commands.literal("@s")
                .then(Commands.literal("mount").then(Commands.argument("vehicle", StringArgumentType.word())
                        .executes(c -> c.getSource().getEntity().startRiding(
                                target(c.getSource(), StringArgumentType.getString(c, "vehicle")), true, true) ? 1 : 0)))
                .then(Commands.literal("dismount").executes(c -> {
                    c.getSource().getEntity().stopRiding();
                    return 1;
                }))));
        d.register(Commands.literal("gamerule").then(Commands.argument("rule", StringArgumentType.word())
                .then(Commands.argument("value", StringArgumentType.word()).executes(c -> {
                    // Any rule name and any value are stored as given; the game's gamerule rejects
                    // unknown rules and values of the wrong type.
                    RULES.put(key(StringArgumentType.getString(c, "rule")), StringArgumentType.getString(c, "value"));
                    return 1;
                }))));
        d.register(Commands.literal("setblock").then(Commands.argument("args", StringArgumentType.greedyString()).executes(c -> {
            String[] a = StringArgumentType.getString(c, "args").split(" ");
            Vec3 at = c.getSource().getPosition();
            if (a.length < 4) throw new CommandSyntaxException("setblock <x> <y> <z> <bloc>");
            // The block is always placed in replace mode; the game's setblock also takes block
            // entity data and a destroy or keep mode.
            return c.getSource().getLevel().setBlock(BlockPos.containing(coord(a[0], at.x), coord(a[1], at.y), coord(a[2], at.z)),
                    BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, a[3], false).blockState(), Block.UPDATE_ALL) ? 1 : 0;
        })));
        d.register(Commands.literal("kill").then(Commands.argument("targets", StringArgumentType.word()).executes(c -> {
            // The target is discarded, so it vanishes without dying or dropping anything; the
            // game's kill makes it die, and one selector there can name many targets at once.
            target(c.getSource(), StringArgumentType.getString(c, "targets")).discard();
            return 1;
        })));
    }

    /** La valeur de la règle posée par gamerule dans le monde ouvert (l'un ou l'autre nom), sinon {@code otherwise}. */
    static String rule(String name, String otherwise) {
        return RULES.getOrDefault(key(name), otherwise);
    }

    private static String key(String rule) {
        return rule.replace("_", "").toLowerCase(Locale.ROOT);
    }

    /** L'entité visée : son UUID, ou {@code @e[type=…,limit=1,sort=nearest]}, la plus proche de ce type. */
    private static Entity target(CommandSourceStack src, String t) throws CommandSyntaxException {
        // Only the type given right after @e[ is read; any other selector arguments such as limit,
        // sort or distance are ignored, and the nearest match is always the one taken.
        Matcher m = Pattern.compile("@e\\[type=([^,\\]]+).*").matcher(t);
        boolean type = m.matches();
        return src.getLevel().getAllEntities().stream()
                .filter(e -> type ? m.group(1).equals(String.valueOf(EntityType.getKey(e.getType()))) : e.getStringUUID().equals(t))
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(src.getPosition().x, src.getPosition().y, src.getPosition().z)))
                .orElseThrow(() -> new CommandSyntaxException("No entity was found"));
    }

    private static double coord(String s, double here) {
        return s.startsWith("~") ? here + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0) : Double.parseDouble(s);
    }

    /**
     * L'overworld écrit dans data/minecraft/world_gen_settings.dat : son générateur relu par le codec de son
     * type (registre des générateurs), son type de dimension pris aux packs de données ; null sans ce fichier
     * ou pour un générateur illisible.
     */
    private static LevelStem overworld(Path dir) {
        Path file = dir.resolve("data/minecraft/world_gen_settings.dat");
        if (!Files.isRegularFile(file)) return null;
        CompoundTag o = read(file).getCompoundOrEmpty("dimensions").getCompoundOrEmpty("minecraft:overworld");
        ChunkGenerator gen = ChunkGenerator.CODEC.parse(NbtOps.INSTANCE, o.get("generator")).result().orElse(null);
        if (gen == null) return null;
        ResourceKey<DimensionType> type = ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.parse(o.getStringOr("type", "")));
        return new LevelStem(new HolderLookup.Provider() { }.lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(type), gen);
    }

    /** Le spawn du level.dat ; (0,5 ; 64 ; 0,5) sans spawn écrit. */
    private static double[] spawn(Path dir) {
        CompoundTag d = read(dir.resolve("level.dat")).getCompoundOrEmpty("Data");
        if (d.get("SpawnX") == null) return new double[] { 0.5, 64, 0.5 };
        return new double[] { d.getIntOr("SpawnX", 0) + 0.5, d.getIntOr("SpawnY", 64), d.getIntOr("SpawnZ", 0) + 0.5 };
    }

    /** Un fichier NBT compressé du monde (NbtIo, comme le jeu). */
    private static CompoundTag read(Path file) {
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new IllegalStateException(file.getFileName() + " illisible : " + file, e);
        }
    }
}
