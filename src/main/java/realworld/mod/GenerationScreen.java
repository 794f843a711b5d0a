/*
 * Shows the progress of one world generation and ends with a button to open the result. init
 * builds the buttons and, on its first call only, starts a daemon thread that runs WorldGenerator,
 * converts the written world with the game's data fixers and reports to a shared Job. Rendering
 * only reads the Job state and the volatile folder and phase fields, and from them picks the
 * highlighted step, bar, colours and log lines each frame. updateButtons, run each tick and once
 * when the worker ends, shows the buttons that match the state. play stores the world's folder,
 * name and centre point in the config before opening it.
 */
package realworld.mod;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.serialization.Dynamic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.worldupdate.UpgradeProgress;
import net.minecraft.world.level.storage.LevelStorageSource;

import realworld.gen.Job;
import realworld.gen.Settings;
import realworld.gen.WorldGenerator;
import realworld.mod.ui.Atlas;
import realworld.mod.ui.AtlasButton;
import realworld.util.Tr;
import realworld.util.UserError;

/** Écran de progression de la génération : étapes, journal, puis « Jouer ». */
public final class GenerationScreen extends Screen {
    /**
     * Screen shown again by the Back button and by onClose.
     */
    private final MapScreen mapScreen;
    private final Settings settings;
    /**
     * Shared with the worker: it takes stage, progress, log lines and the final result or error;
     * job::cancel is the Cancel button's action.
     */
    private final Job job = new Job();
    /**
     * Set by the worker only after conversion and before job.finish, so whenever the job reads as
     * done, play and Open folder find a folder id.
     */
    private volatile String folder;
    /**
     * Non-null only during conversion; rendering then shows it as the stage and maps it to the
     * Conversion step.
     */
    private volatile String phase; // étape de conversion après la génération
    private Thread worker;

    private AtlasButton cancel;
    private AtlasButton play;
    private AtlasButton back;
    private AtlasButton openFolder;

    public GenerationScreen(MapScreen mapScreen, Settings settings) {
        super(Component.literal(Tr.t("Génération du monde")));
        this.mapScreen = mapScreen;
        this.settings = settings;
    }

    @Override
    protected void init() {
        // init runs again on resize, so positions come from the current width and height; padding
        // is 5% of the width, at least 12 px.
        int pad = Math.max(12, width / 20);
        int y = height - 28;
        // Cancel and Play share one slot; updateButtons never shows both, since Cancel needs the
        // job unfinished and Play needs it done.
        cancel = addRenderableWidget(AtlasButton.of(
                width - pad - 80, y, 80, 20, "Annuler", AtlasButton.Style.DANGER, job::cancel));
        play = addRenderableWidget(AtlasButton.of(
                width - pad - 80, y, 80, 20, "Jouer", AtlasButton.Style.PRIMARY, this::play));
        // Sits 4 px left of the Play slot.
        openFolder = addRenderableWidget(AtlasButton.of(
                width - pad - 80 - 4 - 100, y, 100, 20, "Ouvrir le dossier",
                AtlasButton.Style.GHOST, () -> {
                    if (folder != null) {
                        Blaze3D.openPath(minecraft.getLevelSource().getBaseDir().resolve(folder));
                    }
                }));
        back = addRenderableWidget(AtlasButton.of(
                pad, y, 110, 20, "Retour à la carte", AtlasButton.Style.GHOST,
                () -> minecraft.gui.setScreen(mapScreen)));
        updateButtons();
        // The null check stops a re-run of init from starting a second generation.
        if (worker == null) {
            worker = new Thread(this::runGeneration, "realworldmc-generation");
            // Daemon, so a running generation does not keep the JVM alive when the game exits.
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void runGeneration() {
        Path saves = settings.savesDir;
        Path target = saves.resolve(WorldGenerator.safeFolder(settings.worldName));
        // Taken before generating so a failed run deletes only a folder it created, never one that
        // was already there.
        boolean existedBefore = Files.exists(target);
        try {
            Path dir = new WorldGenerator(settings, job).run();
            String id = dir.getFileName().toString();

            // Conversion au format courant de Minecraft, dans ce processus ;
            // jusqu'à quatre essais si le fichier est verrouillé.
            phase = "Conversion au format de cette version de Minecraft…";
            job.log("▶ " + phase);
            // Waits 1.5 s, then 3 s, then 4.5 s between the four attempts; a fourth failure only
            // logs, and the world is still reported finished.
            for (int attempt = 1; attempt <= 4; attempt++) {
                try (LevelStorageSource.LevelStorageAccess access =
                             minecraft.getLevelSource().createAccess(id)) {
                    Dynamic<?> tag = access.getUnfixedDataTag(false);
                    // break leaves after the first conversion that completes; try-with-resources
                    // releases the storage access either way.
                    DataFixers.getFileFixer().fix(access, tag, new UpgradeProgress());
                    break;
                } catch (Exception e) {
                    if (attempt == 4) {
                        // Non bloquant : Minecraft proposera lui-même la
                        // conversion à l'ouverture, comme pour tout ancien monde.
                        job.log("⚠ Conversion anticipée impossible (" + e
                                + ") ; Minecraft la proposera à l'ouverture.");
                    } else {
                        job.log("Conversion : fichier verrouillé, nouvel essai…");
                        Thread.sleep(1500L * attempt);
                    }
                }
            }
            phase = null;
            // Assigned before finish so isDone is never seen true with no folder to open.
            folder = id;
            job.finish(dir);
        } catch (CancellationException e) {
            cleanup(target, existedBefore);
            job.fail("Génération annulée.");
        } catch (UserError e) {
            cleanup(target, existedBefore);
            job.fail(e.getMessage());
        } catch (OutOfMemoryError e) {
            cleanup(target, existedBefore);
            job.fail("Mémoire insuffisante : réduisez la zone, l'échelle ou le niveau de détail, "
                    + "ou allouez plus de mémoire à Minecraft dans le lanceur.");
        } catch (Throwable e) {
            RealWorldMod.LOGGER.error("Échec de la génération", e);
            cleanup(target, existedBefore);
            job.fail("Erreur inattendue : " + e + ". Détails dans le journal (logs/latest.log).");
        }
        // Posted to the client thread so the buttons change at once rather than on the next tick.
        minecraft.execute(this::updateButtons);
    }

    private static void cleanup(Path dir, boolean existedBefore) {
        // Nothing to delete when the folder existed before or was never created.
        if (existedBefore || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order lists deeper paths first, so files go before their directories;
            // failures are ignored, so deletion may leave files behind.
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException | UncheckedIOException ignored) {
        }
    }

    private void updateButtons() {
        // Running means neither finished nor failed; after a failure only Back stays visible.
        boolean running = !job.isDone() && job.error() == null;
        cancel.visible = running;
        play.visible = job.isDone();
        openFolder.visible = job.isDone();
        back.visible = !running;
    }

    void play() {
        if (folder == null) {
            return;
        }
        // The centre of the selected box is stored: south 48.8 and north 49.0 give latitude 48.9.
        RwConfig.put("dernier.dossier", folder);
        RwConfig.put("dernier.nom", settings.worldName);
        RwConfig.put("dernier.type", "Zone");
        RwConfig.put("dernier.lat", Double.toString(
                (settings.south + settings.north) / 2.0));
        RwConfig.put("dernier.lon", Double.toString(
                (settings.west + settings.east) / 2.0));
        // The callback given to openWorld shows the world list over a new title screen.
        minecraft.createWorldOpenFlows()
                .openWorld(folder, () -> minecraft.gui.setScreen(
                        new SelectWorldScreen(new TitleScreen())));
    }


    boolean isFinished() {
        return job.isDone();
    }

    String error() {
        return job.error();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is ignored while generation runs; afterwards onClose returns to the map.
        return job.isDone() || job.error() != null;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(mapScreen);
    }

    @Override
    public void tick() {
        updateButtons();
    }

    /**
     * Each row pairs a substring looked for in the stage name with the label shown; order is
     * display order, and index 6 is the Mapillary row skipped when that option is off.
     */
    private static final String[][] STEPS = {
            {"altitude", "Relief"},
            {"OpenStreetMap", "Données OpenStreetMap"},
            {"relief", "Calcul du relief"},
            {"sol", "Sol et plans d'eau"},
            {"terrain", "Placement du terrain"},
            {"Routes", "Routes et voies ferrées"},
            {"Mapillary", "Façades Mapillary"},
            {"bâtiments", "Bâtiments et toits"},
            {"Végétation", "Végétation et détails"},
            {"Écriture", "Écriture du monde"},
            {"Conversion", "Conversion 26.3"},
    };

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(0, 0, width, height, 0xFF0F1316);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        int pad = Math.max(12, width / 20);
        int top = 14;

        String err = job.error();
        boolean done = job.isDone();
        Atlas.text(g, font, err != null ? "ÉCHEC DE LA GÉNÉRATION"
                : done ? "MONDE PRÊT" : "GÉNÉRATION EN COURS",
                pad, top, err != null ? 0xFFF4A08F : done ? 0xFF7FD3C0 : 0xFFAEB8BF);
        // The name is drawn at 1.6x scale, so the free width is divided by 1.6, with 120 more kept
        // for the summary on the right.
        Atlas.big(g, font, Atlas.fit(font, settings.worldName,
                        (int) ((width - 2 * pad) / 1.6) - 120),
                pad, top + 11, 0xFFEEF2F4, 1.6f);
        // Detail HIGH and LOW get their own labels; any other value shows the middle one.
        String summary = String.format(Locale.FRANCE, "%s · détail %s",
                MapScreen.scaleShort(settings.scale),
                settings.detail.name().equals("HIGH") ? "élevé"
                        : settings.detail.name().equals("LOW") ? "faible" : "moyen");
        Atlas.text(g, font, summary, width - pad - Atlas.width(font, summary), top + 16, 0xFFAEB8BF);

        int by = top + 36;
        int bw = width - 2 * pad;
        // Failure wins over completion, and the conversion phase over the job's stage name.
        String stage = err != null ? "Échec" : done ? "Terminé"
                : phase != null ? phase : job.stageName();
        Atlas.text(g, font, Atlas.fit(font, stage, bw - 60), pad, by, 0xFFEEF2F4);
        // progress is read as a fraction: 0.374 shows "37 %".
        String pct = Math.round(job.progress() * 100.0) + " %";
        Atlas.text(g, font, pct, width - pad - Atlas.width(font, pct), by,
                err != null ? 0xFFF4A08F : 0xFFF2B33D);
        Atlas.bar(g, pad, by + 11, bw, 5, job.progress(),
                err != null ? 0xFFB33A3A : done ? 0xFF7FD3C0 : 0xFFF2B33D);

        // étapes
        int sy = by + 26;
        int stepsW = Math.min(170, bw / 3);
        int current = -1;
        String st = phase != null ? "Conversion" : job.stageName();
        // No break, so when a stage name holds several keys the last matching row wins; with no
        // match current stays -1 and no row is highlighted or ticked.
        for (int i = 0; i < STEPS.length; i++) {
            if (st != null && st.contains(STEPS[i][0])) {
                current = i;
            }
        }
        if (done) {
            // Past every index, so each row draws as done.
            current = STEPS.length;
        }
        // Rows that fit at 13 px each, at least 3; first centres the current row within the list.
        // Example: height 240 gives sy 76 and maxSteps 9, and current 5 gives first = max(0,
        // min(1, 2)) = 1.
        int maxSteps = Math.max(3, (height - 40 - sy) / 13);
        int first = Math.max(0, Math.min(current - maxSteps / 2, STEPS.length - maxSteps));
        int row = 0;
        // The bound allows one index beyond maxSteps so that skipping the Mapillary row still
        // fills every row; row < maxSteps ends the loop once they are full.
        for (int i = first; i < Math.min(STEPS.length, first + maxSteps + 1) && row < maxSteps; i++) {
            if (i == 6 && !settings.mapillary) {
                continue;
            }
            int yy = sy + row++ * 13;
            boolean isCur = i == current && err == null;
            boolean isDone = i < current;
            if (isCur) {
                g.fill(pad, yy - 2, pad + stepsW, yy + 11, 0xFF181D21);
                g.outline(pad, yy - 2, stepsW, 13, 0xFF2C343A);
            }
            if (isDone) {
                Atlas.icon(g, Atlas.Icon.CHECK, pad + 3, yy, 0xFF7FD3C0);
            } else if (isCur) {
                g.fill(pad + 5, yy + 2, pad + 9, yy + 6, 0xFFF2B33D);
            } else {
                g.outline(pad + 5, yy + 2, 4, 4, 0xFF8D989F);
            }
            Atlas.text(g, font, Atlas.fit(font, STEPS[i][1], stepsW - 20), pad + 16, yy + 1,
                    isCur ? 0xFFEEF2F4 : isDone ? 0xFFC9D2D8 : 0xFFAEB8BF);
        }

        // journal
        int lx = pad + stepsW + 10;
        int lw = width - pad - lx;
        int ly = sy - 2;
        int lh = height - 36 - ly;
        Atlas.text(g, font, "JOURNAL", lx, ly - 10 < by + 18 ? ly : ly - 10, 0xFFAEB8BF);
        // The log box runs from ly + 10 down to 36 px above the bottom edge.
        g.fill(lx, ly + 10, lx + lw, ly + lh, 0xFF0B0E10);
        g.outline(lx, ly + 10, lw, lh - 10, 0xFF2C343A);
        int y = ly + 15;
        // The error text is wrapped to the box width and shown first, or the success notice when
        // done, each followed by a 4 px gap before the log.
        if (err != null) {
            for (FormattedCharSequence line :
                    font.split(Atlas.c(err), lw - 10)) {
                Atlas.text(g, font, line, lx + 5, y, 0xFFF4A08F);
                y += 10;
            }
            y += 4;
        } else if (done) {
            for (FormattedCharSequence line :
                    font.split(Component.literal(Tr.t(
                            "Le monde « " + settings.worldName
                                    + " » est dans la liste Solo. Crédits des données : "
                                    + "CREDITS.txt dans le dossier du monde.")), lw - 10)) {
                Atlas.text(g, font, line, lx + 5, y, 0xFF7FD3C0);
                y += 10;
            }
            y += 4;
        }
        // Log lines fill the space left at 10 px each, at least one, and the job is asked for that
        // many.
        int maxLines = Math.max(1, (ly + lh - 4 - y) / 10);
        for (String l : job.lastLines(maxLines)) {
            // Lines starting with ⚠, ✖ or ▶ get their own colours; other lines are grey.
            int col = l.startsWith("⚠") ? 0xFFF2B33D : l.startsWith("✖") ? 0xFFF4A08F
                    : l.startsWith("▶") ? 0xFF7FD3C0 : 0xFFAEB8BF;
            Atlas.text(g, font, Atlas.fit(font, l, lw - 10), lx + 5, y, col);
            y += 10;
        }

        // The hint shows only while generation runs.
        if (!done && err == null) {
            Atlas.text(g, font, Atlas.fit(font,
                    "Vous pouvez patienter ici : le monde s'ouvrira avec « Jouer ».",
                    width - 2 * pad - 100), pad, height - 22, 0xFFAEB8BF);
        }
        // Called last so the buttons draw over the panels.
        super.extractRenderState(g, mouseX, mouseY, a);
    }
}
