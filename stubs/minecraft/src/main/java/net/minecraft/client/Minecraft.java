// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Le client : l'écran ouvert, les options, le joueur et le monde ouverts, et les tâches à
 * exécuter au prochain tick. Rien n'est dessiné ni joué.
 */
public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public Gui gui = new Gui(this);
    public Options options = new Options();
    public Font font = new Font();
    public File gameDirectory = new File(".");
    public GameRenderer gameRenderer = new GameRenderer();
    public LevelRenderer levelRenderer = new LevelRenderer();
    public KeyboardHandler keyboardHandler = new KeyboardHandler();

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final TextureManager textureManager = new TextureManager();
    /**
     * The player name is fixed. The game takes the user from its launch session.
     */
    private final User user = new User("Joueur");
    private final ReportingContext reportingContext = new ReportingContext();
    private final Tutorial tutorial = new Tutorial();
    /**
     * The partial tick is always 1.0. The game's tracker gives the fraction of a tick elapsed
     * since the last one, between 0 and 1. Launcher.frame passes this value on to the camera and
     * hand events.
     */
    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private boolean running = true;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Met la tâche en file ; elle tourne au prochain runAllTasks(). */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Pour l'hôte, à chaque tick du client. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * This future completes at once without loading anything. The game reloads resource packs
     * asynchronously and completes the future only when the reload ends.
     */
    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }

    public User getUser() {
        return user;
    }

    /** Demande l'arrêt ; l'hôte quitte sa boucle quand isRunning() devient faux. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Window getWindow() {
        return window;
    }

    /** En solo, un écran de pause ouvert met le jeu en pause. */
    public boolean isPaused() {
        return singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public boolean isDemo() {
        return false;
    }

    public boolean allowsMultiplayer() {
        return true;
    }

    public ReportingContext getReportingContext() {
        return reportingContext;
    }

    /** Quitte le monde : le serveur intégré s'arrête (ServerStoppingEvent), plus de joueur, de monde ni de serveur, puis l'écran-titre. */
    public void disconnectFromWorld(Component reason) {
        if (singleplayerServer != null) NeoForge.EVENT_BUS.post(new ServerStoppingEvent(singleplayerServer));
        player = null;
        level = null;
        singleplayerServer = null;
        gui.setScreen(new TitleScreen());
    }

    public LevelStorageSource getLevelSource() {
        return new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Pour l'hôte, quand il ouvre un monde en solo. */
    public void setSingleplayerServer(IntegratedServer server) {
        singleplayerServer = server;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    /** Aucune image n'est dessinée. */
    public int getFps() {
        return 0;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }
}
