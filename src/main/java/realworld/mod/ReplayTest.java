/*
 * Headless automated test of video rendering from a replay. It is driven one game tick at a time
 * by a small step machine: wait for the world, open the replay file, wait for the replay world,
 * render each requested shot, then quit. All calls into the replay add-on go through reflection on
 * class names under P, so a missing class or method surfaces as an exception that tick logs before
 * moving to the quit step. Shots come from a text file or, without one, from single-value system
 * properties.
 */
package realworld.mod;

import net.minecraft.client.Minecraft;

/**
 * Essai automatisé du replay, sans interface : ouvre un replay SceneCraft
 * puis en fait le rendu vidéo par réflexion, et quitte le jeu.
 *
 *   PROPS : -Drealworldmc.autotest.replay=<fichier.replay>
 *             -Drealworldmc.replay.out=<fichier.mp4>
 *             -Drealworldmc.replay.size=LxH        (défaut 1080x1920)
 *             -Drealworldmc.replay.ffmpeg=<exe>    (défaut : ffmpeg)
 */
final class ReplayTest {

    /** Le fichier du replay. */
    static final String FILE = System.getProperty("realworldmc.autotest.replay");

    /**
     * Package prefix prepended to every class name loaded by reflection.
     */
    private static final String P = "net.patchedpixel.scenecraft.";

    /**
     * Current stage: 0 opening, 1 waiting for the replay world, 2 about to render, 3 rendering, 9
     * (or any other value) quitting.
     */
    private static int step;
    /**
     * Ticks counted since the last stage change; every stage change resets it to 0.
     */
    private static int ticks;
    /**
     * Replay handler captured in step 1 and handed to each VideoRenderer in render.
     */
    private static Object handler;

    private static void log(String m) { RealWorldMod.LOGGER.info("[autotest] [replay] {}", m); }

    /** Un paramètre numérique passé en propriété, ou son défaut. */
    private static double num(String key, double def) {
        // A malformed value throws NumberFormatException, which the catch in tick turns into a
        // logged failure and the quit step.
        return Double.parseDouble(System.getProperty(key, String.valueOf(def)));
    }

    /**
     * Called once per client tick; each call advances the step machine by at most one stage. Waits
     * are counted in ticks, so 80 means 80 calls, not a fixed time.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Set on every tick so the game keeps running while its window lacks focus.
        mc.options.pauseOnLostFocus = false;       // la fenêtre du jeu n'est pas au premier plan
        ticks++;
        try {
            switch (step) {
                // 1. laisser le monde se charger, puis ouvrir le replay
                case 0 -> {
                    if (ticks < 80) return;
                    // Fetches the add-on's static singleton through its public field instance.
                    Object replay = Class.forName(P + "replay.SceneCraftReplay").getField("instance").get(null);
                    replay.getClass().getMethod("startReplay", java.io.File.class)
                          .invoke(replay, new java.io.File(FILE));
                    log("replay ouvert : " + FILE);
                    step = 1; ticks = 0;
                }
                // 2. attendre que le monde du replay soit chargé
                case 1 -> {
                    Object replay = Class.forName(P + "replay.SceneCraftReplay").getField("instance").get(null);
                    // The handler is polled on every tick; the stage ends only when it exists, the
                    // client level and player are loaded, and more than 100 ticks have passed.
                    handler = replay.getClass().getMethod("getReplayHandler").invoke(replay);
                    if (handler != null && mc.level != null && mc.player != null && ticks > 100) {
                        log("durée du replay : "
                                + handler.getClass().getMethod("getReplayDuration").invoke(handler) + " ms");
                        step = 2; ticks = 0;
                    }
                    // After 2400 ticks without success the test gives up and goes straight to
                    // quitting.
                    if (ticks > 2400) { log("ÉCHEC : le replay ne s'est pas ouvert"); step = 9; ticks = 0; }
                }
                // 3. laisser le monde s'afficher, puis lancer le rendu
                case 2 -> { if (ticks < 20) return; step = 3; render(mc); step = 9; ticks = 0; }
                // Any tick that arrives while step is 3 does nothing.
                case 3 -> { return; }
                // 4. quitter
                default -> {
                    // The exact equality fires once, 40 ticks after entering the quit step,
                    // because ticks keeps growing afterwards.
                    if (ticks == 40) {
                        // arrêt forcé au bout de 8 s si mc.stop() ne suffit pas
                        Thread guard = new Thread(() -> {
                            try { Thread.sleep(8000); } catch (InterruptedException ignored) {}
                            Runtime.getRuntime().halt(0);
                        }, "realworldmc-replay-exit");
                        // A daemon thread does not by itself keep the JVM alive once the game has
                        // shut down.
                        guard.setDaemon(true);
                        guard.start();
                        mc.stop();
                    }
                }
            }
        } catch (Throwable e) {
            // Reflective calls wrap the real error in InvocationTargetException; the cause is
            // logged instead so the log shows the add-on's own exception.
            Throwable c = e instanceof java.lang.reflect.InvocationTargetException
                    && e.getCause() != null ? e.getCause() : e;
            RealWorldMod.LOGGER.error("[autotest] [replay] ÉCHEC", c);
            step = 9; ticks = 0;
        }
    }

    /**
     * Un rendu à exécuter. La propriété {@code realworldmc.replay.shots} en apporte
     * plusieurs (un fichier texte), écrits à la suite d'un seul lancement du jeu.
     *
     * Format, une ligne par rendu :
     *   out=<fichier.mp4>;seconds=<durée>;from=<s>;to=<s>;spectate=<n>;
     *   keys=<t>:<x>,<y>,<z>,<yaw>,<pitch>|<t>:...
     * où <t> est le temps en SECONDES de la séquence. Les lignes vides et celles
     * commençant par # sont ignorées.
     */
    private record Shot(java.io.File out, double from, double to, double secs,
                        int spectate, java.util.List<double[]> keys) {}

    /**
     * Builds the list of shots, either from the file named by realworldmc.replay.shots or from the
     * single-shot fallback properties. Parse errors propagate and end the run through tick's
     * catch.
     */
    private static java.util.List<Shot> shots(Minecraft mc) throws java.io.IOException {
        java.util.List<Shot> list = new java.util.ArrayList<>();
        String file = System.getProperty("realworldmc.replay.shots");
        if (file == null) {
            // repli : un seul rendu, d'après les propriétés simples
            double secs = num("realworldmc.replay.seconds", 6.0);
            // Eight values: start x,y,z, end x,y,z, then one yaw and one pitch kept for the whole
            // move; the default keeps the camera at 0,100,0 with pitch 20.
            String[] cam = System.getProperty("realworldmc.replay.cam", "0,100,0,0,100,0,0,20").split(",");
            double yaw = Double.parseDouble(cam[6]), pitch = Double.parseDouble(cam[7]);
            // Two keyframes, at 0 and at secs seconds, give a straight line between the start and
            // end positions; spectate -1 is used as in the file format when that field is absent.
            list.add(new Shot(
                    new java.io.File(System.getProperty("realworldmc.replay.out",
                            new java.io.File(mc.gameDirectory, "replay_videos/essai.mp4").getPath())),
                    num("realworldmc.replay.from", 0.0), num("realworldmc.replay.to", 10.0), secs, -1,
                    java.util.List.of(new double[]{0, Double.parseDouble(cam[0]), Double.parseDouble(cam[1]), Double.parseDouble(cam[2]), yaw, pitch},
                                      new double[]{secs, Double.parseDouble(cam[3]), Double.parseDouble(cam[4]), Double.parseDouble(cam[5]), yaw, pitch})));
            return list;
        }
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            java.util.Map<String, String> m = new java.util.HashMap<>();
            // A later duplicate key overwrites an earlier one; a part without '=' makes indexOf
            // return -1 and substring throws.
            for (String kv : line.split(";")) {
                int e = kv.indexOf('=');
                m.put(kv.substring(0, e).trim(), kv.substring(e + 1).trim());
            }
            java.util.List<double[]> keys = new java.util.ArrayList<>();
            // Keyframes are separated by '|' and each is t:x,y,z,yaw,pitch, giving a six-value
            // array ordered as render reads it.
            for (String k : m.get("keys").split("\\|")) {
                String[] tv = k.split(":");
                String[] v = tv[1].split(",");
                keys.add(new double[]{Double.parseDouble(tv[0]), Double.parseDouble(v[0]), Double.parseDouble(v[1]),
                        Double.parseDouble(v[2]), Double.parseDouble(v[3]), Double.parseDouble(v[4])});
            }
            // out, from, to, seconds and keys are required, while spectate defaults to -1.
            list.add(new Shot(new java.io.File(m.get("out")),
                    Double.parseDouble(m.get("from")), Double.parseDouble(m.get("to")),
                    Double.parseDouble(m.get("seconds")), Integer.parseInt(m.getOrDefault("spectate", "-1")), keys));
        }
        return list;
    }

    /* Rendu vidéo direct par réflexion : une trajectoire par rendu, passée
     * à un VideoRenderer de SceneCraft avec des réglages MP4. */
    private static void render(Minecraft mc) throws Throwable {
        // The size splits on 'x' into width then height, so the default 1080x1920 is a portrait
        // frame.
        String[] size = System.getProperty("realworldmc.replay.size", "1080x1920").split("x");
        Class<?> spClass = Class.forName(P + "simplepathing.SPTimeline");
        Class<?> interp = Class.forName(P + "simplepathing.InterpolatorType");
        // Looked up once and reused for every shot and keyframe.
        java.lang.reflect.Method addTime = spClass.getMethod("addTimeKeyframe", long.class, int.class);
        java.lang.reflect.Method addPos = spClass.getMethod("addPositionKeyframe",
                long.class, double.class, double.class, double.class,
                float.class, float.class, float.class, int.class);
        Class<?> renderSettings = Class.forName(P + "render.RenderSettings");
        Class<?> method = Class.forName(P + "render.RenderSettings$RenderMethod");
        Class<?> preset = Class.forName(P + "render.RenderSettings$EncodingPreset");
        Class<?> antiAliasing = Class.forName(P + "render.RenderSettings$AntiAliasing");
        Class<?> color = Class.forName(P + "gui.utils.color.ReadableColor");
        Class<?> videoRenderer = Class.forName(P + "render.rendering.VideoRenderer");
        // The MP4_CUSTOM preset supplies both the preset argument and the encoder argument string
        // passed to RenderSettings.
        Object mp4 = Enum.valueOf(preset.asSubclass(Enum.class), "MP4_CUSTOM");
        String args = (String) preset.getMethod("getValue").invoke(mp4);
        String ffmpeg = System.getProperty("realworldmc.replay.ffmpeg", "ffmpeg");

        for (Shot shot : shots(mc)) {
            // The parent is taken from the absolute path, so a bare file name still gets its
            // folder created.
            shot.out().getAbsoluteFile().getParentFile().mkdirs();

            // La trajectoire : temps du replay aux deux bouts, puis les positions de la caméra
            Object sp = spClass.getConstructor().newInstance();
            spClass.getMethod("setDefaultInterpolatorType", interp)
                    .invoke(sp, Enum.valueOf(interp.asSubclass(Enum.class), "LINEAR"));
            // Time keyframes map sequence milliseconds to replay milliseconds. With from=2, to=10
            // and seconds=6, sequence 0 shows replay 2000 ms and sequence 6000 shows 10000 ms, so
            // with linear interpolation the replay advances 8 s over 6 s of video.
            addTime.invoke(sp, 0L, (int) Math.round(shot.from() * 1000));
            addTime.invoke(sp, Math.round(shot.secs() * 1000), (int) Math.round(shot.to() * 1000));
            // Seconds become sequence milliseconds; for example 1.5 gives 1500. Roll is fixed at 0
            // and every keyframe carries the shot's spectate value.
            for (double[] k : shot.keys())
                addPos.invoke(sp, Math.round(k[0] * 1000), k[1], k[2], k[3],
                        (float) k[4], (float) k[5], 0f, shot.spectate());

            Object timeline = spClass.getMethod("getTimeline").invoke(sp);
            // The arguments are positional and must match this exact parameter list; size[0] and
            // size[1] fill the first two int slots, and the output file and encoder settings
            // follow.
            Object settings = renderSettings.getConstructor(method, preset, int.class, int.class,
                    int.class, int.class, java.io.File.class, boolean.class, boolean.class, boolean.class,
                    boolean.class, boolean.class, color, int.class, int.class, boolean.class,
                    boolean.class, boolean.class, antiAliasing, String.class, String.class, boolean.class)
                    .newInstance(Enum.valueOf(method.asSubclass(Enum.class), "DEFAULT"), mp4,
                            Integer.parseInt(size[0]), Integer.parseInt(size[1]), 30, 30 * 1024 * 1024,
                            shot.out(), false, false, false, false, false, null,
                            360, 180, false, false, false,
                            Enum.valueOf(antiAliasing.asSubclass(Enum.class), "NONE"),
                            ffmpeg, args, false);

            Object renderer = videoRenderer.getConstructor(renderSettings,
                    Class.forName(P + "replay.ReplayHandler"),
                    Class.forName(P + "scenestudio.pathing.path.Timeline")).newInstance(settings, handler, timeline);

            // Only the time spent in renderVideo is measured; nanoTime differences are divided by
            // 1e9 to give seconds.
            long t0 = System.nanoTime();
            Object ok = videoRenderer.getMethod("renderVideo").invoke(renderer);
            // Locale.ROOT keeps a dot as the decimal separator in the logged duration.
            log(String.format(java.util.Locale.ROOT, "rendu %s : %s images en %.1f s → %s",
                    ok, videoRenderer.getMethod("getFramesDone").invoke(renderer),
                    (System.nanoTime() - t0) / 1e9, shot.out()));
        }
        log("TERMINÉ");
        // Starts the forced exit once all shots are written; the quit step in tick then also stops
        // the game normally.
        exitSoon();
    }

    /** Arrête le jeu de force au bout de 6 s. */
    private static void exitSoon() {
        // Halts the JVM 6 s later whatever the game is still doing, skipping shutdown hooks.
        Thread guard = new Thread(() -> {
            try { Thread.sleep(6000); } catch (InterruptedException ignored) {}
            Runtime.getRuntime().halt(0);
        }, "realworldmc-replay-exit");
        guard.setDaemon(true);
        guard.start();
    }

    private ReplayTest() {}
}
