/*
 * Runs an automated client-side shooting script that visits a fixed list of places and saves
 * screenshots of each. Each call to tick advances a phase state machine for the current scene. It
 * teleports to the scene's latitude and longitude, waits until the player is close and loading has
 * settled, fixes time and weather, then hands off to a per-scene phase. Orbit shots end in phase
 * 4, where preFrame places the camera and postFrame saves one image per rendered frame. Drive
 * shots call record, and postFrame then saves frames until enough game time has passed. All
 * progress lives in static fields, and next moves on to the following scene.
 */
package realworld.mod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import realworld.mod.live.LiveWorld;
import realworld.util.Tr;

/**
 * Tournage automatique des plans promotionnels : captures d'écran image par image,
 * enchaînées scène par scène.
 */
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class Promo {
    /**
     * Read once from a system property by Boolean.getBoolean; both render hooks return at once
     * when it is false.
     */
    public static final boolean ON = Boolean.getBoolean("realworldmc.autotest.promo");

    /** lat, lon, images, rayon, hauteur caméra, visée, angle départ/arrivée (°), heure du jeu (tics). */
    record Scene(String id, double lat, double lon, int frames, double r, double h,
                 double look, double a0, double a1, long time, boolean hud) {
    }

    /**
     * The list order is the shooting order. A frame count of 1 means a single still, taken at
     * angle a1. Scenes with zero radius, height and look handle the camera in their own phase
     * rather than in place.
     */
    static final List<Scene> SCENES = List.of(
            new Scene("eiffel", 48.85826, 2.294499, 210, 270, 90, 150, 200, 250, 2500, false),
            new Scene("arc", 48.873792, 2.295028, 180, 80, 42, 18, 120, 170, 2500, false),
            new Scene("hud_paris", 48.8753, 2.3002, 1, 45, 32, 0, 45, 45, 2500, true),
            new Scene("hud_paris_en", 48.8753, 2.3002, 1, 45, 32, 0, 45, 45, 2500, true),
            new Scene("opera", 48.8745, 2.3010, 180, 85, 40, 4, 0, 45, 2500, false),
            new Scene("v_platanes", 48.8710, 2.3030, 1, 30, 18, 0, 110, 110, 4000, false),
            new Scene("v_landes", 44.3500, -1.1000, 1, 22, 13, 8, 0, 0, 4000, false),
            new Scene("v_rail", 45.7490, 4.8260, 1, 50, 22, 0, 60, 60, 4000, false),
            new Scene("v_barrage", 46.0510, 5.8130, 1, 200, 70, 0, 200, 200, 4000, false),
            new Scene("v_seine", 48.8580, 2.3400, 1, 90, 40, 0, 120, 120, 4000, false),
            new Scene("v_orly", 48.7262, 2.3652, 1, 350, 110, 0, 200, 200, 4000, false),
            new Scene("v_ecluse", 48.8707, 2.3655, 1, 35, 18, 0, 60, 60, 4000, false),
            new Scene("v_automne", 48.8450, 2.4350, 1, 60, 30, 0, 30, 30, 4000, false),
            new Scene("v_bateau", 48.8580, 2.3400, 1, 0, 0, 0, 0, 0, 5000, false),
            new Scene("v_avion", 48.7262, 2.3652, 1, 0, 0, 0, 0, 0, 5000, false),
            new Scene("feu", 49.42352, 1.05231, 1, 0, 0, 0, 0, 0, 5000, false),
            new Scene("metro", 48.8706, 2.3324, 1, 0, 0, 0, 0, 0, 2500, false),
            new Scene("notredame", 48.852968, 2.349902, 180, 120, 55, 30, 300, 350, 2500, false),
            new Scene("defense", 48.8926, 2.2361, 180, 260, 140, 60, 140, 190, 2500, false),
            new Scene("nuit", 48.8698, 2.3076, 180, 70, 30, 2, 30, 70, 14500, false),
            new Scene("strasbourg", 48.581766, 7.750896, 210, 180, 80, 55, 180, 240, 2500, false),
            new Scene("petitefrance", 48.5806, 7.7403, 150, 65, 30, 3, 90, 130, 2500, false),
            new Scene("hud_strasbourg", 48.5806, 7.7403, 1, 45, 28, 0, 200, 200, 2500, true),
            new Scene("voyage", 48.5806, 7.7403, 1, 0, 0, 0, 0, 0, 2500, false),
            new Scene("hud_strasbourg_en", 48.5806, 7.7403, 1, 45, 28, 0, 200, 200, 2500, true),
            new Scene("voyage_en", 48.5806, 7.7403, 1, 0, 0, 0, 0, 0, 2500, false),
            new Scene("lyon", 45.76, 4.833, 180, 260, 150, 0, 250, 290, 2500, false),
            new Scene("chambord", 47.616187, 1.517052, 210, 170, 70, 25, 150, 210, 2500, false),
            new Scene("millau", 44.0789, 3.0200, 210, 300, 120, 150, 60, 110, 2500, false),
            new Scene("bordeaux", 44.8414, -0.5697, 150, 120, 45, 5, 80, 120, 2500, false),
            new Scene("annecy", 45.8992, 6.1290, 180, 170, 80, 5, 200, 240, 2500, false),
            new Scene("t_eiffel", 48.85826, 2.294499, 150, 270, 90, 150, 200, 250, 3000, false),
            new Scene("t_eiffel_nuit", 48.85826, 2.294499, 150, 270, 90, 150, 20, 70, 15000, false),
            new Scene("t_arc", 48.873792, 2.295028, 150, 95, 40, 22, 120, 170, 3000, false),
            new Scene("t_notredame", 48.852968, 2.349902, 150, 150, 60, 35, 300, 350, 3000, false),
            new Scene("t_champs_nuit", 48.8698, 2.3076, 150, 70, 30, 2, 30, 70, 14500, false),
            new Scene("t_empire", 40.74844, -73.98566, 150, 380, 160, 200, 200, 250, 3000, false),
            new Scene("t_liberte", 40.68925, -74.0445, 150, 110, 50, 45, 20, 70, 3000, false),
            new Scene("t_bigben", 51.50073, -0.12463, 150, 130, 55, 48, -20, 30, 3000, false),
            new Scene("t_colisee", 41.89021, 12.49223, 150, 230, 90, 10, 100, 150, 3000, false),
            new Scene("t_sagrada", 41.40363, 2.17436, 150, 220, 90, 75, 100, 150, 3000, false),
            new Scene("t_gizeh", 29.97923, 31.13420, 150, 380, 120, 50, 110, 160, 3000, false),
            new Scene("t_strasbourg", 48.581766, 7.750896, 150, 180, 80, 55, 180, 240, 3000, false),
            new Scene("t_chambord", 47.616187, 1.517052, 150, 190, 70, 25, 150, 210, 3000, false),
            new Scene("t_amsterdam", 52.36760, 4.88380, 150, 90, 45, 5, 60, 110, 3000, false),
            new Scene("t_drive", 48.86985, 2.30764, 180, 0, 0, 0, 115.8, 115.8, 3000, false),
            new Scene("t_drive_nuit", 48.86985, 2.30764, 180, 0, 0, 0, 115.8, 115.8, 14000, false),
            new Scene("r_drive", 48.86985, 2.30764, 0, 0, 0, 0, 115.8, 115.8, 3000, false),
            new Scene("r_liberte", 40.68925, -74.0445, 0, 0, 0, 0, 0, 0, 3000, false),
            new Scene("r_empire", 40.74844, -73.98566, 0, 0, 0, 0, 0, 0, 3000, false),
            new Scene("r_bigben", 51.50073, -0.12463, 0, 0, 0, 0, 0, 0, 3000, false),
            new Scene("r_colisee", 41.89021, 12.49223, 0, 0, 0, 0, 0, 0, 3000, false),
            new Scene("r_sagrada", 41.40363, 2.17436, 0, 0, 0, 0, 0, 0, 3000, false),
            new Scene("r_gizeh", 29.97923, 31.13420, 0, 0, 0, 0, 0, 0, 3000, false));

    /**
     * The drive preload moves ahead in 14 steps of 64 blocks, so the farthest preloaded point is
     * 14 × 64 = 896 blocks along the driving axis.
     */
    private static final int ZONE_STEPS = 14, ZONE_STEP = 64;
    /**
     * Game ticks covered by each recorded drive view. At the slowed rate of 6 ticks per second,
     * 120 ticks last 20 real seconds.
     */
    private static final int VIEW_TICKS = 120;
    private static final float FILM_RATE = 6;
    /**
     * Recording state read by postFrame. While recId is non-null, every rendered frame is saved
     * under that id.
     */
    private static String recId;
    private static int recFrames;
    /**
     * recStartGt is -1 until the first recorded frame stores its game time as the origin; recTicks
     * is the game-time length to record.
     */
    private static double recStartGt, recTicks;
    private static long recStart;

    /** Ligne de repère dans le journal : plan, événement, horodatage, position, détail. */
    private static void mark(String id, String what, double x, double y, double z, String extra) {
        // Locale.ROOT keeps a dot as the decimal separator, so the fields of the marker line have
        // the same layout on any system locale.
        log(String.format(java.util.Locale.ROOT, "marque %s %s %d %.2f %.2f %.2f %s",
                id, what, System.currentTimeMillis(), x, y, z, extra));
    }

    /**
     * Game-time offset of each recorded frame from the first, in ticks, in frame order; written
     * out when the recording ends.
     */
    private static final List<Double> recTimes = new ArrayList<>();
    /**
     * dp is the drive sub-step, dpAt the tick it began, zoneK the preload step reached, zoneReady
     * a count of consecutive idle ticks, and driveT0 the base tick of the driving sequence.
     */
    private static int dp, dpAt, zoneK, zoneReady, driveT0;
    private static realworld.mod.car.CarEntity driveCar;
    private static int driveStep, driveAt;
    private static double driveX, driveY, driveZ;

    /**
     * Replaces the car's input supplier with a constant Input where only the first flag varies and
     * the other six are false. Passing false releases every key.
     */
    private static void carInput(boolean fwd) {
        Input in = new Input(fwd, false, false, false, false, false, false);
        realworld.mod.car.CarEntity.clientInput = () -> in;
    }

    /** Temps de jeu, fraction du tic en cours comprise. */
    private static double gameTime(Minecraft mc) {
        // Adding the partial tick gives frames inside one tick distinct times. For example, tick
        // 1000 rendered halfway through gives 1000.5.
        return mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Arms postFrame for a new recording. Setting recStartGt to -1 makes the first saved frame
     * become time zero, and the old times are cleared so they don't leak into this file.
     */
    private static void record(String id, int ticks) {
        recTimes.clear();
        recId = id;
        recFrames = 0;
        recTicks = ticks;
        recStartGt = -1;
        recStart = System.nanoTime();
    }

    private static void filmSpeed(boolean slow) {
        // Both changes use the same ratio: 6 ticks per second out of 20 is 0.3, so the live world
        // scale is slowed by as much as the tick rate.
        cmd("tick rate " + (slow ? "6" : "20"));
        LiveWorld.setFilmScale(slow ? 0.3 : 1);
    }

    /**
     * Plan en voiture : charge les zones le long de l'axe de conduite, cherche la
     * chaussée, fait apparaître une voiture, la conduit et enregistre une vue à la
     * troisième puis à la première personne (ou, pour r_*, ne relève que des repères).
     */
    private static void driveTick(Minecraft mc, Scene s) {
        LocalPlayer p = mc.player;
        // At tick 5, reset the sub-step and start the trip in spectator mode. This leaves 35 ticks
        // before the start point is read at tick 40.
        if (t == 5) {
            dp = 0;
            cmd("gamemode spectator");
            cmd("terre tp " + String.format(Locale.ROOT, "%.6f %.6f", s.lat(), s.lon()));
        }

        // Forward vector in Minecraft yaw convention: yaw 0 faces +Z and yaw 90 faces -X. For a0 =
        // 115.8, fwdX ≈ -0.90 and fwdZ ≈ -0.44.
        double fwdX = -Math.sin(Math.toRadians(s.a0())), fwdZ = Math.cos(Math.toRadians(s.a0()));

        // dp : 0 relevé du départ, 1 chargement des zones pas à pas devant, 2 retour au départ, 3 conduite
        EarthInfo inf = EarthClient.info();
        // A null info is treated as idle, so the waits below still end when no loading report
        // exists.
        boolean idle = inf == null || inf.pending() == 0;
        if (dp == 0) {
            if (t == 40) {
                driveX = p.getX();
                driveY = p.getY();
                driveZ = p.getZ();
                zoneK = 0;
                zoneReady = 0;
                dpAt = t;
                dp = 1;
            }
            return;
        }
        if (dp == 1) {
            // Each step waits at least 60 ticks, then needs 40 consecutive idle ticks. After 1800
            // ticks it moves on anyway and logs the timeout.
            zoneReady = idle ? zoneReady + 1 : 0;
            if (t - dpAt >= 60 && (zoneReady >= 40 || t - dpAt > 1800)) {
                log(String.format(Locale.ROOT, "plan %s : zone, pas %d/%d prêt en %.0f s%s",
                        s.id(), zoneK, ZONE_STEPS, (t - dpAt) / 20.0, zoneReady >= 40 ? "" : " (délai dépassé)"));
                zoneK++;
                zoneReady = 0;
                dpAt = t;
                // zoneK is incremented before this test, so steps 1 to 14 teleport forward, and
                // the 15th pass returns to the recorded start with pitch 10.
                if (zoneK > ZONE_STEPS) {
                    cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f 10",
                            driveX, driveY, driveZ, s.a0()));
                    dp = 2;
                } else {
                    // Each preload point is 64 × zoneK blocks ahead and 12 blocks above the start
                    // height, facing along a0 with pitch 20.
                    cmd(String.format(Locale.ROOT, "tp @s %.1f %.1f %.1f %.1f 20",
                            driveX + fwdX * ZONE_STEP * zoneK, driveY + 12,
                            driveZ + fwdZ * ZONE_STEP * zoneK, s.a0()));
                }
            }
            return;
        }
        if (dp == 2) {
            zoneReady = idle ? zoneReady + 1 : 0;
            // After returning, wait at least 80 ticks and for 40 idle ticks, or 1200 ticks at
            // most. Placing driveT0 30 ticks ahead keeps its t0-20 and t0-10 steps in the future,
            // so they still fire.
            if (t - dpAt >= 80 && (zoneReady >= 40 || t - dpAt > 1200)) {
                driveT0 = t + 30;
                dp = 3;
            }
            return;
        }
        int t0 = driveT0;

        // Switch to creative before moving onto the road and spawning the car, which were done in
        // spectator mode until now.
        if (t == t0 - 20) cmd("gamemode creative");
        if (t == t0 - 10) {
            // Cherche, en travers de l'axe, la bande de béton gris ou blanc d'au moins
            // 8 blocs la plus proche du joueur, et part aux trois quarts de sa largeur.
            double yaw = Math.toRadians(s.a0()), rx = -Math.cos(yaw), rz = -Math.sin(yaw);
            // The player's position is kept before the teleport below, because the chosen offset S
            // is measured from it.
            double bx = p.getX(), bz = p.getZ();
            // best0/best1 bound the chosen road band and run0 the band being read;
            // Integer.MIN_VALUE means none. gap counts non-road columns since the last road
            // column.
            int best0 = Integer.MIN_VALUE, best1 = 0, run0 = Integer.MIN_VALUE, gap = 0;
            for (int d = -60; d <= 63; d++) {
                int x = (int) Math.floor(p.getX() + rx * d), z = (int) Math.floor(p.getZ() + rz * d);
                int y = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                String b = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getKey(mc.level.getBlockState(new net.minecraft.core.BlockPos(x, y, z)).getBlock()).getPath();
                // les trois dernières colonnes ne comptent jamais comme chaussée : elles ferment une bande en cours
                boolean road = d <= 60 && (b.equals("gray_concrete") || b.equals("white_concrete"));
                // A band closes only after three non-road columns in a row, so gaps of one or two
                // columns, such as road markings, stay inside the band.
                if (road) {
                    if (run0 == Integer.MIN_VALUE) run0 = d;
                    gap = 0;
                } else if (run0 != Integer.MIN_VALUE && ++gap > 2) {
                    // run1 is the last road column. For road up to d = 10 and non-road at 11, 12
                    // and 13, the band closes at d = 13 with run1 = 13 - 3 = 10.
                    int run1 = d - gap;
                    // Bands are compared by the integer midpoint's distance from the player. A
                    // band from -20 to -5 (midpoint -12) loses to one from 3 to 14 (midpoint 8).
                    boolean closer = best0 == Integer.MIN_VALUE
                            || Math.abs((run0 + run1) / 2) < Math.abs((best0 + best1) / 2);
                    // A band must span run1 - run0 ≥ 8, i.e. at least nine columns, to be kept.
                    if (run1 - run0 >= 8 && closer) { best0 = run0; best1 = run1; }
                    run0 = Integer.MIN_VALUE;
                    gap = 0;
                }
            }
            if (best0 == Integer.MIN_VALUE) {
                log("plan " + s.id() + " ABANDONNÉ (chaussée introuvable)");
                next();
                return;
            }
            // The start sits three quarters of the way across the band. For best0 = 3 and best1 =
            // 14, S = 3 + 11 × 0.75 = 11.25 blocks along (rx, rz).
            double S = best0 + (best1 - best0) * 0.75;
            double x = bx + rx * S;
            double z = bz + rz * S;
            // The heightmap height is the first free block above the surface, so the teleport puts
            // the player on top of the road.
            int y = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            log(String.format(Locale.ROOT, "plan %s : chaussée de %d blocs, départ décalé de %.0f blocs",
                    s.id(), best1 - best0 + 1, S));
            cmd(String.format(Locale.ROOT, "tp @s %.2f %d %.2f %.1f 10", x, y, z, s.a0()));
            mc.options.showAutosaveIndicator().set(false);
        }
        // At t0, free the car camera, set the travel target, face along a0 with a slight downward
        // pitch, and hide the HUD before the car appears.
        if (t == t0) {
            realworld.mod.car.CarClient.lockCamera = false;
            realworld.mod.EarthClient.target = new RwConfig.Place("Arc de Triomphe", "",
                    48.873792, 2.295028);
            p.setYRot((float) s.a0());
            p.setYHeadRot((float) s.a0());
            p.setXRot(10);
            hideGui(mc, true);
        }
        if (t == t0 + 5) cmd("voiture rouge");
        // Fifteen ticks after the spawn command, take the car nearest the player within 14 blocks
        // of its bounding box. The scene is abandoned if none is found.
        if (t == t0 + 20) {
            driveCar = null;
            for (realworld.mod.car.CarEntity c : mc.level.getEntitiesOfClass(
                    realworld.mod.car.CarEntity.class, p.getBoundingBox().inflate(14))) {
                if (driveCar == null || c.distanceTo(p) < driveCar.distanceTo(p)) driveCar = c;
            }
            if (driveCar == null) {
                log("plan " + s.id() + " ABANDONNÉ (voiture introuvable)");
                next();
                return;
            }
            cmd("ride @s mount " + driveCar.getStringUUID());
        }
        // Start driving forward in third-person view. From the next tick on, the throttle is
        // recomputed every tick from the car's speed.
        if (t == t0 + 30) {
            carInput(true);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            p.setXRot(14);
        }
        // Logs the frame rate once every 20 ticks while driving without recording, for comparison
        // with the recording logs.
        if (t > t0 + 30 && driveCar != null && recId == null && t % 20 == 0)
            log("plan " + s.id() + " : " + mc.getFps() + " i/s hors enregistrement");
        // accélère tant que la voiture roule sous 40 km/h
        if (t > t0 + 30 && driveCar != null) carInput(driveCar.kmh() < 40);

        // Relevé : repères du joueur puis de la voiture, sans enregistrement d'images.
        if (s.id().startsWith("r_")) {
            // Survey runs only log markers: the player once, then the car every 10 ticks, with its
            // yaw and speed in the detail field.
            if (t == t0 + 30) mark(s.id(), "joueur", p.getX(), p.getY(), p.getZ(), "id=" + p.getId());
            if (t >= t0 + 30 && driveCar != null && (t - t0) % 10 == 0)
                mark(s.id(), "voiture", driveCar.getX(), driveCar.getY(), driveCar.getZ(),
                        String.format(Locale.ROOT, "lacet=%.1f kmh=%.0f", driveCar.getYRot(), driveCar.kmh()));
            // The survey drive lasts 20 × 26 = 520 ticks after driving starts. The car is then
            // left, removed by UUID, and the camera lock is restored.
            if (t == t0 + 30 + 20 * 26 && driveCar != null) {
                String uuid = driveCar.getStringUUID();
                driveCar = null;
                carInput(false);
                cmd("ride @s dismount");
                cmd("kill " + uuid);
                realworld.mod.car.CarClient.lockCamera = true;
                next();
            }
            return;
        }

        // Temps ralenti, puis vue à la troisième personne, puis à la première.
        if (t == t0 + 60) filmSpeed(true);
        // Recording starts 4 ticks after the slowdown is requested, with the third-person view
        // first.
        if (t == t0 + 64) record(s.id() + "_3p", VIEW_TICKS);
        // recId is null again only after postFrame has finished the third-person recording.
        // driveStep 0 makes this switch to first person happen only once, facing 10° to one side
        // of the car's heading.
        if (t > t0 + 64 && phase == 11 && recId == null && driveStep == 0) {
            driveStep = 1;
            driveAt = t;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            p.setYRot(driveCar.getYRot() + 10);
            p.setXRot(10);
        }
        // Waits VIEW_TICKS / 2 = 60 ticks in first person before recording, so the camera has
        // settled.
        if (driveStep == 1 && t == driveAt + VIEW_TICKS / 2) {
            record(s.id() + "_1p", VIEW_TICKS);
            driveStep = 2;
        }
        // When the first-person recording ends, normal speed is restored and the car is removed.
        // driveStep is reset so the next drive scene starts from step 0.
        if (driveStep == 2 && recId == null) {
            log(String.format("plan %s : %.0f km/h à la fin", s.id(), driveCar.kmh()));
            String uuid = driveCar.getStringUUID();
            driveCar = null;
            filmSpeed(false);
            carInput(false);
            cmd("ride @s dismount");
            cmd("kill " + uuid);
            realworld.mod.car.CarClient.lockCamera = true;
            driveStep = 0;
            next();
        }
    }
    /**
     * idx indexes SCENES, phase selects the switch branch, and t counts tick calls since the last
     * phase change. frame is the next orbit image, and closeAt is the tick the player first came
     * within range, or -1.
     */
    private static int idx = 0, phase = 0, t = 0, frame = 0, closeAt = -1;
    /**
     * tx and tz are the target block coordinates; gy is the estimated ground height around the
     * target, used by place, ground and the survey.
     */
    private static double tx, tz, gy;
    /**
     * Consecutive idle checks in phase 1. Because checks happen every 20 ticks, 5 of them cover
     * 100 ticks.
     */
    private static int idleCount;
    /** Tics consécutifs où tout est rendu et rien n'est en attente. */
    private static int readyCount;
    /** Étape de préparation du lieu : 0 caméra au départ, 1 travelling d'essai, 2 retour au départ. */
    private static int sweep;
    /**
     * Guards the one-time settings applied on the first phase 0 of the run.
     */
    private static boolean configured;
    /**
     * Comma-separated ids from a system property. tick treats a set holding an empty entry as no
     * filter.
     */
    private static final Set<String> ONLY = new java.util.HashSet<>(Arrays.asList(
            System.getProperty("realworldmc.promo.only", "").split(",")));
    /** Attente supplémentaire avant la prise (tics), réglée en secondes. */
    private static final int WAIT = 20 * Integer.getInteger("realworldmc.promo.wait", 0);

    /**
     * Valid only while idx < SCENES.size(); callers check this first.
     */
    private static Scene cur() {
        return SCENES.get(idx);
    }

    /**
     * Sends the text as a player command through the client connection, so it needs a connected
     * player.
     */
    private static void cmd(String c) {
        Minecraft.getInstance().player.connection.sendCommand(c);
    }

    private static void log(String m) {
        RealWorldMod.LOGGER.info("[autotest] [promo] {}", m);
    }

    /**
     * Saves the main render target under the given name at scale 1; the completion message is
     * ignored.
     */
    private static void grab(String name) {
        Minecraft mc = Minecraft.getInstance();
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.gameRenderer.mainRenderTarget(), 1, m -> {});
    }

    /** true = tout tourné, quitter. */
    static boolean tick(Minecraft mc) {
        // sans filtre, les plans de vérification, les merveilles et les relevés sont sautés
        while (idx < SCENES.size() && (!ONLY.contains("")
                ? !ONLY.contains(cur().id())
                : (cur().id().equals("feu") || cur().id().startsWith("v_")
                || cur().id().startsWith("t_") || cur().id().startsWith("r_"))))
            idx++;
        // True once every scene has been run or skipped.
        if (idx >= SCENES.size()) return true;
        Scene s = cur();
        // t is incremented before the switch, so a phase that resets t to 0 sees t = 1 on its next
        // call.
        t++;
        switch (phase) {
            case 0 -> {
                // Applied once per run: real sun and real weather off, render distance from a
                // property (default 32), no view bobbing, no clouds, and French text.
                if (!configured) {
                    configured = true;
                    RwConfig.put("monde.soleil_reel", "false");
                    RwConfig.put("monde.meteo_reelle", "false");
                    mc.options.renderDistance().set(Integer.getInteger("realworldmc.promo.rd", 32));
                    mc.options.bobView().set(false);
                    mc.options.cloudStatus().set(net.minecraft.client.CloudStatus.OFF);
                    Tr.setLang("fr");
                }
                hideGui(mc, false);
                cmd("gamemode creative");
                cmd("terre tp " + String.format(Locale.ROOT, "%.6f %.6f", s.lat(), s.lon()));
                log("plan " + s.id() + " : voyage");
                phase = 1;
                t = 0;
                closeAt = -1;
            }
            // Voyage : attendre d'être à moins de 300 m de la cible et que le chargement se calme.
            case 1 -> {
                // Arrival is checked only every 20 ticks, so the tick thresholds below are
                // multiples of 20.
                if (t % 20 != 0) return false;
                // Flat-earth distance using about 111 km per degree, with longitude scaled by
                // cos(latitude). At latitude 48.86, 0.001° of longitude is about 73 m.
                double[] ll = EarthClient.latLon(mc.player.getX(), mc.player.getZ());
                boolean close = ll != null && Math.hypot(
                        (ll[0] - s.lat()) * 111_000,
                        (ll[1] - s.lon()) * 111_000 * Math.cos(Math.toRadians(s.lat()))) < 300;
                EarthInfo info = EarthClient.info();
                boolean idle = info == null || info.pending() == 0;
                if (close && closeAt < 0) closeAt = t;
                idleCount = idle ? idleCount + 1 : 0;
                // If the player has been out of range for more than 200 ticks since closeAt,
                // arrival timing starts over.
                if (!close && closeAt > 0 && t - closeAt > 200) closeAt = -1;
                // Move on after at least 400 ticks in range with 5 idle checks in a row, or after
                // 2400 ticks in range whatever the loading state.
                if (closeAt > 0 && ((idleCount >= 5 && t - closeAt >= 400) || t - closeAt >= 2400)) {
                    phase = 2;
                    t = 0;
                    idleCount = 0;
                } else if (!close && t % 1500 == 0)
                    cmd("terre tp " + String.format(Locale.ROOT, "%.6f %.6f", s.lat(), s.lon()));
                // t is not reset while travelling, so the scene is abandoned 9000 ticks after
                // phase 1 began.
                if (t > 9000) {
                    log("plan " + s.id() + " ABANDONNÉ (lieu non atteint)");
                    next();
                }
            }
            case 2 -> {
                // Runs for a single tick: set the language from the _en suffix, freeze the day
                // cycle at the scene's time, clear the weather, and compute the target block and
                // ground height.
                Tr.setLang(s.id().endsWith("_en") ? "en" : "fr");
                cmd("gamemode spectator");
                cmd("gamerule advance_time false");
                cmd("gamerule doDaylightCycle false");
                cmd("time set " + s.time());
                cmd("weather clear 1d");
                double[] b = EarthClient.block(s.lat(), s.lon());
                tx = b[0];
                tz = b[1];
                gy = ground(mc);
                log("plan " + s.id() + " : cible " + (int) tx + " " + (int) gy + " " + (int) tz);
                // The drive check comes before the generic r_ test, so r_drive goes to the driving
                // phase and the other r_ scenes to the fixed survey.
                if (s.id().startsWith("t_drive") || s.id().equals("r_drive")) {
                    phase = 11; t = 0; return false;
                }
                if (s.id().startsWith("r_")) {
                    phase = 12; t = 0; readyCount = 0; return false;
                }
                if (s.id().equals("feu")) {
                    phase = 8;
                    t = 0;
                } else if (s.id().equals("v_bateau") || s.id().equals("v_avion")) {
                    phase = 10;
                    t = 0;
                } else if (s.id().equals("v_platanes") || s.id().equals("v_rail")) {
                    phase = 9;
                    t = 0;
                } else if (s.id().equals("metro")) {
                    cmd("tp @s " + (int) tx + " " + (int) (gy + 2) + " " + (int) tz);
                    phase = 6;
                    t = 0;
                } else if (s.id().startsWith("voyage")) {
                    mc.gui.setScreen(new TravelScreen(null));
                    phase = 7;
                    t = 0;
                } else {
                    phase = 3;
                    t = 0;
                }
            }
            case 3 -> {
                // Orbit preparation in three sweeps: hold at the start angle until ready, run one
                // trial pass from a0 to a1, then return to the start and wait before shooting.
                hideGui(mc, !s.hud());
                EarthInfo inf = EarthClient.info();
                // Ready needs every render section drawn and no pending loading. readyCount counts
                // such ticks in a row and drops to 0 on any tick that isn't ready.
                boolean ready = mc.levelRenderer.hasRenderedAllSections()
                        && (inf == null || inf.pending() == 0);
                readyCount = ready ? readyCount + 1 : 0;
                if (sweep == 0) {
                    place(mc, s, 0);
                    // Leave the first hold after at least 60 ticks, once 60 ready ticks in a row
                    // are reached or after 3600 ticks.
                    if (t > 60 && (readyCount >= 60 || t > 3600)) {
                        // le sol relevé à l'arrivée peut être faux tant que le relief manquait
                        double g2 = ground(mc);
                        // Ground is re-measured now that terrain has loaded, and replaced only if
                        // it moved by more than 3 blocks.
                        if (Math.abs(g2 - gy) > 3) {
                            log("plan " + s.id() + " : sol corrigé " + (int) gy + " → " + (int) g2);
                            gy = g2;
                        }
                        sweep = 1;
                        t = 0;
                        readyCount = 0;
                    }
                } else if (sweep == 1) {
                    // The trial pass moves linearly in f over 300 ticks (t = 150 gives f = 0.5) so
                    // the terrain the shot will see gets loaded.
                    place(mc, s, Math.min(1, t / 300.0));
                    if (t >= 300 && (readyCount >= 60 || t > 3000)) {
                        sweep = 2;
                        t = 0;
                        readyCount = 0;
                    }
                } else {
                    place(mc, s, 0);
                    // The final wait lasts at least 40 + WAIT ticks, then needs 30 ready ticks or
                    // 900 + WAIT ticks. Phase 4 has no branch here: the render hooks run it until
                    // postFrame sets phase 5.
                    if (t > 40 + WAIT && (readyCount >= 30 || t > 900 + WAIT)) {
                        phase = 4;
                        frame = 0;
                        sweep = 0;
                        readyCount = 0;
                    }
                }
            }
            case 5 -> {
                // A short pause of 30 ticks after the last orbit image before moving to the next
                // scene.
                if (t > 30) next();
            }
            // Métro : arrêt sur un quai, puis une image.
            case 6 -> {
                // After next(), t is 0, so the t == 60 HUD step below does not run for an
                // abandoned metro scene.
                if (t == 60 && !AutoTest.metroStop(mc, Blocks.POLISHED_ANDESITE, "quai")) {
                    log("métro introuvable");
                    next();
                }
                if (t == 60) hideGui(mc, true);
                if (t == 300) grab("p_metro_0000");
                if (t == 330) next();
            }
            // Écran de voyage avec une recherche saisie.
            case 7 -> {
                // The query is typed at tick 5 and the screen is captured at tick 160; the screen
                // is closed before moving on.
                if (t == 5 && mc.gui.screen() instanceof TravelScreen ts)
                    ts.setQuery(s.id().endsWith("_en") ? "Strasbourg cathedral" : "Strasbourg cathédrale");
                if (t == 160) grab("p_" + s.id() + "_0000");
                if (t == 180) {
                    mc.gui.setScreen(null);
                    next();
                }
            }
            // Feu de circulation, de jour puis de nuit, de près puis de loin.
            case 8 -> {
                // Timeline: aim at the nearest light at tick 1200 and capture by day, set the
                // night time, capture again, then aim using 9 instead of 4 for the far night shot.
                if (t == 1200) {
                    hideGui(mc, true);
                    AutoTest.lookAtNearest(mc, realworld.mod.live.LiveVehicleEntity.class,
                            realworld.live.Vehicle.Kind.LIGHT, 4);
                }
                if (t == 1300) grab("p_feu_jour");
                if (t == 1310) cmd("time set 14500");
                if (t == 1420) grab("p_feu_nuit");
                if (t == 1430) AutoTest.lookAtNearest(mc, realworld.mod.live.LiveVehicleEntity.class,
                        realworld.live.Vehicle.Kind.LIGHT, 9);
                if (t == 1500) grab("p_feu_nuit_loin");
                if (t == 1520) next();
            }
            // Vérification : caméra posée au-dessus du bloc cherché le plus proche, à découvert.
            case 9 -> {
                // A single search at tick 300 over a box of ±R blocks horizontally and -30 to +15
                // vertically. For v_rail that is 441 × 441 × 46 ≈ 8.9 million block lookups,
                // against about 1.2 million for R = 80.
                if (t == 300) {
                    hideGui(mc, true);
                    String want = s.id().equals("v_platanes") ? "stripped_birch_log" : "rail";
                    net.minecraft.core.BlockPos o = mc.player.blockPosition(), best = null;
                    double bd = Double.MAX_VALUE;
                    int R = s.id().equals("v_rail") ? 220 : 80;
                    for (int dx = -R; dx <= R; dx++)
                        for (int dz = -R; dz <= R; dz++)
                            for (int dy = -30; dy <= 15; dy++) {
                                net.minecraft.core.BlockPos q = o.offset(dx, dy, dz);
                                if (!net.minecraft.core.registries.BuiltInRegistries.BLOCK
                                        .getKey(mc.level.getBlockState(q).getBlock()).getPath().equals(want))
                                    continue;
                                // Blocks with a surface more than 6 blocks above them are skipped,
                                // keeping only blocks that are close to open sky.
                                if (mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                                        q.getX(), q.getZ()) > q.getY() + 6) continue;
                                // Only horizontal distance counts. On a tie the block found first
                                // is kept.
                                double d = dx * dx + dz * dz;
                                if (d < bd) { bd = d; best = q; }
                            }
                    if (best == null) {
                        log("vérification : aucun " + want);
                        next(); return false;
                    }
                    // The camera sits 12 blocks along +X and +Z and 14 blocks above the block. The
                    // yaw atan2(12, -12) = 135° looks back toward it, and the pitch of 38 is close
                    // to atan(14 / 16.97) ≈ 39.5°.
                    double cx = best.getX() + 12, cy = best.getY() + 14, cz = best.getZ() + 12;
                    float yaw = (float) Math.toDegrees(Math.atan2(12, -12));
                    float pitch = 38;
                    mc.player.snapTo(cx, cy, cz, yaw, pitch);
                    log("vérification : " + want + " en " + best);
                }
                if (t == 420) grab("p_" + s.id() + "_0000");
                if (t == 440) next();
            }
            // Bateau ou avion du flux en direct : cherche tous les 200 tics, puis vise le plus proche.
            case 10 -> {
                boolean ship = s.id().equals("v_bateau");
                // Searches every 200 ticks from tick 400 to tick 4000 in a box of ±3000 blocks
                // horizontally and ±1500 blocks vertically around the player.
                if (t % 200 == 0 && t >= 400 && t <= 4000) {
                    hideGui(mc, true);
                    AABB box = mc.player.getBoundingBox().inflate(3000, 1500, 3000);
                    var list = mc.level.getEntitiesOfClass(realworld.mod.live.LiveVehicleEntity.class,
                            box, v -> v.kind() == (ship
                                    ? realworld.live.Vehicle.Kind.SHIP
                                    : realworld.live.Vehicle.Kind.PLANE));
                    log("vérification : " + list.size() + (ship ? " bateaux" : " avions"));
                    if (!list.isEmpty()) {
                        AutoTest.lookAtNearest(mc, realworld.mod.live.LiveVehicleEntity.class,
                                ship ? realworld.live.Vehicle.Kind.SHIP
                                        : realworld.live.Vehicle.Kind.PLANE,
                                ship ? 45 : 70);
                        // Jumping t to 5000 takes it past the search window, so no search repeats.
                        // The capture follows at 5100 and the exit at 5120.
                        t = 5000; // déclenche la prise (100 tics plus loin)
                    }
                }
                if (t == 5100) grab("p_" + s.id() + "_0000");
                // With nothing found, t reaches 4100 after the last search and the scene ends
                // without an image.
                if (t == 5120 || t == 4100) next();  // 4100 = abandon si aucun engin
            }
            // driveTick runs on every tick and manages its own sub-steps; it ends the scene
            // through next().
            case 11 -> driveTick(mc, s);
            // Relevé : caméra fixe au-dessus de la cible, repères de début et de fin dans le journal.
            case 12 -> {
                if (t == 2) {
                    // At tick 2, teleport 30 blocks above the estimated ground at the target, with
                    // yaw 0 and pitch 30.
                    cmd(String.format(Locale.ROOT, "tp @s %.1f %.1f %.1f 0 30", tx, gy + 30, tz));
                    hideGui(mc, true);
                }
                EarthInfo inf = EarthClient.info();
                boolean idle = inf == null || inf.pending() == 0;
                if (sweep == 0) {
                    readyCount = idle ? readyCount + 1 : 0;
                    // Wait at least 200 ticks, then for 100 idle ticks in a row, or 4800 ticks at
                    // most; the start marker records which of the two ended the wait.
                    if (t > 200 && (readyCount >= 100 || t > 4800)) {
                        gy = ground(mc);
                        mark(s.id(), "debut", tx, gy, tz, readyCount >= 100 ? "pret" : "delai");
                        sweep = 1;
                        t = 0;
                    }
                } else if (t >= 240) {
                    mark(s.id(), "fin", tx, gy, tz, "");
                    sweep = 0;
                    readyCount = 0;
                    next();
                }
            }
        }
        return false;
    }

    private static void hideGui(Minecraft mc, boolean hide) {
        // The HUD is toggled only when its state differs, so calling this every tick keeps it
        // stable. Chat is cleared whenever the HUD is shown.
        if (mc.gui.hud.isHidden() != hide) mc.gui.hud.toggle();
        if (!hide) mc.gui.hud.getChat().clearMessages(false);
    }

    /**
     * Moves to the next scene and restores French text. The logged id is the scene being finished,
     * since idx has not been incremented yet.
     */
    private static void next() {
        log("plan " + (idx < SCENES.size() ? cur().id() : "?") + " terminé");
        idx++;
        phase = 0;
        t = 0;
        Tr.setLang("fr");
    }

    /**
     * Sol autour de la cible : tiers bas des hauteurs relevées sur trois couronnes
     * (chunks chargés seulement) ; à défaut, la hauteur du joueur.
     */
    private static double ground(Minecraft mc) {
        // Samples 36 points, 12 per ring at 30° steps on rings of radius 35, 60 and 90. Unloaded
        // chunks are skipped, as are heights within 2 blocks of the world floor.
        List<Integer> hs = new ArrayList<>();
        for (int rr : new int[]{35, 60, 90})
            for (int k = 0; k < 12; k++) {
                double aa = k * Math.PI / 6;
                int x = (int) Math.floor(tx + rr * Math.cos(aa)),
                        z = (int) Math.floor(tz + rr * Math.sin(aa));
                if (!mc.level.hasChunk(x >> 4, z >> 4)) continue;
                int h = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (h > mc.level.getMinY() + 2) hs.add(h);
            }
        if (hs.isEmpty()) return mc.player.getY();
        Collections.sort(hs);
        // Taking the element a third of the way up the sorted list favours low ground: 36 samples
        // give index 12, and 9 give index 3.
        return hs.get(hs.size() / 3);
    }

    private static void place(Minecraft mc, Scene s, double f) {
        // Smoothstep easing 3f² − 2f³ starts and ends slowly. f = 0.25 gives 0.15625, and f = 0.5
        // gives 0.5.
        double e = f * f * (3 - 2 * f);
        double a = Math.toRadians(s.a0() + (s.a1() - s.a0()) * e);
        // The camera lies on a circle of radius r around the target, h blocks above ground. The
        // angle a is in x/z math convention, not a yaw.
        double cx = tx + s.r() * Math.cos(a), cz = tz + s.r() * Math.sin(a), cy = gy + s.h();
        double dx = tx - cx, dz = tz - cz, dy = (gy + s.look()) - cy;
        // The yaw formula follows Minecraft's convention, and pitch is negated because positive
        // pitch looks down. For arc (r 80, h 42, look 18), dy = -24 and the pitch is about 16.7°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        mc.player.snapTo(cx, cy, cz, yaw, pitch);
        mc.player.setYHeadRot(yaw);
        // Clearing velocity stops any leftover motion from moving the camera between snaps.
        mc.player.setDeltaMovement(0, 0, 0);
    }

    /** Place la caméra du travelling avant le rendu de chaque image. */
    @SubscribeEvent
    static void preFrame(RenderFrameEvent.Pre e) {
        if (!ON || phase != 4 || idx >= SCENES.size()) return;
        Scene s = cur();
        // The first frame gets f = 0 and the last f = 1. With 180 frames, frame 90 gives 90 / 179
        // ≈ 0.503, and a single frame gives f = 1, the a1 angle.
        double f = s.frames() == 1 ? 1 : (double) frame / (s.frames() - 1);
        place(Minecraft.getInstance(), s, f);
    }

    @SubscribeEvent
    static void postFrame(RenderFrameEvent.Post e) {
        if (!ON) return;
        // Enregistrement : une image par rendu, avec son temps de jeu écrit à part.
        if (recId != null) {
            Minecraft mc = Minecraft.getInstance();
            double gt = gameTime(mc);
            if (recStartGt < 0) recStartGt = gt;
            grab(String.format(Locale.ROOT, "p_%s_%04d", recId, recFrames++));
            recTimes.add(gt - recStartGt);
            // Stops once the recorded game time reaches recTicks, or at 900 frames. At 6 ticks per
            // second, 120 ticks last 20 real seconds, so any rate above 900 / 20 = 45 frames per
            // second hits the cap first.
            if (gt - recStartGt >= recTicks || recFrames >= 900) {
                StringBuilder sb = new StringBuilder();
                for (double d : recTimes)
                    sb.append(String.format(Locale.ROOT, "%.3f%n", d));
                try {
                    // Times go to screenshots/p_<id>.txt with three decimals, one per line. A
                    // write failure is only logged, and the recording still ends.
                    java.nio.file.Files.writeString(
                            mc.gameDirectory.toPath().resolve("screenshots").resolve("p_" + recId + ".txt"),
                            sb.toString());
                } catch (IOException ex) {
                    log("temps des images non écrits : " + ex);
                }
                // Reports real seconds from System.nanoTime against game seconds, taken as ticks
                // divided by 20.
                log(String.format(Locale.ROOT, "plan %s : %d images en %.1f s réelles pour %.1f s de jeu",
                        recId, recFrames, (System.nanoTime() - recStart) / 1e9,
                        (gt - recStartGt) / 20.0));
                recId = null;
            }
            return;
        }
        if (phase != 4 || idx >= SCENES.size()) return;
        Scene s = cur();
        // Saves one image per rendered frame, numbered with four digits. After the last one, phase
        // 5 makes tick wait 30 ticks before the next scene.
        grab(String.format(Locale.ROOT, "p_%s_%04d", s.id(), frame));
        frame++;
        if (frame >= s.frames()) {
            phase = 5;
            t = 0;
            log("plan " + s.id() + " : " + frame + " images");
        }
    }
}
