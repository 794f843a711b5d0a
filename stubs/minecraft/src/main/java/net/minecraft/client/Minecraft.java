// Doublure simple (stand-in) de Minecraft, pas le vrai code : seulement ce que realworld.mod utilise.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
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
    public static Minecraft getInstance() { return null; }
    public void execute(Runnable task) { }
    public SoundManager getSoundManager() { return null; }
    public LanguageManager getLanguageManager() { return null; }
    public CompletableFuture<Void> reloadResourcePacks() { return null; }
    public User getUser() { return null; }
    public void stop() { }
    public TextureManager getTextureManager() { return null; }
    public Window getWindow() { return null; }
    public boolean isPaused() { return false; }
    public boolean isLocalServer() { return false; }
    public boolean isDemo() { return false; }
    public boolean allowsMultiplayer() { return false; }
    public ReportingContext getReportingContext() { return null; }
    public void disconnectFromWorld(Component reason) { }
    public LevelStorageSource getLevelSource() { return null; }
    public WorldOpenFlows createWorldOpenFlows() { return null; }
    public IntegratedServer getSingleplayerServer() { return null; }
    public DeltaTracker getDeltaTracker() { return null; }
    public int getFps() { return 0; }
    public Tutorial getTutorial() { return null; }
}
