// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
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

public class Minecraft implements Executor {
    public LocalPlayer player;
    public ClientLevel level;
    public Gui gui;
    public Options options;
    public Font font;
    public File gameDirectory;
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    public KeyboardHandler keyboardHandler;
    private static Minecraft instance;
    /** Tâches confiées au fil du client, exécutées à son tick. */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LevelStorageSource levelSource;
    private final LanguageManager languageManager = new LanguageManager();
    private final Window window = new Window();
    public IntegratedServer singleplayerServer;
    public volatile boolean running = true;

    /** Le jeu, avec son dossier (saves, config) ; créé par le lanceur. */
    public Minecraft(Path gameDir) {
        instance = this;
        gameDirectory = gameDir.toFile();
        levelSource = new LevelStorageSource(gameDir.resolve("saves"));
        gui = new Gui();
        options = new Options();
        font = new Font();
    }
    public static Minecraft getInstance() { return instance; }
    public void execute(Runnable task) { tasks.add(task); }
    /** Exécute les tâches en attente (au tick du client). */
    public void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }
    public SoundManager getSoundManager() { return null; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public CompletableFuture<Void> reloadResourcePacks() { return CompletableFuture.completedFuture(null); }
    public User getUser() { return null; }
    public void stop() { running = false; }
    public TextureManager getTextureManager() { return null; }
    public Window getWindow() { return window; }
    public boolean isPaused() { return false; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    public boolean isDemo() { return false; }
    public boolean allowsMultiplayer() { return true; }
    public ReportingContext getReportingContext() { return null; }
    public void disconnectFromWorld(Component reason) { }
    public LevelStorageSource getLevelSource() { return levelSource; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public DeltaTracker getDeltaTracker() { return null; }
    public int getFps() { return 0; }
    public Tutorial getTutorial() { return null; }
}
