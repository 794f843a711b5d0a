/*
 * Runs scripted end-to-end client tests, each chosen by a system property, and stops the game when
 * a test ends. onTick is called after every client tick and sends the tick to exactly one mode:
 * replay, screen tour, world reopening, Earth route, or the bounding-box generation test. Each
 * mode is a state machine built on the shared static `step` and `ticks`. Actions fire at exact
 * tick counts, and `ticks` is set back to zero whenever `step` changes. In-game actions go through
 * chat commands (cmd), and results are recorded as screenshots (shot) and log lines prefixed
 * "[autotest]". Step 9 always waits 40 ticks and then stops the client.
 */
package realworld.mod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import realworld.gen.Settings;
import realworld.live.LiveService;
import realworld.live.Pedestrians;
import realworld.live.RoadTraffic;
import realworld.mod.car.CarClient;
import realworld.mod.car.CarEntity;

/**
 * Enchaînement automatique du test de bout en bout, déclenché par la propriété système
 * {@code -Drealworldmc.autotest}. Il se referme ensuite lui-même, pour qu'une série de captures
 * puisse être lancée sans intervention.
 */
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class AutoTest {
    /**
     * Null unless the property is set. Its value is four comma-separated numbers, read only when
     * step 1 of the generation test builds the map selection. Setting it also turns on the
     * pause-screen handling in onTick.
     */
    private static final String BBOX = System.getProperty("realworldmc.autotest");
    /**
     * "lat,lon" for the Earth route. Parsed only once the title screen has been shown for 61
     * ticks.
     */
    private static final String EARTH = System.getProperty("realworldmc.autotest.earth");
    /**
     * A saved world's folder name, passed as-is to openWorld in reopenTick.
     */
    private static final String REOPEN = System.getProperty("realworldmc.autotest.reopen");

    /** Étape en cours, et compteur de ticks remis à zéro à chaque étape. */
    private static int step = 0, ticks = 0;

    /** L'écran carte du test, pour y surligner une sélection exactement comme le ferait un joueur. */
    private static MapScreen map;

    static void onScreenInit(Screen s) {
    }

    /** Prend une capture d'écran ; le message rendu par le jeu est reporté dans le journal. */
    private static void shot(String name) {
        // The image is grabbed from the main render target at scale 1 and saved under the game
        // directory as "realworld_<name>.png". The callback writes the game's own result message
        // to the log, so a failed capture shows up there.
        var mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, "realworld_" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                msg -> RealWorldMod.LOGGER.info("[autotest] capture {} : {}", name, msg.getString()));
    }

    /**
     * Every line carries the "[autotest]" prefix, so a run's log can be filtered down to the
     * test's own steps.
     */
    private static void log(String m) { RealWorldMod.LOGGER.info("[autotest] {}", m); }

    /**
     * Only one mode runs per tick, picked in a fixed order: replay first, then UI, reopen, Earth,
     * and finally the bbox test. If several properties are set, only the first in this order ever
     * runs.
     */
    @SubscribeEvent
    static void onTick(ClientTickEvent.Post e) {
        // In replay mode, any loading-error screen is swapped for the title screen before
        // ReplayTest gets its tick. Nothing below runs in that mode.
        if (ReplayTest.FILE != null) {
            if (Minecraft.getInstance().gui.screen() instanceof net.neoforged.neoforge.client.gui.LoadingErrorScreen)
                Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
            ReplayTest.tick();
            return;
        }
        // Les tests ignorent la perte de focus et referment l'écran de pause.
        if (BBOX != null || EARTH != null || REOPEN != null) {
            // Cleared on every tick, not just once, so an option change during the run cannot
            // bring back pausing when the window loses focus. The UI mode is not in this
            // condition, so it gets none of these screen fixes.
            Minecraft.getInstance().options.pauseOnLostFocus = false;
            if (Minecraft.getInstance().gui.screen()
                    instanceof net.minecraft.client.gui.screens.PauseScreen)
                Minecraft.getInstance().gui.setScreen(null);
            // Un sweep n'a pas à se laisser arrêter par un message d'erreur.
            if (Minecraft.getInstance().gui.screen()
                    instanceof net.neoforged.neoforge.client.gui.LoadingErrorScreen)
                Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        }
        // UI is tested before REOPEN and EARTH, so it wins when it is combined with them.
        if (UI) { uiTick(); return; }
        if (REOPEN != null) { reopenTick(); return; }
        if (EARTH != null) { earthTick(); return; }
        // With no test property set, the handler returns here and the game behaves normally.
        if (BBOX == null) return;
        var mc = Minecraft.getInstance();
        Screen s = mc.gui.screen();
        // Incremented before the switch, so the first tick of a new step sees ticks == 1, never 0.
        ticks++;

        switch (step) {
            case 0 -> { // L'écran-titre "Atlas" : le jeu a-t-il bien démarré sur lui ?
                // Any screen other than a title screen puts the counter back to zero. The capture
                // at 300 therefore only happens after 300 unbroken ticks on the title screen.
                if (!(s instanceof TitleScreen) && !(s instanceof AtlasTitleScreen)) ticks = 0;
                // The capture at 300 comes a few ticks before the screen change at 311, so the
                // image shows the title screen and not the world list.
                if (ticks == 300) shot("0_titre");
                if (ticks > 310) {
                    // The current title screen is passed as the parent, so leaving the world list
                    // goes back to it.
                    mc.gui.setScreen(new SelectWorldScreen(s));
                    step = 1; ticks = 0;
                    log("écran Solo");
                }
            }
            // The world list is shown for 35 ticks and captured at 30. The map screen then
            // replaces it before anything is clicked.
            case 1 -> { // Le choix du monde : un premier regard, puis go vers la carte
                if (ticks == 30) shot("1_solo");
                if (ticks == 35) {
                    // Kept in the static field so that step 2 can call pressGenerate on the same
                    // instance.
                    map = new MapScreen(s);
                    mc.gui.setScreen(map);
                    // -Drealworldmc.autotest="lat1,lon1,lat2,lon2"
                    String[] b = BBOX.split(",");
                    // Too few fields throws ArrayIndexOutOfBoundsException, and a non-number
                    // throws NumberFormatException, inside the tick handler. Order: lat1, lon1,
                    // lat2, lon2.
                    map.setSelection(Double.parseDouble(b[0]), Double.parseDouble(b[1]),
                            Double.parseDouble(b[2]), Double.parseDouble(b[3]));
                    // Seconds since the epoch make the name unique for each second, so
                    // back-to-back runs do not reuse a world name.
                    MapScreen.STATE.worldName = "AutoTest " + (System.currentTimeMillis() / 1000);
                    MapScreen.STATE.detail = Settings.Detail.HIGH;
                    // Boolean.getBoolean is true only when the property equals "true", ignoring
                    // case. Any other value or no value gives an orthographic setting of false.
                    MapScreen.STATE.ortho = Boolean.getBoolean("realworldmc.autotest.ortho");
                    mc.gui.setScreen(map);
                    step = 2; ticks = 0;
                    log("écran carte");
                }
            }
            case 2 -> { // Sur la carte : un regard, puis génération.
                // A 120-tick wait lets the map tiles load before the capture. Generation starts
                // five ticks later.
                if (ticks == 120) shot("2_carte");
                if (ticks == 125) {
                    map.pressGenerate();
                    step = 3; ticks = 0;
                    log("génération lancée");
                }
            }
            // The capture at 40 is taken whatever screen is showing. Completion is only read from
            // a GenerationScreen, and this step has no tick limit: it keeps waiting while another
            // screen is shown.
            case 3 -> { // La génération : on attend sa fin, ou une erreur.
                if (ticks == 40)  shot("3_progression");
                if (s instanceof GenerationScreen g) {
                    // Error is checked before completion, so a screen reporting both is treated as
                    // a failure and goes to step 9.
                    if (g.error() != null) {
                        log("ÉCHEC : " + g.error());
                        shot("3_erreur");
                        step = 9; ticks = 0;
                        // Leaves the switch right away, so the finished check below is skipped on
                        // this tick.
                        break;
                    }
                    if (g.isFinished()) {
                        shot("4_termine");
                        step = 4; ticks = 0;
                        log("génération terminée");
                    }
                }
            }
            case 4 -> { // Génération terminée : on ouvre le monde.
                // play() is called only if the generation screen is still shown at tick 10 of this
                // step.
                if (ticks == 10 && s instanceof GenerationScreen g) { g.play(); step = 5; ticks = 0; log("ouverture du monde"); }
            }
            case 5 -> { // On attend que le joueur et le niveau soient chargés.
                // The world counts as open once both the local player and the client level exist.
                // Until then, the current screen's class is logged every 100 ticks.
                if (mc.player != null && mc.level != null) {
                    step = 6; ticks = 0;
                    log("monde chargé : " + mc.player.blockPosition());
                }
                else if (ticks % 100 == 0 && s != null) {
                    // getClass().getName() gives the full class name, which tells mod screens
                    // apart from vanilla ones with the same simple name.
                    log("écran en attente : " + s.getClass().getName());
                    // Une capture même en échec : on voit ce qui a retenu le chargement.
                    if (ticks == 200) shot("5_attente");
                }
                // 2400 ticks is two minutes at 20 ticks per second. This check is outside the
                // if/else above, so it fires even on ticks that logged a waiting screen.
                if (ticks > 2400) { log("ÉCHEC : le monde ne s'est pas ouvert"); shot("5_timeout"); step = 9; ticks = 0; }
            }

            case 6 -> { // Dans le monde : on se pose dans la rue, face au réseau routier.
                // Relative teleport 2 blocks up, facing yaw 135 with pitch 10. Each command goes
                // through the player's connection, as if typed in chat.
                if (ticks == 100) mc.player.connection.sendCommand("tp @s ~ ~2 ~ 135 10");
                if (ticks == 220) shot("6_monde_rue");
                // Spectateur : on s'élève et on s'éloigne pour voir le quartier, et non la rue à deux mètres.
                if (ticks == 225) mc.player.connection.sendCommand("gamemode spectator");
                // Yaw -45 and pitch 35 look back down over the starting point from above.
                if (ticks == 230) mc.player.connection.sendCommand("tp @s ~-40 ~45 ~-40 -45 35");
                if (ticks == 400) shot("7_monde_vue");

                // Les vues de -Drealworldmc.autotest.views, séparées par ';' : soit des arguments de tp
                // séparés par des virgules, soit des commandes séparées par '&'.
                String views = System.getProperty("realworldmc.autotest.views", "");
                // An empty property gives no views, and the step ends at tick 410. With n views,
                // view v sends its commands at 410 + 160v and is captured at 560 + 160v. For
                // example, with two views the commands go at 410 and 570, the captures at 560 and
                // 720, and the step ends at 730.
                String[] vs = views.isEmpty() ? new String[0] : views.split(";");
                for (int v = 0; v < vs.length; v++) {
                    if (ticks == 410 + v * 160) {
                        // An entry with '&' or a space is taken as full commands. Otherwise its
                        // commas become spaces after "tp @s", so "10,70,5,90,20" becomes "tp @s 10
                        // 70 5 90 20".
                        String c = (vs[v].contains("&") || vs[v].contains(" ")) ? vs[v]
                                : "tp @s " + vs[v].replace(',', ' ');
                        // Each '&'-separated part is trimmed and sent as its own command, all on
                        // the same tick.
                        for (String cmd : c.split("&")) mc.player.connection.sendCommand(cmd.trim());
                    }
                    if (ticks == 560 + v * 160) shot("8_vue" + v);
                }

                // Après les vues : essai de conduite, ou fin du test.
                if (ticks == 410 + vs.length * 160) {
                    // The drive test runs only when its property is "true". Otherwise the run ends
                    // here as a success.
                    if (Boolean.getBoolean("realworldmc.autotest.drive")) { step = 7; ticks = 0; log("essai de conduite"); }
                    else { step = 9; ticks = 0; log("TERMINÉ AVEC SUCCÈS"); }
                }
            }

            // From here on, drive() gets this step's tick counter every tick until it sets step 9.
            case 7 -> drive(mc);
            // Waiting 40 ticks (two seconds) before stopping gives the last screenshot callbacks
            // time to run.
            case 9 -> { if (ticks == 40) mc.stop(); }
        }
    }

    /** Une flotte entière : on vérifie tous les types de véhicules, pas quelques échantillons. */
    private static final boolean FLEET = Boolean.getBoolean("realworldmc.autotest.fleet");
    /**
     * Each type gets a 130-tick slot in array order, and the slot sequence starts at tick 120.
     * With seven types, driving runs from tick 120 to 1029.
     */
    private static final realworld.live.VehicleType[] FLEET_TYPES = {
            realworld.live.VehicleType.VAN,     realworld.live.VehicleType.TAXI,
            realworld.live.VehicleType.POSTE,   realworld.live.VehicleType.TRUCK,
            realworld.live.VehicleType.TRACTOR, realworld.live.VehicleType.SCOOTER,
            realworld.live.VehicleType.MOTO };
    /** Point de départ du parcours de la flotte. */
    private static double[] fleetStart;
    /**
     * Used first for the car being driven, then for the parked vehicle being looked at, then left
     * unchanged during the traffic phase.
     */
    private static CarEntity fleetCar;
    /**
     * Types already captured. It stops the parked phase from repeating a type, and it is cleared
     * before the traffic phase reuses it.
     */
    private static final java.util.Set<realworld.live.VehicleType> fleetSeen = java.util.EnumSet.noneOf(realworld.live.VehicleType.class);
    private static realworld.mod.live.LiveVehicleEntity fleetLive;
    /**
     * -1 means no traffic capture is pending, and the scan for new types runs only in that state.
     */
    private static int fleetShotAt = -1; // le tick où la capture de circulation est attendue

    /**
     * The timeline has four phases: setup at tick 100, one driving slot per type (120 to
     * driveEnd), parked vehicles (driveEnd + 20, six 40-tick slots), and traffic watching (up to
     * 4000 ticks). Each phase returns early so the later ones never run at the same time.
     */
    private static void fleetTick(net.minecraft.client.Minecraft mc) {
        var p = mc.player;
        var cam = mc.options;
        int per = 130; // ticks par type de véhicule
        // With seven types: 120 + 7 × 130 = 1030.
        int driveEnd = 120 + FLEET_TYPES.length * per;

        // The start position is saved once, here. Every later return trip and the parked-vehicle
        // search use it.
        if (ticks == 100) {
            cmd("gamemode creative"); cmd("time set 6000"); cmd("weather clear");
            CarClient.lockCamera = false;
            fleetStart = new double[]{ p.getX(), p.getY(), p.getZ() };
            p.setYRot(0); p.setXRot(10);
            // Cible de référence : la place de la Concorde
            EarthClient.target =
                    new RwConfig.Place("Place de la Concorde", "", 48.8656, 2.3212);
        }
        // Par modèle : /voiture du parc, monter, conduire à fond, capturer, descendre, supprimer
        if (ticks >= 120 && ticks < driveEnd) {
            // Slot index and frame within the slot. For example, ticks = 400 gives (280 / 130) =
            // 2, which is POSTE, at frame 280 % 130 = 20.
            realworld.live.VehicleType t = FLEET_TYPES[(ticks - 120) / per];
            // Frames not listed in the switch below do nothing, so the inputs set at frames 20, 55
            // and 78 stay in effect between them.
            int f = (ticks - 120) % per;
            switch (f) {
                // The vehicle is spawned at frame 0. The search waits until frame 12 so the entity
                // exists on the client.
                case 0 -> { p.setYRot(0); cmd("voiture " + t.id); }
                // Only vehicles within 14 blocks of the player's box are considered, and the
                // nearest one of the slot's type wins. Vehicles of other types are ignored.
                case 12 -> {
                    // Le véhicule du type demandé le plus proche du joueur.
                    fleetCar = null;
                    for (var c : mc.level.getEntitiesOfClass(CarEntity.class,
                            p.getBoundingBox().inflate(14))) {
                        if (c.type() == t && (fleetCar == null
                                || c.distanceTo(p) < fleetCar.distanceTo(p))) fleetCar = c;
                    }
                    // Mounting uses the entity's UUID, so the right vehicle is chosen even when
                    // another one is closer.
                    if (fleetCar != null) cmd("ride @s mount " + fleetCar.getStringUUID());
                    else log("ÉCHEC : " + t.id + " introuvable après /voiture");
                }
                case 20 -> {
                    // Full throttle, then throttle with left at 55, then throttle with right at
                    // 78. The inputs hold until the next carInput call.
                    carInput(true, false, false);
                    cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
                    p.setXRot(22); hud(mc, true);
                }
                case 55 -> carInput(true, true, false);
                // Logs speed, seat count, and whether the player is really on the found vehicle,
                // as the game sees it at frame 75.
                case 75 -> { shot("f_" + t.id + "_conduite"); if (fleetCar != null) log(String.format(
                        "%s conduit : %.0f km/h, places %d, à bord : %s",
                        t.id, fleetCar.kmh(), t.seats, p.getVehicle() == fleetCar)); }
                case 78 -> { // Vue à la première personne, en virage à droite
                    cam.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
                    p.setXRot(12);
                    carInput(true, false, true);
                }
                // Logs the static GPS counters: route count, last instruction, and last speed
                // limit.
                case 95 -> { shot("f_" + t.id + "_1p"); log("GPS : " + realworld.mod.car.Gps.routes
                        + " itinéraires, consigne « " + realworld.mod.car.Gps.lastInstruction
                        + " », limitation " + realworld.mod.car.Gps.lastLimit()); }
                // Inputs are released before dismounting, so the next slot's vehicle does not
                // start with a held key.
                case 100 -> { carInput(false, false, false); cmd("ride @s dismount"); hud(mc, false); }
                // The vehicle is removed after dismounting, so the next slot's nearest-of-type
                // search cannot find it.
                case 104 -> { if (fleetCar != null) cmd("kill " + fleetCar.getStringUUID()); }
                // Locale.ROOT keeps '.' as the decimal separator, so the command parses on systems
                // whose locale uses a comma.
                case 108 -> cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f 0 10",
                        fleetStart[0], fleetStart[1], fleetStart[2]));
            }
            // Returning here keeps the later phases from running during the driving slots.
            return;
        }
        // Le total du parc, une fois que tout a été rangé
        if (ticks == driveEnd + 10) {
            cmd("gamemode spectator");
            var n = new java.util.EnumMap<realworld.live.VehicleType, Integer>(realworld.live.VehicleType.class);
            for (var c : mc.level.getEntitiesOfClass(CarEntity.class,
                    p.getBoundingBox().inflate(250, 60, 250))) n.merge(c.type(), 1, Integer::sum);
            log("véhicules garés à moins de 250 blocs : " + n);
        }
        // Les véhicules garés, un type à la fois, 40 ticks chacun
        int parkedBase = driveEnd + 20;
        // Six slots of 40 ticks. At frame 0 of each slot, a new parked vehicle is picked.
        if (ticks >= parkedBase && ticks < parkedBase + 240) {
            int i = (ticks - parkedBase) / 40;
            int f = (ticks - parkedBase) % 40;
            if (f == 0) {
                fleetCar = null;
                for (var c : mc.level.getEntitiesOfClass(CarEntity.class,
                        p.getBoundingBox().inflate(250, 60, 250))) {
                    // Plain CAR and any type already shown are skipped, so each slot shows a new
                    // type.
                    if (c.type() == realworld.live.VehicleType.CAR || fleetSeen.contains(c.type())) continue;
                    // Le plus proche du point de départ
                    if (fleetCar == null || c.distanceToSqr(fleetStart[0], fleetStart[1], fleetStart[2])
                            < fleetCar.distanceToSqr(fleetStart[0], fleetStart[1], fleetStart[2])) fleetCar = c;
                }
                // If nothing qualifies, fleetCar stays null and the slot takes no capture.
                if (fleetCar != null) { fleetSeen.add(fleetCar.type());
                    log("garé : " + fleetCar.type().id + " en " + fleetCar.blockPosition()); }
            }
            // The view is set again on every frame from 1 to 30. The distance grows with vehicle
            // length: 4 + half its length, so a 10-long vehicle is viewed from 9 blocks.
            if (fleetCar != null && f >= 1 && f <= 30) viewFrom(mc, fleetCar,
                    4 + fleetCar.type().length * 0.5, 3.5);
            // The capture comes at frame 30, after 29 frames of re-placing the camera.
            if (fleetCar != null && f == 30) shot("f_garee_" + fleetCar.type().id);
            return;
        }
        // Chaque famille doit apparaître dans la circulation de masse
        int liveBase = parkedBase + 240;
        // The set is emptied so each type counts again, and the player goes back 3 blocks above
        // the start, where the traffic search is centred.
        if (ticks == liveBase) { fleetSeen.clear(); p.setPos(fleetStart[0], fleetStart[1] + 3, fleetStart[2]); }
        if (ticks > liveBase && ticks < liveBase + 4000) {
            // The scan runs every 5 ticks, and only while no capture is pending. The first new
            // type found wins, and the loop breaks.
            if (fleetShotAt < 0 && ticks % 5 == 0) {
                for (var e : mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class,
                        p.getBoundingBox().inflate(70, 20, 70))) {
                    if (e.kind() != realworld.live.Vehicle.Kind.CAR) continue;
                    // The vehicle type is read from the variant shifted right by four bits. Plain
                    // CAR and types already captured are passed over.
                    var t = realworld.live.VehicleType.of(e.variant() >> 4);
                    if (t != realworld.live.VehicleType.CAR && !fleetSeen.contains(t)) {
                        // The capture is set 3 ticks later, and the camera follows the entity
                        // until then.
                        fleetLive = e; fleetSeen.add(t); fleetShotAt = ticks + 3;
                        log("circulation : " + t.id + " en " + e.blockPosition()); break;
                    }
                }
            }
            // On suit l'entité tant qu'elle existe
            if (fleetShotAt > 0 && fleetLive != null && !fleetLive.isRemoved() && ticks <= fleetShotAt)
                viewFrom(mc, fleetLive, 3 + realworld.live.VehicleType.of(fleetLive.variant() >> 4).length * 0.6, 1.2);
            if (fleetShotAt > 0 && ticks == fleetShotAt) {
                shot("f_circulation_" + realworld.live.VehicleType.of(fleetLive.variant() >> 4).id);
                fleetShotAt = -1;
                // After each capture, the player returns to the start, so the next scan covers the
                // same area.
                p.setPos(fleetStart[0], fleetStart[1] + 3, fleetStart[2]);
                // Success as soon as all seven fleet types have been captured in traffic.
                if (fleetSeen.size() == FLEET_TYPES.length) { log("toutes les familles vues dans la circulation"); log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; }
            }
            return;
        }
        // After 4000 ticks of watching, the set of types seen is logged, and the run is still
        // reported as a success.
        if (ticks == liveBase + 4000) { log("familles vues dans la circulation : " + fleetSeen); log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; }
    }

    /** Se place à côté de l'entité, à la distance et à la hauteur données, cap sur elle. */
    private static void viewFrom(net.minecraft.client.Minecraft mc,
                                 net.minecraft.world.entity.Entity c, double dist, double up) {
        // On regarde le nez du véhicule depuis un peu de son côté : son orientation se
        // lit à l'image, et non à une description.
        double a = Math.toRadians(c.getYRot());
        // The vehicle's forward vector, using the game's convention that yaw 0 faces +Z.
        double fx = -Math.sin(a), fz = Math.cos(a);
        // (fz, -fx) is the sideways vector. For yaw 0 the camera ends up at x + dist and z + 0.35
        // × dist: beside the vehicle and a little ahead of its nose.
        double x = c.getX() + fz * dist + fx * dist * 0.35;
        double z = c.getZ() - fx * dist + fz * dist * 0.35;
        double y = c.getY() + up;
        mc.player.setPos(x, y, z);
        double dx = c.getX() - x, dz = c.getZ() - z;
        // The target point is 0.8 above the entity's base, and 1.62 is the player's eye height
        // above the feet.
        double dy = c.getY() + 0.8 - (y + 1.62);
        // atan2(-dx, dz) reverses the forward-vector formula to get a yaw. A negative pitch looks
        // up.
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
    }

    /** Vitesse et braquage des vraies voitures, cadrés latéralement pour qu'on voie tourner les roues. */
    private static final boolean CAR = Boolean.getBoolean("realworldmc.autotest.car");
    /**
     * Both -1 while no turning-car or bus capture is pending. carTick sets them back to -1 when it
     * ends.
     */
    private static int turnShotAt = -1, busShotAt = -1;
    private static realworld.mod.live.LiveVehicleEntity busCar, busBus;
    private static double[] busPrev;

    private static realworld.mod.live.LiveVehicleEntity turnCar;

    /** Se place de côté, à hauteur des roues, pour lire le braquage à l'image. */
    private static void sideView(net.minecraft.client.Minecraft mc,
                                 realworld.mod.live.LiveVehicleEntity c) {
        // Placed 4.5 blocks to the side and 0.5 ahead, with the eye about level with the wheels at
        // 0.6 above the base.
        double a = Math.toRadians(c.getYRot());
        double fx = -Math.sin(a), fz = Math.cos(a); // direction du véhicule
        double x = c.getX() + fz * 4.5 + fx * 0.5;
        double z = c.getZ() - fx * 4.5 + fz * 0.5;
        mc.player.setPos(x, c.getY() + 0.6, z);
        // Yaw faces the vehicle from the camera position. Pitch 8 looks slightly down at the
        // wheels.
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-(c.getX() - x), c.getZ() - z)));
        mc.player.setXRot(8);
    }

    /** Cherche une voiture de circulation qui suit un bus ou un tram, dans le même sens.
     *  Retourne {voiture, bus}, ou null. */
    private static realworld.mod.live.LiveVehicleEntity[] carBehindBus(
            net.minecraft.client.Minecraft mc) {
        // One list holds both buses and cars, so the pair search compares every bus against every
        // car within 200 blocks.
        var all = mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class,
                mc.player.getBoundingBox().inflate(200, 40, 200));
        for (var b : all) {
            if (b.kind() != realworld.live.Vehicle.Kind.BUS
                    && b.kind() != realworld.live.Vehicle.Kind.TRAM) continue;
            double a = Math.toRadians(b.getYRot());
            double fx = -Math.sin(a), fz = Math.cos(a); // direction du bus
            for (var c : all) {
                if (c.kind() != realworld.live.Vehicle.Kind.CAR) continue;
                double dx = c.getX() - b.getX(), dz = c.getZ() - b.getZ();
                // The projection onto the bus's forward vector. A negative value means the car is
                // behind the bus.
                double along = dx * fx + dz * fz; // négatif : derrière le bus
                // Distance sideways from the bus's axis, so only cars in the same lane pass.
                double lat = Math.abs(-dx * fz + dz * fx);
                double dyaw = Math.abs(net.minecraft.util.Mth.wrapDegrees(c.getYRot() - b.getYRot()));
                // The car must be between 3 and 25 blocks behind the bus's rear, within 2.5 blocks
                // sideways, and heading within 25 degrees of the bus. For a bus of length 12,
                // along must be between -31 and -9.
                if (along < -3 - b.length() / 2 && along > -25 - b.length() / 2 && lat < 2.5 && dyaw < 25) {
                    return new realworld.mod.live.LiveVehicleEntity[]{c, b};
                }
            }
        }
        // Returns the first pair found, in entity-list order, not the closest pair.
        return null;
    }

    /** Regard à la verticale, centré entre les deux : le convoi entier dans le cadre. */
    private static void followPair(net.minecraft.client.Minecraft mc,
                                   net.minecraft.world.entity.Entity c,
                                   net.minecraft.world.entity.Entity b) {
        // The camera is 30 blocks above the higher of the two entities, at their midpoint.
        double mx = (c.getX() + b.getX()) / 2, mz = (c.getZ() + b.getZ()) / 2;
        double a = Math.toRadians(b.getYRot());
        double fx = -Math.sin(a), fz = Math.cos(a);
        mc.player.setPos(mx, Math.max(b.getY(), c.getY()) + 30, mz);
        // Pitch 90 looks straight down. Yaw follows the bus, so both vehicles line up along the
        // frame.
        mc.player.setYRot(b.getYRot()); // dans l'axe du bus
        mc.player.setXRot(90);
    }

    /** Cache ou remontre l'interface en jeu. */
    private static void hud(net.minecraft.client.Minecraft mc, boolean hidden) {
        // Toggles only when the current state differs, so calling with the same value twice does
        // nothing.
        if (mc.gui.hud.isHidden() != hidden) mc.gui.hud.toggle();
    }

    /** Première voiture de circulation engagée dans un virage, s'il en est une à portée. */
    private static realworld.mod.live.LiveVehicleEntity trafficTurning(
            net.minecraft.client.Minecraft mc) {
        for (var e : mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class,
                mc.player.getBoundingBox().inflate(60, 15, 60))) {
            // A car counts as turning when the absolute value of steer(1) is above 0.5. The first
            // match in list order is returned, not the nearest.
            if (e.kind() == realworld.live.Vehicle.Kind.CAR
                    && Math.abs(e.steer(1)) > 0.5 && e.distanceToSqr(mc.player) < 60 * 60) return e;
        }
        return null;
    }

    /** Oriente le regard du joueur vers une entité. */
    private static void lookAt(net.minecraft.client.Minecraft mc, net.minecraft.world.entity.Entity e) {
        var p = mc.player;
        // Aims 0.6 above the entity's feet from the player's actual eye position.
        double dx = e.getX() - p.getX(), dy = e.getY() + 0.6 - p.getEyeY(), dz = e.getZ() - p.getZ();
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
    }

    /** Cap et hauteur de regard sur la voiture de circulation la plus proche, au-dessus du capot. */
    private static void lookAtTraffic(net.minecraft.client.Minecraft mc) {
        // Picks the nearest CAR kind within 60 blocks, then aims 1 block above its base.
        var p = mc.player;
        realworld.mod.live.LiveVehicleEntity best = null;
        for (var e : mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class,
                p.getBoundingBox().inflate(60, 20, 60))) {
            if (e.kind() != realworld.live.Vehicle.Kind.CAR) continue;
            if (best == null || e.distanceToSqr(p) < best.distanceToSqr(p)) best = e;
        }
        if (best == null) { log("aucune voiture de circulation"); return; }
        double dx = best.getX() - p.getX(), dy = best.getY() + 1.0 - p.getEyeY(), dz = best.getZ() - p.getZ();
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
        log(String.format("regard vers la voiture de circulation à %.1f blocs", Math.sqrt(best.distanceToSqr(p))));
    }

    /** Entrées simulées de la voiture conduite par le joueur. */
    private static void carInput(boolean fwd, boolean left, boolean right) {
        // Argument order: forward, backward, left, right, then three flags that stay off. carTick
        // sets the fifth flag directly for the handbrake.
        var in = new net.minecraft.world.entity.player.Input(fwd, false, left, right, false, false, false);
        // The supplier returns the same captured input on every read, so the input lasts until the
        // next assignment.
        realworld.mod.car.CarEntity.clientInput = () -> in;
    }

    /**
     * Parcours de test de la voiture : la circulation d'abord, puis la voiture du joueur, vue sous
     * plusieurs angles en braquant, en accélérant, au frein à main et au rétroviseur ; enfin une
     * voiture de circulation en virage et une voiture derrière un bus.
     */
    private static void carTick(net.minecraft.client.Minecraft mc) {
        // The scripted camera and input sequence runs from tick 100 to 580. After that, the
        // default branch searches for a turning car (591 to 1399) and a car behind a bus (from
        // 601). The run ends at 1500 when there is no bus nearby, or at 6000 at the latest.
        var p = mc.player;
        var cam = mc.options;
        // A tick that matches a case skips the default branch. Ticks such as 200, 1400 and 6000
        // therefore do not run the every-100-ticks traffic count.
        switch (ticks) {
            // Creative mode, midday and clear weather make the captures comparable from run to
            // run. The camera lock is released so the view can be aimed freely.
            case 100 -> { cmd("gamemode creative"); cmd("time set 6000"); cmd("weather clear"); realworld.mod.car.CarClient.lockCamera = false; }
            // Aims twice, because traffic moves during the 8 ticks between the two captures.
            case 104, 116 -> lookAtTraffic(mc);
            case 112 -> shot("c0_circulation_a");
            case 124 -> shot("c0_circulation_b");
            case 128 -> { p.setYRot(0); p.setXRot(10); }
            case 130 -> cmd("voiture rouge");
            // Vue arrière sur la voiture garée
            case 150 -> {
                cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
                p.setXRot(15);
            }
            case 170 -> shot("c1_garee");
            // Mounts the nearest realworldmc:car, the red car spawned at tick 130.
            case 175 -> cmd("ride @s mount @e[type=realworldmc:car,limit=1,sort=nearest]");
            case 200 -> {
                // Logs whether the player is mounted. If so, it also logs the height offsets of
                // feet and eyes from the vehicle, and the pose.
                log("à bord : " + (p.getVehicle() == null ? "NON" : p.getVehicle().getType().toShortString()));
                if (p.getVehicle() != null) log(String.format(
                        "joueur - voiture : dy %.3f, yeux %.3f, pose %s",
                        p.getY() - p.getVehicle().getY(), p.getEyeY() - p.getVehicle().getY(), p.getPose()));
                // Empty input so the car stands still while the camera angles are captured.
                carInput(false, false, false);
                p.setXRot(12);
            }
            case 220 -> shot("c2_3p_arriere_centre");
            // Roues braquées à gauche, à l'arrêt
            case 221 -> carInput(false, true, false);
            // Captured 24 ticks after steering left, giving the wheels time to turn.
            case 245 -> shot("c3_3p_arriere_gauche");
            case 246 -> {
                cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                p.setXRot(-8);
            }
            case 262 -> { // Vue de trois quarts sur les roues
                cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                // Camera yaw 35 degrees off the car's heading, looking up at -22 from the front
                // camera: a three-quarter view of the front wheels. This reads getVehicle(), so
                // the player must be mounted.
                p.setYRot(p.getVehicle().getYRot() + 35);
                p.setXRot(-22);
                hud(mc, true);
            }
            case 268 -> {
                shot("c4b_roues_gauche");
                cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                p.setYRot(p.getVehicle().getYRot());
                p.setXRot(-8);
            }
            case 270 -> shot("c4_3p_face_gauche");
            // Steer right and show the HUD again after the close-up that hid it.
            case 271 -> { carInput(false, false, true); hud(mc, false); }
            case 287 -> {
                cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                p.setYRot(p.getVehicle().getYRot() + 35);
                p.setXRot(-22);
                hud(mc, true);
            }
            case 293 -> {
                shot("c5b_roues_droite");
                cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                p.setYRot(p.getVehicle().getYRot());
                p.setXRot(-8);
            }
            case 295 -> shot("c5_3p_face_droite");
            case 296 -> { carInput(false, false, false); hud(mc, false); }
            case 299 -> shot("c6_3p_face_retour");
            case 330 -> shot("c7_3p_face_centre");
            case 331 -> { cam.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); p.setXRot(18); }
            case 350 -> shot("c8_1p_centre");
            case 351 -> carInput(false, true, false);
            case 375 -> shot("c9_1p_gauche");
            case 376 -> carInput(true, false, true);
            // 14 ticks after tick 376: 0.7 s of throttle while turning right.
            case 390 -> { if (p.getVehicle() instanceof CarEntity k) log(String.format(
                    "joueur : %.0f km/h après 0,7 s d'accélération en virage, cap %.0f°",
                    k.kmh(), k.getYRot())); }
            // 34 ticks after tick 376, which is 1.7 s.
            case 410 -> { shot("c10_1p_droite_roule");
                if (p.getVehicle() instanceof CarEntity k) log(String.format(
                        "joueur : %.0f km/h après 1,7 s, cap %.0f°", k.kmh(), k.getYRot())); }
            case 411 -> carInput(false, false, false);
            case 440 -> { cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK); p.setXRot(25); }
            case 460 -> shot("c11_3p_haut");
            // A 90-degree yaw turn gives a side view. It is turned back at 481 before the front
            // view.
            case 461 -> { p.setYRot(p.getYRot() + 90); p.setXRot(6); }
            case 480 -> shot("c12_3p_cote");
            case 481 -> { p.setYRot(p.getYRot() - 90); cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT); p.setXRot(-8); // de nouveau les roues
                carInput(false, false, true); }
            case 505 -> shot("c13_3p_face_droite");
            // L'échappement derrière, à l'accélération
            case 506 -> {
                cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                // 165 degrees from the heading points the front camera at the rear of the car
                // while it accelerates.
                p.setYRot(p.getVehicle().getYRot() + 165);
                p.setXRot(-18);
                hud(mc, true);
                carInput(true, false, false);
            }
            // 0.8 s (16 ticks) of acceleration from tick 506 gives the speed logged at 522. Then
            // only the fifth flag is held, which this sequence uses as the handbrake.
            case 522 -> { shot("c13b_echappement");
                if (p.getVehicle() instanceof CarEntity k) log(String.format(
                        "joueur : %.0f km/h après 0,8 s d'accélération", k.kmh())); }
            // Frein à main
            case 523 -> realworld.mod.car.CarEntity.clientInput = () -> new Input(false, false, false, false, true, false, false);
            // Six ticks after 523, which is 0.3 s of handbrake.
            case 529 -> { shot("c13c_frein_main");
                if (p.getVehicle() instanceof CarEntity k) log(String.format(
                        "joueur : %.0f km/h après 0,3 s de frein à main", k.kmh())); }
            case 530 -> carInput(false, false, false);
            case 535 -> hud(mc, false);
            case 545 -> { // le regard dans l'axe de la voiture, caméra verrouillée
                p.setYRot(p.getVehicle().getYRot());
                // The view is aimed along the car before the lock is set, then the camera type is
                // switched. Tick 548 logs which type is in effect after that switch.
                realworld.mod.car.CarClient.lockCamera = true;
                cam.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            }
            // État de la vue après la bascule
            case 548 -> log("vue au volant après F5 : " + cam.getCameraType());
            // Regard en arrière : la vue du rétroviseur
            case 550 -> { p.setXRot(10);
                // Held for 10 ticks, through the capture at 560, and released at 561.
                realworld.mod.car.CarClient.forceLookBack = true; }
            case 560 -> shot("c13d_retroviseur");
            case 561 -> realworld.mod.car.CarClient.forceLookBack = false;
            case 575 -> shot("c13e_retour_avant");
            case 580 -> { carInput(false, false, false);
                // Inputs are cleared first, so the car does not keep moving after the player gets
                // off.
                cmd("ride @s dismount");
                cam.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); }
            // Délai de recherche d'une voiture en virage écoulé
            case 1400 -> log("aucune voiture de circulation en virage trouvée");
            // Fallback end: reported as a success even when no car behind a bus was found.
            case 6000 -> { log("aucune voiture de circulation derrière un bus trouvée"); log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; }
            default -> {
                // Vérité terrain : des voitures existent-elles, et braquent-elles ?
                if (ticks % 100 == 0) {
                    float mx = 0; int n = 0;
                    for (var e : mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class,
                            p.getBoundingBox().inflate(60, 15, 60))) {
                        if (e.kind() != realworld.live.Vehicle.Kind.CAR) continue;
                        n++; mx = Math.max(mx, Math.abs(e.steer(1)));
                    }
                    log(String.format("circulation : %d voitures à moins de 60 blocs, braquage max %.2f", n, mx));
                }
                // Virage de circulation : on se place de côté pour le capturer
                if (ticks > 590 && ticks < 1400 && turnShotAt < 0) {
                    var e = trafficTurning(mc);
                    if (e != null) {
                        cmd("gamemode spectator");
                        turnCar = e;
                        sideView(mc, e);
                        // The capture is 2 ticks later. The camera is re-placed beside the car
                        // every tick until then, as long as the car still exists.
                        turnShotAt = ticks + 2;
                        log(String.format("voiture de circulation en virage : braquage %.2f à %.1f blocs",
                                e.steer(1), Math.sqrt(e.distanceToSqr(p))));
                    }
                }
                if (turnShotAt > 0 && ticks < turnShotAt && turnCar != null && !turnCar.isRemoved())
                    sideView(mc, turnCar);
                // turnShotAt is -1 when no capture is pending, which never equals a positive tick.
                if (ticks == turnShotAt) { shot("c17_circulation_virage");
                    if (turnCar != null) log(String.format("braquage au moment de la capture : %.2f", turnCar.steer(1))); }

                // Une voiture qui suit un bus : on attend que la circulation la mette en situation.
                if (ticks == 1500 && busShotAt < 0 && mc.level.getEntitiesOfClass(
                        realworld.mod.live.LiveVehicleEntity.class,
                        p.getBoundingBox().inflate(300, 60, 300),
                        e -> e.kind() == realworld.live.Vehicle.Kind.BUS
                                || e.kind() == realworld.live.Vehicle.Kind.TRAM).isEmpty()) {
                    log("pas de bus réel ici"); log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; }
                // Every 5 ticks from tick 601 until a pair is found. The pair is then fixed for
                // the rest of the run.
                if (ticks > 600 && busShotAt < 0 && ticks % 5 == 0) {
                    var pair = carBehindBus(mc);
                    if (pair != null) {
                        busCar = pair[0]; busBus = pair[1];
                        cmd("gamemode spectator");
                        // The capture is 10 ticks later. The overhead camera follows the pair from
                        // 8 ticks before it until 70 ticks after.
                        busShotAt = ticks + 10;
                        log(String.format("voiture derrière un bus : écart %.1f blocs", busCar.distanceTo(busBus)));
                    }
                }
                if (busShotAt > 0 && ticks >= busShotAt - 8 && ticks <= busShotAt + 70
                        && busCar != null && !busCar.isRemoved()) followPair(mc, busCar, busBus);
                if (busShotAt > 0 && ticks == busShotAt) shot("c18_voiture_derriere_bus");
                // Écart et vitesses mesurés à trois instants : la voiture garde-t-elle ses distances ?
                if (busShotAt > 0 && busCar != null && (ticks == busShotAt + 10 || ticks == busShotAt + 30 || ticks == busShotAt + 60)) {
                    if (busPrev != null) {
                        // Ticks to seconds at 20 per second, e.g. (busShotAt + 30) - (busShotAt +
                        // 10) = 20 ticks, which is 1 s. A displacement of 10 blocks per second
                        // then logs as 36 km/h, with one block counted as one metre.
                        double dt = (ticks - busPrev[4]) / 20;
                        log(String.format("voiture derrière le bus : écart %.1f blocs, voiture %.0f km/h, bus %.0f km/h",
                                busCar.distanceTo(busBus),
                                Math.hypot(busCar.getX() - busPrev[0], busCar.getZ() - busPrev[1]) / dt * 3.6,
                                Math.hypot(busBus.getX() - busPrev[2], busBus.getZ() - busPrev[3]) / dt * 3.6));
                    }
                    // The fifth slot holds the sample tick, so the next interval can be measured.
                    busPrev = new double[]{ busCar.getX(), busCar.getZ(), busBus.getX(), busBus.getZ(), ticks };
                }
                if (busShotAt > 0 && ticks == busShotAt + 60) shot("c19_voiture_derriere_bus_3s");
                // Both capture markers go back to -1 along with the step change.
                if (busShotAt > 0 && ticks == busShotAt + 63) { log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; turnShotAt = -1; busShotAt = -1; }
            }
        }
    }

    /** Essai de conduite sur le monde généré par le test. */
    private static void drive(net.minecraft.client.Minecraft mc) {
        var p = mc.player;
        // Set again here because drive runs from onTick after the generation test's own handling.
        mc.options.pauseOnLostFocus = false;
        if (mc.gui.screen() instanceof net.minecraft.client.gui.screens.PauseScreen)
            mc.gui.setScreen(null);
        switch (ticks) {
            case 1 -> {
                cmd("gamemode creative");
                cmd("time set 6000");
                // Point de départ réglable par -Drealworldmc.autotest.drivestart.
                String drivespot = System.getProperty("realworldmc.autotest.drivestart", "tp @s -1 70 0 0 10");
                for (String c : drivespot.split("&")) cmd(c.trim());
            }
            case 20 -> cmd("voiture rouge");
            case 40 -> {
                mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
                shot("9_voiture_garee");
            }
            // Mounts the nearest realworldmc:car, which should be the red car spawned at tick 20.
            case 45 -> cmd("ride @s mount @e[type=realworldmc:car,limit=1,sort=nearest]");
            case 70 -> { // On vérifie qu'on est bien aux commandes avant d'appuyer
                log("à bord : " + (p.getVehicle() == null ? "NON" : p.getVehicle().getType().toShortString()));
                // Saved when throttle starts, so the distance logged at 170 covers only the 100
                // ticks of driving.
                driveStart = new double[]{ p.getX(), p.getZ() };
                // Only the forward flag is held, until tick 131.
                realworld.mod.car.CarEntity.clientInput = () -> new Input(true, false, false, false, false, false, false);
            }
            case 130 -> { shot("9_voiture_roule");
                if (p.getVehicle() instanceof CarEntity c) log(String.format("vitesse %.0f km/h", c.kmh())); }
            // Virage à droite en accélérant.
            case 131 -> realworld.mod.car.CarEntity.clientInput = () -> new Input(true, false, false, true, false, false, false);
            case 170 -> {
                // All inputs released. The logged distance is horizontal only.
                realworld.mod.car.CarEntity.clientInput = () -> Input.EMPTY;
                log(String.format("distance parcourue %.1f blocs", Math.hypot(p.getX() - driveStart[0], p.getZ() - driveStart[1])));
            }
            case 220 -> {
                shot("9_voiture_arret");
                mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            }
            // Success is declared whatever the logged speed and distance were.
            case 230 -> { log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; }
        }
    }

    /** Point de départ de la conduite, mesuré pour vérifier qu'on a bougé. */
    private static double[] driveStart;

    /**
     * La mémoire utilisée après un GC, et le début de l'histogramme des classes : un objet retenu
     * par erreur s'y repère d'un relevé à l'autre.
     */
    private static void mem(String where) {
        // A collection is requested first, so the used figure reflects live objects more than
        // garbage.
        System.gc();
        var r = Runtime.getRuntime();
        log(String.format("mémoire %s : %d Mo utilisés / %d Mo max", where,
                (r.totalMemory() - r.freeMemory()) >> 20, r.maxMemory() >> 20));
        try {
            // Calls the JVM's DiagnosticCommand MBean operation gcClassHistogram with an empty
            // argument array. On a JVM without this MBean, the exception is caught and logged, and
            // the run goes on.
            var hs = (String) java.lang.management.ManagementFactory.getPlatformMBeanServer().invoke(
                    new javax.management.ObjectName("com.sun.management:type=DiagnosticCommand"),
                    "gcClassHistogram", new Object[]{ new String[0] },
                    new String[]{ String[].class.getName() });
            var lines = hs.split("\n");
            // The first 28 lines: the histogram's header and the largest classes by memory.
            for (int i = 0; i < Math.min(28, lines.length); i++) log("  histo " + lines[i]);
        } catch (Exception e) { log("histogramme indisponible : " + e); }
    }

    private static void cmd(String c) {
        // Sent as a chat command from the local player, so it needs a player to exist. It is
        // logged with a leading slash, as typed.
        Minecraft.getInstance().player.connection.sendCommand(c);
        log("/" + c);
    }

    /** Ticks d'arrivée à chaque étape du parcours Terre (-1 tant qu'on n'y est pas). */
    private static int metroAt = -1, trafficAt = -1, pedAt = -1, parisAt = -1;

    /**
     * Une vitrine du mobilier urbain, posée vingt blocs au-dessus du joueur sur un sol neuf :
     * panneaux, éclairages et mobilier, alignés face à la caméra.
     */
    private static void showcase(net.minecraft.client.Minecraft mc) {
        // The build is placed 20 blocks above the player, inside a cleared box from x ± 16, z - 2
        // to z + 12, 9 blocks high.
        cmd("gamemode creative");
        cmd("time set 6000");
        cmd("weather clear");
        // Only the integer formats used in the fill and setblock commands below have no locale.
        // The final teleport, which uses decimals, sets Locale.ROOT.
        int bx = mc.player.getBlockX(), by = mc.player.getBlockY() + 20, bz = mc.player.getBlockZ();
        // Un air tout neuf, et un sol d'usine.
        cmd(String.format("fill %d %d %d %d %d %d minecraft:air",
                bx - 16, by, bz - 2, bx + 16, by + 8, bz + 12));
        // A smooth stone floor one block below the build height.
        cmd(String.format("fill %d %d %d %d %d %d minecraft:smooth_stone",
                bx - 16, by - 1, bz - 2, bx + 16, by - 1, bz + 12));

        // Les panneaux, face au promeneur.
        String[] signs = {"panneau_stop", "panneau_cedez", "panneau_30", "panneau_50", "panneau_80",
                "panneau_sens_interdit", "panneau_passage_pieton", "panneau_zone_30", "panneau_entree",
                "panneau_sortie", "panneau_danger_pietons", "panneau_feux", "panneau_parking", "panneau_sens_unique"};
        // 14 signs, 2 blocks apart, from bx - 13 to bx + 13. This fits inside the cleared ±16
        // range.
        int x = bx - 13;
        for (String s : signs) {
            // Two post blocks, then the sign on top at by + 2, all in the row at bz + 6.
            cmd(String.format("setblock %d %d %d realworldmc:poteau", x, by, bz + 6));
            cmd(String.format("setblock %d %d %d realworldmc:poteau", x, by + 1, bz + 6));
            cmd(String.format("setblock %d %d %d realworldmc:%s[facing=north]", x, by + 2, bz + 6, s));
            x += 2;
        }
        // Les éclairages : un lampadaire et une lanterne.
        int z = bz + 10;
        // A streetlight at bx - 6: base, three masts and a head at by + 4. The lantern at bx + 6
        // has two masts and its head at by + 3.
        cmd(String.format("setblock %d %d %d realworldmc:socle_lampadaire", bx - 6, by, z));
        for (int y = 1; y <= 3; y++) cmd(String.format("setblock %d %d %d realworldmc:mat_lampadaire", bx - 6, by + y, z));
        cmd(String.format("setblock %d %d %d realworldmc:lampadaire[facing=north]", bx - 6, by + 4, z));
        cmd(String.format("setblock %d %d %d realworldmc:socle_lanterne", bx + 6, by, z));
        for (int y = 1; y <= 2; y++) cmd(String.format("setblock %d %d %d realworldmc:mat_lanterne", bx + 6, by + y, z));
        cmd(String.format("setblock %d %d %d realworldmc:lanterne", bx + 6, by + 3, z));
        // Le mobilier.
        String[] decor = {"potelet", "poubelle", "banc[facing=north]", "arceau_velo[facing=north]",
                "borne_incendie", "jardiniere", "climatiseur[facing=north]", "parabole[facing=north]"};
        // Eight items, 2 blocks apart, from bx - 7 to bx + 7, in the row at bz + 3, in front of
        // the signs.
        x = bx - 7;
        for (String d : decor) {
            cmd(String.format("setblock %d %d %d realworldmc:%s", x, by, bz + 3, d));
            x += 2;
        }
        // The player stands centred, just in front of the area, with yaw 0 facing +Z toward all
        // three rows.
        cmd(String.format(java.util.Locale.ROOT, "tp @s %.1f %.1f %.1f 0 8", bx + 0.5, by + 1.7, bz - 1.5));
    }

    /** Oriente la caméra vers le bloc réel le plus proche dont l'identifiant commence par un motif
     *  donné — ce qui verrouille lampadaires et panneaux, plutôt que de deviner un azimut. */
    private static void lookAtBlock(net.minecraft.client.Minecraft mc, String a, String b) {
        // Scans 193 × 193 × 41 positions, about 1.5 million block reads, in one tick on the client
        // thread.
        var origin = mc.player.blockPosition();
        net.minecraft.core.BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (int dx = -96; dx <= 96; dx++) for (int dz = -96; dz <= 96; dz++)
            for (int dy = -30; dy <= 10; dy++) {
                var q = origin.offset(dx, dy, dz);
                var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(mc.level.getBlockState(q).getBlock());
                // Only blocks in the mod's namespace are considered, so vanilla blocks with a
                // matching path are ignored.
                if (!id.getNamespace().equals("realworldmc")) continue;
                var path = id.getPath();
                // Matches a path starting with a, or with b when b is not null.
                if (!path.startsWith(a) && !(b != null && path.startsWith(b))) continue;
                // Full 3D squared distance, so a block slightly above the player beats one far off
                // horizontally.
                double d = dx * dx + dz * dz + dy * dy;
                if (d < bd) { bd = d; best = q; }
            }
        if (best == null) { log("aucun bloc " + a + " à proximité"); return; }
        var st = mc.level.getBlockState(best);
        // Without a FACING property, the block is treated as facing +Z.
        double fx = 0, fz = 1;
        if (st.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)) {
            var f = st.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING);
            fx = f.getStepX(); fz = f.getStepZ();
        }
        // Quatre blocs devant le bloc, un peu de côté.
        double x = best.getX() + 0.5 + fx * 4.0 + fz * 1.2;
        double z = best.getZ() + 0.5 + fz * 4.0 - fx * 1.2;
        // Sur le sol depuis la hauteur du bloc — pas depuis le joueur, qui peut être dans les airs.
        int ground = best.getY();
        // Searches down at most 6 blocks from the block's height, stopping on the first non-air
        // block below.
        while (ground > best.getY() - 6
                && mc.level.getBlockState(new net.minecraft.core.BlockPos(
                        (int) Math.floor(x), ground - 1, (int) Math.floor(z))).isAir()) ground--;
        // The teleport places the feet 1.6 above ground.
        double y = ground + 1.6;
        double dx2 = best.getX() + 0.5 - x, dz2 = best.getZ() + 0.5 - z;
        double dy2 = (best.getY() + 0.5) - y;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx2, dz2));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy2, Math.hypot(dx2, dz2)));
        log("caméra vers " + net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(st.getBlock()) + " en " + best);
        // Locale.ROOT keeps '.' as the decimal separator in the teleport command.
        cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", x, y, z, yaw, pitch));
    }

    /**
     * Oriente la caméra vers l’entité réelle la plus proche d’une classe donnée. Les véhicules,
     * passants et rotors sont des entités : les viser par leur identifiant de bloc serait un contresens.
     */
    static <T extends net.minecraft.world.entity.Entity> void lookAtNearest(
            net.minecraft.client.Minecraft mc, Class<T> type,
            realworld.live.Vehicle.Kind kind, double dist) {
        // A wide box: 220 blocks horizontally and 260 vertically, enough to reach aircraft and
        // cable-car rotors above the player.
        var box = mc.player.getBoundingBox().inflate(220, 260, 220);
        T best = null;
        for (var e : mc.level.getEntitiesOfClass(type, box)) {
            // The kind filter applies only to LiveVehicleEntity instances. For other classes, kind
            // is ignored.
            if (kind != null && e instanceof realworld.mod.live.LiveVehicleEntity lv
                    && lv.kind() != kind) continue;
            if (best == null || e.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)) best = e;
        }
        if (best == null) { log("aucune entité " + type.getSimpleName() + " à proximité"); return; }
        // Devant l'entité, un peu de côté.
        double a = Math.toRadians(best.getYRot());
        double fx = -Math.sin(a), fz = Math.cos(a);
        // dist blocks in front of the entity's heading and 1.5 sideways, 1.7 above its base,
        // aiming at 1.2 above it.
        double x = best.getX() + fx * dist + fz * 1.5;
        double z = best.getZ() + fz * dist - fx * 1.5;
        double y = best.getY() + 1.7;
        double dx = best.getX() - x, dz = best.getZ() - z;
        double dy = best.getY() + 1.2 - y;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        log("caméra vers " + type.getSimpleName() + " en " + best.blockPosition());
        // The move is a teleport command, so the server, not just the client, puts the player
        // there.
        cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", x, y, z, yaw, pitch));
    }

    /** Cherche le bloc donné le plus proche (un quai sous le joueur, ou un escalier), avec deux blocs
     *  d'air au-dessus, et y téléporte le joueur en spectateur. */
    static boolean metroStop(net.minecraft.client.Minecraft mc,
                             net.minecraft.world.level.block.Block block, String what) {
        // Stairs are searched from 2 blocks below to 12 above. A platform is searched only below,
        // from 45 to 5 blocks down, over 97 × 97 columns.
        boolean stairs = block == net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS;
        var origin = mc.player.blockPosition();
        net.minecraft.core.BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // Loop order keeps the first of two equal horizontal distances, which is the lowest
        // position in that column.
        for (int dx = -48; dx <= 48; dx++) for (int dz = -48; dz <= 48; dz++)
            for (int dy = stairs ? -2 : -45; dy <= (stairs ? 12 : -5); dy++) {
                var q = origin.offset(dx, dy, dz);
                // The target block must have two air blocks above it, so a standing player fits.
                if (!mc.level.getBlockState(q).is(block)
                        || !mc.level.getBlockState(q.above()).isAir()
                        || !mc.level.getBlockState(q.above(2)).isAir()) continue;
                // Un quai doit avoir une voûte au-dessus ; un escalier, non.
                boolean roof = false;
                // A roof counts if one of three listed blocks lies 3 to 9 blocks above. Platforms
                // must have one, while stairs are accepted either way.
                for (int h = 3; h <= 9 && !roof; h++) {
                    var st = mc.level.getBlockState(q.above(h));
                    roof = st.is(net.minecraft.world.level.block.Blocks.SMOOTH_QUARTZ)
                            || st.is(net.minecraft.world.level.block.Blocks.STONE_BRICKS)
                            || st.is(net.minecraft.world.level.block.Blocks.SEA_LANTERN);
                }
                if (!roof && !stairs) continue;
                // Horizontal distance only, so the platform closest on the map wins, whatever its
                // depth.
                double d = dx * dx + dz * dz;
                if (d < bd) { bd = d; best = q; }
            }
        if (best == null) {
            log("métro : aucun " + what + " trouvé sous " + origin);
            return false;
        }
        log("métro : " + what + " en " + best + " (" + (best.getY() - origin.getY())
                + " sous le joueur)");
        // Spectator mode first, so the teleport below ground is not blocked by solid blocks.
        cmd("gamemode spectator"); // on regarde, on ne marche pas
        // Centred on the block and one above it. Yaw stays the same (~). Pitch -35 looks up a
        // staircase, 5 looks along a platform.
        cmd("tp @s " + (best.getX() + .5) + " " + (best.getY() + 1) + " " + (best.getZ() + .5)
                + " ~ " + (stairs ? -35 : 5));
        return true;
    }

    /** Tous les écrans du mod : on les passe chacun en revue, au prix d'une ouverture réelle. */
    private static final boolean UI = Boolean.getBoolean("realworldmc.autotest.ui");
    /**
     * -1 while the tour waits on the title screen. Otherwise it is the index in uiScreens().
     */
    private static int uiIndex = -1;

    /**
     * Built again on each call. Each factory gets a parent screen, and its key names the capture
     * file.
     */
    static java.util.List<java.util.Map.Entry<String, java.util.function.Function<net.minecraft.client.gui.screens.Screen, net.minecraft.client.gui.screens.Screen>>> uiScreens() {
        return java.util.List.of(
                java.util.Map.entry("mondes", parent -> new WorldsScreen(parent)),
                java.util.Map.entry("serveurs", parent -> new ServersScreen(parent)),
                java.util.Map.entry("reglages", parent -> new SettingsScreen(parent)),
                java.util.Map.entry("carnet", parent -> new NotebookScreen(parent)),
                java.util.Map.entry("voyage", parent -> new TravelScreen(parent)),
                java.util.Map.entry("creer", parent -> new MapScreen(parent)),
                java.util.Map.entry("langue", parent -> new LanguageScreen(parent)));
    }

    private static void uiTick() {
        var mc = Minecraft.getInstance();
        Screen s = mc.gui.screen();
        ticks++;
        // Same rule as the other title waits: 200 ticks without interruption on a title screen
        // before the first capture.
        if (uiIndex < 0) {
            if (!(s instanceof AtlasTitleScreen) && !(s instanceof TitleScreen)) { ticks = 0; return; }
            if (ticks == 200) shot("ui_0_titre");
            if (ticks == 220) { uiIndex = 0; ticks = 0; }
            return;
        }
        var list = uiScreens();
        // After the last screen, the run ends 20 ticks later with a direct stop, skipping step 9.
        if (uiIndex >= list.size()) {
            if (ticks == 20) { log("TERMINÉ AVEC SUCCÈS"); mc.stop(); }
            return;
        }
        // The title screen becomes the parent, so each screen's back button works. If one screen
        // fails to build, its error is logged and the tour moves on.
        if (ticks == 1) {
            // le parent menant vers l'écran-titre, qui mène à tout
            Screen title = (s instanceof AtlasTitleScreen || s instanceof TitleScreen) ? s
                    : new AtlasTitleScreen();
            try { mc.gui.setScreen(list.get(uiIndex).getValue().apply(title)); }
            catch (RuntimeException ex) { log("écran " + list.get(uiIndex).getKey() + " : " + ex); }
        }
        // For example, index 2 gives the file "ui_3_reglages".
        if (ticks == 60) shot("ui_" + (uiIndex + 1) + "_" + list.get(uiIndex).getKey());
        // A fresh title screen is set before the next index, so tick 1 of the next screen finds a
        // title screen to use as parent.
        if (ticks == 70) { mc.gui.setScreen(new AtlasTitleScreen()); uiIndex++; ticks = 0; }
    }

    /** Mode Terre : on bâtit un monde sur des coordonnées, puis on le met à l'épreuve sur 600 blocs. */
    private static void earthTick() {
        var mc = Minecraft.getInstance();
        Screen s = mc.gui.screen();
        ticks++;
        switch (step) {
            case 0 -> { // L'écran-titre "Atlas"
                // Title-screen wait as in the bbox test, but shorter: capture at 50, map at 61.
                if (!(s instanceof TitleScreen) && !(s instanceof AtlasTitleScreen)) ticks = 0;
                if (ticks == 50) shot("t0_titre");
                if (ticks > 60) {
                    map = new MapScreen(s);
                    // -Drealworldmc.autotest.earth="lat,lon"
                    String[] b = EARTH.split(",");
                    MapScreen.STATE.earth = true;
                    // Échelle et détail réglables par propriétés système.
                    MapScreen.STATE.scale = Double.parseDouble(System.getProperty("realworldmc.autotest.scale", "2.0"));
                    // HIGH when Promo mode is on or the high property is "true". Otherwise MEDIUM.
                    MapScreen.STATE.detail = realworld.mod.Promo.ON
                            || Boolean.getBoolean("realworldmc.autotest.high")
                            ? realworld.gen.Settings.Detail.HIGH : realworld.gen.Settings.Detail.MEDIUM;
                    MapScreen.STATE.worldName = "Terre " + (System.currentTimeMillis() / 1000);
                    double lat = Double.parseDouble(b[0]), lon = Double.parseDouble(b[1]);
                    MapScreen.STATE.lat = lat; MapScreen.STATE.lon = lon;
                    MapScreen.STATE.zoom = 13;
                    // A zero-size selection at the chosen point. The map is also centred there at
                    // zoom 13.
                    MapScreen.STATE.selection = new double[]{ lat, lon, lat, lon };
                    mc.gui.setScreen(map);
                    step = 1; ticks = 0;
                    log("carte (mode Terre)");
                }
            }
            case 1 -> { // Sur la carte : un regard, puis génération.
                if (ticks == 100) shot("t1_carte");
                if (ticks == 105) {
                    map.pressGenerate();
                    step = 2; ticks = 0;
                    log("création du monde Terre");
                }
            }
            // The wait ends when the player and level exist. Until then, the screen's simple name
            // is logged every 200 ticks.
            case 2 -> { // Attente de l'ouverture du monde.
                if (ticks == 20) shot("t2_preparation");
                if (mc.player != null && mc.level != null) {
                    step = 3; ticks = 0;
                    log("monde Terre chargé : " + mc.player.blockPosition());
                }
                if (ticks % 200 == 0 && s != null) log("écran : " + s.getClass().getSimpleName());
                // 6000 ticks is five minutes at 20 ticks per second.
                if (ticks > 6000) { log("ÉCHEC : monde Terre non ouvert"); shot("t2_timeout"); step = 9; ticks = 0; }
            }
            // Order of sub-modes: clean-up once, then tour, car, fleet, live, Promo. The built-in
            // route below runs only if none of them is set.
            case 3 -> { // Le parcours dans le monde Terre.
                // Option : captures propres, sans retours de commande, tutoriel ni chat.
                if (Boolean.getBoolean("realworldmc.autotest.clean") && !cleaned) {
                    cleaned = true;
                    // Both gamerule spellings are sent, so feedback is turned off whichever name
                    // the running game accepts.
                    cmd("gamerule send_command_feedback false");
                    cmd("gamerule sendCommandFeedback false");
                    mc.options.tutorialStep = net.minecraft.client.tutorial.TutorialSteps.NONE;
                    mc.getTutorial().setStep(net.minecraft.client.tutorial.TutorialSteps.NONE);
                    // Clears the chat, so earlier command output does not show in the captures.
                    mc.gui.hud.getChat().clearMessages(true);
                }
                if (TOUR != null) { tourTick(mc); return; }
                if (CAR) { carTick(mc); return; }
                if (FLEET) { fleetTick(mc); return; }
                if (LIVE) { liveSteps(mc); return; }
                // Promo.tick returns true when its own sequence is done, which ends the run as a
                // success.
                if (realworld.mod.Promo.ON) { if (realworld.mod.Promo.tick(mc)) { log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; } return; }
                // Le point de départ : on s'élève, puis on se déplace en mode spectateur.
                if (ticks == 100) cmd("terre ici");
                if (ticks == 160) shot("t3_depart");
                if (ticks == 170) cmd("gamemode spectator");
                if (ticks == 175) cmd("tp @s ~ ~60 ~ 0 40");
                if (ticks == 400) shot("t4_depart_vue");
                // 600 blocs vers l'est.
                if (ticks == 410) cmd("tp @s ~600 ~120 ~ -90 35");
                // 890 ticks after the jump, so the new area has time to generate. Memory is logged
                // at the same moment.
                if (ticks == 1300) { shot("t5_apres_600_blocs"); mem("après 600 blocs"); }
                // Retour en créatif, puis voyage vers la cathédrale de Rouen.
                if (ticks == 1310) { cmd("gamemode creative"); cmd("terre aller Rouen cathédrale"); }
                // 790 ticks after the trip command, the player is re-anchored with "terre ici"
                // before the Rouen captures.
                if (ticks == 2100) { cmd("terre ici"); }

                if (ticks == 2160) shot("t6_rouen");
                if (ticks == 2170) { cmd("gamemode spectator"); cmd("tp @s ~ ~70 ~ 30 35"); }
                if (ticks == 2500) { shot("t7_rouen_vue"); mem("à Rouen"); }

                // Les écrans du mod, ouverts en jeu.
                if (ticks == 2510) { cmd("gamemode creative"); mc.gui.setScreen(new TravelScreen(null)); }
                // The query is set only if the travel screen is still the current one 5 ticks
                // later.
                if (ticks == 2515 && mc.gui.screen() instanceof TravelScreen t) t.setQuery("Rouen gare");
                if (ticks == 2600) shot("t8_voyage");
                if (ticks == 2605) mc.gui.setScreen(new AtlasPauseScreen());
                if (ticks == 2640) shot("t9_pause");
                if (ticks == 2645) mc.gui.setScreen(new SettingsScreen(null));
                if (ticks == 2670) shot("t10_reglages");
                if (ticks == 2675) mc.gui.setScreen(new NotebookScreen(null));
                if (ticks == 2700) shot("t11_carnet");
                if (ticks == 2705) mc.gui.setScreen(null);
                if (ticks == 2740) shot("t12_hud");

                // Le métro, près de la gare de Rouen : quai puis escalier d'accès.
                if (ticks == 2750) { cmd("gamemode creative"); cmd("terre tp 49.4427 1.0909"); }
                // Checked every 100 ticks from tick 2900. Degree differences are scaled to
                // approximate metres (111000 per degree of latitude, with a fixed longitude factor
                // for this latitude), and 150 is the arrival radius.
                if (metroAt < 0 && ticks >= 2900 && ticks % 100 == 0) {
                    double[] ll = EarthClient.latLon(mc.player.getX(), mc.player.getZ());
                    // Out of range, the teleport is sent again only on ticks divisible by 1500
                    // (3000, 4500 and so on). In range, the platform search runs. The failure
                    // after tick 8000 is reached only when in range with no platform found.
                    if (Math.hypot((ll[0] - 49.4427) * 111000, (ll[1] - 1.0909) * 72000) > 150) {
                        if (ticks % 1500 == 0) cmd("terre tp 49.4427 1.0909");
                    }
                    else if (metroStop(mc, net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE, "quai")) metroAt = ticks;
                    else if (ticks > 8000) { log("ÉCHEC : quai de métro introuvable"); shot("t13_metro_echec"); step = 9; ticks = 0; }
                }
                // The platform is captured 700 ticks after arrival. The stairs search then starts
                // from the platform position.
                if (metroAt > 0 && ticks == metroAt + 700) shot("t13_metro_quai");
                if (metroAt > 0 && ticks == metroAt + 710) metroStop(mc, net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS, "escalier");
                if (metroAt > 0 && ticks == metroAt + 1100) shot("t14_metro_acces");

                // Ensuite la N338, pour la circulation ; on attend d'y être vraiment arrivé.
                if (metroAt > 0 && ticks == metroAt + 1120) {
                    cmd("gamemode creative");
                    cmd("terre tp 49.42352 1.05231"); // la N338
                }
                // The traffic phase starts only when the player is within 150 of the target. After
                // 9000 ticks without arriving, the run fails.
                if (metroAt > 0 && trafficAt < 0 && ticks > metroAt + 1200 && ticks % 100 == 0) {
                    double[] ll = EarthClient.latLon(mc.player.getX(), mc.player.getZ());
                    if (Math.hypot((ll[0] - 49.42352) * 111000, (ll[1] - 1.05231) * 72000) < 150) trafficAt = ticks;
                    else if (ticks > metroAt + 9000) { log("ÉCHEC : N338 non atteinte"); step = 9; ticks = 0; }
                }
                // 45 blocks up with pitch 75, looking almost straight down on the road.
                if (trafficAt > 0 && ticks == trafficAt + 300) { cmd("gamemode spectator"); cmd("tp @s ~ ~45 ~ 0 75"); }
                if (trafficAt > 0 && ticks == trafficAt + 700) {
                    shot("t15_circulation");
                    cmd("transports");
                    // May return null when the live service is not running. Both cases are logged.
                    var svc = realworld.mod.live.LiveWorld.serviceForTests();
                    if (svc != null) log("circulation : " + svc.traffic().carCount() + " voitures ; "
                            + svc.trafficSummary(mc.player.getX(), mc.player.getZ()));
                    else log("circulation : service inactif");
                }
                // Un feu, une voiture et un lampadaire, vus de près.
                if (trafficAt > 0 && ticks == trafficAt + 710)
                    lookAtNearest(mc, realworld.mod.live.LiveVehicleEntity.class, realworld.live.Vehicle.Kind.LIGHT, 7);
                if (trafficAt > 0 && ticks == trafficAt + 745) shot("t15b_feu");
                if (trafficAt > 0 && ticks == trafficAt + 747)
                    lookAtNearest(mc, realworld.mod.live.LiveVehicleEntity.class, realworld.live.Vehicle.Kind.CAR, 5);
                if (trafficAt > 0 && ticks == trafficAt + 752) shot("t15c_voiture");
                if (trafficAt > 0 && ticks == trafficAt + 753) lookAtBlock(mc, "lampadaire", "lanterne");
                if (trafficAt > 0 && ticks == trafficAt + 759) shot("t15d_lampadaire");
                // The pedestrian phase starts from the traffic arrival tick.
                if (trafficAt > 0 && ticks == trafficAt + 760) { cmd("gamemode creative"); cmd("terre tp 49.44170 1.09150"); }
                // Same arrival test and 8000-tick limit as the previous legs.
                if (trafficAt > 0 && pedAt < 0 && ticks > trafficAt + 800 && ticks % 100 == 0) {
                    double[] ll = EarthClient.latLon(mc.player.getX(), mc.player.getZ());
                    if (Math.hypot((ll[0] - 49.4417) * 111000, (ll[1] - 1.0915) * 72000) < 150) pedAt = ticks;
                    else if (ticks > trafficAt + 8000) { log("ÉCHEC : Gros-Horloge non atteint"); step = 9; ticks = 0; }
                }
                if (pedAt > 0 && ticks == pedAt + 300) cmd("gamemode spectator");
                // On vise le passant le plus proche.
                if (pedAt > 0 && ticks == pedAt + 680)
                    lookAtNearest(mc, realworld.mod.live.Passant.class, null, 6);
                if (pedAt > 0 && ticks == pedAt + 700) {
                    shot("t16_passants");
                    var svc = realworld.mod.live.LiveWorld.serviceForTests();
                    if (svc != null) log("passants : " + svc.pedestrians().count() + " ; voitures : " + svc.traffic().carCount());
                }
                if (pedAt > 0 && ticks == pedAt + 720) lookAtBlock(mc, "lanterne", "lampadaire");
                if (pedAt > 0 && ticks == pedAt + 760) shot("t17_lampadaire");
                // Any mod block whose path starts with "panneau_", with no second prefix.
                if (pedAt > 0 && ticks == pedAt + 770) lookAtBlock(mc, "panneau_", null);
                if (pedAt > 0 && ticks == pedAt + 810) shot("t18_panneau");
                // La vitrine du mobilier urbain.
                if (pedAt > 0 && ticks == pedAt + 830) showcase(mc);
                if (pedAt > 0 && ticks == pedAt + 900) shot("t19_vitrine");
                // Pitch -12 looks up at the signs and streetlight heads.
                if (pedAt > 0 && ticks == pedAt + 905) { cmd("tp @s ~ ~ ~ 0 -12"); }
                if (pedAt > 0 && ticks == pedAt + 930) shot("t19b_vitrine_haut");
                // Enfin Paris, en plein jour.
                if (pedAt > 0 && ticks == pedAt + 940) { cmd("time set 6000"); cmd("terre tp 48.87530 2.30020"); }
                // Checked every 20 ticks, with a longitude factor slightly different from the
                // Rouen legs. There is no time limit, so the run waits until this area is reached.
                if (pedAt > 0 && parisAt < 0 && ticks > pedAt + 960 && ticks % 20 == 0) {
                    double[] ll = EarthClient.latLon(mc.player.getX(), mc.player.getZ());
                    if (ll != null && Math.hypot((ll[0] - 48.8753) * 111000, (ll[1] - 2.3002) * 73000) < 150) parisAt = ticks;
                }
                // 500 ticks to load, then 4 blocks up for a street-level view.
                if (parisAt > 0 && ticks == parisAt + 500) { cmd("gamemode spectator"); cmd("tp @s ~ ~4 ~ 135 -5"); }
                if (parisAt > 0 && ticks == parisAt + 560) shot("t20_haussmann");
                if (parisAt > 0 && ticks == parisAt + 570) cmd("tp @s ~ ~ ~ -45 -5");
                if (parisAt > 0 && ticks == parisAt + 620) shot("t21_haussmann_rue");
                if (parisAt > 0 && ticks == parisAt + 630) cmd("tp @s ~ ~40 ~ 45 50");
                if (parisAt > 0 && ticks == parisAt + 700) shot("t22_toits_paris");
                // The last step of the built-in Earth route.
                if (parisAt > 0 && ticks == parisAt + 720) { log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; }
            }
            case 9 -> { if (ticks == 40) mc.stop(); }
        }
    }

    /** Le temps réel : voitures, passants, trains, bus et avions, vus et comptés en jeu. */
    private static final boolean LIVE = Boolean.getBoolean("realworldmc.autotest.live");
    /**
     * The train number chosen at tick 310. At b = 620 it is used to find the train in the live
     * snapshot.
     */
    private static String liveTrain;

    /**
     * Fixed schedule up to boarding. After that, everything is counted from the boarding tick, and
     * liveRest takes over with that count plus 700.
     */
    private static void liveSteps(net.minecraft.client.Minecraft mc) {
        var svc = realworld.mod.live.LiveWorld.serviceForTests();
        if (ticks == 120) cmd("gamemode spectator");
        if (ticks == 140) lookAtNearest(mc, realworld.mod.live.LiveVehicleEntity.class,
                realworld.live.Vehicle.Kind.CAR, 7);
        // The car is captured 12 ticks after aiming, with counts from the live service when it
        // exists.
        if (ticks == 152) { shot("v0_voiture");
            if (svc != null) log("voitures : " + svc.traffic().carCount() + " ; passants : "
                    + svc.pedestrians().count()); }
        // Caméra au-dessus du passant le plus proche, regard plongeant sur lui.
        if (ticks == 156) {
            realworld.mod.live.Passant best = null;
            for (var e : mc.level.getEntitiesOfClass(realworld.mod.live.Passant.class,
                    mc.player.getBoundingBox().inflate(120, 60, 120))) {
                if (best == null || e.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)) best = e;
            }
            if (best != null) {
                double a = Math.toRadians(best.getYRot());
                double fx = -Math.sin(a), fz = Math.cos(a);
                double x = best.getX() - fx * 5 + fz * 4;
                double z = best.getZ() - fz * 5 - fx * 4;
                double y = best.getY() + 9;
                float yaw = (float) Math.toDegrees(Math.atan2(-(best.getX() - x), best.getZ() - z));
                // A positive pitch looks down, which is why this one has no minus sign, unlike the
                // other aim formulas.
                float pitch = (float) Math.toDegrees(Math.atan2(9, Math.hypot(best.getX() - x, best.getZ() - z)));
                log("caméra au-dessus du passant en " + best.blockPosition());
                cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", x, y, z, yaw, pitch));
            } else log("aucun passant à proximité");
        }
        if (ticks == 168) shot("v0b_passants");
        // Au-dessus des piétons : la rue complète, passants et voitures
        if (ticks == 172) cmd("tp @s ~ ~22 ~ ~ 55");
        if (ticks == 190) shot("v0c_rue_vue");
        if (ticks == 195) cmd("gamemode creative");
        if (ticks == 200) cmd("transports");
        if (ticks == 220) cmd("train");
        if (ticks == 300) shot("v1_liste_trains");
        // On monte dans le train qui part le plus tôt, on laisse rouler, on regarde passer le paysage.
        if (ticks == 310 && svc != null) {
            // Each candidate is logged with its label, position text and distance in km.
            var list = svc.trainsAround(mc.player.getX(), mc.player.getZ(), 5);
            for (var t : list) log("train : " + t.label() + " — " + t.where()
                    + String.format(" — %.1f km", t.distM() / 1000.0));
            // On écarte les trains dont le terminus est l'arrêt de montée, puis on prend le départ
            // le plus proche.
            var pick = list.stream()
                    .filter(t -> !t.label().contains("→ " + t.boardName() + " ·"))
                    .min(java.util.Comparator.comparingLong(t -> t.boardInS()));
            // If no train qualifies, liveTrain stays null. No train command is sent, and the
            // snapshot search at 620 finds nothing.
            if (pick.isPresent()) { liveTrain = pick.get().number(); cmd("train " + liveTrain); }
        }
        if (ticks == 320) mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        // Boarding is recorded either when the player has a vehicle or when 5980 ticks pass after
        // 320, so the rest of the sequence always runs.
        if (boarded < 0 && ticks > 320 && (mc.player.getVehicle() != null || ticks > 320 + 5980)) {
            boarded = ticks;
            // Whole seconds since the train command at tick 310.
            log("à bord : " + (mc.player.getVehicle() != null) + " après " + (ticks - 310) / 20
                    + " s, " + mc.player.blockPosition());
        }
        // Nothing below runs until boarding is recorded.
        if (boarded < 0) return;
        int b = ticks - boarded;
        if (b == 200) { shot("v2_a_bord");
            log("à bord : " + (mc.player.getVehicle() != null) + " " + mc.player.blockPosition()); }
        if (b == 600) { shot("v3_a_bord_plus_tard");
            log("à bord : " + (mc.player.getVehicle() != null) + " " + mc.player.blockPosition()); }
        if (b == 610) { mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            cmd("gamemode spectator"); }
        // On se poste devant la rame, à côté de la voie, le regard tourné vers elle.
        if (b == 620 && svc != null) { for (var v : svc.lastSnapshot) {
            if (v.kind() != realworld.live.Vehicle.Kind.TRAIN || liveTrain == null
                    || !v.label().contains(" " + liveTrain + " ")) continue;
            double yaw = Math.toRadians(v.yaw());
            double fx = -Math.sin(yaw), fz = Math.cos(yaw);
            // 45 blocks ahead of the train and 12 to the side, 5 above the player's current
            // height, facing back toward it.
            double cx = v.x() + fx * 45 + fz * 12, cz = v.z() + fz * 45 - fx * 12;
            float look = (float) Math.toDegrees(Math.atan2(-(v.x() - cx), v.z() - cz));
            cmd(String.format(java.util.Locale.ROOT, "tp @s %.1f %.1f %.1f %.1f 12",
                    cx, mc.player.getY() + 5, cz, look));
            log("rame " + v.label() + " vue depuis le bord de la voie"); break; } }
        if (b == 640) shot("v4_train_de_cote");
        if (b == 680) shot("v4b_train_passe");
        // La suite du parcours, sur un compteur décalé de 700 ticks.
        int t2 = b + 700;
        liveRest(mc, svc, t2);
    }

    /** Visite d'une liste d'escales, donnée par -Drealworldmc.autotest.tour. */
    private static final String TOUR = System.getProperty("realworldmc.autotest.tour");
    /**
     * tourTp is the tick the teleport was sent, or -1 before it. tourAt is the arrival tick, or -1
     * until the player is near the stop.
     */
    private static int tourIdx = 0, tourAt = -1, tourTp = -1;

    /**
     * Une visite préparée escale par escale, séparées par ';' —
     * "nom@lat,lon,hauteur,cap,tangage[,attente[,gros plan]]" — avec, à chaque escale, une capture
     * et l'inventaire de ce qui court autour.
     */
    private static void tourTick(net.minecraft.client.Minecraft mc) {
        // The property is split again every tick. It is never cached.
        String[] stops = TOUR.split(";");
        // After the last stop, ticks keeps counting from that stop, so success usually comes on
        // the next tick.
        if (tourIdx >= stops.length) {
            if (ticks > 40) { log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; }
            return;
        }
        String[] nv = stops[tourIdx].split("@");
        String[] a = nv[1].split(",");
        double lat = Double.parseDouble(a[0]), lon = Double.parseDouble(a[1]);
        double h = Double.parseDouble(a[2]);
        float yaw = Float.parseFloat(a[3]), pitch = Float.parseFloat(a[4]);

        // The teleport is sent once per stop, in creative mode, and arrival is waited for from the
        // next tick.
        if (tourTp < 0) { // en créatif pour se déplacer
            cmd("gamemode creative");
            cmd(String.format(java.util.Locale.ROOT, "terre tp %.6f %.6f", lat, lon));
            tourTp = ticks; tourAt = -1;
            log("visite : " + nv[0]);
            return;
        }
        if (tourAt < 0) {
            // On attend que le monde réel soit posé sous les pieds
            if (ticks % 40 == 0) {
                var ll = EarthClient.latLon(mc.player.getX(), mc.player.getZ());
                if (ll != null && Math.hypot((ll[0] - lat) * 111000,
                        (ll[1] - lon) * 111000 * Math.cos(Math.toRadians(lat))) < 150) tourAt = ticks;
                else if (ticks - tourTp > 9000) { log("ÉCHEC : " + nv[0] + " non atteint"); tourIdx++; tourTp = -1; }
            }
            return;
        }
        int t = ticks - tourAt;
        // Extra ticks paused between placing the camera at 500 and the capture at 900.
        int wait = a.length > 5 ? Integer.parseInt(a[5]) : 0; // ticks de pause à cette escale
        if (t == 10 && Boolean.getBoolean("realworldmc.autotest.night")) {
            // De nuit, avec des ticks aléatoires accélérés.
            cmd("time set 18000");
            cmd("gamerule random_tick_speed 400");
            cmd("gamerule randomTickSpeed 400");
        }
        // La pause s'insère entre le placement (t=500) et la capture (t=900).
        if (t > 500 + wait && t < 900 + wait) return;
        if (t >= 900) t -= wait; // les captures restent alignées sur leur cliché
        // The camera is placed at t = 500, in spectator mode, before the pause.
        if (t == 500) {
            cmd("gamemode spectator");
            // Searches down at most 80 blocks for a solid block below. The feet go to gy + |h| -
            // 1.6, which puts the eyes about |h| above the ground. For example, h = -3 at gy = 64
            // gives 65.4.
            if (h < 0) { // hauteur négative : comptée depuis le sol sous le joueur
                var cp = mc.player.blockPosition();
                int gy = cp.getY();
                while (gy > cp.getY() - 80 && !mc.level.getBlockState(cp.atY(gy - 1)).isSolidRender()) gy--;
                cmd(String.format(java.util.Locale.ROOT, "tp @s ~ %.2f ~ %.1f %.1f",
                        gy - h - 1.6, yaw, pitch));
            } else cmd(String.format(java.util.Locale.ROOT, "tp @s ~ ~%.0f ~ %.1f %.1f", h, yaw, pitch));
        }
        // All counts use a box 250 blocks wide and 120 high around the player.
        if (t == 900) {
            shot("tour_" + nv[0]);
            // L'inventaire de ce qui court autour.
            int trains = 0, us = 0, cars = 0, peds = 0;
            var box = mc.player.getBoundingBox().inflate(250, 120, 250);
            for (var v : mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class, box)) {
                if (v.kind() == realworld.live.Vehicle.Kind.TRAIN) trains++;
                if (v.kind() == realworld.live.Vehicle.Kind.CAR) cars++;
                // Counts LIGHT entities with variant 1, which the log calls suspended lights.
                if (v.kind() == realworld.live.Vehicle.Kind.LIGHT && v.variant() == 1) us++;
            }
            peds = mc.level.getEntitiesOfClass(realworld.mod.live.Passant.class, box).size();
            // Les créatures, passants exclus.
            int creatures = 0; for (var m : mc.level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class, box)) if (!(m instanceof realworld.mod.live.Passant)) creatures++;
            log("créatures (hors passants) dans un rayon de 250 blocs : " + creatures);
            // Les véhicules par famille, en circulation et garés.
            var fam = new java.util.TreeMap<String, Integer>();
            for (var v : mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class, box))
                fam.merge(v.kind() + (v.kind() == realworld.live.Vehicle.Kind.CAR
                        ? "/" + v.variant() : ""), 1, Integer::sum);
            for (var c : mc.level.getEntitiesOfClass(realworld.mod.car.CarEntity.class, box))
                fam.merge("garé/" + c.getClass().getSimpleName(), 1, Integer::sum);
            // L'éclairage allumé et éteint.
            int[] lit = new int[4]; // plafonnier on, plafonnier off, lampe on, lampe off
            var c0 = mc.player.blockPosition();
            // 97 × 97 × 81 positions, from 60 below to 20 above.
            for (int dx = -48; dx <= 48; dx++) for (int dz = -48; dz <= 48; dz++)
                for (int dy = -60; dy <= 20; dy++) {
                    var st = mc.level.getBlockState(c0.offset(dx, dy, dz));
                    if (!st.hasProperty(realworld.mod.block.StreetBlocks.LIT)) continue;
                    var n = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                            .getKey(st.getBlock()).getPath();
                    // Other blocks with a LIT property give k = -1 and are left out.
                    int k = n.equals("plafonnier") ? 0 : (n.equals("lampadaire") || n.equals("lanterne")) ? 2 : -1;
                    if (k < 0) continue;
                    // For example, an unlit lantern gives 2 + 1 = 3.
                    lit[k + (st.getValue(realworld.mod.block.StreetBlocks.LIT) ? 0 : 1)]++;
                }
            log("éclairage : plafonniers allumés " + lit[0] + ", éteints " + lit[1]
                    + " ; lampadaires allumés " + lit[2] + ", éteints " + lit[3]);
            // Le mobilier de rue et son état.
            var street = new java.util.TreeMap<String, Integer>();
            // A second scan, shallower (20 below to 10 above), over the same horizontal square.
            for (int dx = -48; dx <= 48; dx++) for (int dz = -48; dz <= 48; dz++)
                for (int dy = -20; dy <= 10; dy++) {
                    var st = mc.level.getBlockState(c0.offset(dx, dy, dz));
                    String n = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                            .getKey(st.getBlock()).toString();
                    if (!n.startsWith("realworldmc:")) continue;
                    // "realworldmc:" is 12 characters, so only the path is left.
                    n = n.substring(12);
                    // Blocks with an OPEN or OUT state are counted per state. Others count only if
                    // their path matches the listed names.
                    if (st.hasProperty(realworld.mod.block.StreetBlocks.OPEN))
                        n += st.getValue(realworld.mod.block.StreetBlocks.OPEN) ? "/ouverte" : "/fermée";
                    else if (st.hasProperty(realworld.mod.block.StreetBlocks.OUT))
                        n += st.getValue(realworld.mod.block.StreetBlocks.OUT) ? "/sortie" : "/rangée";
                    else if (!n.matches("vitrine|terrasse_.*|parasol|boite_lettres.*|fontaine.*|conteneur_verre|borne_.*|poubelle|arceau_velo|potelet")) continue;
                    street.merge(n, 1, Integer::sum);
                }
            log("vie de rue : " + street);
            // Les compteurs des sons joués.
            log("sons : circulation lancée " + realworld.mod.live.CitySounds.humStarted
                    + " fois, roulements de train " + realworld.mod.live.CitySounds.rumbleStarted
                    + ", coups de cloche " + realworld.mod.live.CitySounds.bellStrikes
                    + ", terrasses " + realworld.mod.live.CitySounds.terraceStarted
                    + ", fontaines " + realworld.mod.live.CitySounds.fountainStarted
                    + ", annonces en gare " + realworld.mod.live.CitySounds.stationChimes
                    + ", annonces de magasin " + realworld.mod.live.CitySounds.storeAnnouncements
                    + ", bips " + realworld.mod.live.CitySounds.beeps
                    + " (terrasses connues " + realworld.mod.live.CitySounds.terraceCount()
                    + ", fontaines " + realworld.mod.live.CitySounds.fountainCount()
                    + ", arrêt de train le plus net "
                    + realworld.mod.live.CitySounds.minTrainMove + ")");
            log("terrasse la plus proche : " + realworld.mod.live.CitySounds.debugTerrace()
                    + " ; joueur en " + mc.player.blockPosition());
            log("passants : entrés " + Pedestrians.entered + ", sortis "
                    + Pedestrians.exited + ", placés aux arrêts "
                    + Pedestrians.waitingPlaced);
            // A collection request before the memory reading, as in mem().
            System.gc();
            var rt = Runtime.getRuntime();
            log("véhicules : " + fam + " ; mémoire "
                    + (rt.totalMemory() - rt.freeMemory()) / 1048576 + " / "
                    + rt.maxMemory() / 1048576 + " Mo");
            // Position of the player at the stop, used for the summary line and for the region
            // lookup.
            var ll = EarthClient.latLon(mc.player.getX(), mc.player.getZ());
            log(String.format(java.util.Locale.ROOT,
                    "%s : %.5f,%.5f ; %d rames, %d voitures, %d passants, %d feux suspendus ; région %s",
                    nv[0], ll[0], ll[1], trains, cars, peds, us,
                    realworld.gen.Architecture.regionOf(ll[0], ll[1], 50)));
            // Urgences, hélisurfaces, totems de départs et afficheurs.
            log("urgences : départs " + RoadTraffic.dispatches
                    + ", arrivées à l'hôpital " + RoadTraffic.arrivals
                    + " ; hélisurfaces " + realworld.gen.WorldGenerator.helipadsPainted
                    + " ; totems de départs " + realworld.gen.WorldGenerator.departureBoards
                    + " ; afficheurs mis à jour " + realworld.mod.block.StreetBlocks.Display.updates
                    + "/" + realworld.mod.block.StreetBlocks.Display.ticks
                    + " « " + realworld.mod.block.StreetBlocks.Display.lastText + " »");
            // The generator is only reachable in single-player, and only when it is the Earth one
            // with an engine.
            var srv = mc.getSingleplayerServer();
            if (srv != null && srv.overworld().getChunkSource().getGenerator()
                    instanceof realworld.mod.EarthChunkGenerator g && g.engine() != null) {
                var bi = g.engine().buildingAt(mc.player.getX(), mc.player.getZ());
                log("bâtiment ici : " + (bi == null ? "aucun"
                        : realworld.mod.EarthCommands.describe(bi.tags()) + " " + bi.tags()));
            }
        }
        // Gros plan optionnel (septième champ de l'escale).
        if (t == 905 && a.length > 6) {
            focusBlock(mc, a[6]);
            if (t == 905) return; // après le réglage de la caméra, la capture attendra le tick 960
        }
        // The file name keeps only what follows the last ':', e.g. "minecraft:chest" gives
        // "chest", and "entity:car-van" gives "car-van".
        if (t == 960 && a.length > 6) { shot("tour_" + nv[0] + "_" + a[6].replaceAll(".*:", "")); return; }
        // Ticks 906 to 989 do nothing for stops with a close-up.
        if (a.length > 6 && t > 905 && t < 990) return;
        // Sinon, la voiture de circulation la plus proche, vue à quelques blocs et d'un peu plus haut.
        if (t == 905) {
            // Without a close-up, the camera moves toward the nearest CAR within 60 blocks.
            realworld.mod.live.LiveVehicleEntity best = null;
            for (var v : mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class,
                    mc.player.getBoundingBox().inflate(60, 30, 60))) {
                if (v.kind() != realworld.live.Vehicle.Kind.CAR) continue;
                if (best == null || v.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)) best = v;
            }
            if (best != null) {
                // On avance vers la voiture, mais jamais à moins de ~7 blocs
                double dx = best.getX() - mc.player.getX(), dz = best.getZ() - mc.player.getZ();
                double d = Math.hypot(dx, dz);
                // The camera moves at most 12 blocks and stops about 7 away. At d = 15 it moves 8,
                // at d = 30 it moves 12, and at d = 5 it does not move. The 1e-6 avoids dividing
                // by zero.
                double mv = Math.max(0, Math.min(12.0, d - 7.0)) / Math.max(1e-6, d);
                double cx = mc.player.getX() + dx * mv, cz = mc.player.getZ() + dz * mv;
                // 3 blocks above the car's base, with a positive pitch looking down at a point 1
                // block above it.
                double cy = best.getY() + 3.0; // un peu au-dessus
                float lyaw = (float) Math.toDegrees(Math.atan2(-(best.getX() - cx), best.getZ() - cz));
                float lpitch = (float) Math.toDegrees(Math.atan2(cy - best.getY() - 1.0, Math.hypot(best.getX() - cx, best.getZ() - cz)));
                cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", cx, cy, cz, lyaw, lpitch));
                log(String.format(java.util.Locale.ROOT, "voiture à %.0f blocs", d));
            } else log("aucune voiture proche");
        }
        if (t == 908) shot("tour_" + nv[0] + "_voiture");
        // The next stop starts at t = 990 when there is a close-up, or at t = 930 otherwise.
        if (t == (a.length > 6 ? 990 : 930)) { tourIdx++; tourTp = -1; }
    }

    /**
     * Gros plan : un bus, un rotor, un véhicule garé d'un type donné, le bâtiment le plus proche
     * portant un tag, ou le bloc le plus proche d'un identifiant donné.
     */
    static void focusBlock(net.minecraft.client.Minecraft mc, String id) {
        // Entity ids are handled first. Anything else is a tag or a block id.
        if (id.equals("entity:bus")) {
            lookAtNearest(mc, realworld.mod.live.LiveVehicleEntity.class,
                    realworld.live.Vehicle.Kind.BUS, 7);
            return;
        }
        if (id.equals("entity:rotor")) {
            // Le rotor le plus proche, vu de loin pour le cadrer en entier.
            lookAtNearest(mc, realworld.mod.cable.RotorEntity.class, null, 45);
            return;
        }
        if (id.startsWith("entity:car-")) {
            // Le véhicule garé du type donné le plus proche.
            String ty = id.substring(11).toUpperCase(java.util.Locale.ROOT);
            CarEntity best = null;
            for (var c : mc.level.getEntitiesOfClass(realworld.mod.car.CarEntity.class,
                    mc.player.getBoundingBox().inflate(160, 200, 160)))
                if (c.type().name().equals(ty)
                        && (best == null || c.distanceToSqr(mc.player) < best.distanceToSqr(mc.player))) best = c;
            if (best == null) { log("gros plan : aucun véhicule garé " + ty); return; }
            // Quatorze blocs devant, un peu de côté et en hauteur.
            double a = Math.toRadians(best.getYRot());
            double fx = -Math.sin(a), fz = Math.cos(a);
            // 14 blocks ahead, 3 to the side and 5 up, aiming 3 blocks above the vehicle's base.
            double x = best.getX() + fx * 14 + fz * 3, z = best.getZ() + fz * 14 - fx * 3;
            double y = best.getY() + 5;
            double dx = best.getX() - x, dz = best.getZ() - z, dy = best.getY() + 3 - y;
            log("gros plan : véhicule garé " + ty + " en " + best.blockPosition());
            cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", x, y, z,
                    (float) Math.toDegrees(Math.atan2(-dx, dz)),
                    (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)))));
            return;
        }
        if (id.startsWith("tag:")) {
            // Le bâtiment le plus proche portant ce tag.
            IntegratedServer srv = mc.getSingleplayerServer();
            // Returns without logging when there is no integrated server or no Earth engine.
            if (srv == null || !(srv.overworld().getChunkSource().getGenerator()
                    instanceof EarthChunkGenerator g) || g.engine() == null) return;
            var bi = g.engine().nearestWith(id.substring(4), mc.player.getX(), mc.player.getZ());
            if (bi == null) { log("gros plan : aucun bâtiment avec " + id.substring(4)); return; }
            double cx = 0, cz = 0;
            // The centre is the average of the ring's points.
            for (double[] q : bi.ring()) { cx += q[0]; cz += q[1]; }
            cx /= bi.ring().length; cz /= bi.ring().length;
            // Au-dessus du toit, dix blocs au sud du centre, regard plongeant vers le nord.
            int top = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(cx), (int) Math.floor(cz));
            log("gros plan : bâtiment " + realworld.mod.EarthCommands.describe(bi.tags())
                    + " " + bi.tags());
            // 9 blocks above the top block at the centre and 10 blocks toward +Z. Yaw 180 faces
            // -Z, and pitch 45 looks down at the roof.
            cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %d %.2f 180 45",
                    cx, top + 9, cz + 10));
            return;
        }
        // An id with a namespace is parsed as-is. A bare path is looked up in the mod's namespace.
        net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries
                .BLOCK.getValue(id.contains(":") ? net.minecraft.resources.Identifier.parse(id)
                        : net.minecraft.resources.Identifier.fromNamespaceAndPath("realworldmc", id));
        var origin = mc.player.blockPosition();
        net.minecraft.core.BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // 193 × 193 × 71 positions. Only the horizontal distance decides which block is nearest.
        for (int dx = -96; dx <= 96; dx++) for (int dz = -96; dz <= 96; dz++)
            for (int dy = -60; dy <= 10; dy++) {
                var q = origin.offset(dx, dy, dz);
                if (!mc.level.getBlockState(q).is(block)) continue;
                double d = dx * dx + dz * dz;
                if (d < bd) { bd = d; best = q; }
            }
        if (best == null) { log("gros plan : aucun bloc " + id + " à moins de 48 blocs"); return; }
        // A namespaced id uses the interior view, while mod street blocks use the outdoor view
        // below.
        if (id.contains(":")) { roomView(mc, best); return; } // un meuble ⇒ vue d'intérieur, à portée
        // On se place dans la direction la plus dégagée autour du bloc, avec un recul adapté au dégagement.
        double[][] dirs = {{1,.5},{-1,.5},{.5,1},{.5,-1},{1,-.5},{-1,-.5},{-.5,1},{-.5,-1}};
        // Each of the eight directions is walked up to 6 steps at eye height until a non-air
        // block. The first direction with the most free steps wins.
        double[] pick = dirs[0]; int bestFree = -1;
        for (var d : dirs) { int free = 0;
            for (int k = 1; k <= 6; k++) {
                var q = net.minecraft.core.BlockPos.containing(best.getX() + .5 + d[0] * k,
                        best.getY() + 1.6, best.getZ() + .5 + d[1] * k);
                if (!mc.level.getBlockState(q).isAir()) break;
                free++;
            }
            if (free > bestFree) { bestFree = free; pick = d; } }
        double len = Math.hypot(pick[0], pick[1]);
        // Distance is limited to between 2.5 and 5.5. For (1, .5), len ≈ 1.118: 6 free steps give
        // 6.2, which becomes 5.5, and 2 free steps give 1.74, which becomes 2.5.
        double dist = Math.min(5.5, Math.max(2.5, bestFree * len - .5));
        // The direction is normalised, so dist is measured along it in blocks.
        double x = best.getX() + .5 + pick[0] / len * dist, z = best.getZ() + .5 + pick[1] / len * dist;
        double y = best.getY() + 1.6;
        double dx = best.getX() + .5 - x, dz = best.getZ() + .5 - z, dy = best.getY() + .6 - y;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        log("gros plan : " + id + " en " + best + ", état " + mc.level.getBlockState(best));
        cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", x, y, z, yaw, pitch));
    }

    /** Vue d'intérieur d'un meuble : on cherche un emplacement LIBRE à portée de regard (rayon ≤ 7),
     *  accessible à pied — idéalement bien éloigné du meuble —, puis on y campe la caméra cadrant
     *  le meuble. Parcours BFS sur le rez-de-chaussée de la pièce. */
    static void roomView(net.minecraft.client.Minecraft mc, net.minecraft.core.BlockPos target) {
        // Floor height is searched at most 2 blocks below the target, stopping on a solid block.
        var lvl = mc.level;
        // Sol du rez (bloc solide juste sous le meuble).
        int y = target.getY();
        while (!lvl.getBlockState(target.atY(y - 1)).isSolidRender() && y > target.getY() - 2) y--;
        var todo = new java.util.ArrayDeque<net.minecraft.core.BlockPos>();
        var dist = new java.util.HashMap<net.minecraft.core.BlockPos, Integer>();
        // The search starts from the four horizontal neighbours at floor height that have air
        // above them, at distance 1.
        for (var dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            net.minecraft.core.BlockPos q = new net.minecraft.core.BlockPos(
                    target.getX(), y, target.getZ()).relative(dir);
            if (lvl.getBlockState(q.above()).isAir()) { todo.add(q); dist.put(q, 1); }
        }
        net.minecraft.core.BlockPos cam = null; double best = -1;
        while (!todo.isEmpty()) {
            // Breadth-first, so each position's stored distance is its shortest walking distance
            // from the target.
            var p = todo.poll(); int dd = dist.get(p);
            double e = Math.hypot(p.getX() - target.getX(), p.getZ() - target.getZ());
            // Keeps the open position farthest from the target by straight-line distance, up to 7
            // blocks.
            if (e <= 7 && e > best && lvl.getBlockState(p.above()).isAir()) { best = e; cam = p; }
            // Positions 12 steps away are still scored but not expanded. This limits the search to
            // the room around the target.
            if (dd >= 12) continue;
            for (var dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                net.minecraft.core.BlockPos q = p.relative(dir);
                if (dist.containsKey(q)) continue;
                var st = lvl.getBlockState(q);
                // A position is walkable when it is air or carpet with air above. A full block
                // stops the search, so it stays on one floor.
                boolean walk = (st.isAir() || st.getBlock() instanceof net.minecraft.world.level.block.CarpetBlock)
                        && lvl.getBlockState(q.above()).isAir();
                if (walk) { dist.put(q, dd + 1); todo.add(q); }
            }
        }
        if (cam == null) { log("vue d'intérieur : pas de place autour de " + target); return; }
        // Centred on the block, with the feet 0.05 above it.
        double x = cam.getX() + .5, z = cam.getZ() + .5, fy = cam.getY() + .05;
        double dx = target.getX() + .5 - x, dz = target.getZ() + .5 - z;
        double dy = target.getY() + .5 - (fy + 1.62);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        log(String.format(java.util.Locale.ROOT, "vue d'intérieur : caméra à %.1f cases du meuble", best));
        // Pitch gets 8 more degrees downward, capped at 35, so the piece of furniture is not seen
        // from too low.
        cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
                x, fy, z, yaw, Math.min(35f, pitch + 8)));
    }

    /**
     * boarded is -1 until the train phase records its tick. planeAt is the tick the plane was
     * framed.
     */
    private static int boarded = -1, planeAt = -1;

    /**
     * The parameter hides the static field ticks, so the end of this method sets AutoTest.ticks by
     * its full name.
     */
    private static void liveRest(net.minecraft.client.Minecraft mc,
                                 LiveService svc, int ticks) {
        // Le bus ou tram le plus proche, puis un avion
        if (ticks == 1410 && svc != null) {
            realworld.live.Vehicle best = null;
            for (var v : svc.lastSnapshot) {
                if (v.kind() != realworld.live.Vehicle.Kind.BUS
                        && v.kind() != realworld.live.Vehicle.Kind.TRAM) continue;
                if (best == null || Math.hypot(v.x() - mc.player.getX(), v.z() - mc.player.getZ())
                        < Math.hypot(best.x() - mc.player.getX(), best.z() - mc.player.getZ())) best = v;
            }
            if (best != null) { log("bus : " + best.label());
                cmd(String.format(java.util.Locale.ROOT, "tp @s %.1f ~ %.1f", best.x() - 14, best.z() - 14)); }
            else log("aucun bus");
        }
        // Absolute height 200, then 9 above the ground at 1720, so the player ends up close to the
        // terrain wherever the bus was.
        if (ticks == 1420) cmd("tp @s ~ 200 ~"); // on monte bien au-dessus du terrain
        // Puis cap au nord-est, et neuf blocs au-dessus du sol.
        if (ticks == 1700) cmd("execute at @s run tp @s ~ ~ ~ -45 30");
        if (ticks == 1720) { var e = mc.player; int y = mc.level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                e.getBlockX(), e.getBlockZ());
            cmd("tp @s ~ " + (y + 9) + " ~ -45 30"); }
        if (ticks == 1850) shot("v5_bus");

        // L'avion de ligne le plus proche
        if (ticks == 1860 && svc != null) {
            double[] best = null;
            for (var pl : svc.allPlanes(System.currentTimeMillis()))
                if (best == null || Math.hypot(pl[0] - mc.player.getX(), pl[1] - mc.player.getZ())
                        < Math.hypot(best[0] - mc.player.getX(), best[1] - mc.player.getZ())) best = pl;
            log(svc.allPlanes(System.currentTimeMillis()).size() + " avions connus autour");
            if (best != null) {
                // On se place un peu en avant sur sa trajectoire.
                double[] ll = EarthClient.latLon(
                        best[0] + best[3] * 22, best[1] + best[4] * 22);
                cmd(String.format(java.util.Locale.ROOT, "terre tp %.6f %.6f", ll[0], ll[1]));
            }
        }
        // Toutes les cent ticks, on cherche l'avion chargé le plus proche, jusqu'à une capture.
        if (ticks >= 2560 && ticks <= 4000 && ticks % 100 == 60 && !planeShot
                && svc != null) {
            realworld.live.Vehicle best = null;
            for (var v : svc.lastSnapshot)
                if (v.kind() == realworld.live.Vehicle.Kind.PLANE
                        && (best == null || Math.hypot(v.x() - mc.player.getX(), v.z() - mc.player.getZ())
                        < Math.hypot(best.x() - mc.player.getX(), best.z() - mc.player.getZ()))) best = v;
            if (best != null) {
                // Devant l'avion, un peu de côté et au-dessus, le regard tourné vers lui.
                double yaw = Math.toRadians(best.yaw());
                double fx = -Math.sin(yaw), fz = Math.cos(yaw);
                // 70 blocks ahead and 30 to the side, 8 above the plane, facing it.
                double cx = best.x() + fx * 70 + fz * 30, cz = best.z() + fz * 70 - fx * 30;
                float look = (float) Math.toDegrees(Math.atan2(-(best.x() - cx), best.z() - cz));
                log("avion : " + best.label() + " y=" + Math.round(best.y()));
                cmd(String.format(java.util.Locale.ROOT, "tp @s %.1f %.1f %.1f %.1f 5",
                        cx, best.y() + 8, cz, look));
                planeShot = true; planeAt = ticks;
            } else if (ticks >= 3960) log("aucun avion chargé");
        }
        // Captured 12 ticks after the teleport.
        if (planeShot && ticks == planeAt + 12) shot("v6_avion");

        if (ticks == 4000 || (planeShot && ticks == planeAt + 30)) cmd("transports");
        // Ends 70 ticks after a plane capture, or at 4040 without one. "transports" is sent 40
        // ticks before the final capture in both cases.
        if (ticks == 4040 || (planeShot && ticks == planeAt + 70)) { shot("v7_etat");

            log("TERMINÉ AVEC SUCCÈS"); step = 9; AutoTest.ticks = 0; }
    }

    /** Vrai une fois l'affichage nettoyé (-Drealworldmc.autotest.clean). */
    private static boolean cleaned;

    /** Vrai une fois l'avion cadré. */
    private static boolean planeShot;

    /**
     * Opens an existing world by folder name instead of generating one. It then waits for it to
     * load and runs optional commands.
     */
    private static void reopenTick() {
        var mc = Minecraft.getInstance();
        Screen s = mc.gui.screen();
        ticks++;
        switch (step) {
            case 0 -> {
                if (!(s instanceof TitleScreen) && !(s instanceof AtlasTitleScreen)) ticks = 0;
                if (ticks > 60) {
                    // The callback only logs if the opening is cancelled. The step still moves to
                    // 1, and the timeout ends the run.
                    mc.createWorldOpenFlows().openWorld(REOPEN, () -> log("ÉCHEC : ouverture annulée"));
                    step = 1; ticks = 0;
                    log("réouverture de " + REOPEN);
                }
            }
            case 1 -> {
                if (mc.player != null && mc.level != null) {
                    step = 2; ticks = 0;
                    log("monde rouvert : " + mc.player.blockPosition());
                }
                if (ticks % 100 == 0 && s != null) log("écran : " + s.getClass().getName());
                if (ticks == 300) shot("r_attente");

                // 2400 ticks, the same two-minute limit as the generation test.
                if (ticks > 2400) { log("ÉCHEC : monde non rouvert"); step = 9; ticks = 0; }
            }
            case 2 -> {
                // Les commandes de -Drealworldmc.autotest.views, séparées par '&' ou ';'.
                String views = System.getProperty("realworldmc.autotest.views", "");
                // Unlike the generation test, all view commands, split on '&' or ';', are sent
                // together on tick 20.
                if (ticks == 20 && !views.isEmpty()) {
                    for (String c : views.split("[&;]"))
                        cmd(c.trim());
                }
                // 600 ticks when commands were sent, so their effects show up in the capture.
                // Otherwise 200.
                int end = views.isEmpty() ? 200 : 600;
                if (ticks == end) shot("r_rouvert");
                if (ticks == end + 10) { log("TERMINÉ AVEC SUCCÈS"); step = 9; ticks = 0; }
            }
            case 9 -> { if (ticks == 40) mc.stop(); }
        }
    }

}
