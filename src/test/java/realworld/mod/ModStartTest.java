package realworld.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Input;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import geodata.GeoDataServer;
import launcher.Launcher;
import realworld.earth.EarthEngine;
import realworld.gen.Settings;
import realworld.gen.WorldGenerator;
import realworld.live.NightLights;
import realworld.live.RoadTraffic;
import realworld.live.Vehicle;
import realworld.mod.block.StreetBlocks;
import realworld.mod.car.CarEntities;
import realworld.mod.car.CarEntity;
import realworld.mod.car.Gps;
import realworld.mod.live.CitySounds;
import realworld.mod.live.LiveVehicleEntity;
import realworld.tools.Preview;
import realworld.util.Tr;

/** Le mod tel que le lanceur le démarre, sur la doublure des géodonnées (village de Bachdorf, 50,0 N 10,5 E). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModStartTest {
    static GeoDataServer geo;
    static Minecraft mc;
    static Path game;

    @BeforeAll
    static void start() throws Exception {
        geo = GeoDataServer.start(Path.of(ModStartTest.class.getResource("/geodata").toURI()), 0);
        System.setProperty("realworldmc.http.base", geo.base());
        game = Files.createTempDirectory("jeu");
        mc = Launcher.start(game, true);
    }

    @AfterAll
    static void stop() {
        mc.stop();
        Launcher.tick();
        Tr.setLang("fr"); // la langue choisie au premier test vaut pour tout le processus
        System.clearProperty("realworldmc.http.base");
        geo.stop();
    }

    /** Appuie sur le bouton de l'écran ouvert qui porte ce libellé. */
    static void press(String label) {
        mc.gui.screen().children().stream()
                .filter(w -> w instanceof AbstractButton b && b.getMessage().getString().equals(label))
                .map(w -> (AbstractButton) w).findFirst().orElseThrow().onPress(null);
    }

    /** Sans langue choisie, l'écran des langues précède l'écran-titre Atlas, qui parle ensuite anglais. */
    @Test
    @Order(1)
    void titleScreenAfterTheLanguageChoice() throws Exception {
        assertInstanceOf(LanguageScreen.class, mc.gui.screen());
        press("English");
        assertInstanceOf(AtlasTitleScreen.class, mc.gui.screen());
        assertTrue(Files.readString(game.resolve("config/realworldmc.properties")).contains("langue=en"));
        assertEquals("Explore the Earth", Tr.t("Explorer la Terre"));
    }

    /** La zone choisie sur la carte est écrite dans le dossier saves, puis s'ouvre, le joueur à son spawn. */
    @Test
    @Order(2)
    void zoneWorldFromTheMap() throws Exception {
        press("Créer une zone sur la carte");
        MapScreen map = assertInstanceOf(MapScreen.class, mc.gui.screen());
        map.setSelection(50.0, 10.5, 50.0015, 10.502);
        MapScreen.STATE.worldName = "Bachdorf";
        MapScreen.STATE.detail = Settings.Detail.LOW;
        map.pressGenerate();
        GenerationScreen gen = assertInstanceOf(GenerationScreen.class, mc.gui.screen());
        assertTrue(Launcher.runUntil(() -> gen.isFinished() || gen.error() != null, 20_000));
        assertNull(gen.error());
        gen.play();
        Path dat = game.resolve("saves/Bachdorf/level.dat");
        Map<?, ?> data;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(dat)))) {
            data = (Map<?, ?>) Preview.readNbt(in).get("Data");
        }
        assertEquals(game.resolve("saves/Bachdorf"), mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT));
        assertNull(mc.gui.screen());
        assertTrue(mc.player != null && mc.level != null);
        assertEquals(data.get("SpawnX"), mc.player.getBlockX());
        assertEquals(data.get("SpawnZ"), mc.player.getBlockZ());
    }

    /** Un monde « Terre entière » créé par EarthStartScreen : blocs réels sous le joueur, client actif. */
    @Test
    @Order(3)
    void earthWorldFromTheMap() throws Exception {
        mc.gui.setScreen(new AtlasTitleScreen());
        press("Explorer la Terre");
        MapScreen map = assertInstanceOf(MapScreen.class, mc.gui.screen());
        map.setSelection(50.0015, 10.5, 50.0015, 10.5);
        MapScreen.STATE.worldName = "Terre";
        MapScreen.STATE.scale = 1.0;
        MapScreen.STATE.ortho = true;
        map.pressGenerate();
        MapScreen.STATE.ortho = false;   // l'écran de création l'a gardé
        assertInstanceOf(EarthStartScreen.class, mc.gui.screen());
        // Le monde de zone reste ouvert pendant la préparation : attendre que le monde Terre le remplace.
        assertTrue(Launcher.runUntil(() -> mc.player != null && mc.getSingleplayerServer().overworld()
                .getChunkSource().getGenerator() instanceof EarthChunkGenerator, 20_000));
        assertTrue(Launcher.runUntil(EarthClient::active, 100));
        ServerLevel level = mc.getSingleplayerServer().overworld();
        EarthChunkGenerator gen = (EarthChunkGenerator) level.getChunkSource().getGenerator();
        // Ce que le codec du générateur garde avec le monde : la version des tuiles de la préparation, l'option de la carte.
        java.lang.reflect.Field tiles = EarthChunkGenerator.class.getDeclaredField("tiles");
        java.lang.reflect.Field ortho = EarthChunkGenerator.class.getDeclaredField("ortho");
        tiles.setAccessible(true);
        ortho.setAccessible(true);
        assertFalse(((String) tiles.get(gen)).isEmpty());
        assertTrue(ortho.getBoolean(gen));
        WorldGenerator.Region r = gen.engine().regionAt(0, 0).join();
        // Le sol réel du bloc (0, 0), et le joueur posé dessus.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0);
        assertEquals(r.groundAt(0, 0), top, 1);
        assertEquals(top + 1, mc.player.getBlockY(), 1);
        for (int y = top - 3; y <= top; y++) {
            assertEquals(r.world().getState(0, y, 0), level.getBlockState(new BlockPos(0, y, 0)).toString());
        }
    }

    /** Ce que répondent les commandes tapées (réponses du serveur, sur la sortie standard). */
    static String say(String line, int ticks) throws InterruptedException {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, StandardCharsets.UTF_8));
        try {
            Launcher.chat(line);
            Launcher.runUntil(() -> false, ticks);
        } finally {
            System.setOut(out);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** /terre ici, /terre tp (le joueur finit à blockOf), /terre aller, et un argument refusé. */
    @Test
    @Order(4)
    void earthCommands() throws Exception {
        EarthEngine e = ((EarthChunkGenerator) mc.getSingleplayerServer().overworld().getChunkSource().getGenerator()).engine();
        String here = say("/terre ici", 2);
        assertTrue(here.contains("You are at 50,0014"), here);
        int[] b = e.blockOf(50.0005, 10.501);
        say("/terre tp 50.0005 10.501", 2);
        assertTrue(Launcher.runUntil(() -> mc.player.getBlockX() == b[0] && mc.player.getBlockZ() == b[1], 400));
        String bad = say("/terre tp 95 10", 2);
        assertTrue(bad.contains("85"), bad);
        assertEquals(b[0], mc.player.getBlockX());
        assertTrue(say("/terre aller Dorfweiher", 100).contains("Traveling to"));
        assertTrue(Launcher.runUntil(() -> mc.player.getBlockX() != b[0] || mc.player.getBlockZ() != b[1], 400));
    }

    /** Le menu pause du jeu, dans un monde Terre, est remplacé par celui de TrueEarth, qui montre la touche du voyage. */
    @Test
    @Order(5)
    void earthPauseMenu() throws Exception {
        assertTrue(Launcher.runUntil(EarthClient::active, 40));
        mc.gui.setScreen(new PauseScreen(true));
        assertInstanceOf(AtlasPauseScreen.class, mc.gui.screen());
        assertEquals("P", RealWorldClient.TRAVEL.getTranslatedKeyMessage().getString());
        mc.gui.setScreen(null);
    }

    /** /voiture pose une voiture devant le joueur, qui peut y monter. */
    @Test
    @Order(6)
    void carToBoard() throws Exception {
        say("/voiture rouge", 2);
        ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        CarEntity car = p.level().getEntitiesOfClass(CarEntity.class, p.getBoundingBox().inflate(8)).getFirst();
        car.interact(p, InteractionHand.MAIN_HAND, car.position());
        assertEquals(car, p.getVehicle());
    }

    /** Un interrupteur des réglages est enregistré dans config/realworldmc.properties. */
    @Test
    @Order(7)
    void settingsToggleIsSaved() throws Exception {
        mc.gui.setScreen(new SettingsScreen(null));
        press("Boussole et repères");
        assertTrue(Files.readString(game.resolve("config/realworldmc.properties")).contains("hud.boussole=false"));
    }

    /** L'écran de voyage : la recherche trouve le lieu, « Y aller » y emmène le joueur. */
    @Test
    @Order(8)
    void travelScreenSearchAndGo() throws Exception {
        TravelScreen t = new TravelScreen(null);
        mc.gui.setScreen(t);
        t.setQuery("Dorfweiher");
        // « Y aller » ne part qu'une fois la recherche revenue ; l'écran se ferme alors.
        assertTrue(Launcher.runUntil(() -> {
            if (mc.gui.screen() == t) press("Y aller");
            return mc.gui.screen() != t;
        }, 400));
        RwConfig.Place p = RwConfig.RECENTS.getFirst();
        assertEquals("Dorfweiher", p.name());
        EarthEngine e = ((EarthChunkGenerator) mc.getSingleplayerServer().overworld().getChunkSource().getGenerator()).engine();
        int[] b = e.blockOf(p.lat(), p.lon());
        assertTrue(Launcher.runUntil(() -> mc.player.getBlockX() == b[0] && mc.player.getBlockZ() == b[1], 400));
    }

    /** /transports et /train répondent d'après le LiveService du monde Terre (pas de train dans les données). */
    @Test
    @Order(9)
    void liveCommands() throws Exception {
        assertTrue(say("/transports", 2).contains("Around you: 0 train cars"));
        // Tant que les horaires se chargent, /train demande de réessayer.
        String train = "";
        for (int i = 0; i < 30 && !train.contains("No trains running at the moment."); i++) train = say("/train", 20);
        assertTrue(train.contains("No trains running at the moment."), train);
    }

    /** Un lieu notable atteint (la chapelle des données) entre au carnet, qui en montre la carte. */
    @Test
    @Order(10)
    void notebookListsADiscoveredPlace() throws Exception {
        say("/terre tp 50.0003 10.5003", 2);
        // Géocodage inverse hors du fil du jeu, au plus toutes les 4 s.
        assertTrue(Launcher.runUntil(() -> RwConfig.DISCOVERED.stream()
                .anyMatch(p -> p.name().equals("Dorfkapelle")), 3000));
        mc.gui.setScreen(new NotebookScreen(null));
        press("Y retourner");
    }

    /** Dans un monde Terre, une apparition naturelle est annulée ; une apparition commandée passe. */
    @Test
    @Order(11)
    @SuppressWarnings({"unchecked", "rawtypes"})
    void noNaturalSpawnInAnEarthWorld() {
        ServerLevel level = mc.getSingleplayerServer().overworld();
        Mob cow = new PathfinderMob((EntityType) EntityTypes.COW, level) { };
        FinalizeSpawnEvent natural = new FinalizeSpawnEvent(cow, level, EntitySpawnReason.NATURAL);
        FinalizeSpawnEvent command = new FinalizeSpawnEvent(cow, level, EntitySpawnReason.COMMAND);
        NeoForge.EVENT_BUS.post(natural);
        NeoForge.EVENT_BUS.post(command);
        assertTrue(natural.isSpawnCancelled());
        assertFalse(command.isSpawnCancelled());
    }

    /** Une voiture du direct que LiveWorld pose à une centaine de blocs du joueur est au serveur, et sa copie au client. */
    @Test
    @Order(12)
    void liveCarPlacedAwayFromThePlayerShowsOnTheClient() throws Exception {
        ServerLevel level = mc.getSingleplayerServer().overworld();
        int hour = RoadTraffic.forcedHour;
        RoadTraffic.forcedHour = 8; // heure de pointe : des voitures sur la route principale, dans les tronçons chargés
        try {
            assertTrue(Launcher.runUntil(() -> level.getAllEntities().stream().anyMatch(e -> e instanceof LiveVehicleEntity v
                    && v.kind() == Vehicle.Kind.CAR && v.distanceTo(mc.player) > 40
                    && mc.level.getAllEntities().stream().anyMatch(c -> c instanceof LiveVehicleEntity && c.getUUID().equals(v.getUUID())
                            && c.getId() == v.getId() && Math.hypot(c.getX() - v.getX(), c.getZ() - v.getZ()) < 8)), 2000));
        } finally {
            RoadTraffic.forcedHour = hour;
        }
    }

    /** « Vidéo » du rail des réglages ouvre la page du jeu, dont « Done » ramène aux réglages. */
    @Test
    @Order(13)
    void videoPageDoneReturnsToTheSettings() {
        SettingsScreen s = new SettingsScreen(null);
        mc.gui.setScreen(s);
        press("Vidéo");
        press("Done");
        assertSame(s, mc.gui.screen());
    }

    /** Le monde « Terre », quitté puis rouvert depuis la liste des mondes, retrouve son générateur relu du disque. */
    @Test
    @Order(50)
    void earthWorldReopenedFromTheList() throws Exception {
        if (mc.player != null) mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE); // « Sauvegarder et quitter »
        mc.gui.setScreen(new WorldsScreen(new AtlasTitleScreen()));
        assertTrue(Launcher.runUntil(() -> mc.gui.screen().children().stream()
                .anyMatch(w -> w instanceof AbstractButton b && b.getMessage().getString().equals("Terre")), 100));
        press("Terre");
        press("Jouer");
        assertTrue(Launcher.runUntil(EarthClient::active, 200));
        ServerLevel level = mc.getSingleplayerServer().overworld();
        assertTrue(EarthChunkGenerator.isEarthHeight(level));
        EarthChunkGenerator gen = (EarthChunkGenerator) level.getChunkSource().getGenerator();
        assertEquals(50.0015, gen.originLat());
        assertEquals(10.5, gen.originLon());
        assertEquals(1.0, gen.scale());
        String here = say("/terre ici", 2);
        assertTrue(here.contains("You are at 50,0014"), here);
    }

    /** La ligne qu'écrit l'afficheur de la gare de Villebourg pour le train de l'horaire SNCF du jour (sncfTimetable). */
    static String departure;

    /**
     * L'horaire SNCF du jour (GTFS), servi par la doublure : le TER 86020 part de la gare de Villebourg dans un
     * quart d'heure pour Norville, 5 km au nord ; le TER 86022, parti de Norville, roule vers Villebourg-Centre.
     * Rend la ligne du départ de Villebourg (heure de Paris, terminus).
     */
    static String sncfTimetable() throws Exception {
        ZoneId paris = ZoneId.of("Europe/Paris");
        ZonedDateTime now = ZonedDateTime.now(paris);
        long midnight = now.toLocalDate().atStartOfDay(paris).toEpochSecond();
        long dep = now.toEpochSecond() + 900 - midnight, run = Math.max(0, dep - 960);
        Map<String, String> files = Map.of(
                "calendar_dates.txt", "service_id,date,exception_type\nS1," + now.toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE) + ",1\n",
                "routes.txt", "route_id,agency_id,route_short_name,route_long_name,route_desc,route_type\nR1,SNCF,,,,2\n",
                "trips.txt", "route_id,service_id,trip_id,trip_headsign\nR1,S1,T1,86020\nR1,S1,T2,86022\n",
                "stops.txt", "stop_id,stop_name,stop_desc,stop_lat,stop_lon\nStopPoint:OCETrain TER-1,Villebourg,,47.0004,2.5005\n"
                        + "StopPoint:OCETrain TER-2,Norville,,47.05,2.5\n"
                        + "StopPoint:OCETrain TER-3,Villebourg-Centre,,47.003,2.51\n",
                "stop_times.txt", "trip_id,arrival_time,departure_time,stop_id,stop_sequence\n"
                        + "T1," + hms(dep) + "," + hms(dep) + ",StopPoint:OCETrain TER-1,1\n"
                        + "T1," + hms(dep + 600) + "," + hms(dep + 600) + ",StopPoint:OCETrain TER-2,2\n"
                        + "T2," + hms(run) + "," + hms(run) + ",StopPoint:OCETrain TER-2,1\n"
                        + "T2," + hms(dep + 600) + "," + hms(dep + 600) + ",StopPoint:OCETrain TER-3,2\n");
        Path zip = Path.of(ModStartTest.class.getResource("/geodata").toURI())
                .resolve("eu.ftp.opendatasoft.com/sncf/plandata/Export_OpenData_SNCF_GTFS_NewTripId.zip");
        Files.createDirectories(zip.getParent());
        zip.toFile().deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (var e : files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return DateTimeFormatter.ofPattern("HH:mm").withZone(paris).format(Instant.ofEpochSecond(midnight + dep)) + " Norville";
    }

    /** Une heure du GTFS, comptée depuis minuit (H:MM:SS ; 24 h et plus pour le lendemain). */
    static String hms(long s) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** Le monde Terre « Villebourg » (détail moyen, donc mobilier de rue) sur le village français des données de test. */
    static EarthChunkGenerator villebourg() throws Exception {
        if (mc.getSingleplayerServer() == null || !(mc.getSingleplayerServer().overworld().getChunkSource().getGenerator()
                instanceof EarthChunkGenerator g && g.originLat() == 47.0)) {
            departure = sncfTimetable(); // avant le monde : son service lit l'horaire dès que le joueur est en France
            mc.gui.setScreen(new EarthStartScreen(new AtlasTitleScreen(), "Villebourg", 47.0, 2.5, 1.0, Settings.Detail.MEDIUM));
            assertTrue(Launcher.runUntil(() -> mc.player != null && mc.getSingleplayerServer().overworld().getChunkSource()
                    .getGenerator() instanceof EarthChunkGenerator g && g.originLat() == 47.0, 20_000));
        }
        return (EarthChunkGenerator) mc.getSingleplayerServer().overworld().getChunkSource().getGenerator();
    }

    /** Le premier bloc de l'état donné (début de son nom) dans le rectangle, dans les 6 blocs sous le haut de chaque colonne. */
    static BlockPos find(ServerLevel level, int x0, int z0, int x1, int z1, String state) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                for (int y = top - 6; y <= top; y++) {
                    if (level.getBlockState(new BlockPos(x, y, z)).toString().startsWith(state)) return new BlockPos(x, y, z);
                }
            }
        }
        return null;
    }

    /** Le texte de la face avant d'un panneau, ligne par ligne. */
    static List<String> lines(SignBlockEntity sign) {
        return sign.getText(SignTextSlot.FRONT).getMessages(false).stream().map(Component::getString).toList();
    }

    /** Une plaque que le générateur pose le long de la rue de la Gare a son entité de panneau, au nom de la rue. */
    @Test
    @Order(60)
    void streetPlateCarriesItsStreetName() throws Exception {
        villebourg();
        ServerLevel level = mc.getSingleplayerServer().overworld();
        // La rue suit le parallèle 47 N (z = 0) ; ses plaques sont au bord de la chaussée.
        BlockPos plate = find(level, -40, -8, 40, 8, "minecraft:dark_oak_sign");
        assertNotNull(plate);
        SignBlockEntity sign = assertInstanceOf(SignBlockEntity.class, level.getBlockEntity(plate));
        assertEquals("Rue de la Gare", String.join(" ", lines(sign)).trim());
    }

    /** À son tick, l'afficheur posé devant la gare de Villebourg écrit sur son panneau l'en-tête et le train qui va partir. */
    @Test
    @Order(61)
    void departureBoardWritesTheNextTrainOnItsSign() throws Exception {
        int[] b = villebourg().engine().blockOf(47.0004, 2.5005);
        ServerLevel level = mc.getSingleplayerServer().overworld();
        say("/tp @s " + b[0] + " " + level.getHeight(Heightmap.Types.MOTION_BLOCKING, b[0], b[1]) + " " + b[1], 1);
        assertTrue(Launcher.runUntil(() -> level.hasChunk(b[0] >> 4, b[1] >> 4), 20));
        BlockPos board = find(level, b[0] - 45, b[1] - 45, b[0] + 45, b[1] + 45, "realworldmc:afficheur");
        assertNotNull(board);
        // Son premier tick aléatoire lance son cycle ; l'horaire se charge hors du fil du jeu, et l'afficheur
        // réessaie à son tick programmé, 400 ticks plus tard.
        Block display = level.getBlockState(board).getBlock();
        randomTickSpeed(1024);
        boolean started = Launcher.runUntil(() -> level.getBlockTicks().hasScheduledTick(board, display), 200);
        randomTickSpeed(3);
        assertTrue(started);
        assertTrue(Launcher.runUntil(() -> level.getBlockEntity(board.above()) instanceof SignBlockEntity s
                && lines(s).get(1).equals(departure), 1300));
        assertEquals(Tr.t("DÉPARTS"), lines((SignBlockEntity) level.getBlockEntity(board.above())).get(0));
    }

    /** Sous la station Villebourg-Centre (ligne de métro en tunnel des données), le parcours Terre trouve son quai sous l'air du tunnel. */
    @Test
    @Order(62)
    void metroPlatformFoundUnderTheStation() throws Exception {
        int[] b = villebourg().engine().blockOf(47.003, 2.51);
        say("/terre tp 47.003 2.51", 2);
        assertTrue(Launcher.runUntil(() -> mc.player.getBlockX() == b[0] && mc.player.getBlockZ() == b[1], 400));
        Launcher.tick(); // les tronçons autour du joueur arrivent au client
        assertTrue(AutoTest.metroStop(mc, Blocks.POLISHED_ANDESITE, "quai"));
    }

    /** Le train attendu (/train) qui ne circule plus, ici les trains coupés, annule le rendez-vous en gare. */
    @Test
    @Order(63)
    void awaitedTrainThatNoLongerRunsCancelsTheMeeting() throws Exception {
        villebourg();
        say("/terre tp 47.003 2.51", 40);
        String took = "";
        for (int i = 0; i < 30 && !took.contains("Go to Villebourg-Centre station"); i++) took = say("/train 86022", 20);
        assertTrue(took.contains("Go to Villebourg-Centre station"), took);
        RwConfig.set(RwConfig.Key.LIVE_TRAINS, false);
        try {
            String said = say("", 40);
            assertTrue(said.contains("Train 86022 is no longer running."), said);
        } finally {
            RwConfig.set(RwConfig.Key.LIVE_TRAINS, true);
        }
    }

    /** La dernière image a dessiné une tuile de carte inscrite au TextureManager, peinte d'après les données (pas d'un seul ton). */
    static boolean drewAMapTile() {
        return Launcher.drawn().stream().map(mc.getTextureManager()::getTexture).anyMatch(t -> {
            if (!(t instanceof DynamicTexture d)) return false;
            NativeImage img = d.getPixels();
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) if (img.getPixel(x, y) != img.getPixel(0, 0)) return true;
            return false;
        });
    }

    /** La carte de création, dessinée à chaque image, demande ses tuiles à la doublure et en inscrit les textures. */
    @Test
    @Order(20)
    void creationMapDrawsItsTiles() throws Exception {
        mc.gui.setScreen(new MapScreen(null)); // un écran ouvert : pas de couches de l'interface, seule la carte
        assertTrue(Launcher.runUntil(ModStartTest::drewAMapTile, 2000));
        mc.gui.setScreen(null);
    }

    /** Dans un monde Terre sans écran, la mini-carte de l'affichage tête haute dessine ses tuiles. */
    @Test
    @Order(21)
    void hudMinimapDrawsItsTiles() throws Exception {
        assertTrue(Launcher.runUntil(ModStartTest::drewAMapTile, 2000));
    }

    /** Sur la carte de zone, glisser du bouton gauche déplace la vue ; le clic droit glissé trace la zone, comme le dit l'aide. */
    @Test
    @Order(22)
    void leftDragPansAndRightDragSelectsOnTheMap() {
        MapScreen.STATE.earth = false;
        MapScreen map = new MapScreen(null);
        mc.gui.setScreen(map);
        double lon = MapScreen.STATE.lon;
        MouseButtonInfo left = new MouseButtonInfo(0, 0), right = new MouseButtonInfo(1, 0);
        map.mouseClicked(new MouseButtonEvent(20, 20, left), false);
        map.mouseDragged(new MouseButtonEvent(40, 20, left), 20, 0);
        map.mouseReleased(new MouseButtonEvent(40, 20, left));
        assertTrue(MapScreen.STATE.lon < lon);
        map.mouseClicked(new MouseButtonEvent(20, 20, right), false);
        map.mouseDragged(new MouseButtonEvent(60, 50, right), 40, 30);
        map.mouseReleased(new MouseButtonEvent(60, 50, right));
        assertNotNull(MapScreen.STATE.selection);
        mc.gui.setScreen(null);
    }

    /** ride @s dismount fait descendre le joueur ; ride @s mount le met dans la voiture que /voiture vient de poser. */
    @Test
    @Order(40)
    void rideMountsTheCar() throws Exception {
        ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        say("/ride @s dismount", 2);
        assertNull(p.getVehicle());
        say("/voiture rouge", 2);
        CarEntity car = p.level().getEntitiesOfClass(CarEntity.class, p.getBoundingBox().inflate(8)).getLast();
        say("/ride @s mount @e[type=realworldmc:car,limit=1,sort=nearest]", 2);
        assertEquals(car, p.getVehicle());
    }

    /** Au volant dans le monde Terre, la destination posée, le GPS calcule sa route (sur le Lindenweg des données). */
    @Test
    @Order(41)
    void drivingWithATargetComputesAGpsRoute() throws Exception {
        say("/terre tp 50.0008 10.5003", 2);
        say("/voiture rouge", 2);
        say("/ride @s mount @e[type=realworldmc:car,limit=1,sort=nearest]", 2);
        int before = Gps.routes;
        EarthClient.target = new RwConfig.Place("Lindenweg", "", 50.0007808, 10.502);
        mc.player.input.keyPresses = new Input(true, false, false, false, false, false, false);
        try {
            assertTrue(Launcher.runUntil(() -> Gps.routes > before, 400));
        } finally {
            mc.player.input.keyPresses = Input.EMPTY;
            EarthClient.target = null;
        }
    }

    /** « Sauvegarder et quitter » : le serveur s'arrête (EarthUpkeep écrit sa liste de rattrapage), puis l'écran-titre. */
    @Test
    @Order(44)
    void saveAndQuitEndsOnTheTitleScreen() throws Exception {
        Path list = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).resolve("data/realworldmc_rattrapage.txt");
        Files.deleteIfExists(list);
        mc.gui.setScreen(new PauseScreen(true));
        press("Sauvegarder et quitter");
        assertTrue(Files.exists(list));
        assertNull(mc.getSingleplayerServer());
        assertNull(mc.player);
        assertInstanceOf(AtlasTitleScreen.class, mc.gui.screen());
    }

    /** Le monde de zone ouvert depuis la liste des mondes (« Jouer ») a ses blocs, lus sur le disque, sous le joueur. */
    @Test
    @Order(45)
    void zoneWorldFromTheWorldsList() throws Exception {
        press("Solo");
        Launcher.tick(); // la liste se charge au tick suivant
        press("Bachdorf");
        press("Jouer");
        ServerLevel level = mc.getSingleplayerServer().overworld();
        assertEquals(game.resolve("saves/Bachdorf"), mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT));
        assertFalse(level.getBlockState(new BlockPos(mc.player.getBlockX(), mc.player.getBlockY() - 1, mc.player.getBlockZ())).isAir());
    }

    /**
     * Dans le monde de zone, /voiture puis ride @s mount : le joueur du client monte la copie de la voiture ;
     * en avant, elle roule sur le client, et la voiture du serveur et son joueur la suivent.
     */
    @Test
    @Order(46)
    void carDrivesOnTheClientAndTheServerFollows() throws Exception {
        say("/voiture rouge", 2);
        say("/ride @s mount @e[type=realworldmc:car,limit=1,sort=nearest]", 2);
        ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        CarEntity car = assertInstanceOf(CarEntity.class, mc.player.getVehicle());
        assertEquals(p.getVehicle().getUUID(), car.getUUID());
        assertTrue(mc.level.getAllEntities().contains(car));
        double x = car.getX();
        double z = car.getZ();
        mc.player.input.keyPresses = new Input(true, false, false, false, false, false, false);
        try {
            Launcher.runUntil(() -> false, 100);
        } finally {
            mc.player.input.keyPresses = Input.EMPTY;
        }
        assertTrue(Math.hypot(car.getX() - x, car.getZ() - z) > 10);
        assertEquals(car.getX(), p.getVehicle().getX(), 1e-6);
        assertEquals(car.getZ(), p.getVehicle().getZ(), 1e-6);
        assertEquals(car.getX(), p.getX(), 2);
        assertEquals(car.getX(), mc.player.getX(), 2);
        say("/ride @s dismount", 2);
        assertNull(mc.player.getVehicle());
    }

    /** L'état par défaut d'un bloc du mod. */
    static BlockState modBlock(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("realworldmc", id)).defaultBlockState();
    }

    /** La règle randomTickSpeed du monde ouvert, posée par la commande du jeu au début du tick suivant. */
    static void randomTickSpeed(int n) throws InterruptedException {
        say("/gamerule randomTickSpeed " + n, 0);
    }

    /** Une vitrine posée à l'envers de l'horaire des magasins du lieu s'y remet à ses ticks aléatoires. */
    @Test
    @Order(30)
    void shopWindowFollowsItsHoursOnRandomTicks() throws Exception {
        ServerLevel level = mc.getSingleplayerServer().overworld();
        BlockPos pos = mc.player.blockPosition().above(3);
        double[] ll = ((EarthChunkGenerator) level.getChunkSource().getGenerator()).engine().latLon(pos.getX() + 0.5, pos.getZ() + 0.5);
        boolean open = NightLights.shopOpen(0, 0, ll[0], ll[1], System.currentTimeMillis());
        level.setBlock(pos, modBlock("vitrine").setValue(StreetBlocks.OPEN, !open), Block.UPDATE_ALL);
        randomTickSpeed(1024);
        boolean done = Launcher.runUntil(() -> level.getBlockState(pos).getValue(StreetBlocks.OPEN) == open, 200);
        randomTickSpeed(3);
        assertTrue(done);
    }

    /** Un afficheur se met à jour à son premier tick aléatoire, puis à son tick programmé, 400 ticks plus tard. */
    @Test
    @Order(31)
    void displayUpdatesOnItsScheduledTick() throws Exception {
        ServerLevel level = mc.getSingleplayerServer().overworld();
        level.setBlock(mc.player.blockPosition().above(4), modBlock("afficheur"), Block.UPDATE_ALL);
        int before = StreetBlocks.Display.ticks;
        randomTickSpeed(1024);
        boolean first = Launcher.runUntil(() -> StreetBlocks.Display.ticks == before + 1, 200);
        randomTickSpeed(3);
        assertTrue(first);
        long at = level.getGameTime();
        assertTrue(Launcher.runUntil(() -> StreetBlocks.Display.ticks == before + 2, 450));
        assertEquals(at + 400, level.getGameTime());
    }

    /** Une voiture lâchée au-dessus du sol y tombe, par son propre tick. */
    @Test
    @Order(32)
    void carFallsToTheGroundOnItsTicks() throws Exception {
        ServerLevel level = mc.getSingleplayerServer().overworld();
        CarEntity car = CarEntities.CAR.get().create(level, EntitySpawnReason.COMMAND);
        car.snapTo(mc.player.getX(), mc.player.getY() + 6, mc.player.getZ(), 0, 0);
        level.addFreshEntity(car);
        assertTrue(Launcher.runUntil(car::onGround, 100));
        assertTrue(car.getY() < mc.player.getY() + 6);
    }

    /** Dans un monde Terre, NoCreatures garde dehors une sorcière fraîchement apparue. */
    @Test
    @Order(33)
    @SuppressWarnings({"unchecked", "rawtypes"})
    void freshWitchKeptOutOfAnEarthWorld() {
        ServerLevel level = mc.getSingleplayerServer().overworld();
        Mob witch = new PathfinderMob((EntityType) EntityTypes.WITCH, level) { };
        assertFalse(level.addFreshEntity(witch));
        assertFalse(level.getAllEntities().contains(witch));
    }

    /** Une fontaine d'un tronçon bâti loin du joueur entre dans l'index de CitySounds quand ce tronçon arrive au client. */
    @Test
    @Order(34)
    void citySoundsIndexesAFountainOfAChunkReachingTheClient() throws Exception {
        ServerLevel level = mc.getSingleplayerServer().overworld();
        int dx = 13; // au-delà de la distance de rendu : le premier tronçon à l'est que le client n'a pas encore
        while (mc.level.hasChunk((mc.player.getBlockX() >> 4) + dx, mc.player.getBlockZ() >> 4)) dx++;
        ChunkPos far = new ChunkPos((mc.player.getBlockX() >> 4) + dx, mc.player.getBlockZ() >> 4);
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, far, 1);
        assertTrue(Launcher.runUntil(() -> level.hasChunk(far.x(), far.z()), 5));
        int x = far.getMinBlockX() + 8;
        int z = far.getMinBlockZ() + 8;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        level.setBlock(new BlockPos(x, y, z), modBlock("fontaine"), Block.UPDATE_ALL);
        int known = CitySounds.fountainCount();
        say("/tp @s " + x + " " + (y + 1) + " " + (z + 2), 1);
        assertTrue(Launcher.runUntil(() -> CitySounds.fountainCount() == known + 1, 20));
    }

    /** Le champ de texte de l'écran ouvert qui porte ce libellé. */
    static EditBox box(String label) {
        return (EditBox) mc.gui.screen().children().stream()
                .filter(w -> w instanceof EditBox e && e.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /** Premier « Multijoueur » : l'avertissement du jeu ; « Proceed », case cochée, mène à son écran multijoueur, et le suivant à ServersScreen. */
    @Test
    @Order(80)
    void multiplayerWarningNotShownAgainOnceTicked() throws Exception {
        mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE); // l'écran-titre
        press("Multijoueur");
        assertInstanceOf(SafetyScreen.class, mc.gui.screen());
        press("Do not show this screen again");
        press("Proceed");
        assertInstanceOf(JoinMultiplayerScreen.class, mc.gui.screen());
        press("Back");
        press("Multijoueur");
        assertInstanceOf(ServersScreen.class, mc.gui.screen());
    }

    /** « Ajouter un serveur » : l'écran du jeu remplit l'entrée, écrite dans servers.dat, qu'une nouvelle ServerList relit. */
    @Test
    @Order(81)
    void addedServerIsReadBackFromServersDat() throws Exception {
        press("Ajouter un serveur");
        box("Server Name").setValue("Chez moi");
        box("Server Address").setValue("127.0.0.1:25599");
        press("Done");
        assertInstanceOf(ServersScreen.class, mc.gui.screen());
        ServerList read = new ServerList(mc);
        read.load();
        assertEquals("Chez moi", read.get(read.size() - 1).name);
        assertEquals("127.0.0.1:25599", read.get(read.size() - 1).ip);
    }

    /** Un serveur listé où rien n'écoute s'affiche « Hors ligne ». */
    @Test
    @Order(82)
    void serverWithNothingListeningShowsOffline() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort(); // libre une fois fermé
        }
        press("Ajouter un serveur");
        box("Server Address").setValue("127.0.0.1:" + port);
        press("Done");
        ServersScreen screen = assertInstanceOf(ServersScreen.class, mc.gui.screen());
        Field servers = ServersScreen.class.getDeclaredField("servers");
        Method status = ServersScreen.class.getDeclaredMethod("status", ServerData.class);
        servers.setAccessible(true);
        status.setAccessible(true);
        ServerList list = (ServerList) servers.get(screen);
        ServerData d = list.get(list.size() - 1);
        assertTrue(Launcher.runUntil(() -> d.state() == ServerData.State.UNREACHABLE, 100));
        assertEquals("Hors ligne", status.invoke(null, d));
    }

    /** « Modifier » sur un monde : le nom enregistré par l'écran du jeu remplace l'ancien dans la liste des mondes. */
    @Test
    @Order(83)
    void worldRenamedFromTheWorldsList() throws Exception {
        mc.gui.setScreen(new WorldsScreen(new AtlasTitleScreen()));
        Launcher.tick(); // la liste se charge au tick suivant
        press("Bachdorf");
        press("Modifier");
        box("World Name").setValue("Mon village");
        press("Save");
        assertTrue(Launcher.runUntil(() -> mc.gui.screen() instanceof WorldsScreen && mc.gui.screen().children().stream()
                .anyMatch(w -> w instanceof AbstractButton b && b.getMessage().getString().equals("Mon village")), 20));
    }

    /** « Monde classique » ouvre la création de monde du jeu, dont « Cancel » ramène à la liste des mondes. */
    @Test
    @Order(84)
    void vanillaWorldCreationCancelledBackToTheWorldsList() throws Exception {
        WorldsScreen worlds = assertInstanceOf(WorldsScreen.class, mc.gui.screen());
        press("Monde classique");
        assertInstanceOf(CreateWorldScreen.class, mc.gui.screen());
        press("Cancel");
        assertEquals(worlds, mc.gui.screen());
    }
}
