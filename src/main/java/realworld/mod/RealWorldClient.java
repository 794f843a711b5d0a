package realworld.mod;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

import realworld.util.Tr;

/**
 * Client-only entry point: key mappings, the HUD layer, the payload handler and the Atlas
 * screens that replace or extend vanilla ones. Kept out of the dedicated-server
 * classloading path by {@code dist = Dist.CLIENT}.
 */
@Mod(value = "realworldmc", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "realworldmc", value = Dist.CLIENT)
public final class RealWorldClient {

    /**
     * The category is registered before the two mappings that use it.
     */
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("realworldmc", "main"));
    /** Opens the travel screen. */
    public static final KeyMapping TRAVEL =
            new KeyMapping("key.realworldmc.travel", GLFW.GLFW_KEY_P, CATEGORY);
    /** Opens the notebook of discovered places. */
    public static final KeyMapping NOTEBOOK =
            new KeyMapping("key.realworldmc.notebook", GLFW.GLFW_KEY_BACKSPACE, CATEGORY);

    /** When set, the next pause menu opening is let through as the vanilla one, once. */
    static boolean vanillaPauseOnce = false;
    /** Where to teleport once the world finishes loading. */
    private static double[] pendingTravel = null;
    /**
     * Counts ticks once a player and a level exist, not only since the world became active.
     */
    private static int pendingTicks = 0;

    static void travelOnJoin(double lat, double lon) {
        // A new request replaces any pending one and restarts the counter.
        pendingTravel = new double[] { lat, lon };
        pendingTicks = 0;
    }

    public RealWorldClient() {
        RealWorldMod.LOGGER.info("TrueEarth (client) chargé");
    }

    @SubscribeEvent
    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(TRAVEL);
        event.register(NOTEBOOK);
    }

    @SubscribeEvent
    static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerBelow(VanillaGuiLayers.CHAT, Identifier.fromNamespaceAndPath("realworldmc", "hud"), HudLayer::render);
    }

    @SubscribeEvent
    static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        // The payload is handled through enqueueWork so EarthClient.receive runs on the client
        // thread rather than the network thread.
        event.register(EarthInfo.TYPE, (payload, ctx) -> ctx.enqueueWork(() -> EarthClient.receive(payload)));
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        EarthClient.tick();
        // One-shot teleport after joining a world. We wait until the player exists and the
        // world is active, then a short delay, then send the /terre tp command.
        Minecraft game = Minecraft.getInstance();
        if (pendingTravel != null && game.player != null && game.level != null) {
            // The teleport waits past 40 counted ticks with the world active. If the world never
            // becomes active, the request is dropped past 2400.
            if (EarthClient.active() && ++pendingTicks > 40) {
                game.player.connection.sendCommand(String.format(Locale.ROOT, "terre tp %.6f %.6f",
                        pendingTravel[0], pendingTravel[1]));
                pendingTravel = null;
            } else if (pendingTicks++ > 2400) {
                pendingTravel = null; // give up if it never became active
            }
        }
        Minecraft mc = Minecraft.getInstance();
        // Hotkey: open the travel screen while playing (skip when a screen is already open).
        while (TRAVEL.consumeClick()) {
            if (mc.gui.screen() == null && EarthClient.active()) mc.gui.setScreen(new TravelScreen(null));
        }
        // The notebook of discovered places.
        while (NOTEBOOK.consumeClick()) {
            // Unlike the travel key, this opens outside Earth worlds too; its buttons are then
            // disabled.
            if (mc.gui.screen() == null) mc.gui.setScreen(new NotebookScreen(null));
        }
    }

    /**
     * Swap the vanilla screens for the Atlas ones: the title menu (preceded by the language
     * screen while no language has been chosen, except in test runs), and the pause menu
     * while playing an Earth world.
     */
    @SubscribeEvent
    static void onScreenOpening(ScreenEvent.Opening event) {
        LanguageScreen.applyOnce();
        if (AtlasTitleScreen.replaces(event.getNewScreen())) {
            // Any of these test settings skips the language screen, so automated runs land
            // straight on the title menu.
            boolean test = System.getProperty("realworldmc.autotest") != null
                    || System.getProperty("realworldmc.autotest.earth") != null
                    || MpTest.JOIN != null
                    || Boolean.getBoolean("realworldmc.autotest.ui")
                    || System.getProperty("realworldmc.autotest.reopen") != null;
            // When the language screen is shown first, it receives the Atlas title screen to open
            // next.
            event.setNewScreen(LanguageScreen.chosen() || test
                    ? new AtlasTitleScreen() : new LanguageScreen(new AtlasTitleScreen()));
            // Returning here keeps a title replacement from also going through the pause logic.
            return;
        }
        // Only the full pause menu is replaced; a pause that shows no menu passes through
        // unchanged.
        if (event.getNewScreen() instanceof PauseScreen ps && ps.showsPauseMenu()
                && EarthClient.active() && RwConfig.get(RwConfig.Key.UI_PAUSE)) {
            // The flag is only cleared here, so it stays set until an Earth pause menu opens with
            // the option on.
            if (vanillaPauseOnce) {
                vanillaPauseOnce = false;
                return;
            }
            event.setNewScreen(new AtlasPauseScreen());
        }
    }

    /**
     * Add the "Real World" button to the world-list screen (top right) and a globe button
     * next to the title screen's single-player button.
     */
    @SubscribeEvent
    static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof SelectWorldScreen screen) {
            int w = 96;
            // Needs width ≥ 408 to sit right of centre at y 22; otherwise the button goes in the
            // top-right corner at y 2. For example, width 427 gives x = 317.
            int x = screen.width >= 2 * (104 + w) + 8 ? screen.width / 2 + 104 : screen.width - w - 4;
            int y = screen.width >= 2 * (104 + w) + 8 ? 22 : 2;
            event.addListener(Button.builder(Component.literal(Tr.t("Monde réel…")),
                            b -> Minecraft.getInstance().gui.setScreen(new MapScreen(screen)))
                    .bounds(x, y, w, 20).build());
        }
        if (event.getScreen() instanceof TitleScreen title) {
            // Find the single-player button and put the globe to its left.
            for (GuiEventListener l : event.getListenersList()) {
                if (l instanceof AbstractWidget w
                        && w.getMessage().getContents() instanceof TranslatableContents tc
                        && tc.getKey().equals("menu.singleplayer")) {
                    SpriteIconButton globe =
                            SpriteIconButton.builder(
                                            Component.literal(Tr.t("Monde réel…")),
                                            b -> Minecraft.getInstance().gui.setScreen(new MapScreen(title)),
                                            true)
                                    .sprite(Identifier.fromNamespaceAndPath("realworldmc", "globe"), 15, 15)
                                    .size(20, 20)
                                    .withTootip()
                                    .build();
                    // 24 is the 20 px button plus a 4 px gap.
                    globe.setPosition(w.getX() - 24, w.getY());
                    event.addListener(globe);
                    // Only the first matching button gets a globe.
                    break;
                }
            }
        }
        // Runs for every screen, after the mod's buttons have been added.
        AutoTest.onScreenInit(event.getScreen());
    }
}
