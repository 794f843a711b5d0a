/*
 * Runs LiveService against a local GeoDataServer fed from the test resources plus a generated GTFS
 * timetable, and checks snapshots, train lists, holds, departures and ships. start copies the
 * resources, writes the timetable, points HTTP at the stub through a system property, forces rush
 * hour, then builds one EarthEngine and one LiveService with most feeds on and a single player at
 * the origin; stop undoes this in reverse. Sources load on background threads, so tests poll
 * through until rather than trusting the first snapshot. All tests share svc, and a test that
 * flips a flag restores it in a finally block.
 */
package realworld.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import geodata.GeoDataServer;
import realworld.earth.EarthEngine;
import realworld.gen.Settings;
import realworld.gen.WorldGenerator;
import realworld.geo.Projection;

/**
 * Le monde vivant par LiveService, comme le jeu s'en sert, sur la doublure locale des serveurs
 * (stubs/geodata) : un joueur en (49 N, 1 E), trois trains d'un GTFS écrit pour aujourd'hui entre
 * les gares A, B, C et D du parallèle 49 N et un quatrième entre E et F, 1 km au nord, un avion
 * (src/test/resources/live, réponse OpenSky), deux routes, un bout de voie ferrée entre E et F et
 * un canal (tuiles vectorielles), deux navires (ais.json) ; le catalogue des bus manque (404).
 */
class LiveServiceTest {
    static {
        // Le cache disque de Http se fixe sous user.home au chargement de la classe : un dossier neuf.
        try {
            System.setProperty("user.home", Files.createTempDirectory("realworldmc-home").toString());
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so a failure to create the
            // directory aborts class loading wrapped in UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    private static final double LAT = 49.0;
    /** Longitudes des gares A, B, C, D. */
    private static final double[] LON = {0.99, 1.01, 1.03, 1.07};
    /**
     * Today's noon in the Paris zone as epoch milliseconds; the calendar written by writeGtfs
     * lists only today, so every snapshot clock must fall on today for the trips to run.
     */
    private static final long NOON = LocalDate.now(PARIS).atTime(12, 0).atZone(PARIS).toInstant().toEpochMilli();
    /**
     * Read at class initialisation, before start sets 8, so stop can restore the previous value.
     */
    private static final int HOUR = RoadTraffic.forcedHour;

    private static GeoDataServer server;
    private static EarthEngine engine;
    private static LiveService svc;

    @BeforeAll
    static void start() throws Exception {
        // A fresh copy of the resources, so writing the timetable zip never touches the resource
        // tree.
        Path data = Files.createTempDirectory("realworldmc-live");
        Path src = Path.of(LiveServiceTest.class.getResource("/live").toURI());
        try (var all = Files.walk(src)) {
            for (Path f : all.filter(Files::isRegularFile).toList()) {
                // Resolving the relative path as a string, not as a Path, keeps this working when
                // the resource path belongs to another file system, such as inside a jar.
                Path to = data.resolve(src.relativize(f).toString());
                Files.createDirectories(to.getParent());
                Files.copy(f, to);
            }
        }
        // The zip goes into the copied data tree so the stub serves it with the other resources.
        writeGtfs(data.resolve("eu.ftp.opendatasoft.com/sncf/plandata/Export_OpenData_SNCF_GTFS_NewTripId.zip"));
        // Port 0 takes any free port; base() then gives the address to publish.
        server = GeoDataServer.start(data, 0);
        // Set after the server starts, because only then is its base known, and before the
        // LiveService is built.
        System.setProperty("realworldmc.http.base", server.base());
        RoadTraffic.forcedHour = 8;                        // heure de pointe : des voitures à coup sûr
        engine = new EarthEngine(LAT, 1.0, 1.0, Settings.Detail.LOW, null);
        svc = new LiveService(engine);
        // The chained assignment turns six feeds on together; ships stay off and are switched on
        // per test.
        svc.trains = svc.buses = svc.planes = svc.cars = svc.signals = svc.peds = true;
        // One player at block (0, 0, 0), which the class comment places at 49 N, 1 E.
        svc.setPlayers(List.of(new double[]{0, 0, 0}));
    }

    @AfterAll
    static void stop() {
        // Shutdown runs from the service down to the server it reads from.
        svc.shutdown();
        engine.shutdown();
        server.stop();
        System.clearProperty("realworldmc.http.base");
        RoadTraffic.forcedHour = HOUR;
    }

    /** TER 86012 A→B→C, TGV 6102 C→D, TER 86014 A→B→C→D, à quelques minutes de midi ; TER 86016 E→F à 14 h 01. */
    private static void writeGtfs(Path zip) throws IOException {
        // Each of A to D gets two stop ids, a TER one and a TGV one, with the same coordinates, so
        // both kinds of trip stop at the same four stations.
        StringBuilder stops = new StringBuilder("stop_id,stop_name,stop_desc,stop_lat,stop_lon\n");
        for (int i = 0; i < 4; i++) {
            // For i = 1 this gives ",Gare B,,49.0,1.01\n", appended after each of the two ids.
            String at = ",Gare " + "ABCD".charAt(i) + ",," + LAT + "," + LON[i] + "\n";
            stops.append("StopPoint:OCETrain TER-").append(i).append(at).append("StopPoint:OCETGV INOUI-").append(i).append(at);
        }
        // E and F lie at 49.01 N, 0.006° of longitude apart, on either side of 1 E.
        stops.append("StopPoint:OCETrain TER-4,Gare E,,49.01,0.997\nStopPoint:OCETrain TER-5,Gare F,,49.01,1.003\n");
        // Service S1 runs only on today's date (exception type 1 adds it); route type 2 is rail in
        // GTFS; the trip headsign carries the train number that train() later looks for in labels.
        Map<String, String> files = Map.of(
                "calendar_dates.txt", "service_id,date,exception_type\nS1,"
                        + LocalDate.now(PARIS).format(DateTimeFormatter.BASIC_ISO_DATE) + ",1\n",
                "routes.txt", "route_id,agency_id,route_short_name,route_long_name,route_desc,route_type\nR1,SNCF,,,,2\n",
                "trips.txt", "route_id,service_id,trip_id,trip_headsign\nR1,S1,T1,86012\nR1,S1,T2,6102\nR1,S1,T3,86014\nR1,S1,T4,86016\n",
                "stops.txt", stops.toString(),
                "stop_times.txt", """
                        trip_id,arrival_time,departure_time,stop_id,stop_sequence
                        T1,11:55:00,11:55:00,StopPoint:OCETrain TER-0,1
                        T1,12:05:00,12:07:00,StopPoint:OCETrain TER-1,2
                        T1,12:15:00,12:15:00,StopPoint:OCETrain TER-2,3
                        T2,11:50:00,11:50:00,StopPoint:OCETGV INOUI-2,1
                        T2,12:10:00,12:10:00,StopPoint:OCETGV INOUI-3,2
                        T3,11:50:00,11:50:00,StopPoint:OCETrain TER-0,1
                        T3,11:58:00,12:03:00,StopPoint:OCETrain TER-1,2
                        T3,12:13:00,12:14:00,StopPoint:OCETrain TER-2,3
                        T3,12:25:00,12:25:00,StopPoint:OCETrain TER-3,4
                        T4,14:01:00,14:01:00,StopPoint:OCETrain TER-4,1
                        T4,14:09:00,14:09:00,StopPoint:OCETrain TER-5,2
                        """);
        // The zip's folder may not exist in the copied tree yet.
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Map.of has no fixed order, so the entries land in the zip in any order; each file
            // gets its own entry, closed before the next.
            for (var e : files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
    }

    /** Instantanés à l'heure dite jusqu'à ce que l'un remplisse la condition (une minute au plus). */
    private static List<Vehicle> until(long clock, Predicate<List<Vehicle>> ok) throws InterruptedException {
        // One minute of wall time; the snapshot clock stays fixed while the background sources
        // fill in.
        long end = System.currentTimeMillis() + 60_000;
        List<Vehicle> s;
        while (!ok.test(s = svc.snapshot(clock)) && System.currentTimeMillis() < end) Thread.sleep(100);
        // The last snapshot is returned even when the condition never held, so the caller's
        // assertions report what was there.
        return s;
    }

    private static Vehicle train(List<Vehicle> s, String number) {
        // The spaces around the number keep "86012" from matching inside a longer number.
        return s.stream().filter(v -> v.kind() == Vehicle.Kind.TRAIN && v.label().contains(" " + number + " "))
                .findFirst().orElse(null);
    }

    private static boolean any(List<Vehicle> s, Vehicle.Kind kind) {
        return s.stream().anyMatch(v -> v.kind() == kind);
    }

    private static String ship(List<Vehicle> s) {
        return s.stream().filter(v -> v.kind() == Vehicle.Kind.SHIP).map(Vehicle::id).findFirst().orElse(null);
    }

    @Test
    void snapshotPlacesTrainsBetweenStopsPlanesAndCarsOnRoads() throws Exception {
        // The three sources load independently, so the test waits until the train, a plane and a
        // car are all present.
        List<Vehicle> s = until(NOON, v -> train(v, "86012") != null && any(v, Vehicle.Kind.PLANE)
                && any(v, Vehicle.Kind.CAR));
        Projection p = engine.projection;
        // parti de A à 11 h 55, attendu en B à 12 h 05 : à midi, sa tête est à mi-chemin
        Vehicle ter = train(s, "86012");
        assertNotNull(ter);
        // T1 leaves A at 11:55 and reaches B at 12:05; noon is 5 of those 10 minutes, so the head
        // should sit at the midpoint of A and B, give or take one train length.
        assertEquals((p.x(LON[0]) + p.x(LON[1])) / 2, ter.x(), ter.length());
        assertEquals(p.z(LAT), ter.z(), 1);
        // LON grows from A to B, so a train heading east has its last car at a smaller x than its
        // head.
        assertTrue(ter.cars().getLast().x() < ter.x(), "la rame suit sa tête vers l'est");

        Vehicle plane = s.stream().filter(v -> v.kind() == Vehicle.Kind.PLANE).findFirst().orElseThrow();
        assertTrue(plane.label().startsWith("DLH4AB"), plane.label());
        assertEquals(p.x(1.0), plane.x(), 0.5);
        assertEquals(p.z(49.01), plane.z(), 0.5);
        // The plane's height is the block y that WorldGenerator.earthY gives for 3000 with scale
        // 1.0.
        assertEquals(WorldGenerator.earthY(3000, 1.0), plane.y());

        List<Vehicle> cars = s.stream().filter(v -> v.kind() == Vehicle.Kind.CAR).toList();
        assertFalse(cars.isEmpty());
        // Every car must lie within 10 blocks of one of the two roads of the tile data, one along
        // 49.0003 N and one along 1.0004 E.
        assertTrue(cars.stream().allMatch(c -> Math.abs(c.z() - p.z(49.0003)) < 10 || Math.abs(c.x() - p.x(1.0004)) < 10),
                "voitures hors des deux routes");
    }

    @Test
    void failingSourceShowsItsTextWhileOthersRun() throws Exception {
        // The bus catalogue answers 404, so the wait also covers the problem text appearing while
        // trains and planes keep working.
        List<Vehicle> s = until(NOON, v -> train(v, "86012") != null && any(v, Vehicle.Kind.PLANE)
                && svc.problems().stream().anyMatch(t -> t.startsWith("Catalogue des transports indisponible")));
        assertTrue(svc.problems().stream().anyMatch(t -> t.startsWith("Catalogue des transports indisponible")),
                svc.problems()::toString);
        assertNotNull(train(s, "86012"));
        assertTrue(any(s, Vehicle.Kind.PLANE));
        assertFalse(any(s, Vehicle.Kind.BUS));
    }

    @Test
    void trainsAroundOrdersByDistanceAndBoardsAtTheNextNearestStop() throws Exception {
        until(NOON, v -> train(v, "86012") != null);
        List<LiveService.TrainInfo> l = svc.trainsAround(0, 0, 8);
        // Sorted by distance from block (0, 0): the two TER trains near A and B before the TGV
        // between C and D.
        assertEquals(List.of("86012", "86014", "6102"), l.stream().map(LiveService.TrainInfo::number).toList());
        assertEquals("Gare B", l.get(0).boardName());
        // T1 reaches B at 12:05, so boarding is 12:05 − 12:00 = 300 s away.
        assertEquals(300, l.get(0).boardInS());
        // T3 stands at B from 11:58 to 12:03, so at noon it is in the station.
        assertEquals("en gare de Gare B", l.get(1).where());
    }

    @Test
    void heldTrainStaysAtItsStation() throws Exception {
        // TER 86014 est à quai en B de 11 h 58 à 12 h 03 ; retenu dix minutes à midi
        Vehicle at = train(until(NOON, v -> train(v, "86014") != null), "86014");
        assertNotNull(at);
        // Holds the train for 600 s from its current stop.
        svc.holdTrain(at.id(), 600);
        // Six minutes past noon is 12:06, three minutes after T3's scheduled 12:03 departure, so
        // only the hold keeps it at B.
        Vehicle later = train(until(NOON + 6 * 60_000, v -> train(v, "86014") != null), "86014");
        assertNotNull(later);
        assertEquals(engine.projection.x(LON[1]), later.x(), later.length());
        // The same x to 0.01 block, so the held train has not crept forward at all.
        assertEquals(at.x(), later.x(), 0.01);
    }

    @Test
    void departuresListNextTrainsOfNearestStation() throws Exception {
        until(NOON, v -> train(v, "86012") != null);
        // The point is nearest to B; after noon two trains leave B: T3 at 12:03 for D and T1 at
        // 12:07 for C, each named by its trip's last stop, in time order.
        assertEquals(List.of("12:03 Gare D", "12:07 Gare C"), svc.departures(LAT, LON[1] + 0.001, 3));
    }

    @Test
    @SuppressWarnings("unchecked")
    void planeWithoutCallsignYetIsNamedByItsAddress() throws Exception {
        until(NOON, v -> any(v, Vehicle.Kind.PLANE));
        // OpenSky range l'avion dans sa table avant d'en remplir l'indicatif, sur son propre fil
        Field sky = LiveService.class.getDeclaredField("sky"), planes = OpenSky.class.getDeclaredField("planes");
        sky.setAccessible(true);
        planes.setAccessible(true);
        Map<String, OpenSky.Plane> m = (Map<String, OpenSky.Plane>) planes.get(sky.get(svc));
        m.put("4ca123", new OpenSky.Plane("4ca123"));
        try {
            // With no callsign, the label begins with the plane's address followed by a space.
            assertTrue(svc.snapshot(NOON).stream().anyMatch(v -> v.label().startsWith("4ca123 ")));
        } finally {
            // The fake plane is removed in finally so other tests see only the planes from the
            // resource data.
            m.remove("4ca123");
        }
    }

    @Test
    void trainAtTheFirstStopOfAOnePointRouteStandsOnIt() throws Exception {
        // TER 86016 attend en E son départ de 14 h 01 ; le tracé de E à F se réduit au bout de voie de 1 E
        Vehicle ter = train(until(NOON + 2 * 3_600_000, v -> train(v, "86016") != null), "86016");
        assertNotNull(ter);
        assertEquals(engine.projection.x(1.0), ter.x(), ter.length());
    }

    @Test
    void noTrainListedWhileTrainsAreOff() throws Exception {
        until(NOON, v -> train(v, "86012") != null);
        // Restored in finally so the other tests still see trains.
        svc.trains = false;
        try {
            assertEquals(List.of(), svc.trainsAround(0, 0, 8));
        } finally {
            svc.trains = true;
        }
    }

    @Test
    void shipsAndPlanesOffDiscardTheSimulatedOnes() throws Exception {
        // Ships are off after start; this test turns them on and off again in finally, and puts
        // planes back on too.
        svc.ships = true;
        try {
            String boat = ship(until(NOON, v -> ship(v) != null));
            assertNotNull(boat);
            // A snapshot taken with ships and planes off drops the simulated ship, so the next one
            // with ships on must carry a new id.
            svc.ships = svc.planes = false;
            svc.snapshot(NOON);
            svc.ships = true;
            String again = ship(svc.snapshot(NOON));
            assertNotNull(again);
            assertNotEquals(boat, again);
        } finally {
            svc.ships = false;
            svc.planes = true;
        }
    }

    @Test
    void realShipInsideThePlayersBoxIsPlacedUnderItsName() throws Exception {
        // ais.json : LONTANO au large de Marseille, annoncé le premier, puis ROUEN EXPRESS à 2 km du joueur
        LiveService own = new LiveService(engine);
        own.ships = true;
        own.aisKey = "clé du joueur";
        own.setPlayers(List.of(new double[]{0, 0, 0}));
        try {
            // The wall clock, not NOON: real ship positions are read for now.
            long now = System.currentTimeMillis();
            List<Vehicle> real = List.of();
            // Polls for up to a minute until a ship whose id starts with "navire:" shows up.
            for (long end = now + 60_000; real.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100))
                real = own.snapshot(now).stream().filter(v -> v.id().startsWith("navire:")).toList();
            // Only one ship is expected: per the comment above, the first one announced is far
            // outside the player's box.
            assertEquals(1, real.size(), real::toString);
            Vehicle ship = real.getFirst();
            assertEquals(Vehicle.Kind.SHIP, ship.kind());
            assertEquals("ROUEN EXPRESS", ship.label());
            // Within one block of 1.01 E, 49.02 N as projected by the engine.
            assertEquals(engine.projection.x(1.01), ship.x(), 1);
            assertEquals(engine.projection.z(49.02), ship.z(), 1);
        } finally {
            own.shutdown();
        }
    }
}
